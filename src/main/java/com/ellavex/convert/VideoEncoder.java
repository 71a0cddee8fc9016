package com.ellavex.convert;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.AudioStream;
import com.ellavex.model.VideoJob;
import com.ellavex.util.GlobFileFilter;
import com.ellavex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.FileSystemUtils;
import org.apache.log4j.Logger;

/** Manages the conversion process through HandBrake, ffmbc and ffmpeg
 */
public class VideoEncoder {
	private String[] hbArgs;
	private String[] ffmbcArgs;
	private String[] ffmpegArgs;
	private String[] transposeArgs;
	private Process process;
	private boolean is1080; //true means source is HD 1080
	private boolean is720; //true means source is HD 720
	private boolean lowRes;
	private boolean noDeinterlace;
	private boolean hasTimecode; //a timecode is supplied on the command line if available
	private Vector audioTracks;
	private int durationSeconds; //used by ffmbc and ffmpeg to show percentage done
	/**
	 * The nulls are dropped when the command is compacted, leaving only the flag.
	 */
	private static String[] anamorphicArgs = {"--strict-anamorphic", null, null, null};
	private static String[] hdArgs = {"-w", null, "-l", null};
	private static String[] sdArgs = {"-w", "854", "-l", "480"}; // for HD sources forced down
	private static String[] sixteenNineArgs = {"-s", null};
	private static String[] storyArgs = {null, null};
	private static Logger log = Logger.getLogger(VideoEncoder.class);
	/**
	 * Being static, only the encoder that most recently started a run is reachable from
	 * stopCurrent(). Each run method overwrites it.
	 */
	private static VideoEncoder current; //the running encoder, for stopCurrent()

	/** Encoder constructor.
	 * @param is1080 source is HD 1080
	 * @param is720 source is HD 720
	 * @param audioTracks AudioStream tracks
	 * @param noDeinterlace do not deinterlace
	 * @param twoPass not used
	 */
	public VideoEncoder(boolean is1080, boolean is720, Vector audioTracks, boolean noDeinterlace, boolean twoPass) {
		// buildHandBrakeArgs fills fixed positions: 0 tool, 2 input, 8 output, 12-15 size options,
		// 16 decomb, 27/29/31/33/35/37 the audio lists, 40-42 subtitle, 44 x264 settings. Empty
		// strings stay in the command; only nulls are dropped.
		hbArgs = new String[] {"<handbrake>", "-i", "<infile>", "-t", "1", "-c", "1", "-o", "<outFile>", "-f", "mp4", "-O", "<option1>", "<option2>", "<option3>", "<options4>", "--decomb=bob", "--crop", "0:0:0:0", "--modulus", "2", "-e", "x264", "-q", "16", "--cfr", "-a", "", "-E", "", "-6", "", "-R", "", "-B", "", "-D", "", "", "", "", "", "", "-x", "<hbsettings>", "--verbose=1"};
		// buildFfmbcArgs uses these positions: 3-10 extra inputs, 22 max rate, 23-24 size, 33-34
		// filter, 39-40 timecode, 41-42 container, 44 output, 45-86 audio options. The indices in
		// the builder must match this layout.
		ffmbcArgs = new String[] {"<ffmbc>", "-i", "<infile>", "<ipos2>", "<infile2>", "<ipos3>", "<infile3>", "<ipos4>",
				"<infile4>", "<ipos5>", "<infile5>", "-acodec", "aac", "-ab", "160k", "-ar", "48000", "-strict",
				"experimental", "-vcodec", "libx264", "-maxrate", "2000k", "-s", "hd1080", "-bufsize", "32M", "-crf",
				"16", "-pix_fmt", "yuv420p", "-aspect", "16:9", "-vf", "yadif", "-faststart", "1", "-threads", "8",
				"-timecode", "00:00:00:00", "-f", "mp4", "-y", "<outfile>", "<aoption1>", "<aoption2>", "<aoption3>",
				"<aoption4>", "<aoption5>", "<aoption6>", "<aoption7>", "<aoption8>", "<aoption9>", "<aoption10>",
				"<aoption11>", "<aoption12>", "<aoption13>", "<aoption14>", "<aoption15>", "<aoption16>", "<aoption17>",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "end"};
		// buildFfmpegArgs uses these positions: 3-10 extra inputs, 20 max rate, 27-28 aspect,
		// 29-46 -map pairs, 49-50 size, 51-52 filter, 57-58 timecode, 62 output.
		ffmpegArgs = new String[] {"<ffmpeg>", "-i", "<infile>", "<ipos2>", "<infile2>", "<ipos3>", "<infile3>", "<ipos4>",
				"<infile4>", "<ipos5>", "<infile5>", "-acodec", "aac", "-ab", "160k", "-ar", "48000", "-c:v", "libx264",
				"-maxrate", "<maxrate>", "-bufsize", "32M", "-crf", "16", "-pix_fmt", "yuv420p", "-aspect",
				"<aspectratio>", "<aoption3>", "<aoption4>", "<aoption5>", "<aoption6>", "<aoption7>", "<aoption8>",
				"<aoption9>", "<aoption10>", "<aoption11>", "<aoption12>", "<aoption13>", "<aoption14>", "<aoption15>",
				"<aoption16>", "<aoption17>", "<aoption18>", "<option19>", "<option20>", "-strict", "experimental",
				"<option1>", "<option2>", "-vf", "yadif", "-movflags", "+faststart", "-threads", "8", "-timecode",
				"00:00:00:00", "-f", "mov", "-y", "<outfile>"};
		// buildTransposeArgs uses these positions: 2 input, 7-24 -map pairs, 30 output.
		transposeArgs = new String[] {"<ffmpeg>", "-i", "<infile>", "-c:v", "copy", "-c:a", "copy", "<map0>", "<map1>", "<map2>",
				"<map3>", "<map4>", "<map5>", "<map6>", "<map7>", "<map8>", "<map9>", "<map10>", "<map11>", "<map12>",
				"<map12>", "<map13>", "<map14>", "<map15>", "<map16>", "-threads", "8", "-f", "mov", "-y", "<outfile>"};
		this.is1080 = is1080;
		this.is720 = is720;
		this.audioTracks = audioTracks;
		this.noDeinterlace = noDeinterlace;
	}

