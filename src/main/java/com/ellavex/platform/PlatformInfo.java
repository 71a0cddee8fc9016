/*
 * Gathers platform facts once, at class load, into static fields that callers read directly.
 * System properties supply the Java version, OS name and JRE architecture. The static block then
 * parses the Java build number, runs an OS-specific command to detect a 64-bit CPU or kernel, and
 * runs another to read physical memory in megabytes. Each probe prints a message to standard error
 * on failure and leaves its default of 0, false or the JRE's own architecture. The architecture
 * result and the Mac CPU flag are combined into is64Bit, which get64BitFlag renders as "1" or "0".
 */
package com.ellavex.platform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * Holds info about the platform: Java version, OS, architecture, memory and processors
 * 
 */
public final class PlatformInfo {
  /**
   * An empty default keeps the string checks below free of null when a property is absent.
   */
  public static final String javaVersion = System.getProperty("java.version", "");
  public static final String osArch = System.getProperty("os.arch", "").toLowerCase();
  /**
   * Plain substring tests, so "1.6.0_22" sets java16 and leaves java15 false.
   */
  private static boolean java15 = javaVersion.toLowerCase().indexOf("1.5") != -1;
  public static final boolean java16 = javaVersion.toLowerCase().indexOf("1.6") != -1;
  /**
   * Both stay at 0 and false unless the version string has an underscore and its suffix parses as
   * an integer.
   */
  public static int javaBuild = 0;
  public static boolean javaBuildRecent = false;
  /**
   * Upper-cased, so the OS flags below compare against upper-case literals.
   */
  public static final String osName = System.getProperty("os.name", "").toUpperCase();
  public static final String osVersion = System.getProperty("os.version", "").toUpperCase();
  public static final boolean isMac = osName.indexOf("MAC") != -1;
  public static final boolean isLinux = osName.indexOf("LINUX") != -1;
  public static final boolean isWindows = osName.indexOf("WINDOWS") != -1;
  /**
   * Starts as the JRE's lower-cased os.arch and is replaced by "x86_64" when a probe finds a
   * 64-bit CPU or kernel.
   */
  public static String arch;
  public static final boolean isPowerPc;
  /**
   * Reflects only the JRE's architecture; the probes below do not change it.
   */
  public static boolean isArch64 = false;
  private static boolean cpu64Capable = false;
  /**
   * Remains 0 when the memory probe fails or finds no matching line.
   */
  public static int memoryMb = 0;
  public static boolean is64Bit;
  public static final int processorCount;

