package com.ellavex.ui;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * Decides by file extension which files are accepted as media files.
 * 
 * Audio formats are accepted too; when one matches, the filter remembers it (see isAudio).
 */
public class VideoFileFilter extends FileFilter implements FilenameFilter {

  public static final String VIDEO_EXTENSIONS[] = {
    "asf", "mkv", "ts", "m2t",
    "m2ts", "m4v", "3gp", "3gpp",
    "flv", "avi", "mov",
    "wmv", "mp4", "vob",
    "mpg", "mpeg", "dv",
    "m2p", "gxf", "mxf",
    "mts", "mt2s" };

  private static String AUDIO_EXTENSIONS[] = { 
          "wav", "mp3", "wma", "m4a", "ra", "ram", "rm",
          "mid",  "ogg", "m4p", "aiff", "alac", "amr", "au", "awb", "dvf", 
          "flac", "mpc" , "raw",  "mp2",  "xmp",  "pkf", "ape", "ac3", "caf"
      };

  private boolean audioMatched = false;

  
  private static Logger log = Logger.getLogger(VideoFileFilter.class);

  /*
   * Returns true if this directory entry matches allowed extensions.
   */
  public boolean accept(File dir, String name) {
    int pos = name.lastIndexOf(".");
    // Names with no dot or a trailing dot are rejected: "clip." fails, while ".mov" is accepted.
    // The extension is lowercased, so "CLIP.MOV" matches.
    if (pos == -1 || pos >= name.length() - 1) {
      return false;
    }
    else {
      String ext = name.substring(pos + 1).toLowerCase();
      for (int i = 0; i < VIDEO_EXTENSIONS.length; i++) {
        if (ext.equals(VIDEO_EXTENSIONS[i])) {
          return true;
        }
      }
      for (int i = 0; i < AUDIO_EXTENSIONS.length; i++) {
        if (ext.equals(AUDIO_EXTENSIONS[i])) {
          // Once set, this stays true for this instance; nothing here resets it.
          audioMatched = true;
          return true;
        }
      }
      return false;
    }
  }

  /*
   * Returns true for a directory or a file with a matching extension.
   */
  @Override
  public boolean accept(File f) {
    // Directories are always accepted so a chooser can navigate into them. The dir argument is not
    // used by the name check, so a null parent is harmless.
    if (f.isDirectory() || accept(f.getParentFile(), f.getName())) {
      return true;
    }
    else {
      return false;
    }
  }

  public final boolean isAudio() {
      return audioMatched;
  }
  
  /*
   * Description of this filter shown in Swing open dialog.
   */
  @Override
  public String getDescription() {
    return "Video Files";
  }

}
