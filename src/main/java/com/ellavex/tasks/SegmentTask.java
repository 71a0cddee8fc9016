/*
 * Uploads the clips of one job to the website, one queued clip per timer tick. Each run takes
 * clips in order from the segment source via advance. For the first queued clip, while
 * segmentIndex has not passed the job's duration, it authenticates, opens an HTTP upload session,
 * sends every chunk the session has not received and completes the segment with the server. Once
 * segmentIndex reaches the duration, it completes the multi-track upload and posts the video
 * instead. segmentIndex and the static initialized flag persist across runs, and cancel sets
 * cancelled so that every loop stops at its next check.
 */
package com.ellavex.tasks;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.Clip;
import com.ellavex.model.Codec;
import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;
import com.ellavex.convert.Encoder;
import com.ellavex.net.AuthenticationTools;
import com.ellavex.net.ChunkInfo;
import com.ellavex.net.WebServiceRest;
import com.ellavex.net.WebTools;

import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This task uploads the segments of a video clip to the website
 *
 */
public class SegmentTask extends TimerTask {

  /**
   * Clip source: advance(null) returns the first clip and advance(clip) the one after it; setStage
   * is called at the end of every pass that gets past the running check.
   */
  private Pipeline segmentSource;
  private VideoJob job;
  private WebServiceRest uploader;
  private WebTools network;
  /**
   * cancelled is set by cancel and checked by every loop in run; running marks a pass in progress,
   * so a tick that arrives during one does nothing.
   */
  private volatile boolean cancelled, running;
  /**
   * Segment counter kept across runs: it starts at 0 and rises by one after each completed
   * segment. It is compared with the job's duration to choose between uploading and finishing, and
   * gives the number sent to completeSegmentUpload.
   */
  private long segmentIndex;
  /**
   * Static, so every SegmentTask shares it: it is set on the first segment and cleared after the
   * finishing pass.
   */
  private static boolean initialized;


  private static Logger log =
      Logger.getLogger(SegmentTask.class);
  /**
   * Transfer ID of the latest upload session; the finishing pass passes it to
   * completeSegmentUploadMultiTrack, so that call gets the last segment's ID.
   */
  private String transactionId;


  /**
   * Initializes this task with the source of segments that need to be uploaded
   * to the website.
   *
   * @param segmentSource lookup source for segments needing upload
   * @param job           the job whose segments are uploaded; never null (every pass reads and
   *                      updates it)
   */
  public SegmentTask(Encoder segmentSource, VideoJob job) {
    this.segmentSource = segmentSource;
    uploader = new WebServiceRest();
    network = new WebTools();
    this.job = job;

  }


