/*
 * Runs as a timer task that, on each tick, keeps asking a TaskSource for jobs and handles at most
 * one queued job. The job takes one of four paths: a Converter for remote jobs, an Encoder for
 * retryable video, a plain copy for audio-only files, or a VideoEncoder that chooses between
 * transpose, FFMBC, FFmpeg and HandBrake. Outcomes are reported only through status and error
 * codes set on the job. The source gets status 0 after a tick that handled a job and 1 after one
 * that did not. The running and cancelled flags stop ticks from overlapping and let cancel() stop
 * whichever tool is active.
 */
package com.ellavex.tasks;

import com.ellavex.DesktopEncoder;
import com.ellavex.convert.Converter;
import com.ellavex.convert.Encoder;
import com.ellavex.convert.ParameterReader;
import com.ellavex.convert.VideoEncoder;
import com.ellavex.model.Company;
import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;
import com.ellavex.platform.PlatformInfo;
import com.ellavex.net.WebTools;

import java.io.File;
import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class EncodeTask extends TimerTask
{
    private TaskSource source;
    /**
     * transposer, encoder and cpnTranscoder hold the tool of the current job so that cancel() can
     * stop it; cancel() also sets each of them to null.
     */
    private VideoEncoder transposer;
    private Encoder encoder;
    private Converter cpnTranscoder;
    /**
     * Volatile so that a cancel() made from another thread is seen by the loop condition and the
     * status checks in run.
     */
    private volatile boolean cancelled, running;
    /**
     * Counts ticks since the last connection check or handled job. When it has reached 3, the next
     * tick calls WebTools.checkConnection and resets it, so after a busy tick it is the fourth
     * following tick that checks.
     */
    private long idleCount;
    private Settings settings;
    private static Logger log = Logger.getLogger(EncodeTask.class);
   
    public EncodeTask(TaskSource aSource, Settings aSettings)
    {
    	source = aSource;
    	idleCount=0;
    	settings = aSettings;
    }

    public void run()
    {    
    	// Returns at once if an earlier call has not finished or if cancel() has been called;
    	// cancelled is never cleared, so after a cancel every later call returns here.
    	if (running || cancelled)
    		return;
    		
    	running = true;
        // nextTask(null) asks the source for its first job; each later call passes the current
        // job.
        VideoJob job = source.nextTask(null);	    	
    	VideoJob nextJob;
		
    	boolean didProcess = false;
    	boolean useTimeMode = false; 
    	boolean useHandbrake = false;
    	boolean useTimecode = true;
    	boolean hasTranspose = false; 
    	boolean useLegacy = false; 
    	boolean p2Clip = false;
    	boolean isGrouped = false;

    	System.out.println("Running..");
    	
    	if(idleCount >= 3){
    		WebTools.checkConnection();
    		idleCount = 0;
    	}
    	else{
    		idleCount++;
    	}    	

    	// At most one queued job is handled per call, because handling sets didProcess and that
    	// breaks the loop once the job has been advanced. Non-queued jobs that are not retryable
    	// are stepped over.
    	while(job != null && !cancelled){    			    		
			if(job.isQueued()){  
				didProcess = true;
								 
				long time1=0, time2=0, stop=0;
				int height = 0;		
							
				// These per-job flags are declared outside the loop, so they are reset for each
				// job. useHandbrake is always assigned in the VideoEncoder branch before it is
				// read there.
				p2Clip = false;
				hasTranspose = false; 
				useTimeMode = false; 
				useTimecode = true;
				
				boolean isInterlaced;
							
				// isInterlaced starts from the job's finished flag and isGrouped from its failed
				// flag. Both are passed to the tool constructors below, and company settings can
				// still raise isInterlaced.
				isInterlaced = job.isFinishedFlag();
				isGrouped = job.isFailed();
				
				useLegacy = settings.isLegacy();						
										
				File transposeOut = null;
				
				boolean isMXF = job.isMxf();
				
				height = job.getHeight();
					   
				// Media source "A" forces height 0. That marks the job not retryable and sends it
				// to the audio-only branch.
				if("A".equals(job.getMediaSource())){
					height = 0;
					log.info("[Process].Audio File.");
				}				
				
				if (height==0)
				{
					job.setRetryable(false);				
				}

				// The source is set to 0 as soon as a queued job starts, before any result is
				// known.
				source.setStatus(0);
				
				job.setHasAudio(false); // Will be reset to true for AudioFile(s)

				// Status 2 is set before any branch runs; error, success and cancel outcomes below
				// overwrite it.
				job.setStatus(2); 											
				job.getProgressListener().restartEstimate();

				if(!job.isRemote()){	
					ParameterReader reader = new ParameterReader(job.getSourceFile());
					reader.readParameters();
						
					// A positive text flag clears retryable and sets useTimeMode. A job with
					// height above 0 then skips the Encoder branch, and in the VideoEncoder branch
					// HandBrake is always chosen. The flag value also becomes the attempt limit.
					if(reader.getTextFlag() > 0) {
						useTimeMode = true;
						job.setRetryable(false);
						job.setAttemptLimit(reader.getTextFlag());
					}						
				}
				
				// Interlacing can be forced by a network setting of any selected company
				Company[] companies = settings.getCompanies(); 
				String[] companyIds =  Settings.toCompanyIdArray(job.getSelectedCompanies());
			
				// Each selected company id is compared with the configured companies, and a
				// maintain-interlacing value of 1 on any match forces interlacing. The break
				// leaves only the inner loop, and an id that does not parse as an integer is
				// skipped by the empty catch.
				for(int i = 0; i<companyIds.length; i++){							
					try{								
						if(companies !=null){
							for(int s = 0; s < companies.length; s++){
								if(companies[s].getId() == Integer.parseInt(companyIds[i])){
									log.info("[ProcessTask Checking companyID] " + companies[s].getId());	
									if(companies[s].getMaintainInterlacing() == 1){
										isInterlaced = true;
										log.info("[ProcessTask] UseInterlacing from network setting.");												
										break;
									}
								}
							}
						}
					}
					catch(Exception ex){
					
					}
				}
				
				// Remote jobs go only through Converter. Exit code 0 gives status 6 and deletes
				// the downloaded file, any other code gives error 4000 with status 4, and a cancel
				// during conversion resets the job to status 0.
				if(job.isRemote()) {
					log.info("CPN Transcoding next video: " + job.getFileName(true));											
					
					cpnTranscoder = new Converter();
					cpnTranscoder.convert(job);
					
					if(!cancelled){
						int code = cpnTranscoder.getExitCode();
						if(code != 0) {
							job.setErrorCode(4000);
							job.setStatus(4);							
						} 
						else {
							if (job.isRemote()) {
								job.setStatus(6);																
														
								job.getDownloadFile().delete();
								job.getDownloadFile().deleteOnExit();							
								
							} else {										
								job.setStatus(1);
							}
						}
					}
					else job.setStatus(0);
				}
				else if (job.isRetryable() && height > 0)							
				{																						
					// Retryable jobs with a height above 0 use Encoder. The job is marked paused
					// and its last-update time restarted before the source is probed.
					job.setPaused(true);						
					
					job.resetLastUpdate();
					job.setLastUpdate(new Date().getTime());
												
					ParameterReader reader = new ParameterReader(job.getSourceFile());
					reader.readParameters();
							
					String timecodeMode = reader.getTimecodeMode();
					
					job.setMediaTitle(reader.getStartTimecode());
					job.setRemoteKey(timecodeMode);
					job.setMediaOwner(reader.getAspectRatio());
					// A timecode mode of "0" turns timecode off; the mode string is also stored on
					// the job as its remote key.
					if(timecodeMode.trim().equals("0")){
						useTimecode = false;
					}
											
					log.info("[Process].useTimecode: " + useTimecode);							

					// Intermediate-codec sources get error 1001 and status 4 without being
					// encoded.
					if(reader.isIntermediateCodec()) {
						job.setErrorCode(1001);	
						job.setStatus(4);
					} else {							
					    job.setAccountName(reader.getContainer());
						job.setFrameWidth(reader.getWidth());
						job.setFrameHeight(reader.getHeight());
						// The probe results are stored through these setters as named: bitrate
						// goes into width, the video format into token, and fps into the progress
						// fraction.
						job.setWidth(reader.getBitrate());
						job.setToken(reader.getVideoFormat());								
						job.setProgressFraction(Double.valueOf(reader.getFps()));		
						
						encoder = new Encoder(reader.isHd1080(), reader.isHd720(), reader.getAudioTracks(), isInterlaced);
						
						time1 = new Date().getTime();
												
						job.resetLastUpdate();
						job.setLastUpdate(time1);
						
						String codec; 
												
						if(reader.getVideoFormat() == null){
							codec = "undefined";
						}
						else {
							codec = reader.getVideoFormat();
						}
						
						log.info("codec string: " + codec);
																																						
						String filePath = job.getSourceFile().toString();
								
						boolean hasFoundMXFAudio = false;
						String audioMXFPath = "";
						String clipPath = "";
						
						String separator = "/";
												
						if(PlatformInfo.isLinux || PlatformInfo.isMac){
							separator = "/";
						} else if(PlatformInfo.isWindows){
							separator = "\\";
						}
						
						// The part of the path before the last "VIDEO" folder is taken as the
						// root. For /m/CONTENTS/VIDEO/0001.MXF the root is /m/CONTENTS, so
						// /m/CONTENTS/AUDIO is checked. lastVideo > 0 requires the match not to
						// start the path, and the separator follows the platform.
						int lastVideo = filePath.lastIndexOf(separator + "VIDEO");					
						
						log.info("[ProcessTask].lastVideo. " + lastVideo);	
						
						if(lastVideo > 0){
							String rootPath = filePath.substring(0, lastVideo);
							
							audioMXFPath = rootPath+separator+"AUDIO";								
							log.info("MXF Audio " + audioMXFPath); 	
								
							File audioFile = new File(audioMXFPath);
							if(audioFile.exists()){
								log.info("MXF Audio Exists");
								hasFoundMXFAudio=true;
							}
								
							clipPath = rootPath + separator + "CLIP";
						}
										
						if(isMXF && hasFoundMXFAudio){
							log.info("MXF P2 found");
						}												
										
						int result = encoder.encode( 
								job,
								hasFoundMXFAudio,
								audioMXFPath,
								source,
								false,
								timecodeMode
						);										
	
						time2 = new Date().getTime();
						
						// The elapsed time from secondsBetween, from just before encoding to just
						// after, is stored through setExpectedBytes.
						job.setExpectedBytes(DesktopEncoder.secondsBetween(time1, time2));
										
						// Cancel is checked before the result, so a tool stopped by cancel() puts
						// the job back to status 0 instead of error 1000.
						if (cancelled){
							job.setStatus(0);
						}
						else if (result!=0) {
							job.setErrorCode(1000);
							job.setStatus(4);     
							log.info("[ProcessTask].Error during encoding.");	
						}
						else if (job.isRemote()){
							job.setStatus(6);
						}
						else {
							log.info("[ProcessTask] Encode done. Final transfers.");							
							// Local success here leaves status 2 (sending): the SegmentTask sets 6 once
							// every segment is sent, while status 1 would make TransferTask send the
							// whole file again.
							job.setStatus(2);
						}						
					}	
				}
				else if (height == 0){//Append Audio File						
					// Height 0 means an audio-only source. It is probed for metadata but not
					// encoded, and hasAudio is set to true.
					ParameterReader reader = new ParameterReader(job.getSourceFile());
					reader.readParameters();								
					String timecodeMode = reader.getTimecodeMode();
					job.setRemoteKey(timecodeMode);
					if("0".equals(timecodeMode)){
						useTimecode = false;
					}

					log.info("[Process].useTimecode: " + useTimecode);			
					job.setHasAudio(true); //Must be set true for AudioFile
					job.setAccountName(reader.getContainer());
					job.setFrameWidth(reader.getWidth());
					job.setFrameHeight(reader.getHeight());
					job.setWidth(reader.getBitrate());
					job.setToken(reader.getVideoFormat());								
					job.setProgressFraction(Double.valueOf(reader.getFps()));	
							
					File originalFile = job.getSourceFile();
							
					File encodedFile = job.getEncodedFile();
							
					log.info("[ProcessTask].outfile: " + encodedFile);							
							
					// A renamed job copies the source to the encoded path and sets that copy as
					// output with hasAudio cleared; a failed copy gives error 1000 with status 4.
					// Otherwise the encoded path is set as output without copying.
					if(job.isRenamed()){
						boolean isCopy = com.ellavex.util.Utilities.copyFile(originalFile.toString(), encodedFile.toString());
						if(isCopy){
							job.setHasAudio(false);
							job.setOutputFile(encodedFile);												
							log.info("[ProcessTask].Upload only outfile: "+ encodedFile.toString());
							job.setStatus(1);															
						}
						else{
							job.setErrorCode(1000);	
							job.setStatus(4);
							log.info("[ProcessTask].UploadOnly.ErrorCopy: " + encodedFile.toString());	
						}						
					}
					else {
						job.setOutputFile(encodedFile);									
						log.info("[ProcessTask].Upload only outfile: "+ encodedFile.toString());
						job.setStatus(1);							
					}
				}
				else {							
					// This branch is reached by non-remote jobs with height above 0 that are not
					// retryable, for example after a positive text flag; they go through
					// VideoEncoder.
					job.resetLastUpdate();
					job.setLastUpdate(new Date().getTime());
							
					ParameterReader reader = new ParameterReader(job.getSourceFile());
					reader.readParameters();
														
					String timecodeMode = reader.getTimecodeMode();
					
					job.setMediaTitle(reader.getStartTimecode());
					job.setRemoteKey(timecodeMode);
					job.setMediaOwner(reader.getAspectRatio());
					
					if("0".equals(timecodeMode)){
						useTimecode = false;
					}
							
					log.info("[Process].useTimecode: " + useTimecode);
							
					log.info("[Process]. aspect: " + reader.getAspectRatio());
				   
					log.info("[Process].useInterlaced: " + isInterlaced);							
					
					
					// HandBrake is chosen unless timecode is on, time mode is off, and neither
					// legacy mode nor interlacing is set. For example, mode "1" on a progressive,
					// non-legacy job gives FFmpeg, while mode "0" or any positive text flag gives
					// HandBrake.
					if(!useTimeMode && ("2".equals(timecodeMode) || useTimecode)){
						if(useLegacy || isInterlaced){
							useHandbrake = true;
						}
						else{
							useHandbrake = false;
						}
					}
					else{
						useHandbrake = true;
					}
												
					log.info("isMXF: " + isMXF + ", useHandbrake: " + useHandbrake);
						
					if(isMXF && useHandbrake){								
						log.info("[Process].Transpose to MOV.");
						hasTranspose = true;
					}
										
					log.info("[Process].useLegacy: " + useLegacy);
					log.info("[Process].useHB: " + useHandbrake);
					log.info("[Process].TimcodeSlot: " + timecodeMode);
					
					if(reader.isIntermediateCodec()) {
							job.setErrorCode(1001);	
							job.setStatus(4);
					} else {							
							job.setAccountName(reader.getContainer());
							job.setFrameWidth(reader.getWidth());
							job.setFrameHeight(reader.getHeight());
							job.setWidth(reader.getBitrate());
							job.setToken(reader.getVideoFormat());		
							job.setRetries(reader.getAudioTracks().size());
							job.setProgressFraction(Double.valueOf(reader.getFps()));		
													
							transposer = new VideoEncoder(reader.isHd1080(), reader.isHd720(), reader.getAudioTracks(), isInterlaced, isGrouped);
							
							boolean doNext = false;
							
							// MXF sources are transposed to MOV before HandBrake encoding
							if (hasTranspose)	{								
								// doNext records whether the transpose succeeded; only then is the
								// transcoded file handed to runHandBrake.
								doNext = transposer.runTranspose(job, timecodeMode);
								log.info("transpose. Results: " + doNext);						
																				
								if(doNext){
									transposeOut = job.getTranscodedFile();
								}							
							}																
											
							long st = new Date().getTime();
																					
							String codec; 
							if(reader.getVideoFormat() == null) codec = "undefined";
							else codec = reader.getVideoFormat();
							
							log.info("codec string: " + codec);							
							
							String filePath = job.getSourceFile().toString();
							
							boolean hasFoundMXFAudio = false;
							String audioMXFPath = "";
							String clipPath = "";
							
							String separator = "/";
													
							if(PlatformInfo.isLinux || PlatformInfo.isMac){
								separator = "/";
							} else if(PlatformInfo.isWindows){
								separator = "\\";
							}
														
							int lastVideo = filePath.lastIndexOf(separator + "VIDEO");					
														
							if(lastVideo > 0) {
								String rootPath = filePath.substring(0, lastVideo);
								
								audioMXFPath = rootPath + separator + "AUDIO";								
								log.debug("MXF Audio " + audioMXFPath); 
								
								File audioFile = new File(audioMXFPath);
								if(audioFile.exists()){
									log.debug("MXF Exists");
									hasFoundMXFAudio=true;
								}
								
								clipPath = rootPath + separator + "CLIP" + separator;								
							}
							
							// result starts at 1, so a run skipped by a cancel during the
							// transpose never counts as success; the cancelled check further down
							// then sets status 0.
							int result = 1;													
							
							if((useTimecode && !useHandbrake) || hasTranspose){
								job.markReplaced();								
							}			
									
							// The first matching case wins. FFMBC runs when a sibling AUDIO folder
							// exists, which also marks the clip as P2. Otherwise FFmpeg runs when
							// timecode is on without HandBrake, then HandBrake if chosen, else
							// FFmpeg.
							if(cancelled){
								// Stopped during the transpose: cancel() released the tools, none is started.
							}
							else if(hasFoundMXFAudio){
								log.debug("P2 found");
								p2Clip = true;				
								result = transposer.runFfmbc(job, hasFoundMXFAudio, audioMXFPath, clipPath);								
							}
							else if(useTimecode && !useHandbrake){
								log.info("[ProcessTask]. Use FFMPEG.");																
																								
								result = transposer.runFfmpeg(job, hasFoundMXFAudio, audioMXFPath, clipPath, timecodeMode);														
							}																						
							else if(useHandbrake){
								result = transposer.runHandBrake(job, doNext, transposeOut);
							}
							else {								
								log.info("[ProcessTask]. Non-P2. Use FFMPEG."); 
								result = transposer.runFfmpeg(job, hasFoundMXFAudio, audioMXFPath, clipPath, timecodeMode);								
							}																																			
									
							stop = new Date().getTime();
									
							job.setExpectedBytes(DesktopEncoder.secondsBetween(st, stop));						
								
							if(cancelled){
								job.setStatus(0);
							}
							else if(result !=0 && !p2Clip) { // Retry once with FFMPEG
								// Any non-P2 failure gets one more try with runFfmpeg, whichever
								// tool ran first, while a P2 failure goes straight to error 1000.
								// The stored time still counts from st, so it covers both
								// attempts.
								job.resetLastUpdate();
								job.setLastUpdate(new Date().getTime());
								
								if(useTimecode){
									job.markReplaced();									
								}
							
								log.debug("[ProcessTask].2nd attempt with FFMPEG");
															
								result = transposer.runFfmpeg(job, hasFoundMXFAudio, audioMXFPath, clipPath, timecodeMode);	
								
								stop = new Date().getTime();
										
								job.setExpectedBytes(DesktopEncoder.secondsBetween(st, stop)); 
							
								if(result!=0){
									log.debug("[ProcessTask].Encoder error 2nd attempt.");
									job.setErrorCode(1000);
									job.setStatus(4);
								}
								else if (job.isRemote()){
									job.setStatus(6);
								}
								else {								
									job.setStatus(1);
								}	
							} 
							else if (result!=0) {								
								log.debug("[ProcessTask].Encoder error occurred.");
								job.setErrorCode(1000);
								job.setStatus(4);								
							}
							else if (job.isRemote()){
								job.setStatus(6);
							}
							else {								
								job.setStatus(1);
							}
					}								
				}
			}
					
			// A retryable job that is neither cancelled nor finished is not advanced here: it is still
			// being sent or downloaded, so this run ends busy and the next timer tick looks again.
			if(job.isCancelled() && job.isRetryable()){
				job = source.nextTask(job);
			} 
			else if(!job.isRetryable()){
				// Jobs that are not retryable, whether just handled or stepped over, are always
				// advanced past.
				job = source.nextTask(job);					
			}
			else if(job.isFinished()){

				// When the following job already has status 6 the source is aborted, but that job
				// still becomes the current one.
				nextJob = source.nextTask(job);				
			
				if(nextJob != null && nextJob.getStatus() == 6){
					log.info("[ProcessTask].nextVideo Error.cancel");
					source.abort();
				}
				
				job = nextJob;
			}
			else {
				// A retryable job that is neither cancelled nor finished is treated like a handled
				// one, so idleCount is reset and the source is set to 0.
				didProcess = true;
			}
			
			if(didProcess){
				idleCount = 0;					
				break;
			}
		} //end while loop

		if(didProcess){
			log.info ("[ProcessTask]..didProcess.");
			// The source gets 0 after a tick that handled or waited on a job and 1 after a tick
			// that found nothing to do.
			source.setStatus(0);
		}
		else
		{
			source.setStatus(1);
		}

		running = false;				 
    }
    
    public boolean cancel()
    {
        // Set before the tools are stopped, so run sees the cancel when their calls return; it is
        // never cleared, so every later run returns at once.
        cancelled = true;
        log.info("[ProcessTask] cancel initiated.");

        if (transposer!=null){
            transposer.stop();
            transposer = null;
        }

        if(encoder!=null){
            encoder.stop();
            encoder = null;
        }
        
        if (cpnTranscoder!=null){
            cpnTranscoder.stop();
            cpnTranscoder = null;
        }

        running = false;

        // TimerTask.cancel also stops any further scheduled runs of this task, and its return
        // value is passed back.
        return super.cancel();
    }
}
