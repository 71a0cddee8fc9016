package com.ellavex.ui;

import java.io.File;

/**
 * Callback taking one file. MainFrame hands it to the queue panel it builds.
 */
public interface FileDropHandler { public void handleFile(File file); }