  static {
    //Java build
    int index;
    // For "1.6.0_22" the text after the underscore is "22", so javaBuild is 22 and, since java16
    // is true, javaBuildRecent becomes true. A suffix such as "22-b04" makes parseInt throw before
    // any assignment, leaving javaBuild at 0.
    if ( (index = javaVersion.indexOf("_")) != -1) {
      try {
        javaBuild = Integer.parseInt(javaVersion.substring(index + 1).trim());
        if (java15) {
          javaBuildRecent = javaBuild >= 26;
        }
        else if (java16) {
          javaBuildRecent = javaBuild >= 22;
        }
      }
      catch (Exception e) {
        System.err.println("Could not determine Java build!");
      }
    }

    //processor info
    arch = osArch;
    // osArch is already lower-cased, so these lower-case patterns are sufficient.
    isPowerPc = arch.indexOf("powerpc") != -1 || arch.indexOf("power pc") != -1 || arch.indexOf("ppc") != -1;
    isArch64 = osArch.indexOf("64") != -1; //true if JRE is 64-bit
    cpu64Capable = false; //true if the Mac CPU reports 64-bit capability
    BufferedReader br = null;
    try {
      // Only Intel Macs are probed; PowerPC Macs keep the JRE's architecture.
      if (isMac && !isPowerPc) { //Mac OS X on Intel platform
        String line = "";
        try {
          // Scans the output of "sysctl hw" for a cpu64bit_capable line ending in 1 and stops at
          // the first match.
          Process prog = Runtime.getRuntime().exec("sysctl hw");
          br = new BufferedReader(new InputStreamReader(prog.getInputStream()));
          while ( (line = br.readLine()) != null) {
            if (line.length() > 0) {
              if (line.indexOf("cpu64bit_capable") != -1 && line.trim().endsWith("1")) {
                cpu64Capable = true;
                arch = "x86_64"; //64-bit capable Intel
                break;
              }
            }
          }
        } catch (Exception e) {
          System.err.println("Could not determine architecture!");
        }
        catch (Error e) {
          System.err.println("Could not determine architecture!");
        }
        finally {
          // Errors from close are ignored, including the case where br was never assigned because
          // exec failed.
          try { br.close(); } catch (Exception e) {}
        }
      }
      else if (isWindows) { //Windows platform
        String line = "";
        try {
          // Reads the registry key of the first CPU; the probe looks only at its identifier line.
          Process prog = Runtime.getRuntime().exec("reg query " + "HKEY_LOCAL_MACHINE\\" +
          "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0");
          br = new BufferedReader(new InputStreamReader(prog.getInputStream()));
          while ( (line = br.readLine()) != null) {
            String trimmed = line.trim().toLowerCase();
            if (trimmed.startsWith("identifier")) {
              if (trimmed.indexOf("64") != -1)
                arch = "x86_64"; //processor identifier mentions 64
              // Stops at the first identifier line whether or not it mentions 64.
              break;
            }
          }
        }
        catch (Exception e) {
          System.err.println("Could not determine architecture!");
        }
        catch (Error e) {
          System.err.println("Could not determine architecture!");
        }
        finally {
          try { br.close(); } catch (Exception e) {}
        }
      }
      else if (isLinux) { //Linux platform
        String line = "";
        try {
          // Relies on the kernel string from "uname -a" containing x86_64 on a 64-bit kernel.
          Process prog = Runtime.getRuntime().exec("uname -a");
          br = new BufferedReader(new InputStreamReader(prog.getInputStream()));
          while ( (line = br.readLine()) != null) {
            if (line.length() > 0) {
              if (line.indexOf("x86_64") != -1) {
                arch = "x86_64"; //kernel reports x86_64
                break;
              }
            }
          }
        }
        catch (Exception e) {
          System.err.println("Could not determine architecture!");
        }
        catch (Error e) {
          System.err.println("Could not determine architecture!");
        }
        finally {
          try { br.close(); } catch (Exception e) {}
        }
      }
    }
    catch (Throwable e) {}

    //memory info
    int memSizeMb = 0;
    // Any OS not detected as Mac or Windows takes the dmesg branch below.
    if (isMac) { //Mac OS X
      String line = "";
      int freeQualifier = 0;
      int usedQualifier = 0;
      int usedVal = 0;
      int freeVal = 0;
      boolean possibleFreeMatch = false;
      boolean possibleUsedMatch = false;
      try {
        // Takes one sample from top and uses only the first line containing "physmem:".
        Process prog = Runtime.getRuntime().exec("top -l 1");
        br = new BufferedReader(new InputStreamReader(prog.getInputStream()));
        while ( (line = br.readLine()) != null) {
          String temp = line.trim().toLowerCase();
          if (temp.indexOf("physmem:") == -1)
            continue;

          // Splits that line on commas; each piece is checked for "used" and then for "free".
          StringTokenizer t = new StringTokenizer(temp, ",");

          while (t.hasMoreTokens()) {
            String next = t.nextToken();
            possibleUsedMatch = next.indexOf("used") != -1;
            if (possibleUsedMatch ) {
              // Example: the piece "physmem: 3g used" has a g, keeps only its digit "3" and
              // becomes 3000 MB; " 1024m free" becomes 1024, so memSizeMb is 4024. Gigabytes are
              // scaled by 1000, not 1024.
              usedQualifier = next.indexOf("g") > 0 || next.indexOf("G") > 0 ? 1 : 0;
              next = next.replaceAll("[^0-9]", "");
              // A piece with no digits leaves an empty string, which makes parse throw, so
              // memSizeMb stays 0.
              usedVal = NumberFormat.getInstance().parse(next).intValue();
              if (usedQualifier == 1)
                usedVal *= 1000; //convert to mb if in gb
            }
            // After the used branch, next holds only digits, so the same piece cannot also match
            // "free".
            possibleFreeMatch = next.indexOf("free") != -1;
            if (possibleFreeMatch ) {
              freeQualifier = next.indexOf("g") > 0 || next.indexOf("G") > 0 ? 1 : 0;
              next = next.replaceAll("[^0-9]", "");
              freeVal = NumberFormat.getInstance().parse(next).intValue();
              if (freeQualifier == 1)
                freeVal *= 1000; //convert to mb if in gb
            }
          }

          memSizeMb = freeVal + usedVal;
          break;
        }
      } catch (Exception e) {
        System.err.println("Could not determine memory!");
      }
      catch (Error e) {
        System.err.println("Could not determine memory!");
      }
      finally {
        try { br.close(); } catch (Exception e) {}
      }
    }
    else {
      if (isWindows) { //Windows 32-bit or 64-bit
        String line = "";
        try {
          // Uses the "Total Physical Memory:" line of systeminfo and treats its number as
          // megabytes, dropping the unit.
          Process prog = Runtime.getRuntime().exec("systeminfo");
          br = new BufferedReader(new InputStreamReader(prog.getInputStream()));
          while ( (line = br.readLine()) != null) {
            String trimmed = line.trim().toLowerCase();
            if (trimmed.startsWith("total physical memory:")) {
              //get physical memory info
              String memory = trimmed.substring(trimmed.indexOf(":") + 1).trim();
              // When the value has no space, memSizeMb stays 0, but the loop still stops.
              if (memory.indexOf(" ") != -1) { //keep the number before the unit
                memory = memory.substring(0, memory.indexOf(" "));
                // Parses with the default locale, so "4,096" becomes 4096 where a comma is the
                // grouping separator.
                memSizeMb = NumberFormat.getInstance().parse(memory).intValue();
              }
              break;
            }
          }
        }
        catch (Exception e) {
          System.err.println("Could not determine memory!");
        }
        catch (Error e) {
          System.err.println("Could not determine memory!");
        }
        finally {
          try { br.close(); } catch (Exception e) {}
        }
      }
      else { //Linux 32-bit or 64-bit
        String line = "";
        try {
          // Looks for the first "Memory:" line that has both a colon and a slash.
          Process prog = Runtime.getRuntime().exec("cat /var/log/dmesg");
          br = new BufferedReader(new InputStreamReader(prog.getInputStream()));
          while ( (line = br.readLine()) != null) {
            if (line.indexOf("Memory:") != -1) {
              String trimmed = line.trim().toLowerCase();
              int firstIndex = trimmed.indexOf(":");
              int lastIndex = trimmed.indexOf("/");
              // Lines lacking either delimiter are skipped and the scan continues.
              if (firstIndex < 0 || lastIndex < 0)
                continue;
              //get memory info
              String memory = trimmed.substring(firstIndex + 1, lastIndex);
              memory = memory.trim();
              // Example: for "Memory: 2048000k/..." the text between the delimiters is "2048000k";
              // parse stops at the k and yields 2048000.
              memSizeMb = NumberFormat.getInstance().parse(memory).intValue();
              // Converts kilobytes to megabytes with rounding, so 2048000 becomes 2000.
              memSizeMb = (int)Math.round(memSizeMb / 1024.0);
              break;
            }
          }
        }
        catch (Exception e) {
          System.err.println("Could not determine memory!");
        }
        catch (Error e) {
          System.err.println("Could not determine memory!");
        }
        finally {
          try { br.close(); } catch (Exception e) {}
        }
      }
    }

    // Assigned once, after whichever memory probe ran.
    memoryMb = memSizeMb;

    //check JRE and KERNEL - if either is 64-bit, then set flag
    is64Bit = arch.indexOf("x86_64") != -1 || arch.indexOf("x86-64") != -1 || arch.indexOf("x64") != -1
        || arch.indexOf("amd64") != -1 || arch.indexOf("ia64") != -1 || arch.indexOf("ppc64") != -1
        || arch.indexOf("Intel64") != -1 || cpu64Capable;

    // Reports the processors available to the JVM at class load.
    processorCount = Runtime.getRuntime().availableProcessors();
  }

  /**
   * @return Flag as a String whether JRE and/or OS is/are 32- or 64-bit
   *
   */
  public static String get64BitFlag() {
    // Returns "1" when either the detected architecture or the Mac CPU flag marked the machine as
    // 64-bit.
    if (is64Bit)
      return "1";
    else
      return "0";
  }
}