  @Override
  public void run() {
    // Settings are reloaded on every tick, so each pass uses the current login data.
    Settings settings = new Settings();
    settings.loadSettings();

    // A tick that finds a pass running or the task cancelled uploads nothing; a cancelled tick
    // only clears running.
    if (running == false && !cancelled) {
      running = true;

      Clip clip = segmentSource.advance(null);
      long duration = 0;
      long elapsedTime = 0;


      boolean ready = false;
      System.out.println("{SegmentTask}.Running..");


      while (clip != null && !cancelled) {
        System.out.println("{SegmentTask}. Segment.While...");
        if(job != null) {
 // duration is the job's getDurationMs value and is compared with segmentIndex below; elapsedTime
 // is the job's start time, passed to the progress listener.
 duration = job.getDurationMs();
        elapsedTime = job.getStartedAt();
        }


        // The check is <=, so with segmentIndex 3 and duration 3 a queued clip still uploads here.
        // A clip that is not queued falls through to the finishing check.
        if (clip.isQueued() && segmentIndex <= job.getDurationMs()) {

          // Marks that a clip was handled, so the loop stops after this one and the next clip
          // waits for the next tick.
          ready = true;

          boolean isConnected = WebTools.checkConnection();

          if (isConnected) {


            boolean loginSuccess = checkAuthentication(settings);
            // This repeats until authentication succeeds, the task is cancelled or the prompt is
            // dismissed (result 2). The status stays 5 while the user is prompted, and after a
            // dismissal.
            while (!loginSuccess && !cancelled) {
              clip.setStatus(5);

              if (network.authenticate(false, true, true, false) == 2) {
                break;
              }

              //Save them to the config file, regardless of the result.
              AuthenticationTools.saveCredentials(network.getUserName(), network.getPassword());
              loginSuccess = checkAuthentication(settings);
            }

            if (loginSuccess) {
              clip.setStatus(3);


              boolean didTransfer = false;
              long startTime = new Date().getTime();
              // A failed fetch is recorded as connectError, but the session is still started; the
              // error code is set after the chunk loop is skipped.
              boolean connectError = !uploader.fetchUploadPoints();

              Codec[] codecOptions = uploader.getUploadPoints();
              Codec selected = Codec.pickRandomHttps(codecOptions);
              job.setCodec(selected);
              // The session is started for this clip with both size hints at 0; a false result is
              // treated as a login failure.
              boolean loginFailed = !uploader.initializeHttpUpload(job, true, clip, 0, 0);
              ChunkInfo details = uploader.getUploadSession();


              //Set the output name once and keep reusing it.
              if (segmentIndex == 0) {
                job.setOutputName(details.getTransferId());
                if(initialized == false) {
                initialized = true;
                }
              }



              transactionId = details.getTransferId();
              // The session values reach the job in this mapping: chunk count into the size limit,
              // and last chunk size into the chunk count.
              job.setChunkSizeLimit(details.getChunkCount());
              job.setChunkSize(details.getChunkSize());
              job.setChunkCount(details.getLastChunkSize());

              if (connectError || loginFailed) {

              } else if (!cancelled) {

                int totalChunks = details.getChunkCount();
                int sizeOfChunk;
                int count = 0;
                boolean requestSuccess;
                boolean uploadDone = false;

                // Each round walks every chunk. A failed round waits and repeats, and a successful
                // round ends after one completion call.
                while (!details.isComplete() && !cancelled && !uploadDone) {
                  requestSuccess = true;
                  int idx;
                  // Byte offset of the current chunk; it advances past every chunk, sent or
                  // already received. Sizes 1000, 1000 and 500 give the ranges 0-1000, 1000-2000
                  // and 2000-2500.
                  long totalSent = 0;
                  for (idx = 0; idx < totalChunks; ++idx, ++count) {
                    if (!cancelled) {
                      sizeOfChunk = details.chunkSizeAt(idx);

                      if(!details.isReceived(idx)) {

                        // create an upload string
                        String uploadString = "method=upload.http.sendblob&tid=" + transactionId +
                            "&sequence_id=" + idx;

                        String urlString = selected.getUrl() + "?" + uploadString;
                        String header = uploader.signRequest(uploadString);

                        // &= keeps requestSuccess false for the rest of the round once any chunk
                        // fails, so the round is retried as a whole; chunks already received are
                        // skipped.
                        requestSuccess &=
                             WebTools.uploadChunk(urlString, job, totalSent,
                                totalSent + sizeOfChunk, header, true, clip);


                        // count keeps rising across retry rounds, so this reset stops once count
                        // reaches totalChunks.
                        if(totalChunks > count) {
                          job.setFps(0);


                        }
                      }

                      totalSent += sizeOfChunk;

                    } else {
                      // Setting idx to totalChunks ends the for loop after its update step.
                      idx = totalChunks;        // immediate exit
                    }
                  }
                  didTransfer = requestSuccess;

                  log.info("[SegmentTask].Final didUpload. Should be success: " + didTransfer);

                  if (didTransfer) {

                    boolean didPost;


                    if (clip.isAudio()) {
                      log.info("[SegmentTask].CompleteAudioSegment");
                      didPost = uploader.completeSegmentUpload(job,transactionId,0);
                    } else {
                      // Video segments are completed with the number segmentIndex + 1; audio clips
                      // always pass 0.
                      didPost = uploader.completeSegmentUpload(job, transactionId, segmentIndex + 1);
                    }


                    log.info("[SegmentTask].after.CompleteSegment. " + didPost);
                    didTransfer &= didPost;
                    uploadDone = true;


                    if(!didPost) {

                      break;

                    }





                  } else {

                    // After a failed round the connection is checked, and the loop waits 3 seconds
                    // before resending every unreceived chunk.
                    WebTools.checkConnection();

                    try {

                      Thread.sleep(3000);
                    } catch (Exception e) {
                      log.info("[Segment].Error.ThreadSleep: " + e);
                    }

                  }

                }
              }


              clip.setElapsed(clip.getElapsed() + DesktopEncoder.secondsBetween(startTime, new Date().getTime()));

              if (cancelled) {

                job.setStatus(0);
              } else if (didTransfer) {


                  long clipSeconds = clip.getElapsed();
                  // Queue estimate: remaining segments times the clip's elapsed seconds. With
                  // duration 10, segmentIndex 4 and 30 seconds, 6 * 30 = 180. It is computed
                  // before segmentIndex is increased.
                  long remainingSegments = duration - segmentIndex;
                  job.setQueueTime(remainingSegments * clipSeconds);


                long index = job.getAttempts();
                job.getProgressListener().setProgressIndeterminate(index,elapsedTime,false);

                // The attempt count is read for the progress listener before it rises;
                // segmentIndex then moves on, so the next tick uploads the following segment.
                job.incrementAttempts();
                ++segmentIndex;

                clip.setStatus(6);

                // The uploaded clip's output file is deleted, and deleteOnExit also asks the JVM
                // to remove it at exit.
                clip.getOutputFile().delete();
                clip.getOutputFile().deleteOnExit();

              } else {
                // Error codes in order: 2001 for a failed session start, 2002 for a failed
                // upload-point fetch, and 2000 for any other failure.
                if (loginFailed) {
                  job.setErrorCode(2001);
                } else if (connectError) {
                  job.setErrorCode(2002);
                } else {
                  job.setErrorCode(2000);
                }
                clip.setStatus(5);
              }
            }

          }

        } else if (segmentIndex >= duration) {

          String uploadName = job.getUploadName();
          String timecodeMode = job.getRemoteKey();
          uploader.completeSegmentUploadMultiTrack(job,transactionId,uploadName,timecodeMode);



          // Elapsed time runs from the job's last update until now.
          long seconds = DesktopEncoder.secondsBetween(job.getLastUpdate(), new Date().getTime());
          job.setElapsedTime(seconds);
          log.info("[segmenttask].AllDone.finalDuration: " + seconds);
          boolean didPost = uploader.postVideo(job, settings, 0);
          if (didPost) {
            clip.setStatus(6);
            job.setStatus(6);
            job.setPaused(false);
            // On success, cancelled makes later ticks skip; on failure, cancel also stops the
            // timer from running this task again.
            cancelled = true;
          } else {
            job.setErrorCode(2001);
            job.setStatus(4);
            cancel();

          }
          initialized = false;

          break;

        }

        // The source is advanced before the ready check, so it moves on once even after a clip was
        // handled.
        clip = segmentSource.advance(clip);
        if (ready == true) {
          break;
        }

      }
      log.info("[SegmentTask]..After didTransfer.");
      // Reports the end of the pass, with the cancel state, to the segment source.
      segmentSource.setStage(0, cancelled);
      running = false;


    } else if (cancelled) {
      running = false;
    }
  }

  /**
   * Authenticates with the website and updates the user name.
   *
   * @param settings the user settings including login data
   * @return true if authentication succeeded
   */
  private boolean checkAuthentication(Settings settings) {
    // Both Exception and Error are caught and logged, so a failure in authenticate or in reading
    // the email counts as a failed login instead of ending the timer thread.
    boolean success = false;
    try {
      success = uploader.authenticate(settings);
      if (success) {
        network.setUserName(WebTools.urlDecode(WebServiceRest.getEmail()));
      }
    } catch (Exception e) {
      log.error("DesktopEncoder.checkAuthentication() error!", e);
    } catch (Error e) {
      log.error("DesktopEncoder.checkAuthentication() error!", e);
    }
    return success;
  }

  /**
   * Sets a flag that once the current running job is stopped
   * that this runnable will not continue uploading.
   *
   * @return the result of {@link TimerTask#cancel()}
   */
  @Override
  public boolean cancel() {
    // cancelled is set first so that every loop in run stops at its next check; super.cancel stops
    // the timer from scheduling this task again.
    cancelled = true;
    network.stopDownload();
    running = false;
    return super.cancel();
  }

}
