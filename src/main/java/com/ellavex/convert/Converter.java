/*
 * Converts a downloaded video job into a chosen target format by running an external encoder and
 * following its output. convert reads the source's properties through ParameterReader into fields.
 * runTranscode then derives the output name and extension, picks an argument builder by the target
 * codec name, starts the process and turns its merged output lines into calls on the job's
 * progress listener. Each builder fills fixed slots of a template argument array and drops null
 * entries; the builders read the fields convert set, so they only make sense after it. exitCode
 * carries the outcome, and the static instance lets stopInstance destroy the running encoder from
 * elsewhere.
 */
package com.ellavex.convert;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.VideoJob;
import com.ellavex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Holds the state of one conversion in fields: convert writes the source properties, runTranscode
 * and the builders read them, and the encoder process is kept so stop can end it.
 */
public class Converter {
	/**
	 * Resolved once when the object is built, so a later change of the profile's output folder
	 * does not move this converter's output.
	 */
	private final File outputDir;

	/**
	 * The encoder launched by runTranscode; stop destroys only this process, not the two WAV
	 * extraction processes below.
	 */
	private Process mainProcess;
	private Process wavProcess1;
	private Process wavProcess2;
	/**
	 * Set by each convert call to the converter running it, so stopInstance reaches the most
	 * recently started conversion.
	 */
	private static Converter instance;
	/**
	 * Stays 0 on success; exceptions and a "No title found." line set it to 1, buildMultiDvArgs
	 * stores each WAV extraction status, and otherwise runTranscode takes the encoder's exit
	 * status.
	 */
	private int exitCode;

	/**
	 * Length of the source in seconds, parsed from the encoder's "Duration: " line; the non-h264
	 * loop divides the parsed time= position by it to get progress.
	 */
	private int duration;

	/**
	 * Read from ParameterReader.hasMultipleAudioTracks; several builders switch to a multi-audio
	 * template or append extra audio arguments when it is true.
	 */
	private boolean multitrack;
	private String frameRateLabel;
	private String targetBitrate;

	private String targetCodec;

	private boolean usesCopy;

	/**
	 * Written by buildTargetArgs for the xdcamhdmov target from height and frame rate, then copied
	 * into that template's -r and -vtag slots.
	 */
	private String frameRateValue;
	private String xdcamCode;
	private VideoJob job;
	private int audioTracks;

	/**
	 * Chooses which output parser runTranscode uses; only the h264mp4 and h264mp4sd branches set
	 * it, because their progress lines have a different shape.
	 */
	private boolean h264Encoding;

	/**
	 * convert always sets this true; only a false value would make buildTargetArgs drop the -tff
	 * flag for xdcamhdmxf.
	 */
	private boolean keepTimecode;

	private int audioChannels;

	private double frameRate;

	private int height;

	private String timecode;

	/**
	 * Stream number spliced into the "-map_audio_channel 0:<n>:..." values when a single source
	 * track is split for a multi-audio target.
	 */
	private int audioStreamIndex;

	/**
	 * Source bit rate as text; webmArgs uses it, with "k" appended, as the -vb value.
	 */
	private String sourceBitrate;

	/**
	 * Only the first entry is a flag; the three nulls fill slots 13 to 15 of the h264 command and
	 * are dropped by the null removal, so the anamorphic choice adds one argument where the
	 * widescreen one adds four.
	 */
	private static String[] anamorphicArgs = { "--strict-anamorphic", null,
			null, null };

	/**
	 * Copied into slots 12 to 15 of the h264 command for the SD variant, fixing the frame at 848
	 * by 480.
	 */
	private static String[] widescreenArgs = { "-w", "848", "-l", "480" };

	/**
	 * Needs DesktopEncoder's instance and profile to exist already, because the output folder is
	 * read here.
	 */
	public Converter() {
		outputDir = new File(DesktopEncoder.getInstance().getProfile().getOutputFolder());
	}

