package com.ellavex.net;

import net.sf.json.JSONObject;

/**
 * The chunk layout of an upload session and which chunks the server has received. Every chunk but
 * the last has chunkSize bytes.
 */
public class ChunkInfo {
	private String transferId;
	private int chunkCount;
	private int chunkSize;
	private int lastChunkSize;
	private boolean[] received;

	/**
	 * Reads tid, chunk_count, chunk_size and last_chunk_size of an upload.http.begin or recalculate
	 * result; nothing is received yet.
	 */
	public ChunkInfo(JSONObject result) {
		this(result.optInt("chunk_count"), result.optInt("chunk_size"), result.optInt("last_chunk_size"), result.optString("tid"));
	}

	public ChunkInfo(int chunkCount, int chunkSize, int lastChunkSize, String transferId) {
		this.chunkCount = chunkCount;
		this.chunkSize = chunkSize;
		this.lastChunkSize = lastChunkSize;
		this.transferId = transferId;
		received = new boolean[Math.max(chunkCount, 0)];
	}

	public final String getTransferId() {
		return transferId;
	}

	public final int getChunkCount() {
		return chunkCount;
	}

	public final int getChunkSize() {
		return chunkSize;
	}

	public final int getLastChunkSize() {
		return lastChunkSize;
	}

	/**
	 * The number of chunks not received yet.
	 */
	public final int getRemaining() {
		int remaining = 0;
		for (int i = 0; i < received.length; i++) {
			if (!received[i]) {
				remaining++;
			}
		}
		return remaining;
	}

	/**
	 * The size of chunk i: the last chunk has lastChunkSize bytes, every other chunkSize.
	 */
	public final int chunkSizeAt(int i) {
		return (i == chunkCount - 1) ? lastChunkSize : chunkSize;
	}

	/**
	 * The size of the chunk sent as sequence i. A recalculated layout covers the bytes after the
	 * first chunk of the original one, so its chunks are sent from sequence 1 on.
	 */
	public final int chunkSizeAt(int i, boolean resuming, boolean recalculated) {
		return recalculated ? chunkSizeAt(i - 1) : chunkSizeAt(i);
	}

	public final boolean isReceived(int i) {
		return i >= 0 && i < received.length && received[i];
	}

	public final boolean isComplete() {
		return getRemaining() == 0;
	}

	/**
	 * Takes the server's received flags, one per chunk; flags beyond the layout are ignored and
	 * missing ones count as not received.
	 */
	public final void updateReceived(boolean[] flags) {
		for (int i = 0; i < received.length; i++) {
			received[i] = i < flags.length && flags[i];
		}
	}
}