	// returns a String array describing the HandBrake command arguments
	private String[] buildHandBrakeArgs(String inFileName, String outFileName, String bitRate, int textFlag) {
		hbArgs[0] = DesktopEncoder.getEncoderPath();
		hbArgs[2] = inFileName; //source
		hbArgs[8] = outFileName; //destination

		//option1 to option4 are either --strict-anamorphic followed by nulls, or -w x -l y
		if (this.is1080 && !this.lowRes && !this.noDeinterlace) {//hd source, so 1080
			hbArgs[12] = hdArgs[0];
			hbArgs[13] = "1920";
			hbArgs[14] = hdArgs[2];
			hbArgs[15] = "1080";
		} else if (this.is720 && !this.lowRes && !this.noDeinterlace) {//hd source, so 720
			hbArgs[12] = hdArgs[0];
			hbArgs[13] = "1280";
			hbArgs[14] = hdArgs[2];
			hbArgs[15] = "720";
		} else if (!this.is1080 && !this.is720 || !this.lowRes || this.noDeinterlace) { //anamorphic, strict
			hbArgs[12] = anamorphicArgs[0];
			hbArgs[13] = anamorphicArgs[1];
			hbArgs[14] = anamorphicArgs[2];
			hbArgs[15] = anamorphicArgs[3];
		} else { //low resolution hd source, forced down
			hbArgs[12] = sdArgs[0];
			hbArgs[13] = sdArgs[1];
			hbArgs[14] = sdArgs[2];
			hbArgs[15] = sdArgs[3];
		}

		//force no deinterlacing
		if (this.noDeinterlace) {
			log.info("[Encoder].Deinterlacing Not Used.");
			hbArgs[16] = null;
		}
		
		//adjust by number of audio streams
		int numTracks = audioTracks.size();
		if (numTracks > 0 ) {//use tracks only
			for (int i=0; i<numTracks; i++) {
				AudioStream candidate = (AudioStream) audioTracks.get(i);
				//params as comma separated lists

				if (hbArgs[27].length()!=0) {
					hbArgs[27]+= ",";
					hbArgs[29]+= ",";
					hbArgs[31]+= ",";
					hbArgs[33]+= ",";
					hbArgs[35]+= ",";
					hbArgs[37]+= ",";
				}

				//HandBrake track numbers start at 1
				hbArgs[27]+= (candidate.getIndex()+1);
				hbArgs[29]+= "faac";
				hbArgs[31]+= "dpl2";
				hbArgs[33]+= "48";
				hbArgs[35]+= "160"; //bit rate
				hbArgs[37]+= "0.0";
			}
		} else { //tidy up
			hbArgs[27] = "none";
			hbArgs[29] = "faac";
			hbArgs[31] = "dpl2";
			hbArgs[33] = "48";
			hbArgs[35] = "160";
			hbArgs[37] = "0.0";
		}

		//add the first subtitle track if there are any
		if (textFlag > 0) {
			hbArgs[40] = "--subtitle";
			hbArgs[41] = "1";
			hbArgs[42] = "--subtitle-default=1";
		}//else keep the empty strings

		//x264 tuning with the maximum rate
		hbArgs[44] = "ref=2:subme=6:mixed-refs=1:vbv-bufsize=32000:vbv-maxrate=" + bitRate + ":rc-lookahead=20:bframes=3:b-adapt=1:me=hex:trellis=1";

		// Dropping nulls removes unset options, such as the three nulls after
		// "--strict-anamorphic" and the decomb entry when noDeinterlace is set.
		int count = 0;
		for (int i = 0; i < hbArgs.length; i++) {
			if (hbArgs[i] != null)
				count++;
		}

		String[] compacted = new String[count];
		int j = 0;
		for (int i = 0; i < hbArgs.length; i++) {
			if (hbArgs[i] != null) {
				compacted[j++] = hbArgs[i];
			}
		}

		return compacted;
	}//eof buildHandBrakeArgs


	/** Stops the running encoder process, if any.
	 */
	public final void stop() {
		if (this.process != null)
			this.process.destroy();
	}

	//sources whose smaller side is at most 1000 pixels count as low resolution
	private void setLowRes(int minSide){
	    // A 1920x1080 source has smaller side 1080 and is not low resolution; 1280x720 (720) is.
	    if (minSide <= 1000) {
			this.lowRes = true;
		} else {
			this.lowRes = false;
		}
	}

