package com.ellavex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A watched directory that goes away counts as empty: its files are reported deleted, and the watch goes on. */
public class DirectoryWatcherTest {

	@Test
	public void aDirectoryThatGoesAwayCountsAsEmpty() throws Exception {
		File dir = Files.createTempDirectory("watched").toFile();
		File clip = new File(dir, "clip.mov");
		assertTrue(clip.createNewFile());
		List<String> events = new ArrayList<String>();
		DirectoryWatcher watcher = new DirectoryWatcher(dir.getPath(), ".mov") {
			@Override
			protected void onFileEvent(File file, String event) {
				events.add(file.getName() + " " + event);
			}
		};
		assertTrue(clip.delete() && dir.delete());
		watcher.run();
		assertEquals(Arrays.asList("clip.mov delete"), events);
	}
}
