package com.ellavex.convert;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.Clip;
import com.ellavex.model.VideoJob;
import com.ellavex.tasks.Pipeline;
import com.ellavex.tasks.SegmentTask;
import com.ellavex.tasks.TaskSource;
import com.ellavex.util.GlobFileFilter;
import com.ellavex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The enhanced upload: encodes a job's source with ffmpeg into MPEG-TS segment files and hands each
 * finished segment, as a Clip, to a SegmentTask that uploads it while the encode goes on. A source
 * with more than one audio track first gets all its tracks extracted into a .wav clip.
 */
public class Encoder implements Pipeline
{
	private static final int SEGMENT_SECONDS = 4;

	private boolean is1080;
	private boolean is720;
	private boolean interlaced;
	private Vector audioTracks;
	private Vector clips = new Vector();
	private Process process;
	private Timer timer;
	private SegmentTask segmentTask;

	private static Logger LOG = Logger.getLogger(Encoder.class);

	/**
	 * @param is1080 source is HD 1080
	 * @param is720 source is HD 720
	 * @param audioTracks AudioStream tracks of the source
	 * @param interlaced keep the interlacing (no deinterlace filter)
	 */
	public Encoder(boolean is1080, boolean is720, Vector audioTracks, boolean interlaced)
	{
		this.is1080 = is1080;
		this.is720 = is720;
		this.audioTracks = audioTracks;
		this.interlaced = interlaced;
	}

	/**
	 * Encodes the job's source, or a P2 clip with the audio files of audioDir, and starts the
	 * upload of its segments. Returns when the encode ends: 0 on success, otherwise the tool's
	 * exit code (or -1), in which case the upload is stopped too. The job's duration is then the
	 * number of clips to send.
	 */
	public final int encode(VideoJob job, boolean p2Audio, String audioDir, TaskSource source, boolean twoPass, String timecodeMode)
	{
		String stamp = DesktopEncoder.fileStampFormat.format(new Date());
		LOG.info("[Encoder].enhanced: " + job.getSourceFile() + ", timecode mode " + timecodeMode);

		List<String> inputs = new ArrayList<String>();
		inputs.add("-i");
		inputs.add(job.getSourceFile().toString());
		List<String> audioInputs = new ArrayList<String>();
		if (p2Audio)
		{
			File[] mxfFiles = new File(audioDir).listFiles(new GlobFileFilter(job.getFileName(false) + "*.MXF"));
			Arrays.sort(mxfFiles);
			for (int i = 0; i < mxfFiles.length; i++)
			{
				inputs.add("-i");
				inputs.add(mxfFiles[i].toString());
				audioInputs.add("[" + (i + 1) + ":a]");
			}
		}
		else
		{
			for (int i = 0; i < audioTracks.size(); i++)
				audioInputs.add("[0:a:" + i + "]");
		}
		job.setRetries(audioInputs.size());
		// nothing may be sent as the last clip until the encode has ended
		job.setDurationMs(Long.MAX_VALUE);

		int result = 0;
		if (audioInputs.size() > 1)
		{
			File wav = new File(DesktopEncoder.getDataDir(), "audio_" + stamp + ".wav");
			List<String> cmd = command(inputs);
			cmd.addAll(Arrays.asList("-filter_complex", String.join("", audioInputs) + "amerge=inputs=" + audioInputs.size(), "-c:a", "pcm_s16le", wav.toString()));
			result = run(cmd, job);
			if (result == 0)
				addClip(new Clip(wav.toString(), job));
		}

		segmentTask = new SegmentTask(this, job);
		timer = new Timer(true);
		timer.schedule(segmentTask, 0, 1000);

		if (result == 0)
		{
			File segmentDir = new File(DesktopEncoder.getAppDataDir());
			segmentDir.mkdirs();
			List<String> cmd = command(inputs);
			cmd.addAll(Arrays.asList("-map", "0:v:0"));
			if (audioInputs.size() > 0)
				cmd.addAll(Arrays.asList("-map", p2Audio ? "1:a:0" : "0:a:0", "-c:a", "aac", "-b:a", "160k", "-ar", "48000"));
			cmd.addAll(Arrays.asList("-c:v", "libx264", "-maxrate", job.getMinSide() + "k", "-bufsize", "32M", "-crf", "16", "-pix_fmt", "yuv420p"));
			if ((is1080 || is720) && job.getMinSide() <= 1000)
				cmd.addAll(Arrays.asList("-s", "854x480"));
			if (!interlaced)
				cmd.addAll(Arrays.asList("-vf", "yadif"));
			cmd.addAll(Arrays.asList("-force_key_frames", "expr:gte(t,n_forced*" + SEGMENT_SECONDS + ")", "-f", "segment",
					"-segment_time", "" + SEGMENT_SECONDS, new File(segmentDir, "segment_" + stamp + "_%05d.ts").toString()));
			result = run(cmd, job);
		}

		synchronized (clips)
		{
			job.setStartedAt(clips.size());
			job.setDurationMs(clips.size());
		}
		if (result != 0)
			stop();
		LOG.info("[Encoder].result: " + result + ", clips: " + clips.size());
		return result;
	}

