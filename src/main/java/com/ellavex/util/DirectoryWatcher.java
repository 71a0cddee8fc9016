/*
 * Polls a directory for files whose names end with a suffix and reports changes to a subclass. As
 * a TimerTask, each run() lists the directory and compares every file's last-modified time with
 * the map filled at construction and on earlier runs. It then calls onFileEvent with "add",
 * "modify" or "delete". The map is the only state carried between runs, so each event is relative
 * to the previous scan.
 */
package com.ellavex.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

public abstract class DirectoryWatcher extends TimerTask {
	private File[] files;
	/**
	 * Maps each File to its Long last-modified time as of the latest scan. The keys are File
	 * objects, so a file is recognised again only when its listed path compares equal.
	 */
	private HashMap knownModified = new HashMap();

	private String directory;
	private ExtensionFileFilter filter;

	public DirectoryWatcher(String watchDir, String suffix) {
		this.directory = watchDir;
		this.filter = new ExtensionFileFilter(suffix);
		// Files already present are recorded here without events, so only later changes are
		// reported. A directory that is missing or unreadable counts as empty, here and in run().
		this.files = new File(watchDir).listFiles(this.filter);
		if (this.files == null) this.files = new File[0];

		for (int i = 0; i < this.files.length; ++i)
			this.knownModified.put(this.files[i], new Long(this.files[i].lastModified()));
	}

	public final void run() {
		Set seen = new HashSet();
		this.files = new File(this.directory).listFiles(this.filter);
		if (this.files == null) this.files = new File[0];
		for (int i = 0; i < this.files.length; ++i) {
			Long modified = (Long)this.knownModified.get(this.files[i]);
			seen.add(this.files[i]);
			if (modified == null) {
				this.knownModified.put(this.files[i], new Long(this.files[i].lastModified()));
				onFileEvent(this.files[i], "add");
			}
			else if (modified.longValue() != this.files[i].lastModified()) {
				this.knownModified.put(this.files[i], new Long(this.files[i].lastModified()));
				onFileEvent(this.files[i], "modify");
			}
		}
		// Known files that are missing from this listing count as deletions. The key set comes
		// from a clone, so removing entries from knownModified below does not disturb this
		// iteration.
		Set tmpKnownSet = ((HashMap)this.knownModified.clone()).keySet();
		tmpKnownSet.removeAll(seen);
		Iterator it = tmpKnownSet.iterator();
		while (it.hasNext()) {
			File tmpFile = (File)it.next();
			this.knownModified.remove(tmpFile);
			onFileEvent(tmpFile, "delete");
		}
	}

	/**
	 * Runs on the timer thread once per detected change, after knownModified has already been
	 * updated for that file.
	 */
	protected abstract void onFileEvent(File file, String event);
}