	/**
	 * Parameter reading must finish before runTranscode, since every builder reads the fields
	 * filled here. An exception from reading is logged and sets exitCode to 1 without transcoding.
	 * exitCode is not cleared first, so a 1 left by an earlier run on this object survives.
	 */
	public final void convert(VideoJob job) {
		instance = this;
		h264Encoding = false;
		this.job = job;
		try {
			String message = "*** Converting ("
					+ DesktopEncoder.fileStampFormat.format(new Date())
					+ ") ***";

			message += "downloading url = " + this.job.getSourceUrl();
			log.info(message);
			// The encoder writes into this folder, so it is created, with any missing parents,
			// before any command runs.
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}

			ParameterReader myParmRead = new ParameterReader(
					job.getDownloadFile());

			myParmRead.readParameters();
			multitrack = myParmRead.hasMultipleAudioTracks();
			targetBitrate = myParmRead.getTargetBitrate();
			audioTracks = myParmRead.getAudioTrackCount();
			frameRateLabel = myParmRead.getTargetFps();
			frameRate = myParmRead.getFps();
			height = myParmRead.getHeight();
			myParmRead.getWidth();
			timecode = myParmRead.getTimecode();
			audioChannels = myParmRead.getChannelCount();
			audioStreamIndex = myParmRead.getAudioMapFlag();
			sourceBitrate = String.valueOf(myParmRead.getBitrate());

			keepTimecode = true;

			log.info("[Converter].Source bit rate: " + sourceBitrate);

			runTranscode();
		} catch (Exception ex) {
			log.error("Problem converting video!", ex);
			exitCode = 1;
		}
	}

	/**
	 * Builds the output file name and the encoder command for targetCodec, runs the encoder to its
	 * end and records the outcome in exitCode. Output parsing depends on h264Encoding, which only
	 * the h264 branches set. On every path the finally block calls stop and closes the reader.
	 */
	private void runTranscode() {
		File downloadFile = null;
		File convertedFile = null;
		usesCopy = false;
		BufferedReader reader = null;
		try {
			log.info("CPN Start with Transcode URL:  "
					+ job.getSourceUrl().toString());

			URL myurl = job.getSourceUrl();

			// Takes the text after the last slash of the URL; with no slash, -1 + 1 gives 0 and
			// the whole string is kept. For ".../my+clip.mp4" this yields "my+clip.mp4", which the
			// next lines turn into "my clip.mp4".
			int lastSlash = myurl.toString().lastIndexOf("/");
			lastSlash += 1;
			String noSlashes = myurl.toString().substring(lastSlash);
			
			// create the target name
			noSlashes = noSlashes.replaceAll("\\+", " ");
			noSlashes = noSlashes.replaceAll("\"", "");
			log.info("CPN Start with Transcode URL, now remove filename:  "
					+ noSlashes);
			targetCodec = job.getTargetName();
			log.info("CPN Start with Transcode URL, now extract target codec:  " +  targetCodec);
			// A job without a target name is encoded as NTSC DV.
			if (targetCodec == null)
				targetCodec = "ntsc-dv";

			if (targetBitrate != null)
				log.info("CPN Report the target bitrate:  " + targetBitrate);
			else
				log.info("CPN Report the target bitrate:  null");

			// The extension chosen here is a first guess. The contains tests also catch the SD
			// variants, so "h264mp4sd" gets ".mp4" and "webmsd" gets ".webm". Names handled by
			// buildTargetArgs keep ".dv" until that method takes the extension from its template.
			extension = ".dv";

			if (targetCodec.equals("dnxhd")) {
				extension = ".mov";
			} else if (targetCodec.equals("dvcprohd")) {
				extension = ".mov";
			} else if (targetCodec.equals("xdcamex35")) {
				extension = ".mov";
			} else if (targetCodec.contains("h264mp4")){
				extension = ".mp4";
			} else if (targetCodec.contains("webm")){
				extension = ".webm";
			} else if (targetCodec.equals("mpeg2") || (targetCodec.equals("mpeg2sd"))) {
				extension = ".mpg";
			}

			downloadFile = job.getDownloadFile();

			// create the destination name with the date inserted into it.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyyMMddHHmmss");

			// Only a name containing ".mp4" goes through removeExtension; other names keep their
			// extension text inside the new base name, so "clip.mov" leads to "clip.mov_koo_" plus
			// a 14-digit timestamp plus the chosen extension.
			if (noSlashes.contains(".mp4")) {
				noSlashes = Utilities.removeExtension(noSlashes);
			}

			String convertedFilename = noSlashes + "_koo" + "_"
					+ sdf.format(new Date());
			convertedFile = new File(outputDir, convertedFilename + extension);

			log.info("CPN Report the video's converted filename:  " + convertedFile.getName());
			log.info("CPN Report the video's download filename:  " + downloadFile.getName());
			
			// Recorded before the command exists; buildTargetArgs later replaces it with a file
			// carrying its template's extension.
			job.setOutputFile(convertedFile);
			String[] command;
			log.info(targetCodec);
			// Exact name matches pick a dedicated builder; any name not listed falls through to
			// buildTargetArgs, which works from a template array.
			if (targetCodec.equals("ntsc-dv")) {

				log.info("CPN Using DV parameter string");
				// check for MultiAudio
				if (multitrack) {
					// DV with several tracks first extracts two tracks to WAV files and then muxes
					// them, while a single track goes straight to one encoder run.
					command = buildMultiDvArgs(targetCodec,
							downloadFile, convertedFile);
				} else {
					usesCopy = true;
					command = dv422Args(downloadFile.toString(),
							convertedFile.toString(), "ntsc-dv");
				}
			} else if (targetCodec.equals("dvp25")) {
				log.info("CPN Using DVP25 parameter string");
				// check for MultiAudio
				if (multitrack) {
					command = buildMultiDvArgs(targetCodec,
							downloadFile, convertedFile);
				} else {
					usesCopy = true;
					command = dvp25Args(downloadFile.toString(),
							convertedFile.toString(), "ntsc-dv");
				}
			} else if ((targetCodec.equals("mpeg2"))
					|| (targetCodec.equals("mpeg2sd"))) {
				log.info("CPN Using MPEG2 parameter string");
				command = mpeg2Args(downloadFile.toString(),
						convertedFile.toString(), "mpeg2video");
			} else if (targetCodec.equals("dvcprohd")) {
				// this one call both single track and multiple tracks
				log.info("CPN Using DVCProHD parameter string");
				command = dvcProHdArgs(downloadFile.toString(),
						convertedFile.toString(), "dvcprohd");

			} else if (targetCodec.equals("xdcamex35")) {
				log.info("CPN Using XDCAMEX35 parameter string");
				command = buildXdcamEx35Args(downloadFile.toString(),
						convertedFile.toString(), "mpeg2video");
			} else if (targetCodec.equals("dnxhd")) {
				log.info("CPN Using Avid parameter string");
				command = avidArgs(downloadFile.toString(),
						convertedFile.toString(), targetCodec);
			} else if (targetCodec.equals("h264mp4")) {
				log.info("CPN Using H264/MP4 parameter string");
				h264Encoding = true;
				command = h264mp4Args(downloadFile.toString(),
						convertedFile.toString(), false);
			} else if (targetCodec.equals("h264mp4sd")) {
				log.info("CPN Using H264/MP4_SD parameter string");
				h264Encoding = true;
				command = h264mp4Args(downloadFile.toString(),
						convertedFile.toString(), true);
			} else if (targetCodec.equals("webm")) {
				log.info("CPN Using WEBM parameter string");
				command = webmArgs(downloadFile.toString(),
						convertedFile.toString(), false);
			} else if (targetCodec.equals("webmsd")) {
				log.info("CPN Using WEBM parameter string");
				command = webmArgs(downloadFile.toString(),
						convertedFile.toString(), true);
			} else {
				log.info("CPN Using dynamic parameter string.");
				command = buildTargetArgs(downloadFile.toString(),
						convertedFile.toString(), targetCodec);
			}
			// The joined command is only logged; the process receives the array itself, so an
			// argument containing spaces stays one argument.
			String message = "downloaded file = " + downloadFile + "\n";
			message += "converted file = " + convertedFile + "\n";
			String ffmpegCmd = "";
			for (int i = 0; i < command.length; i++) {
				ffmpegCmd += command[i] + " ";
			}

			message += ffmpegCmd + "\n";

			log.info("final command string: " + ffmpegCmd);
			log.info(message);

			// Merging stderr into stdout lets the one reader see every output line and leaves no
			// second stream unread; the process runs in the resources directory, which any
			// relative path in the command resolves against.
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			mainProcess = pb.start();
			reader = new BufferedReader(new InputStreamReader(
					mainProcess.getInputStream()));

			String line;
			// Example: if "Duration: " gave 200 and parseProgressTime returns 50, progress is 0.25
			// and the listener gets 25 of 100. Before any Duration line, duration is 0 and the
			// float division gives infinity, which the int cast turns into Integer.MAX_VALUE.
			// Lines with neither marker report -1 of 0.
			if (!h264Encoding) {
				while ((line = reader.readLine()) != null) {
					log.info(line);
					if (line.indexOf("Duration: ") != -1)
						duration = Utilities.parseFfmpegSeconds(line);
					else if (line.indexOf("time=") != -1) {
						int secs = parseProgressTime(line);
						float progress = (float) secs / (float) duration;
						job.getProgressListener()
								.setProgress((int) (100 * progress), 100);
					} else {
						job.getProgressListener().setProgress(-1, 0);
					}
				}
			} else {
				// Lines here are trimmed and blank ones skipped before matching; the listener
				// total is the task count times 100, so a two-task encode runs from 0 to 200.
				while ((line = reader.readLine()) != null) {
					if (line.length() > 0) {
						line = line.trim();
						log.info(line);
						// Extract a percentage from the progress line
						if (line.indexOf("Encoding: task ") != -1) {
							// Expects lines shaped like "Encoding: task 1 of 2, 45.67 %". That
							// line gives 100*(1-1)+45 = 45 out of 200, and task 2 at 12.3 gives
							// 112 of 200. A line of another shape throws and ends reading through
							// the outer catch, which reports the conversion as failed.
							int currentitem = Integer.parseInt(line.substring(
									"Encoding: task ".length(),
									line.indexOf(" ", "Encoding: task ".length())));
							int total = Integer.parseInt(line.substring(
									line.indexOf("of") + 3,
									line.indexOf(",",
											line.indexOf("of") + 3)));
							int percentage = 100 * (currentitem - 1)
									+ (int) (Double
											.parseDouble(line.substring(
													line.indexOf(",") + 2,
													line.indexOf(" ",
															line.indexOf(",") + 2))));
							job.getProgressListener().setProgress(percentage, total * 100);
						} else if (line.indexOf("No title found.") != -1) {
							exitCode = 1;
						} else if (line.indexOf("No title found.") != -1) {
							exitCode = 1;
						} else if (line.indexOf("Duration: ") != -1) {
							{
								int seconds = Utilities.parseFfmpegSeconds(line);
								job.setUploadedBytes(seconds);
							}
						} else
							job.getProgressListener().setProgress(-1, 0);
					}
				}
			}
			// A "No title found." line has set exitCode to 1, which a zero exit status keeps.
			int status = mainProcess.waitFor();
			// A nonzero status stored by the WAV extraction in buildMultiDvArgs also survives,
			// since only a 0 is replaced.
			if (exitCode == 0)
				exitCode = status;
		} catch (Exception ex) {
			log.error("Problem converting video!", ex);
			exitCode = 1;
		} catch (Error ex) {
			log.error("Problem converting video. " + ex.getMessage());
			exitCode = 1;
		} finally {
			// A run that threw leaves its process running; a finished one is not affected.
			stop();
			try {
				// reader is still null if the process never started; the empty catch absorbs
				// that.
				reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads the clock value after "time=" up to the next space, cuts the fraction at the last dot
	 * and converts the rest with Utilities.parseHmsToSeconds, so "frame=10 time=00:01:05.32
	 * bitrate=" passes "00:01:05". Any failure, such as no space after the value, makes substring
	 * throw and returns -1, which the caller divides like any other value.
	 */
	private static int parseProgressTime(String in) {
		int out = -1;
		try {
			int loc = in.indexOf("time=");
			String timePart = in.substring(loc + 5, in.indexOf(" ", loc));
			timePart = timePart.trim();
			// Strip off milliseconds, we don't need to watch them (they
			// won't show up until later,
			// so it takes even longer for the display to show progress)
			if (timePart.indexOf(".") != -1) {
				timePart = timePart.substring(0, timePart.lastIndexOf("."));
			}
			out = Utilities.parseHmsToSeconds(timePart);
		} catch (Exception ignored) {
		}
		return out;
	}

	/**
	 * Ends only the main encoder process, not wavProcess1 or wavProcess2.
	 */
	public final void stop() {
		if (mainProcess != null) {
			mainProcess.destroy();
		}
	}

	/**
	 * Clears instance after stopping, so a second call does nothing until the next convert.
	 */
	public static void stopInstance() {
		if (instance != null) {
			instance.stop();
			instance = null;
		}
	}

	public final int getExitCode() {
		return exitCode;
	}

	public static URL toHttpsUrl(String url) {
		if (url.startsWith("latakoofcp")) {
			try {
				return new URL("https" + url.substring("latakoofcp".length()));
			} catch (MalformedURLException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Stricter than toHttpsUrl: the prefix must be followed by "://".
	 */
	public static boolean isFcpUrl(String url) {
		return url.startsWith("latakoofcp://");
	}

	// DVMultiAudio command line string
	private static String[] dvMultiAudioArgs = { "<ffmbc>", "-i", "<infile_v>",
			"-i", "<infile_a1>", "-i", "<infile_a2>", "-vcodec", "dvvideo",
			"-pix_fmt", "yuv422p", "-s", "720X480", "-y", "<outfile>",
			"-map_audio_channel", "1:0:0:0:1:0", "-map_audio_channel",
			"2:0:0:0:1:1" };

	// MPEG2SD command line string
	private static String[] mpeg2Args = { "<ffmbc>", "-i", "<infile>",
			"-vcodec", "<target>", "-b", "30000k", "-s", "720X480", "-g", "1",
			"-bf", "2", "-b_strategy", "1", "-acodec", "mp2", "-ab", "128k",
			"-ac", "2", "-ar", "48000", "-f", "vob", "-y", "<outfile>",
			"<multi audio track>" };

	// DVP25 stereo command line string
	private static String[] dvp25Args = { "<ffmpeg>", "-i", "<infile>",
			"-target", "<target>", "-acodec", "pcm_s16le", "-pix_fmt",
			"yuv411p", "-s", "720X480", "-y", "<outfile>" };

	// DVP25MultiAudio file command line string
	private static String[] dvp25MultiArgs = { "<ffmbc>", "-i", "<infile_v>",
			"-i", "<infile_a1>", "-i", "<infile_a2>", "-vcodec", "dvvideo",
			"-pix_fmt", "yuv411p", "-s", "720X480", "-y", "<outfile>",
			"-map_audio_channel", "1:0:0:0:1:0", "-map_audio_channel",
			"2:0:0:0:1:1" };

	// AudioExtract from input file that is in WAV format.
	private static String[] audioExtractArgs = { "<ffmbc>", "-i", "<infile>",
			"-map", "0:1", "-vn", "-acodec", "pcm_s16le", "-ar", "48000",
			"-ab", "198k", "-ac", "1", "-y", "<outfile>" };

	// MultiDVCPROHD aka. DVCPROHD command line string
	private static String[] dvcProHdArgs = { "<ffmbc>", "-i", "<infile>",
			"-r", "29.97", "-target", "<target>", "-acodec", "pcm_s16le",
			"-y", "<outfile>" };

	// MultiDVCPROHD aka. DVCPROHD with multiaudio
	private static String[] dvcProHdMultiArgs = { "<ffmbc>", "-i", "<infile>",
			"-r", "29.97", "-target", "<target>", "-acodec", "pcm_s16le",
			"-y", "<outfile>", "-acodec", "pcm_s16le", "-newaudio" };

	// XDCAMEX35
	private static String[] xdcamEx35Args = { "<ffmbc>", "-i", "<infile>",
			"-vcodec", "<target>", "-flags2", "+ivlc+non_linear_q", "-dc",
			"10", "-bf", "2", "-qmin", "1", "-lmin", "1*QP2LAMBDA", "-vb",
			"35000k", "-maxrate", "35000k", "-bufsize", "70000k", "-threads",
			"8", "-acodec", "pcm_s16le", "-ar", "48000", "-ac", "2",
			"-pix_fmt", "yuv420p", "-timecode", "", "-f", "mov", "-vtag",
			"xdvc", "-y", "<outfile>",

			// slots for the extra audio tracks
			"", "", "", "", "", "", "", "", "", "",

			"", "", "", "", "", "", "", "", "", "",

			"", "", "", "", "", "", "", "", "", "",

			"", "", "", "", "",

	};

	// Avid
	private static String[] avidArgs = { "<ffmbc>", "-i", "<infile>",
			"-vcodec", "<target>", "-b", "<bitrate>", "-r", "<fps>",
			"-acodec", "pcm_s16le", "-y", "<outfile>" };
	// Avid Multi-Audio
	private static String[] avidMultiArgs = { "<ffmbc>", "-i", "<infile>",
			"-vcodec", "<target>", "-b", "<bitrate>", "-r", "<fps>",
			"-acodec", "pcm_s16le", "-y", "<outfile>", "-acodec", "pcm_s16le",
			"-newaudio" };

	// DV422
	private static String[] dv422Args = { "<ffmpeg>", "-i", "<infile>",
			"-target", "<target>", "-pix_fmt", "yuv422p", "-s", "720X480",
			"-y", "<outFile>" };

	/**
	 * Templates for buildTargetArgs: entry 0 is the target name that opens the scan and entry 1
	 * the output extension. Entries up to "AudioArray" are target arguments, and those between
	 * "AudioArray" and "**end", or the array's end, are the audio arguments repeated per extra
	 * track. Target entries keep their template index in rawTargetArgs, so a patch at index 3
	 * always means this fourth entry.
	 */
	private String[] hdvArgs = { "hdvm2t", ".m2t", "-vcodec", "mpeg2video",
			"-b", "30000K", "-g", "15", "-bf", "2", "-b_strategy", "1",
			"-acodec", "mp2", "-ab", "192K", "-y", "AudioArray", "-acodec",
			"mp2", "-ab", "192K", "-newaudio", "**end" };

	/**
	 * Entries 3, 6 and 7 are patched: the rate becomes computeFrameRateLabel's value and the
	 * -timecode pair is filled or dropped. Its nine audio entries have the shape the non-MXF
	 * multi-audio loop expects, with the stream mapping at audio index 8.
	 */
	private String[] dvcpro50Args = { "dvcpro50mxf", ".mxf", "-r", "29.97",
			"-target", "dvcpro50", "-timecode", "<timecode>", "-f", "mxf",
			"-y", "AudioArray", "-map_audio_channel", "0:1:0:0:1:0",
			"-acodec", "pcm_s16le", "-ar", "48000", "-newaudio",
			"-map_audio_channel", "0:2:0:0:2:0", "**end" };

	/**
	 * The only template that sets mxf; its four audio entries are two -map_audio_channel pairs,
	 * and the MXF loop reuses the second pair for each extra track.
	 */
	private String[] imx30Args = { "imx30mxf", ".mxf", "-r", "29.97",
			"-target", "imx30", "-acodec", "pcm_s16le", "-timecode",
			"<timecode>", "-f", "mxf", "AudioArray", "-map_audio_channel",
			"0:1:0:0:1:0", "-map_audio_channel", "0:2:0:0:1:1", "**end" };

	/**
	 * Has no "AudioArray", so no audio arguments are appended; buildTargetArgs also falls back to
	 * it for unknown target names and then runs the tool from getFfmpegPath.
	 */
	private String[] flvCopyArgs = { "flvcopy", ".flv", "-vcodec", "copy",
			"-acodec", "copy", "-y", "**end" };

	/**
	 * Chosen for "proresmov" when targetBitrate is set; buildTargetArgs drops entries 4 and 5, the
	 * -profile pair, for both ProRes templates.
	 */
	private String[] proresHqArgs = { "proresmov", ".mov", "-vcodec",
			"prores", "-profile", "hq", "-pix_fmt", "yuv422p10", "-acodec",
			"pcm_s16le", "-threads", "8", "-y", "AudioArray", "-acodec",
			"pcm_s16le", "-newaudio" };
	
	/**
	 * Used for "proresmovsd" and for "proresmov" without a target bitrate; entries 6 and 7 fix the
	 * size at 720X480.
	 */
	private String[] proresStdArgs = { "proresmov", ".mov", "-vcodec",
			"prores", "-profile", "std", "-s", "720X480", "-acodec",
			"pcm_s16le", "-threads", "8", "-y", "AudioArray", "-acodec",
			"pcm_s16le", "-newaudio" };

	/**
	 * Entries 3, 5, 9 and 11 take the frame rate, frame size, timecode and video tag chosen from
	 * the source's height and frame rate; entries 8 and 9 are dropped when the timecode is too
	 * short.
	 */
	private String[] xdcamHdMovArgs = { "xdcamhdmov", ".mov", "-r", "<fps>",
			"-s", "<height/width>", "-target", "xdcamhd422", "-timecode",
			"<timecode>", "-vtag", "<vtag>", "-threads", "8", "-f", "mov",
			"-y", "AudioArray", "-map_audio_channel", "0:1:0:0:1:0",
			"-acodec", "pcm_s16le", "-ar", "48000", "-newaudio",
			"-map_audio_channel", "0:2:0:0:2:0", "**end" };

	/**
	 * Entries 3, 5 and 10 take the target frame rate label, frame size and timecode; entry 6 is
	 * the -tff flag, removed only when keepTimecode is false.
	 */
	private String[] xdcamHdMxfArgs = { "xdcamhdmxf", ".mxf", "-r", "<fps>",
			"-s", "<height/width>", "-tff", "-target", "xdcamhd422",
			"-timecode", "<timecode>", "-acodec", "pcm_s24le", "-ar", "48000",
			"-f", "mxf", "-threads", "8", "-y", "AudioArray",
			"-map_audio_channel", "0:1:0:0:1:0", "-acodec", "pcm_s24le", "-ar",
			"48000", "-newaudio", "-map_audio_channel", "0:2:0:0:2:0", "**end" };

	/**
	 * Slots 0, 2 and 8 take the encoder path, input and output, 12 to 15 the size options, and 16
	 * is always nulled. The odd slots 25 to 35 collect comma-joined per-track values for the -a,
	 * -E, -6, -R, -B and -D options.
	 */
	private String[] handbrakeArgs = { "<handbrake>", "-i", "<infile>",
			"-t", "1", "-c", "1", "-o", "<outFile>", "-f", "mp4", "-O",
			"<option1>", "<option2>", "<option3>", "<options4>", "--decomb",
			"--crop", "0:0:0:0", "-e", "x264", "-b", "10000", "--cfr", "-a",
			"", "-E", "", "-6", "", "-R", "", "-B", "", "-D", "", "", "", "",
			"", "", "-x",
			"ref=1:bframes=1:subq=6:mixed-refs=0:weightb=0:8x8dct=0:trellis=0:no-fast-pskip=1:deblock=-2,-1",
			"-v", "1", };

	/**
	 * Slots 3 to 20 are nine -map pairs, filled or nulled per call; 22 takes the source bit rate,
	 * 25 and 26 are the size pair removed for the non-SD target, and 34 takes the output path.
	 */
	private String[] webmArgs = { "<ffmpeg>", "-i", "<inputfile>",
			"-map", "0:0", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"-vb", "2000k", "-vcodec", "libvpx", "-s", "720X480",
			"-ab", "160k", "-acodec", "libvorbis", "-threads", "8", "-y",
			"<output>", };

	private static Logger log = Logger.getLogger(Converter.class);

	/**
	 * Set by runTranscode from the target name; for template targets buildTargetArgs overwrites it
	 * with entry 1 of the template.
	 */
	private String extension = "";

	// h264 mp4 command line string
	private String[] h264mp4Args(String downloadFile, String convertedFile,
			boolean dvd) {
		// dvd picks the fixed 848 by 480 frame; otherwise only the strict anamorphic flag is
		// passed.
		handbrakeArgs[0] = DesktopEncoder.getEncoderPath();
		handbrakeArgs[2] = downloadFile;
		handbrakeArgs[8] = convertedFile;

		if (dvd) {
			handbrakeArgs[12] = widescreenArgs[0];
			handbrakeArgs[13] = widescreenArgs[1];
			handbrakeArgs[14] = widescreenArgs[2];
			handbrakeArgs[15] = widescreenArgs[3];
		} else {
			handbrakeArgs[12] = anamorphicArgs[0];
			handbrakeArgs[13] = anamorphicArgs[1];
			handbrakeArgs[14] = anamorphicArgs[2];
			handbrakeArgs[15] = anamorphicArgs[3];

		}
		handbrakeArgs[16] = null;
		int trackCount = 1; // init the incremental track # to 1

		// Each track adds one entry to each list, numbered from 1: with two tracks -a gets "1,2",
		// -E "faac,faac", -6 "dpl2,dpl2", -R "48,48", -B "160,160" and -D "0.0,0.0". With no
		// tracks -a is "none" and the others take single defaults.
		if (audioTracks > 0) {
			for (int idx = 0; idx < audioTracks; idx++) {
				if (handbrakeArgs[25].length() != 0) {
					handbrakeArgs[25] += ",";
					handbrakeArgs[27] += ",";
					handbrakeArgs[29] += ",";
					handbrakeArgs[31] += ",";
					handbrakeArgs[33] += ",";
					handbrakeArgs[35] += ",";
				}

				// add the track#, encoder and mix values for this track
				handbrakeArgs[25] += trackCount;
				handbrakeArgs[27] += "faac";
				handbrakeArgs[29] += "dpl2";
				handbrakeArgs[31] += "48";
				handbrakeArgs[33] += "160";
				handbrakeArgs[35] += "0.0";

				trackCount += 1;
			}
		} else {
			handbrakeArgs[25] = "none";
			handbrakeArgs[27] = "faac";
			handbrakeArgs[29] = "dpl2";
			handbrakeArgs[31] = "48";
			handbrakeArgs[33] = "160";
			handbrakeArgs[35] = "0.0";
		}

		// remove NULL Arguments
		int count = 0;
		for (int i = 0; i < handbrakeArgs.length; i++) {
			if (handbrakeArgs[i] != null)
				count++;
		}
		String[] commands = new String[count];
		int tmpIdx = 0;
		for (int i = 0; i < handbrakeArgs.length; i++) {
			if (handbrakeArgs[i] != null) {
				commands[tmpIdx++] = handbrakeArgs[i];
			}
		}
		return commands;

	}

	// WEBM command line string
	private String[] webmArgs(String downloadFile, String convertedFile,
			boolean dvd) {
		// counter walks slots 3 to 20, two slots per step.
		int counter = 3;
		int audioTrackIdx = 0;
		webmArgs[0] = DesktopEncoder.getFfmpegPath();
		webmArgs[2] = downloadFile;
		webmArgs[8] = convertedFile;

		// Without multiple tracks all 18 slots are nulled, including the template's own "-map
		// 0:0", so no -map argument remains at all.
		if (!multitrack) { // NO Multiple Audio Tracks
			for (int idx = 0; idx < 18; idx++) {
				webmArgs[counter++] = null;
			}
		} else { // Multiple Audio Tracks

			// Maps run from stream 0 up to and including audioTracks: with audioTracks 2, "-map
			// 0:0", "-map 0:1" and "-map 0:2" fill slots 3 to 8 and slots 9 to 20 are nulled. The
			// loop stops at nine maps, streams 0:0 to 0:8.
			for (int idx = 0; idx < 9; idx++) {
				if (audioTrackIdx <= audioTracks) {
					webmArgs[counter++] = "-map";
					webmArgs[counter++] = "0:" + audioTrackIdx;
					audioTrackIdx += 1;
				} else {
					webmArgs[counter++] = null;
					webmArgs[counter++] = null;
					audioTrackIdx += 1;
				}
			}
		}

		// A bit rate text of one character, such as "0", keeps the template's 2000k; "4500"
		// becomes "4500k".
		if (sourceBitrate.length() > 1) {
			webmArgs[22] = sourceBitrate + "k";
		}

		// For the non-SD target the -s 720X480 pair is nulled, so no frame size is forced.
		if (!dvd) {
			webmArgs[25] = null;
			webmArgs[26] = null;
		}

		webmArgs[34] = convertedFile;

		int count = 0;
		for (counter = 0; counter < webmArgs.length; counter++) {
			if (webmArgs[counter] != null)
				count++;
		}
		String[] commands = new String[count];

		int tmpIdx = 0;
		for (counter = 0; counter < webmArgs.length; counter++) {
			if (webmArgs[counter] != null) {
				commands[tmpIdx++] = webmArgs[counter];
			}
		}
		return commands;
	}

	/**
	 * Extracts the first two audio tracks to WAV files and builds the DV mux
	 * command that uses them.
	 */

	private String[] buildMultiDvArgs(String targetCodec,
			File downloadFileName, File convertedFileName) {
		// Each extraction runs to its end before the next starts, and its output is read and
		// discarded so a full pipe cannot stall it. The WAV names built here, the download path
		// plus "_01_.wav" or "_02_.wav", must match those dvMultiAudioArgs and dvp25MultiArgs pass
		// to the muxer.
		String[] audioExtractCommand = null;
		InputStream is = null;
		String[] muxCommand = null;

		log.info("CPN Using Default DVmux parameter string");

		try {
			audioExtractCommand = buildAudioExtractArgs(
					downloadFileName.toString(),
					downloadFileName.toString() + "_01_" + ".wav", "0:1");

			ProcessBuilder pb = new ProcessBuilder(audioExtractCommand);
			pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			log.info("DVMUX before start of wav process for wav 1");

			String message = "";
			for (int i = 0; i < audioExtractCommand.length; i++) {
				message += audioExtractCommand[i] + " ";
			}

			log.info("      CPN Audio1" + message);
			wavProcess1 = pb.start();
			is = wavProcess1.getInputStream();
			while (is.read() >= 0) {
			}
			is.close();
			exitCode = wavProcess1.waitFor();
			log.info("DVMUX after Wav 1");

			audioExtractCommand = buildAudioExtractArgs(
					downloadFileName.toString(),
					downloadFileName.toString() + "_02_" + ".wav", "0:2");

			pb = new ProcessBuilder(audioExtractCommand);
			pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			wavProcess2 = pb.start();
			is = wavProcess2.getInputStream();
			while (is.read() >= 0) {
			}
			is.close();
			exitCode = wavProcess2.waitFor();
			log.info("DVMUX after Wav 2");

			if (targetCodec.equals("dvp25"))
				muxCommand = dvp25MultiArgs(downloadFileName.toString(),
						convertedFileName.toString(), "ntsc-dv");
			else
				muxCommand = dvMultiAudioArgs(downloadFileName.toString(),
						convertedFileName.toString(), "ntsc-dv");

		} catch (Exception ex) {
			// On failure the error is logged and null is returned; runTranscode then throws when
			// it reads the command's length, and its catch sets exitCode to 1.
			log.error("Converter.MultiDVAudio() error! ", ex);
		} catch (Error ex) {
			log.error("Converter.MultiDVAudio() error! ", ex);
		}

		return muxCommand;
	}

	/**
	 * Create Audio Extract array parameters
	 */
	private String[] buildAudioExtractArgs(String downloadFileName,
			String convertedFileName, String trackNumber) {
		// The clone keeps the static template intact; slot 4 takes the stream selector, "0:1" or
		// "0:2", and slot 15 the WAV path, giving mono 48000 Hz pcm_s16le audio.
		String[] audioExtractArgs = Converter.audioExtractArgs.clone();
		audioExtractArgs[0] = DesktopEncoder.getFfmbcPath();
		audioExtractArgs[2] = downloadFileName;
		audioExtractArgs[4] = trackNumber;
		audioExtractArgs[15] = convertedFileName;

		return removeNulls(audioExtractArgs);
	}

	/**
	 * Returns a copy of the array without its null entries.
	 */
	private static String[] removeNulls(String[] commands) {
		// Two passes, count then copy, so the result has the exact size and keeps the order; an
		// array without nulls comes back as an equal copy.
		int count = 0;
		for (int i = 0; i < commands.length; i++) {
			if (commands[i] != null)
				count++;
		}
		String[] strings = new String[count];
		int tmpIdx = 0;
		for (int i = 0; i < commands.length; i++) {
			if (commands[i] != null) {
				strings[tmpIdx++] = commands[i];
			}
		}
		return strings;
	}

	/**
	 * Builds the argument array for a target described by one of the
	 * template arrays.
	 */
	private String[] buildTargetArgs(String downloadFileName,
			String convertedFileName, String targetName) {
		// ffmpeg picks getFfmpegPath over getFfmbcPath, multiaudio sends extra tracks through the
		// per-track mapping loops, and mxf picks the MXF variant of those loops.
		boolean ffmpeg = false;
		boolean multiaudio = false;
		boolean mxf = false;
		// check to see if the targets are mpeg2 or mxf or other

		log.info("[Converter].targetName: " + targetName);
		String[] masterArgs = null;

		// targetName is set to the template's entry 0 because the scan below opens only at an
		// entry equal to it: "proresmovsd" becomes "proresmov", and an unknown name falls back to
		// "flvcopy" with -vcodec copy and -acodec copy.
		if (targetName.contentEquals("imx30mxf")) {
			masterArgs = imx30Args;
			targetName = "imx30mxf";
			// IMX30 uses the multi-audio mapping only when the source has more than one track.
			if (audioTracks > 1)
				multiaudio = true;
			mxf = true;

		} else if (targetName.contentEquals("flvcopy")) {

			masterArgs = flvCopyArgs;

			ffmpeg = true;
			usesCopy = true;

		} else if (targetName.contentEquals("hdvm2t")) {
			masterArgs = hdvArgs;
		} else if (targetName.contentEquals("dvcpro50mxf")) {
			multiaudio = true;
			targetName = "dvcpro50mxf";
			masterArgs = dvcpro50Args;
		} else if (targetName.contentEquals("xdcamhdmxf")) {
			multiaudio = true;
			masterArgs = xdcamHdMxfArgs;
		} else if (targetName.contentEquals("xdcamhdmov")) {
			multiaudio = true;
			masterArgs = xdcamHdMovArgs;
		} else if (targetName.contentEquals("proresmovsd")) {
			log.info("Use ProresMOVSD");
			targetName = "proresmov";
			masterArgs = proresStdArgs; 

		} else {
			if (targetName.contentEquals("proresmov")
					&& (targetBitrate != null)) {
				masterArgs = proresHqArgs;
			} else if (targetName.contentEquals("proresmov")
					&& (targetBitrate == null)) {
				masterArgs = proresStdArgs;

			} else {
				log.info("all missed");
				masterArgs = flvCopyArgs;
				targetName = "flvcopy";

				ffmpeg = true;
				usesCopy = true;
			}
		}

		// Both arrays are as long as the template, so writes at template indexes never run past
		// their end.
		String[] rawTargetArgs = new String[masterArgs.length];
		String[] rawAudioArgs = new String[masterArgs.length];

		boolean enableParamArgs = false;
		boolean enableMultiAudio = false;

		String searchEnd = "**end";
		int targetIdx = 0;
		int audioIdx = 0;

		// OK - Let's split the template into the corresponding target
		// and audio sections. They are kept separate so they can be
		// reformatted as needed and added later.

		String tmpString = "";
		// Entry 0 equals targetName and opens the target section, entry 1 becomes extension, and
		// later entries land in rawTargetArgs at their own template index. "AudioArray" switches
		// to the audio section, whose entries land from index 1 of rawAudioArgs, and "**end"
		// closes both. targetIdx and audioIdx grow with idx, so the indexes stay aligned.
		for (int idx = 0; idx < masterArgs.length; idx++) {
			tmpString = masterArgs[idx];
			log.info("mainstring: " + tmpString);

			if (tmpString.contentEquals(targetName)) {

				enableParamArgs = true;
			} else if (tmpString.contentEquals("AudioArray")
					&& enableParamArgs == true) {

				enableMultiAudio = true;
				enableParamArgs = false;
			} else if (tmpString.contentEquals(searchEnd)) {

				enableMultiAudio = false;
				enableParamArgs = false;

			}

			if (enableParamArgs) {
				if (tmpString.contentEquals(targetName)) {
					targetIdx = 0;
				} else if (targetIdx == 1) {
					extension = tmpString;
				} else {
					log.info("searchvalue: " + tmpString);
					rawTargetArgs[targetIdx] = tmpString;
				}
			}

			if (enableMultiAudio) {

				if (tmpString.contentEquals("AudioArray")) {
					audioIdx = 0;
				} else {
					rawAudioArgs[audioIdx] = tmpString;
				}

			}

			targetIdx++;
			audioIdx++;

		} // the masterArg scan is complete

		// Height and frame rate choose tag and rate: 1080 lines at 59.94 give "xd5b" with 29.97,
		// 1080 at 23.976 gives "xd5d" with "23.976", 720 at 50 gives "xd5a" with "50.0", and other
		// heights get "xd5f" at 29.97.
		if (targetName.contentEquals("xdcamhdmov")) {

			int heightInt = height;
			double fps = frameRate;

			if (heightInt == 1080) {
				if (fps < 61 && fps >= 59) { // 1080 59.94i
					xdcamCode = "xd5b";
					frameRateValue = "29.97";

				} else if (fps == 50) { // 1080 50i
					xdcamCode = "xd5c";
					frameRateValue = "25";

				} else if (fps < 31 && fps >= 29) { // 1080 29.97s
					xdcamCode = "xd5f";
					frameRateValue = Double.toString(fps);

				} else if (fps == 25) { // 1080 25s
					xdcamCode = "xd5e";
					frameRateValue = Double.toString(fps);

				} else if (fps < 25 && fps >= 24) { // 1080 23.98s

					xdcamCode = "xd5d";
					frameRateValue = Double.toString(fps);
				} else {
					// default value
					xdcamCode = "xd5f";
					frameRateValue = "29.97";

				}

			} else if (heightInt == 720) {
				if (fps < 61 && fps >= 59) { // 720 59.94p
					xdcamCode = "xd59";
					frameRateValue = Double.toString(fps);

				} else if (fps == 50) { // 720 50p
					xdcamCode = "xd5a";
					frameRateValue = Double.toString(fps);

				} else if (fps < 25 && fps >= 24) { // 720 23.98p
					xdcamCode = "xd54";
					frameRateValue = Double.toString(fps);
				} else {
					xdcamCode = "xd54";
					// default value
					frameRateValue = Double.toString(fps);

				}

			} else { // 480(NTSC) and everything else
				xdcamCode = "xd5f";
				// default value
				frameRateValue = "29.97";
			}

			rawTargetArgs[3] = frameRateValue;
			rawTargetArgs[11] = xdcamCode;

			// Any height other than 720 gets the 1920X1080 size, 480-line sources included.
			if (height == 720) {

				rawTargetArgs[5] = "1280X720";

			} else {

				rawTargetArgs[5] = "1920X1080";
			}

			// A timecode shorter than eight characters, such as an empty one, drops the -timecode
			// pair; the pair sits at entries 8 and 9 here, 9 and 10 for xdcamhdmxf, 6 and 7 for
			// dvcpro50mxf and 8 and 9 for imx30mxf, following each template's layout.
			if (timecode.length() < 8) {
				log.info("ffmpegtimecode is empty.");
				rawTargetArgs[8] = null;
				rawTargetArgs[9] = null;
			} else {
				rawTargetArgs[9] = timecode;
			}

		}

		else if (targetName.contentEquals("xdcamhdmxf")) {

			// Uses ParameterReader's target frame rate label as it is instead of deriving one from
			// frameRate.
			rawTargetArgs[3] = frameRateLabel;

			if (height == 720) {

				rawTargetArgs[5] = "1280X720";

			} else {

				rawTargetArgs[5] = "1920X1080";
			}

			if (keepTimecode == false) {
				rawTargetArgs[6] = null;
			}

			if (timecode.length() < 8) {
				log.info("ffmpegtimecode is empty.");
				rawTargetArgs[9] = null;
				rawTargetArgs[10] = null;
			} else {
				rawTargetArgs[10] = timecode;
			}

		}

		else if (targetName.contentEquals("dvcpro50mxf")) {

			// The template's fixed 29.97 is replaced by the label for the source rate, so a 59.94
			// source gets "59.94".
			rawTargetArgs[3] = computeFrameRateLabel();

			if (timecode.length() < 8) {

				log.info("ffmpegtimecode is empty.");

				rawTargetArgs[6] = null;
				rawTargetArgs[7] = null;
			}

			else {
				rawTargetArgs[7] = timecode;

			}
		} else if (targetName.contains("imx30mxf")) {

			rawTargetArgs[3] = computeFrameRateLabel();

			if (timecode.length() < 8) {

				log.info("ffmpegtimecode is empty.");

				rawTargetArgs[8] = null;
				rawTargetArgs[9] = null;
			}

			else {

				rawTargetArgs[9] = timecode;

			}
		} else if (targetName.contains("proresmov")) {
			// Dropping template entries 4 and 5 removes the -profile option for both ProRes
			// templates.
			rawTargetArgs[4] = null;
			rawTargetArgs[5] = null;
		}

		// time to glue the Args

		// make a tight array without nulls

		String[] finalTarget = removeNullEntries(rawTargetArgs);

		String message = "";
		for (int i = 0; i < finalTarget.length; i++) {
			message += finalTarget[i];
		}
		log.info("vidFinal Command: " + message);

		String[] finalAudio = removeNullEntries(rawAudioArgs);

		// Room for tool, -i, input and output plus both arrays and 50 spare slots for the appended
		// audio arguments; unused slots stay null and the final removeNullEntries drops them.
		String[] commands = new String[6 + finalTarget.length
				+ finalAudio.length + 50];
		int idx = 0;

		// Only flvcopy and the unknown-name fallback set ffmpeg.
		if (ffmpeg) {
			commands[idx++] = DesktopEncoder.getFfmpegPath();
		} else {
			commands[idx++] = DesktopEncoder.getFfmbcPath();
		}

		commands[idx++] = "-i";
		commands[idx++] = downloadFileName;

		// start adding the tight Args to the mainstring

		log.info("[Converter].isMultitrack: " + multitrack);
		log.info("[Converter].AudioTracks: " + audioTracks);

		for (int i = 0; i < finalTarget.length; i++) {
			commands[idx++] = finalTarget[i];

		}

		String outputFilename = null;
		// The ".dv" name from runTranscode has its extension replaced through removeExtension by
		// the template's, ".mxf" for imx30mxf for example, and the job's output file is updated to
		// match.
		outputFilename = Utilities.removeExtension(convertedFileName)
				+ extension;
		commands[idx++] = outputFilename;
		job.setOutputFile(new File(outputFilename));

		// Three cases follow: several tracks without multiaudio repeat the whole audio section
		// once per extra track, so proresmov with three tracks appends "-acodec pcm_s16le
		// -newaudio" twice; one track with multiaudio splits its channels; several tracks with
		// multiaudio map each extra track in the loops below.
		if (!multitrack || !multiaudio) {
			if (multitrack) {
				int argNo = 0;
				int audioCount = audioTracks - 1;
				for (int cnt = 0; cnt < audioCount; cnt++) {
					for (int arrayloc = 0; arrayloc < finalAudio.length; arrayloc++) {
						commands[idx++] = finalAudio[argNo];
						argNo++;
					}
					argNo = 0;
				}

			} else {
				// case for single audio track regardless for split or stereo
				if (audioTracks == 1) {
					// For audioStreamIndex 1 and two channels this adds "-map_audio_channel
					// 0:1:0:0:1:0 -ac 1 -ar 48000 -map_audio_channel 0:1:1:0:2:0 -newaudio".
					if (multiaudio) {
						// build the monoaudio track side for the 1 track and 2
						// channels
						String streamIndex = Integer.toString(audioStreamIndex);
						commands[idx++] = "-map_audio_channel";
						commands[idx++] = "0:" + streamIndex + ":0:0:1:0";
						commands[idx++] = "-ac";
						commands[idx++] = "1";
						commands[idx++] = "-ar";
						commands[idx++] = "48000";

						if (audioChannels > 1) {
							commands[idx++] = "-map_audio_channel";
							commands[idx++] = "0:" + streamIndex
									+ ":1:0:2:0";
							commands[idx++] = "-newaudio";
						}
					}
				}
			}

		} else { // multiple tracks
			// note that finalTarget(Video portion) is still valid for this case

			int audioTrackNo = 1;
			int channelNo = 0;
			// Track 1 is mapped here once; the loops start at audio index 2 so the template's own
			// first mapping pair is not repeated.
			commands[idx++] = "-map_audio_channel";
			commands[idx++] = "0:1:0:0:1:0";

			int argCount = 2; // the first channel mapping is already added above
			int firstArg = 2;
			int audioCount = audioTracks - 1;
			int arrayCount = finalAudio.length;
			String newAudStr = "";

			// For imx30mxf each extra track emits index 2 and a rewritten index 3 in which track
			// and channel numbers both grow by one, so three tracks add "-map_audio_channel
			// 0:2:0:0:1:1" and "-map_audio_channel 0:3:0:0:1:2".
			if (mxf) {
				if (arrayCount > 4)
					arrayCount = 4;
				for (int cnt = 0; cnt < audioCount; cnt++) {
					for (int arrayloc = firstArg; arrayloc < arrayCount; arrayloc++) {
						if (arrayloc == 3) {
							// point the channel mapping at the next track
							audioTrackNo += 1;
							channelNo += 1;
							newAudStr = "0:" + audioTrackNo + ":0:0:1:"
									+ channelNo;
							finalAudio[argCount] = newAudStr;
						}
						commands[idx++] = finalAudio[argCount];
						argCount++;

					}
					firstArg = 2;
					argCount = firstArg;
				}

			} else {

				// With the nine-entry audio section of dvcpro50mxf or the XDCAM HD templates, each
				// extra track emits entries 2 to 8: "-acodec", the codec, "-ar 48000",
				// "-newaudio", "-map_audio_channel" and a rewritten mapping, "0:2:0:0:2:0" and
				// then "0:3:0:0:3:0" for three tracks. Entry 8 is rewritten in finalAudio itself,
				// so each pass overwrites it again.
				for (int cnt = 0; cnt < audioCount; cnt++) {
					for (int arrayloc = firstArg; arrayloc < arrayCount; arrayloc++) {
						if (arrayloc == 8) {
							// point the channel mapping at the next track
							audioTrackNo += 1;
							newAudStr = "0:" + audioTrackNo + ":0:0:"
									+ audioTrackNo + ":0";
							finalAudio[argCount] = newAudStr;
						}
						commands[idx++] = finalAudio[argCount];
						argCount++;

					}
					firstArg = 2;
					argCount = firstArg;
				}
			}
		}
		return removeNullEntries(commands);
	}

	private String[] buildXdcamEx35Args(String downloadFileName,
			String convertedFileName, String encodingType) {
		// The clone keeps the static template intact; slots 0, 2, 4 and 38 take the tool, input,
		// codec and output, 31 and 32 the -timecode pair, and the 35 slots from 39 hold five
		// entries per extra track, room for seven.
		String[] xdcamEx35Args = Converter.xdcamEx35Args.clone();

		int idx = 39;
		int freeSlots = 35;

		if (multitrack) {

			xdcamEx35Args[0] = DesktopEncoder.getFfmbcPath();
			xdcamEx35Args[2] = downloadFileName;
			xdcamEx35Args[4] = encodingType;

			if (timecode.length() < 8) {
				xdcamEx35Args[31] = null;
				xdcamEx35Args[32] = null;
			} else {
				xdcamEx35Args[32] = timecode;
			}

			xdcamEx35Args[38] = convertedFileName;

			// With one track or none the count is 0 or negative and no audio entries are added.
			int audioCount = audioTracks - 1;

			for (int cnt = 0; cnt < audioCount; cnt++) {

				xdcamEx35Args[idx++] = "-acodec";
				xdcamEx35Args[idx++] = "pcm_s16le";
				xdcamEx35Args[idx++] = "-ar";
				xdcamEx35Args[idx++] = "48000";
				xdcamEx35Args[idx++] = "-newaudio";
				freeSlots -= 5;

			}
		} else {
			xdcamEx35Args[0] = DesktopEncoder.getFfmbcPath();
			xdcamEx35Args[2] = downloadFileName;
			xdcamEx35Args[4] = encodingType;
			if (timecode.length() < 8) {
				xdcamEx35Args[31] = null;
				xdcamEx35Args[32] = null;
			} else {
				xdcamEx35Args[32] = timecode;
			}

			xdcamEx35Args[38] = convertedFileName;

		}

		// freeSlots now counts the unfilled slots. With three tracks, two extra ones fill
		// 39..48, and the 25 slots from 49 to 73 are nulled so removeNulls drops them.
		log.info("slots: " + freeSlots);

		// clear the unused audio slots
		for (int cnt = 0; cnt < freeSlots; cnt++) {

			xdcamEx35Args[idx++] = null;

		}

		return removeNulls(xdcamEx35Args);
	}

	private String[] mpeg2Args(String downloadFileName,
			String convertedFileName, String encodingType) {

		// Plain "mpeg2" drops the -s 720X480 pair at 7 and 8 while "mpeg2sd" keeps it; slot 27
		// becomes -newaudio only when multitrack, one extra audio stream whatever the track count.
		String[] allCommand = mpeg2Args.clone();
		allCommand[0] = DesktopEncoder.getFfmbcPath();
		allCommand[2] = downloadFileName;
		allCommand[4] = encodingType;
		if (targetCodec.contentEquals("mpeg2")) {
			allCommand[7] = null;
			allCommand[8] = null;
		}
		allCommand[26] = convertedFileName;
		if (multitrack)
			allCommand[27] = "-newaudio";
		else
			allCommand[27] = null;
		return removeNulls(allCommand);
	}

	private String[] dv422Args(String downloadFileName,
			String convertedFileName, String encodingType) {
		// Runs the tool from getFfmpegPath, not ffmbc; slots 0, 2, 4 and 10 take tool, input,
		// -target value and output.
		String[] allCommand = dv422Args.clone();
		allCommand[0] = DesktopEncoder.getFfmpegPath();
		allCommand[2] = downloadFileName;
		allCommand[4] = encodingType;
		allCommand[10] = convertedFileName;
		return removeNulls(allCommand);
	}

	private String[] dvcProHdArgs(String downloadFileName,
			String convertedFileName, String encodingType) {

		String[] allCommand = null;

		// Sources below 25 fps lose the -r pair, so 23.976 is passed without a rate while 59.94
		// gives "-r 59.94". The multi-audio template ends in one "-acodec pcm_s16le -newaudio"
		// group, however many tracks there are.
		if (multitrack) {
			log.info("DVCProHD Multi audio");
			allCommand = dvcProHdMultiArgs.clone();
			allCommand[0] = DesktopEncoder.getFfmbcPath();
			allCommand[2] = downloadFileName;
			if (frameRate < 25) {
				allCommand[3] = null;
				allCommand[4] = null;
			} else {
				allCommand[4] = Double.toString(frameRate);
			}
			allCommand[6] = encodingType;
			allCommand[10] = convertedFileName;

		} else {
			log.info("DVCPRoHD single audio");
			allCommand = dvcProHdArgs.clone();
			allCommand[0] = DesktopEncoder.getFfmbcPath();
			allCommand[2] = downloadFileName;
			if (frameRate < 25) {
				allCommand[3] = null;
				allCommand[4] = null;
			} else {
				allCommand[4] = Double.toString(frameRate);
			}
			allCommand[6] = encodingType;
			allCommand[10] = convertedFileName;
		}
		return removeNulls(allCommand);
	}

	private String[] dvp25Args(String downloadFileName,
			String convertedFileName, String encodingType) {
		String[] allCommand;
		// Same pattern as dv422Args, with the output in slot 12.
		allCommand = dvp25Args.clone();
		allCommand[0] = DesktopEncoder.getFfmpegPath();
		allCommand[2] = downloadFileName;
		allCommand[4] = encodingType;
		allCommand[12] = convertedFileName;
		return removeNulls(allCommand);
	}

	private String[] dvMultiAudioArgs(String downloadFileName,
			String convertedFileName, String encodingType) {
		// Slots 4 and 6 name the WAV files buildMultiDvArgs has just written, so both methods must
		// build these paths the same way.
		String[] dvMultiAudioArgs = Converter.dvMultiAudioArgs.clone();
		dvMultiAudioArgs[0] = DesktopEncoder.getFfmbcPath();
		dvMultiAudioArgs[2] = downloadFileName;
		dvMultiAudioArgs[4] = downloadFileName + "_01_" + ".wav";
		dvMultiAudioArgs[6] = downloadFileName + "_02_" + ".wav";
		dvMultiAudioArgs[14] = convertedFileName;
		return removeNulls(dvMultiAudioArgs);
	}

	private String[] dvp25MultiArgs(String downloadFileName,
			String convertedFileName, String encodingType) {
		// Differs from dvMultiAudioArgs only in its template, which asks for yuv411p.
		String[] dvp25MultiArgs = Converter.dvp25MultiArgs.clone();
		dvp25MultiArgs[0] = DesktopEncoder.getFfmbcPath();
		dvp25MultiArgs[2] = downloadFileName;
		dvp25MultiArgs[4] = downloadFileName + "_01_" + ".wav";
		dvp25MultiArgs[6] = downloadFileName + "_02_" + ".wav";
		dvp25MultiArgs[14] = convertedFileName;
		return removeNulls(dvp25MultiArgs);
	}

	private String[] avidArgs(String downloadFileName,
			String convertedFileName, String encodingType) {
		String[] allCommand = null;
		// Both branches fill the same slots; the multi template only adds a trailing "-acodec
		// pcm_s16le -newaudio" group.
		if (multitrack) {
			allCommand = avidMultiArgs.clone();
			allCommand[0] = DesktopEncoder.getFfmbcPath();
			allCommand[2] = downloadFileName;
			allCommand[4] = encodingType;
			allCommand[6] = targetBitrate;
			allCommand[8] = frameRateLabel;
			allCommand[12] = convertedFileName;

		} else {
			allCommand = avidArgs.clone();
			allCommand[0] = DesktopEncoder.getFfmbcPath();
			allCommand[2] = downloadFileName;
			allCommand[4] = encodingType;
			allCommand[6] = targetBitrate;
			allCommand[8] = frameRateLabel;
			allCommand[12] = convertedFileName;
		}
		return removeNulls(allCommand);
	}

	/**
	 * Behaves like removeNulls: counts, then copies the non-null entries in order into an exactly
	 * sized array.
	 */
	private static String[] removeNullEntries(String[] args) {

		int tmpIdx;
		int count;
		count = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null)
				count++;
		}

		String[] commands = new String[count];

		tmpIdx = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				commands[tmpIdx++] = args[i];
			}
		}

		return commands;
	}

	/**
	 * Examples: 59.94 gives "59.94", 29.97 and 30 give "29.97", 23.976 and 24 give "25", and a
	 * rate outside every range, such as 15, gives "29.97". The "50" and "25" labels need exactly
	 * 50.0 and 25.0.
	 */
	private String computeFrameRateLabel() {
		String frameRateString = null;
		if (frameRate < 61 && frameRate >= 59) {
			frameRateString = "59.94";
		} else if (frameRate == 50) {
			frameRateString = "50";
		} else if (frameRate < 31 && frameRate >= 26) {
			frameRateString = "29.97";
		} else if (frameRate == 25) {
			frameRateString = "25";

		} else if (frameRate < 25 && frameRate >= 23) {

			frameRateString = "25";
		} else {
			frameRateString = "29.97";
		}
		return frameRateString;
	}
}
