package com.ellavex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.Test;

/** The chunk layout rules the uploads rest on. */
public class ChunkInfoTest {

	@Test
	public void layoutSizesAndReceivedBookkeeping() {
		ChunkInfo info = new ChunkInfo(JSONObject.fromObject("{\"tid\":\"t1\",\"chunk_count\":3,\"chunk_size\":100,\"last_chunk_size\":40}"));
		assertEquals("t1", info.getTransferId());
		assertEquals(100, info.chunkSizeAt(0));
		assertEquals(100, info.chunkSizeAt(1));
		assertEquals(40, info.chunkSizeAt(2));
		// a recalculated layout is sent from sequence 1 on
		assertEquals(100, info.chunkSizeAt(1, false, true));
		assertEquals(40, info.chunkSizeAt(3, false, true));
		assertEquals(3, info.getRemaining());
		assertFalse(info.isComplete());

		info.updateReceived(new boolean[] { true, false, true, true });
		assertTrue(info.isReceived(0));
		assertFalse(info.isReceived(1));
		assertFalse(info.isReceived(3));
		assertEquals(1, info.getRemaining());
		assertFalse(info.isComplete());

		// missing flags count as not received
		info.updateReceived(new boolean[] { true });
		assertEquals(2, info.getRemaining());
		info.updateReceived(new boolean[] { true, true, true });
		assertTrue(info.isComplete());
	}

	@Test
	public void singleChunkIsTheLastChunk() {
		ChunkInfo info = new ChunkInfo(1, 262144, 5000, "t2");
		assertEquals(5000, info.chunkSizeAt(0));
		assertEquals(1, info.getRemaining());
	}
}