	private static List<String> command(List<String> inputs)
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(DesktopEncoder.getFfmpegPath());
		cmd.add("-y");
		cmd.addAll(inputs);
		return cmd;
	}

	/**
	 * Runs ffmpeg. Each segment it opens means the one before is complete and becomes a clip; the
	 * last one is complete when ffmpeg ends well. The source duration sets the expected clip count.
	 */
	private int run(List<String> cmd, VideoJob job)
	{
		int returncode = -1;
		BufferedReader reader = null;
		try
		{
			LOG.info("*** Encode (" + DesktopEncoder.fileStampFormat.format(new Date()) + ") ***\n" + cmd);
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.redirectErrorStream(true);
			pb.directory(new File(DesktopEncoder.getResourcesDir()));
			process = pb.start();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String segment = null;
			while ((line = reader.readLine()) != null)
			{
				LOG.info(line);
				int opening = line.indexOf("Opening '");
				if (opening != -1 && line.indexOf("' for writing") != -1)
				{
					if (segment != null)
						addClip(new Clip(segment, job));
					segment = line.substring(opening + "Opening '".length(), line.lastIndexOf("' for writing"));
				}
				else if (line.indexOf("Duration: ") != -1)
				{
					int seconds = Utilities.parseFfmpegSeconds(line.trim()) + 1;
					job.setStartedAt(clips.size() + (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
				}
			}
			returncode = process.waitFor();
			if (returncode == 0 && segment != null)
				addClip(new Clip(segment, job));
		}
		catch (Exception ex)
		{
			LOG.error("Problem encoding segments!", ex);
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return returncode;
	}

	private void addClip(Clip clip)
	{
		synchronized (clips)
		{
			clips.add(clip);
		}
	}

	/**
	 * Stops the encode and the upload of its segments.
	 */
	public final void stop()
	{
		if (process != null)
			process.destroy();
		if (segmentTask != null)
			segmentTask.cancel();
		if (timer != null)
			timer.cancel();
	}

	/**
	 * The clip after the one passed (null: the first), or null when there is none yet.
	 */
	public final Clip advance(Clip clip)
	{
		synchronized (clips)
		{
			// indexOf gives -1 for a clip not in the list, so next is 0 only for a null clip
			int next = (clip == null) ? 0 : clips.indexOf(clip) + 1;
			return ((clip == null || next > 0) && next < clips.size()) ? (Clip) clips.get(next) : null;
		}
	}

	/**
	 * Called after each upload pass; once the SegmentTask is done its timer is stopped.
	 */
	public final void setStage(int stage, boolean isDone)
	{
		if (isDone && timer != null)
			timer.cancel();
	}
}