	/** Run HandBrake on the job's source file, or on repFile if repar is set.
	 * Commandline construction is done in buildHandBrakeArgs().
	 * @return process exit code, 1 if no title was found or an error was reported, 2 on audio sync errors
	 */
    public final int runHandBrake(VideoJob vj, boolean repar, File repFile) {

		current = this;
	    int minSide = vj.getMinSide();

		//check if lowRes and keep quality for sd
		this.setLowRes(minSide);
		
		File sourceFile = vj.getSourceFile();
		
		if (repar==true) {
			sourceFile = repFile;
		}
		
		File destinationFile = vj.getOutputFile();
		BufferedReader reader = null;

		//returncode: process exit code, 1 no title found, 2 audio sync error
		int returncode = -1;
		int baseline = 0;
		int tickmark = 0;
		boolean faults = false;
		long t_now = 0;
		int attempts = vj.getAttemptLimit();

		try {
			String fileName = sourceFile.toString();
			String outFileName = destinationFile.toString();
			String maxRate = "" + minSide;
			
			ProcessBuilder pb = new ProcessBuilder(buildHandBrakeArgs(fileName, outFileName, maxRate, attempts));
            // Merging stderr into stdout lets one reader see every line the tool prints. It also
            // keeps the process from stalling on an unread stderr pipe.
            pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			process = pb.start();

			String title = "*** Encode (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***";
			String argStr = "";
			for (int i = 0; i < hbArgs.length; i++) {
				if (hbArgs[i] != null)
					argStr += (hbArgs[i] + " ");
			}
			String msg = title + "\n" + argStr;
			log.info(msg);
			
			//number of "time went backwards" lines
			long backwardsLines = 0;
			
		    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String line;
		    while((line = reader.readLine()) != null) {
		        if (0 < line.length()) {
		            line = line.trim();
		            
		            log.info(line);
		        	//Encoding: task 1 of 1, 5.06 % (58.93 fps, avg 58.90 fps, ETA 00h14m17s)
			        if (line.indexOf("Encoding: task ") != -1) { 
			        	int iTask = Integer.parseInt(line.substring("Encoding: task ".length(), line.indexOf(" ", "Encoding: task ".length())));
			        	int iOf = line.indexOf("of") + 3;
			        	int iTotal = Integer.parseInt(line.substring(iOf, line.indexOf(",", iOf)));
			        	int iPerc = line.indexOf(",") + 2; //2 spaces
			        	// Percentages add up across tasks: "task 1 of 1, 5.06 %" gives 0*100 + 5 =
			        	// 5 of 100, and "task 2 of 2, 30.5 %" gives 130 of 200. A number that
			        	// fails to parse throws to the catch below. That ends the loop with
			        	// returncode still -1, and the finally block destroys the process.
			        	int percentage = (iTask-1)*100 + ((int) Double.parseDouble(line.substring(iPerc, line.indexOf(" ", iPerc))));
			        	int total = iTotal * 100;

					    //calculate encode speed with tickmark
					    if (tickmark == 0 && percentage == 1) {
						    Date d = new Date();
						    t_now = d.getTime();
						    tickmark = 1;
		        		} else if (baseline == 0 && percentage == 2) {
		        			Date d = new Date();
						    long t_then = d.getTime();
						    baseline = 1;
						    long elapsed = t_then - t_now;
						    elapsed = elapsed / 1000;

						    if (elapsed > 1 && elapsed < 1000) {
						    	vj.setPriority(Math.round(elapsed));
			        		} else {
			        			vj.setPriority(0);
			        		}
		        		}
						
						//detect fatal error
			        	if (line.contains("MP4ERROR")) {
			        		faults = true;
			        		log.error("**Encoder error condition**");
			        	}
						
						vj.getProgressListener().setProgress(percentage, total);
			        } else if (line.indexOf("No title found.") != -1) {
						 returncode = 1;
					} else if (line.indexOf("No title found.") != -1) {
						returncode = 1;
					} else if (line.indexOf("time went backwards") != -1) {
						backwardsLines++;
						// More than ten such lines end the read loop with code 2. The process is
						// then killed through stopCurrent instead of being waited for.
						if (backwardsLines > 10) {
							returncode = 2;
							break;
						}
					//Duration:     00:00:03.10, start: 0.000000, bitrate: 91 kb/s 
					} else if (line.indexOf("Duration: ") != -1) {
						int audVideoSeconds = Utilities.parseFfmpegSeconds(line);
						// The parsed duration in seconds is stored through setUploadedBytes.
						vj.setUploadedBytes(audVideoSeconds);
					} else if (line.indexOf("HandBrake ") != -1){
						// The second whitespace-separated token of the first "HandBrake " line is
						// stored through setTicket. Later such lines leave it unchanged.
						if (vj.getTicket() == null){
							StringTokenizer st = new StringTokenizer(line);
							if (st.hasMoreTokens()) {
								st.nextToken();
							}
	
							if (st.hasMoreTokens()) {
								vj.setTicket(st.nextToken());
							}
						}
					//Stream #0.0: Video: wmv3, yuv420p, 64x72, PAR 138:107, DAR 46:51, 25.00 tb(r)
					} else if (line.startsWith("Stream")) {
						int index = line.indexOf("Video:");
						if (index >= 0) {
							// "Stream #0.0: Video: wmv3, yuv420p, ..." stores "wmv3".
							int startToken = line.indexOf(":", index) + 1;
							int stopToken = line.indexOf(",", index);
							if (startToken >= 0 && stopToken >= 0 && stopToken > startToken)
								vj.setToken(line.substring(startToken, stopToken).trim());
						}
					} else {//show growing ball
						vj.getProgressListener().setProgress(-1,0);
					}
		        }//end if line length
		    }//eof while
		    log.info("[Encoder].returncode: " + returncode);
		    if (returncode == 2) {
		    	log.info("[Encoder].AudioSyncError.StopEncode");
		    	stopCurrent();
		    	// Waits one second after the kill, before the output file is inspected below.
		    	Thread.sleep(1000);
		    } else if (returncode == 1) {
		    	// The exit code is discarded so that 1 stays the result.
		    	process.waitFor();
		    } else {
		        returncode = process.waitFor();
		    }
		    // Cleared after the run, so a later stop() does nothing.
		    process = null;
		} catch (Exception ex) {
			log.error("Problem encoding!", ex);
		} catch (java.lang.Error e) {
			log.error("Problem encoding!", e);
		} finally {
			// A run that threw still holds its process here; a finished run has cleared it.
			stop();
			try {
				// reader is still null when building the command or starting the process failed;
				// the resulting NullPointerException is ignored here.
				reader.close();
			} catch (Exception e) { /* ignore */ }
		}

		log.info("File path: " + destinationFile.toString());
		try {
			log.info("Canonical path: " + destinationFile.getCanonicalPath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		 log.info("Absolute path: " + destinationFile.getAbsolutePath());                  

		// Does it exist?
		 log.info("File exists: " + destinationFile.exists());
		 log.info("File length: " + destinationFile.length());

		// can it be read and written?
		 log.info("File permissions: " + destinationFile.canRead() + " " + destinationFile.canWrite());

		 // How much free space?
		 String freeSpaceKBStr = "" ;
		 freeSpaceKBStr += "Free space: " ;
		 try {
			 long freeKb = FileSystemUtils.freeSpaceKb("/");	
			 freeSpaceKBStr += freeKb + " Kb";
		 } catch (java.io.IOException ioe) {
			 freeSpaceKBStr += "(could not determine)";
		 }               
		 log.info("Free space: " + freeSpaceKBStr);

		 // What can we see?
		 File[] list = destinationFile.getParentFile().listFiles();
		 if (list != null) {
			 for (java.io.File f : list) {
				 log.info(f.toString() + " " + f.length());
			 }
		 }               
		log.info("Return code = " + returncode + " faults: " + faults);
		// A detected fault overrides any exit code, including 2.
		if (faults == true){
			returncode = 1;
		}
		return returncode;
	}//eof runHandBrake

    public final int runFfmbc(VideoJob vj, boolean p2, String mxfDir, String clipDir) {
    	File[] mxfFiles = null;
    	String clipName = vj.getFileName(false);
    	long t_now = 0;
    	int baseline = 0;
    	int tickmark = 0;
    	
    	this.hasTimecode = false;
    	current = this;
	    int minSide = vj.getMinSide();
	    
		//check if lowRes and keep quality for sd
		this.setLowRes(minSide);

		//ffmbc also requires the number of archive files
		String timecode = "";
		int p2Files = 0;
		if (p2) {
			File dir = new File(mxfDir);
			mxfFiles = dir.listFiles(new GlobFileFilter(clipName + "*.MXF"));
			Arrays.sort(mxfFiles);
			
			p2Files = mxfFiles.length;
			vj.setRetries(p2Files);
			
			File p2clip = new File(clipDir + clipName + ".xml");
			log.info("[Encoder].P2 Clipfile: " + p2clip);
			if (p2clip.exists()) {
				P2XmlReader r = new P2XmlReader(p2clip);
				r.read();
				timecode = r.getStartTimecode();
				// Timecodes of two characters or fewer count as absent, so -timecode is left out.
				if (timecode.length() > 2){
					this.hasTimecode = true;
					vj.setMediaTitle(timecode);
					log.info("[Encoder].P2.ffmbc timecode: " + timecode);
				}
			}
		}
		
		File sourceFile = vj.getSourceFile();
		File destinationFile = vj.getOutputFile();
		BufferedReader reader = null;

		int returncode = -1;

		try {
			log.info("Encoder_FFMBC filename:  " + sourceFile);
			
			String fileName = sourceFile.toString();
			String outFileName = destinationFile.toString();

			String maxRate = "" + minSide;
			
			ProcessBuilder pb = new ProcessBuilder(buildFfmbcArgs(fileName, outFileName, maxRate, p2, mxfFiles, clipName, p2Files, timecode));
            pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			process = pb.start();

			String title = "*** Encode (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***";
			String argStr = "";
			for (int i = 0; i < ffmbcArgs.length; i++) {
				if (ffmbcArgs[i] != null)
					argStr += (ffmbcArgs[i] + " ");
			}
			String msg = title + "\n" + argStr;
			log.info(msg);
			
			int percentage = 0;
			
		    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String line;
		    
		    while((line = reader.readLine()) != null) {
		            
		    	log.info(line);
		            
				if (line.indexOf("Duration: ") != -1) {
					this.durationSeconds = Utilities.parseFfmpegSeconds(line);
					
				//frame=  380 fps= 96 q=-1.0 size=    1304kB time=00:00:12.73 bitrate= 837.5kbits/s    
				} else if (line.indexOf("time=") != -1) {
					int encoderSeconds = parseEncodedSeconds(line);
					if (tickmark == 0 && encoderSeconds == 1) {
						 Date d = new Date();
						 t_now = d.getTime();
						 tickmark = 1;
					} else if (baseline == 0 && encoderSeconds == 2) {
					    Date d = new Date();
					    long t_then = d.getTime();
					    baseline = 1;
					    long elapsed = t_then - t_now;
					    elapsed = elapsed / 1000;

					    if (elapsed > 1 && elapsed < 1000) {
					        vj.setPriority(Math.round(elapsed));
					    } else {
					        vj.setPriority(0);
					    }
					}
			       	 
					// This is the share of the duration read from the last "Duration: " line, both
					// in seconds: 30 of 120 gives 25. If no duration has been read, durationSeconds is
					// 0 or left over from an earlier run of this encoder. Float division by 0 then
					// gives Infinity, which casts to Integer.MAX_VALUE, or NaN for 0/0, which
					// casts to 0.
					percentage = (int)(100.0F*((float)encoderSeconds/(float)durationSeconds));
					
					vj.getProgressListener().setProgress(percentage, 100);
				} else {
					vj.getProgressListener().setProgress(-1,0);
				}
			}//eol
			
			returncode = process.waitFor();
		} catch (Exception ex) {
			log.error("Encoder.EncodeFFMBC() error!", ex);
		} catch (java.lang.Error e) {
			log.error("Encoder.EncodeFFMBC() error!", e);
		} finally {
			try {
				reader.close();
			} catch (Exception e) { /* ignore */ }
		}

		log.info("Return code = " + returncode);
		return returncode;
	}//eof runFfmbc
    
    public final int runFfmpeg(VideoJob vj, boolean p2, String mxfDir, String clipDir, String params) {
    	File[] mxfFiles = null;
    	String clipName = vj.getFileName(false);
    	long t_now = 0;
    	int baseline = 0;
    	int tickmark = 0;
    	
    	current = this;
	    int minSide = vj.getMinSide();
	    //check if lowRes and keep quality for sd
		this.setLowRes(minSide);
		
		this.hasTimecode = false;
		String timecode = "";
		int p2Files = 0;
		if (p2) {
			File dir = new File(mxfDir);
			mxfFiles = dir.listFiles(new GlobFileFilter(clipName + "*.MXF"));
			Arrays.sort(mxfFiles);
			p2Files = mxfFiles.length;
			
			File p2clip = new File(clipDir + clipName + ".xml");
			log.info("[Encoder].P2 Clipfile: " + p2clip);
			if (p2clip.exists()) { 
				P2XmlReader r = new P2XmlReader(p2clip);
				r.read();
				timecode = r.getStartTimecode();
				if (timecode.length() > 2){
					this.hasTimecode = true;
					vj.setMediaTitle(timecode);
					log.info("[Encoder].P2 timecode: " + timecode);
				}
			}
		}
		
		File sourceFile = vj.getSourceFile();
		File destinationFile = vj.getOutputFile();
		BufferedReader reader = null;

		int returncode = -1;

		try {
			log.info("Encoder_FFMPEG filename:  " + sourceFile);
			
			String fileName = sourceFile.toString();
			String outFileName = destinationFile.toString();

			String maxRate = "" + minSide;
			
			ProcessBuilder pb = new ProcessBuilder(buildFfmpegArgs(fileName, outFileName, maxRate, p2, mxfFiles, clipName, p2Files, params, timecode, vj.getMediaOwner()));
            pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			process = pb.start();

			String title = "*** Encode (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***";
			String argStr = "";
			for (int i = 0; i < ffmpegArgs.length; i++) {
				if (ffmpegArgs[i] != null)
					argStr += (ffmpegArgs[i] + " ");
			}
			String msg = title + "\n" + argStr;
			log.info(msg);
			int percentage = 0;
						
		    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String line;
		    
		    while((line = reader.readLine()) != null) {
		    	log.info(line);
				if (line.indexOf("Duration: ") != -1) {
					this.durationSeconds = Utilities.parseFfmpegSeconds(line);
				} else if (line.indexOf("time=") != -1) {
					int encoderSeconds = parseEncodedSeconds(line);
					if (tickmark == 0 && encoderSeconds == 1) {
						 Date d = new Date();
						 t_now = d.getTime();
						 tickmark = 1;
					} else if (baseline == 0 && encoderSeconds == 2) {
					    Date d = new Date();
					    long t_then = d.getTime();
					    baseline = 1;
					    long elapsed = t_then - t_now;
					    elapsed = elapsed / 1000;

					    if (elapsed > 1 && elapsed < 1000) {
					        vj.setPriority(Math.round(elapsed));
					    } else {
					        vj.setPriority(0);
					    }
					}
			       	 
					// This is the same computation as in runFfmbc, with the same results when
					// durationSeconds is 0.
					percentage = (int)(100.0F*((float)encoderSeconds/(float)durationSeconds));
					
					vj.getProgressListener().setProgress(percentage, 100);
				} else {
					vj.getProgressListener().setProgress(-1,0);
				}
			}//eol
			returncode = process.waitFor();
		} catch (Exception ex) {
			log.error("Encoder.EncodeFFMPEG() error!", ex);
		} catch (java.lang.Error e) {
			log.error("Encoder.EncodeFFMPEG() error!", e);
		} finally {
			try {
				reader.close();
			} catch (Exception e) { /* ignore */ }
		}

		log.info("Return code = " + returncode);
		return returncode;
	}//eof runFfmpeg
    
	/** Copies the source streams into a mov file, mapping the audio streams.
	 *
	 * @param vj
	 * @param params first embedded audio stream
	 * @return false if the process could not be run
	 */
    public final boolean runTranspose(VideoJob vj, String params) {
    	
    	String clipName = vj.getFileName(false); 
    	long t_now = 0;
    	int baseline = 0;
    	int tickmark = 0;
    	
    	current = this;
	    int minSide = vj.getMinSide();
	    //check if lowRes and keep quality for sd
		this.setLowRes(minSide);
		
		File sourceFile = vj.getSourceFile();
		File transposeFile = vj.getTranscodedFile();
		
		BufferedReader reader = null;

		int returncode = -1;

		try {
			log.info("Encoder_transpose filename:  " + sourceFile);
			
			String fileName = sourceFile.toString();
			String outFileName = transposeFile.toString();
			String maxRate = "" + minSide;
			String mediaOwner = vj.getMediaOwner();
			
			ProcessBuilder pb = new ProcessBuilder(buildTransposeArgs(fileName, outFileName, params));
            pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			process = pb.start();

			String title = "*** Encode (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***";
			String argStr = "";
			for (int i = 0; i < transposeArgs.length; i++) {
				if (transposeArgs[i] != null)
					argStr += (transposeArgs[i] + " ");
			}
			String msg = title + "\n" + argStr;
			log.info(msg);
			int percentage = 0;
						
		    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String line;
		    
		    while((line = reader.readLine()) != null) {
		    	log.info(line);
				if (line.indexOf("Duration: ") != -1) {
					this.durationSeconds = Utilities.parseFfmpegSeconds(line);
				//frame=  380 fps= 96 q=-1.0 size=    1304kB time=00:00:12.73 bitrate= 837.5kbits/s    
				} else if (line.indexOf("time=") != -1) {
					int encoderSeconds = parseEncodedSeconds(line);
					if (tickmark == 0 && encoderSeconds == 1) {
						 Date d = new Date();
						 t_now = d.getTime();
						 tickmark = 1;
					} else if (baseline == 0 && encoderSeconds == 2) {
					    Date d = new Date();
					    long t_then = d.getTime();
					    baseline = 1;
					    long elapsed = t_then - t_now;
					    elapsed = elapsed / 1000;

					    if (elapsed > 1 && elapsed < 1000) {
					        vj.setPriority(Math.round(elapsed));
					    } else {
					        vj.setPriority(0);
					    }
					}
			       	 
					vj.getProgressListener().setProgress(-1,0);//growing ball only
					
				} else {
					vj.getProgressListener().setProgress(-1,0);
				}
			}//eol
			returncode = process.waitFor();
		} catch (Exception ex) {
			log.error("Encoder.EncodeFFMPEG_Trans() error!", ex);
			return false;
		} catch (java.lang.Error e) {
			log.error("Encoder.EncodeFFMPEG_Trans() error!", e);
			return false;
		} finally {
			try {
				reader.close();
			} catch (Exception e) { /* ignore */ }
		}

		log.info("Return code = " + returncode);
		// Returns true whenever the tool ran, whatever its exit code; the code is only logged.
		return true;
	}//eof runTranspose
    

	/** Return a String array describing the FFMBC command arguments
	 * @param inputFile source file
	 * @param outputFile destination file
	 * @param bitRate maximum rate in kbit/s
	 * @param p2 source is a P2 clip with separate audio files
	 * @param mxfFiles the clip's MXF files
	 * @param clipName P2 clip name
	 * @param p2Files number of MXF files
	 * @param timecode start timecode
	 * @return parsed ffmbc command
	 */
	private String[] buildFfmbcArgs(String inputFile, String outputFile, String bitRate, boolean p2, File[] mxfFiles, String clipName, int p2Files, String timecode) {
		//set default values
		int argPos = 45;
		// inputPos + inputSlots stays 11, so the removal loop nulls only the unused pairs in
		// 3..10. That leaves room for four extra -i inputs.
		int inputPos = 3;
		int audiSlots = 42;
		int inputSlots = 8;
		int audiCount = 1;
		int slotCount = 0;
		
		ffmbcArgs[0] = DesktopEncoder.getFfmbcPath();
		ffmbcArgs[2] = inputFile;

		// bitRate is the smaller side passed by the caller, so 1080 gives "-maxrate 1080k".
		String vbrOption = bitRate + "k";
		ffmbcArgs[22] = vbrOption;

		if (this.is1080 && !this.lowRes && !this.noDeinterlace) {
			ffmbcArgs[23] = "-s";
			ffmbcArgs[24] = "hd1080";
		} else if (this.is720 && !this.lowRes && !this.noDeinterlace) {
			ffmbcArgs[23] = "-s";
			ffmbcArgs[24] = "hd720";
		} else if (!this.is720 && !this.is1080 || !this.lowRes || this.noDeinterlace) {
			ffmbcArgs[23] = null;
			ffmbcArgs[24] = null;
		} else {
			ffmbcArgs[23] = "-s";
			ffmbcArgs[24] = "854X480";
		}
		
		//remove the deinterlacing filter
		if (noDeinterlace) {
			ffmbcArgs[33] = null;
			ffmbcArgs[34] = null;
		}
			
		//ffmbc must have the timecode supplied in command line
		if (this.hasTimecode) {
			ffmbcArgs[40] = timecode; 
			ffmbcArgs[42] = "mov";
		} else { //or not be in command line
			ffmbcArgs[39] = null;
			ffmbcArgs[40] = null;
		}
		
		//set output
		ffmbcArgs[44] = outputFile;
		
		//override for P2:
		if (p2 && p2Files>0) {
			
			boolean first = true;
			
			// The P2 AUDIO folder is derived from the video path. ".../CONTENTS/VIDEO/0001AB.MXF"
			// with clip "0001AB" gives videoDir ".../CONTENTS/VIDEO" and audioDir
			// ".../CONTENTS/AUDIO/". The index found in videoDir is valid in inputFile because
			// videoDir is its prefix.
			String videoDir = inputFile.substring(0, inputFile.lastIndexOf(clipName)-1);
			int idx = videoDir.lastIndexOf("VIDEO");
			String audioDir = inputFile.substring(0, idx) + "AUDIO/";
			log.info("P2 audio files: " + Integer.toString(mxfFiles.length));
			for (File f : mxfFiles){
				int clipNameLength = clipName.length();
				int fileNameLength = f.getName().length();
				if (fileNameLength > clipNameLength) {
					String mxf = f.getName();
					try {
						log.debug(mxf);

						//add the audio file as input
						ffmbcArgs[inputPos] = "-i";
						inputPos++;
						ffmbcArgs[inputPos] = audioDir + mxf;
						inputPos++;
						inputSlots = inputSlots - 2;
						if (first){
							ffmbcArgs[argPos] = "-map_audio_channel";
							argPos++;
							// Input N, counting from 1, is mapped with "N:0:0:0:N:0", e.g.
							// "1:0:0:0:1:0". Every file after the first also gets "-strict
							// experimental -newaudio".
							ffmbcArgs[argPos] = String.valueOf(audiCount) + ":0:0:0:" + String.valueOf(audiCount) + ":0";
							argPos++;
							audiCount++;
							first = false;
								
							audiSlots = audiSlots - 2;
						} else {
							ffmbcArgs[argPos] = "-map_audio_channel";
							argPos++;
							ffmbcArgs[argPos] = String.valueOf(audiCount) + ":0:0:0:" + String.valueOf(audiCount) + ":0";
							audiCount++;
							argPos++;
							ffmbcArgs[argPos] = "-strict";
							argPos++;
							ffmbcArgs[argPos] = "experimental";
							argPos++;
							ffmbcArgs[argPos] = "-newaudio";
							argPos++;
							audiSlots = audiSlots - 5;
						}
						log.info("[Encoder].P2cmd: " + ffmbcArgs[argPos] + "/audioslots: " + audiSlots);
					} catch (Exception e) {
						log.error("P2 audio error!", e);
					}
				}
				// Every listed file is counted, skipped or not, so at most the first four sorted
				// files are looked at: the four extra -i inputs that slots 3..10 hold.
				if (++slotCount >= 4) break;
			}
		} else {
			log.debug("standard embedded audio");
			//num streams for mapping, at most 8
			int audioTracks = 8;
			if (this.audioTracks.size() > 8) {
				audioTracks = 8;
			} else {
				audioTracks = this.audioTracks.size();
			}

			// With two or more tracks, each of them, at most eight, adds "-strict experimental
			// -newaudio". A single track adds nothing.
			if (audioTracks > 1) { //force for multi-tracks
				for (int i=0; i<audioTracks; i++) {
					ffmbcArgs[argPos] = "-strict";
					argPos++;
					ffmbcArgs[argPos] = "experimental";
					argPos++;
					ffmbcArgs[argPos] = "-newaudio";
					argPos++;
					audiSlots = audiSlots - 3;
				}	
			}
		}

		//remove unused audio slots
		for (int i = 0; i < audiSlots; i++) {
			ffmbcArgs[argPos] = null;
			log.info("[Encoder].remove.slots: " + i);
			argPos++;
		}
		
		//remove unused input slots
		for (int i = 0; i < inputSlots; i++) {
			ffmbcArgs[inputPos] = null;
			inputPos++;
		}
		
		return compactArgs(ffmbcArgs);
	}//eof buildFFMBCArgs
    
    //method build FFMPEG Args from source and bitrate
	private String[] buildFfmpegArgs(String inputFile, String outputFile, String bitRate, boolean p2, File[] mxfFiles, String clipName, int p2Files, String embeddedAudio, String timecode, String aspectRatio) {
		//set default values
		int audiPos = 29;
		int inputPos = 3;
		int audiSlot = 18;
		int inputSlots = 8;
		int audiCount = 1;
		int slotCount = 0;
		
		ffmpegArgs[0] = DesktopEncoder.getFfmpegPath();
		ffmpegArgs[2] = inputFile;

		String vbrOption = bitRate + "k";
		ffmpegArgs[20] = vbrOption;
		//-aspect value, or no -aspect at all
		if (aspectRatio.length() > 1) {
			ffmpegArgs[28] = aspectRatio;
		} else {
			ffmpegArgs[27] = null;
			ffmpegArgs[28] = null;
		}
		
		if (this.is1080 && !this.lowRes) {
			ffmpegArgs[49] = "-s";
			ffmpegArgs[50] = "hd1080";
		} else if (this.is720 && !this.lowRes) {
			ffmpegArgs[49] = "-s";
			ffmpegArgs[50] = "hd720";
		} else if (!this.is720 && !this.is1080 || !this.lowRes) {
			ffmpegArgs[49] = null;
			ffmpegArgs[50] = null;
		} else {
			ffmpegArgs[49] = "-s";
			ffmpegArgs[50] = "854X480";
		}
		
		if (noDeinterlace) {
			log.info("[Encoder].Deinterlacing Not Used.");
			ffmpegArgs[51] = null;
			ffmpegArgs[52] = null;
		}
		
		if (this.hasTimecode) {
			ffmpegArgs[58] = timecode; 
		} else {
			ffmpegArgs[57] = null;
			ffmpegArgs[58] = null;
		}
		
		//set output
		ffmpegArgs[62] = outputFile;
		
		//override for P2:
		if (p2 && p2Files>0) {
			
			// The AUDIO folder is derived the same way as in buildFfmbcArgs.
			String videoDir = inputFile.substring(0, inputFile.lastIndexOf(clipName)-1);
			int idx = videoDir.lastIndexOf("VIDEO");
			String audioDir = inputFile.substring(0, idx) + "AUDIO/";
			log.info("P2 audio files: " + Integer.toString(mxfFiles.length));
			for (File f : mxfFiles){
				int clipNameLength = clipName.length();
				int fileNameLength = f.getName().length();
				if (fileNameLength > clipNameLength) {
					String mxf = f.getName();
					try {
						log.debug(mxf);
		
						//add the audio file as input
						ffmpegArgs[inputPos] = "-i";
						inputPos++;
						ffmpegArgs[inputPos] = audioDir + mxf;
						inputPos++;
						inputSlots = inputSlots - 2;
						//map the first stream of the audio file
						ffmpegArgs[audiPos] = "-map";
						audiPos++;
						ffmpegArgs[audiPos] = String.valueOf(audiCount) + ":0";
						audiCount++;
						audiPos++;
						audiSlot = audiSlot - 2;
					} catch (Exception e) {
						log.error("P2 audio error!", e);
					}
				}
				if (++slotCount >= 4) break;
			}
		} else {
			log.debug("standard embedded audio");
			
			//num streams for mapping, at most 8
			boolean first = true;
			boolean noAudio = false;
			int nextStream = 0;
			int audioTracks = 8;
			
			if (this.audioTracks.size() > 8) {
				audioTracks = 8;
			} else {
				audioTracks = this.audioTracks.size();
			}
			boolean mapVideo = false;
			//first audio stream 1 or 2: map the video stream explicitly
			if ("1".equals(embeddedAudio) || "2".equals(embeddedAudio)) {
				mapVideo = true;
			}
				
			if (mapVideo) {
				ffmpegArgs[audiPos] = "-map";
				audiPos++;
				ffmpegArgs[audiPos] = "0:0";
				audiPos++;
				audiSlot = audiSlot - 2;
			} else if (audioTracks<2) {// no audio case 
				noAudio = true; 
			}

			if (audioTracks > 0 && !noAudio) {//use tracks only
				for (int i=0; i<audioTracks; i++) {
					String st;
					if (first) {
						// Tracks are mapped from consecutive stream numbers starting at
						// embeddedAudio: "1" with three tracks maps 0:1, 0:2 and 0:3. A
						// non-numeric value throws NumberFormatException, which runFfmpeg catches
						// and logs before returning -1.
						st= "0:" + embeddedAudio;//keep first stream
						nextStream = Integer.parseInt(embeddedAudio);
						first = false;
					} else {
						st = "0:" + nextStream; //next streams
					}
					nextStream++;
					ffmpegArgs[audiPos] = "-map";
					audiPos++;
					ffmpegArgs[audiPos] = st;
					audiPos++;
					audiSlot = audiSlot - 2;
				}	
			}
		}

		//remove unused audio slots
		for (int i = 0; i < audiSlot; i++) {
			ffmpegArgs[audiPos] = null;
			audiPos++;
		}
		
		//remove unused input slots
		for (int i = 0; i < inputSlots; i++) {
			ffmpegArgs[inputPos] = null;
			inputPos++;
		}
		
		return compactArgs(ffmpegArgs);
	}//eof buildFFMPEGArgs
	
	//method transpose into quicktime and preserve audio streams and order
	private String[] buildTransposeArgs(String inputFile, String outputFile, String embeddedAudio) {
		//set default values
		int audiPos = 7;
		int audiSlot = 18;
		
		transposeArgs[0] = DesktopEncoder.getFfmpegPath();
		transposeArgs[2] = inputFile;
		transposeArgs[30] = outputFile;
		
		log.debug("Transpose to MOV.");

		boolean first = true;
		boolean noAudio = false;
		int nextStream = 0;
		int audioTracks = 8;
			
		if (this.audioTracks.size() > 8) {
			audioTracks = 8;
		} else {
			audioTracks = this.audioTracks.size();
		}
		boolean mapVideo = false;
		//first audio stream 1 or 2: map the video stream explicitly
		if ("1".equals(embeddedAudio) || "2".equals(embeddedAudio)) {
			mapVideo = true;
		}
			
		if (mapVideo) {
			transposeArgs[audiPos] = "-map";
			audiPos++;
			transposeArgs[audiPos] = "0:0";
			audiPos++;
			audiSlot = audiSlot - 2;
		} else if (audioTracks<2) {// no audio case 
			noAudio = true; 
		}

		if (audioTracks > 0 && !noAudio) {//use tracks only
			for (int i=0; i<audioTracks; i++) {
				String st;
				if (first) {
					// Mapping works as in buildFfmpegArgs. A non-numeric embeddedAudio throws
					// here, and runTranspose then returns false.
					st= "0:" + embeddedAudio;//keep first stream
					nextStream = Integer.parseInt(embeddedAudio);
					first = false;
				} else {
					st = "0:" + nextStream; //next streams
				}
				nextStream++;
				transposeArgs[audiPos] = "-map";
				audiPos++;
				transposeArgs[audiPos] = st;
				audiPos++;
				audiSlot = audiSlot - 2;
			}	
		}
		
		log.info("audiPos. "+ audiPos + ", audiSlots: " + audiSlot);
		
		for (int i = 0; i < audiSlot; i++) {
			log.info("null audiPos " + transposeArgs[audiPos]);
			transposeArgs[audiPos] = null;
			audiPos++;
		}

		return compactArgs(transposeArgs);
	}//eof buildTransposeArgs
	
	//generic compact null strings
	private static String[] compactArgs(String[] args) {
		//count non null fields
		int count = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null)
				count++;
		}
		//make a list
		String[] compacted = new String[count];
		int j = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				compacted[j++] = args[i];
			}
		}
		return compacted;
	}
	
	//decoding ffmpeg
	//frame=25854 fps=738 q=-1.0 Lsize=   79681kB time=00:14:23.10 bitrate= 757.3kbits/s    
	//frame= 1277 fps=362 q=-1.0 size=    2801kB time=00:00:43.84 bitrate= 523.0kbits/s   
	private static int parseEncodedSeconds(String line) {
		int result = -1;
		try {
			// "time=00:00:12.73 bitrate=..." yields "00:00:12" before conversion. Without a space
			// after the value, or on any parse failure, -1 is returned.
			int iTimeAt = line.indexOf("time=")+5;
			int iTimeEnd = line.indexOf(" ",iTimeAt);
		    String enc_position = line.substring(iTimeAt, iTimeEnd).trim();
		    //truncate milliseconds
		    if (enc_position.indexOf(".") != -1) {
	            enc_position = enc_position.substring(0, enc_position.lastIndexOf("."));
	        }
		    result = Utilities.parseHmsToSeconds(enc_position);
		} catch (Exception ex) {
			//do nothing
		}
		return result;
	}
	
	/** emit signal to stop an ongoing job
	 */
	public static void stopCurrent() {
		if (current != null) {
			current.stop();
			current = null;
		}
	}
}
