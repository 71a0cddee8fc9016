/*
 * Uploads whole jobs from a TaskSource, handling one active job per timer tick. Each run takes
 * jobs in order via nextTask. Remote jobs are downloaded. For any other job it authenticates, then
 * opens a new HTTP upload session or resumes a stored one, and sends each unreceived chunk with
 * retries. It may re-plan chunk sizes from the first chunk's measured speed, and then completes
 * the upload and posts the video. The running flag makes a tick that arrives during a pass do
 * nothing, and cancel sets cancelled so that every loop stops at its next check. attempts,
 * attemptsJob and groupOrder persist across ticks.
 */
package com.ellavex.tasks;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.Codec;
import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;
import com.ellavex.net.AuthenticationTools;
import com.ellavex.net.ChunkInfo;
import com.ellavex.net.WebServiceRest;
import com.ellavex.net.WebTools;

import java.io.File;
import java.util.Date;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This task uploads a video clip to the website
 *
 */
public class TransferTask extends TimerTask {

  /**
   * Job source: nextTask(null) returns the first job and nextTask(job) the next one; setStatus
   * reports at the end of a pass whether it found work.
   */
  private TaskSource jobQueue;
  private WebServiceRest uploader;
  private WebTools network;
  /**
   * Value passed to postVideo. It rises by one for each active job whose isFailed is true and is
   * never reset.
   */
  private int groupOrder;
  private volatile boolean cancelled, running;

  private static Logger log =
      Logger.getLogger(TransferTask.class);

  public static boolean transferEnabled = false;




  /**
   * Initializes this task with the source of jobs that needs to be uploaded
   * to the website.
   *
   * @param jobQueue lookup source for jobs needing upload
   */
  public TransferTask(TaskSource jobQueue) {
    this.jobQueue = jobQueue;
    uploader = new WebServiceRest();
    network = new WebTools();
    groupOrder = 0;
    attempts = 0;
  }


  /**
   * This counts calls to completeUpload for the job in attemptsJob, and starts again at 0 for
   * another job. The speed measurement only runs while it is 0, and retry-later ends once it
   * reaches 3.
   */
  private int attempts;
  /**
   * Compared by identity with the active job, so attempts resets only when a different job object
   * comes up.
   */
  private VideoJob attemptsJob;

  @Override
  public void run() {
    // Settings are reloaded on every tick, so each pass uses the current login data and test
    // server.
    Settings settings = new Settings();
    settings.loadSettings();



    // A tick that finds a pass running or the task cancelled does nothing; a cancelled tick only
    // clears running.
    if (running == false && !cancelled) {
      running = true;

      VideoJob nextTask = jobQueue.nextTask(null);
      int ready = 0;
      int canRetry = 0;
      int retryForLater = 0;
      boolean resuming = false;
      // canRetry is read from the first job only; when it is set, the queue status is left as it
      // is at the end of the pass.
      if (nextTask != null) {
        if (nextTask.isRetryable()) {
          canRetry = 1;
        }
      }

      while (nextTask != null && !cancelled) {
        // Inactive jobs are skipped; the first active job is processed, and the loop then stops.
        if (nextTask.isActive()) {
          ready = 1;
          if (nextTask != attemptsJob) {
            attemptsJob = nextTask;
            attempts = 0;
          }

          jobQueue.setStatus(0);
          nextTask.setStatus(3);
          nextTask.getProgressListener().reset();

          boolean isConnected = WebTools.checkConnection();



          if(nextTask.isFailed()) {
            groupOrder++;
          }




          if (isConnected) {

            // Remote jobs are downloaded instead of uploaded; an exception during the download
            // counts as a failure with error code 3000.
            if (nextTask.isRemote()) {

              boolean downloadSuccess = false;
              try {
                downloadSuccess = network.downloadFile(nextTask);

              } catch (Exception e) {

                log.error("[TransferTask].downloadError. " + e.getMessage());
                }


              // Cancellation takes precedence over the download result.
              if (cancelled) {

                nextTask.setStatus(1);
              } else if (downloadSuccess) {

                  nextTask.setStatus(0);
              } else {
                nextTask.setErrorCode(3000);
                nextTask.setStatus(5);
              }

            } else {

              boolean loginSuccess = checkAuthentication(settings);
              // This repeats until authentication succeeds, the task is cancelled or the prompt is
              // dismissed (result 2), which fails the job as a login failure. Credentials are saved
              // after every answered prompt.
              while (!loginSuccess && !cancelled) {
                nextTask.setStatus(5);

                if (network.authenticate(false, true, true, false) == 2) {
                  nextTask.setErrorCode(2001);
                  break;
                }

                //Save them to the config file, regardless of the result.
                AuthenticationTools.saveCredentials(network.getUserName(), network.getPassword());
                loginSuccess = checkAuthentication(settings);
              }


                // The online flag and the window title follow the login result, including after a
                // dismissed prompt.
                DesktopEncoder.getInstance().setOnline(loginSuccess);
                DesktopEncoder.getFrame().updateTitle(network.getUserName(), DesktopEncoder.getInstance().isOnline(), WebServiceRest.devMode);


              if (loginSuccess) {
                nextTask.setStatus(3);
                float seconds = 0;

                boolean didTransfer = false;
                boolean loginFailed = false;
                long startTime = new Date().getTime();
                int sizeOfChunk = 0;
                // A failed fetch is recorded as connectError; later steps still run, but no chunk
                // is sent.
                boolean connectError = !uploader.fetchUploadPoints();

                Codec[] codecOptions = uploader.getUploadPoints();
                Codec selected;
                ChunkInfo details;
                // A job already holding session values resumes, unless its layout was
                // recalculated (its transfer ID is no longer the upload path): that one starts
                // over. Its ChunkInfo is rebuilt from the stored values (same mapping as below),
                // and the received chunks are synced from the server.
                if (nextTask.isReady(codecOptions) && nextTask.getOutputName().equals(nextTask.getUploadPath())) {
                  details = new ChunkInfo(nextTask.getChunkSizeLimit(),
                      nextTask.getChunkSize(),
                      nextTask.getChunkCount(),
                      nextTask.getOutputName());
                  //Reuse the same transfer ID.
                  selected = nextTask.getCodec();
                  //Sync the uploaded data status
                  resuming = true;
                  uploader.checkPreviousUpload(nextTask,details);

                } else {

                  // A test server setting shorter than 2 characters counts as unset, and a random
                  // HTTPS upload point is picked instead.
                  if (settings.getTestServer().length() < 2) {
                    selected = Codec.pickRandomHttps(codecOptions);
                  } else {
                    selected = Codec.fromUrl(settings.getTestServer());
                    log.info("[Transfer].Using Test Server. ");
                  }
                  nextTask.setCodec(selected);

                  // Both size hints are 0 here; the speed-based re-plan below passes the remaining
                  // size and speed.
                  loginFailed = !uploader.initializeHttpUpload(nextTask, false, null,0,0);
                  details = uploader.getUploadSession();

                  // Output name and upload path get the same transfer ID, which is what lets a
                  // later pass resume this session.
                  if (!loginFailed) {
                    nextTask.setOutputName(details.getTransferId());
                    nextTask.setUploadPath(details.getTransferId());
                    nextTask.setChunkSizeLimit(details.getChunkCount());
                    sizeOfChunk = details.getChunkSize();
                    nextTask.setChunkSize(sizeOfChunk);
                    nextTask.setChunkCount(details.getLastChunkSize());
                  }
                }

                // On either failure no chunk is sent, didTransfer stays false, and an error code
                // is chosen below.
                if (connectError || loginFailed) {

                } else if (!cancelled) {

                  int totalChunks = details.getChunkCount();
                  int remainingChunks = details.getRemaining();



                  long currentChunkSize;
                  int count = 0;
                  boolean requestSuccess;


                  nextTask.getProgressListener().setProgress(0, totalChunks);


                  File outputFile = nextTask.getOutputFile();
                  long fileSize = outputFile.length();

                  // runCount counts chunk positions across rounds; it is the sequence_id sent and
                  // the index used for chunk sizes. idx counts positions within the current layout
                  // and is checked against received chunks. The outer loop also ends once runCount
                  // reaches totalChunks.
                  int runCount = 0;
                  boolean uploaderReportsProgress = false;
                  boolean recalculateRequired = false;
                  long newFileSize = 0;

                  while (!details.isComplete() && !cancelled && runCount < totalChunks) {
                    requestSuccess = true;
                    long totalSent = 0;

                    int idx = 0;
                    for (idx = 0; idx < totalChunks; ++runCount) {
                      boolean skipping = false;
                      if (!cancelled) {

                        // chunkSizeAt receives the resume and re-plan flags; a single-chunk job
                        // uses the plain lookup instead.
                        currentChunkSize = details.chunkSizeAt(runCount,resuming,recalculateRequired);

                        if(totalChunks < 2) {
                          currentChunkSize = details.chunkSizeAt(runCount);

                        }




                        log.info("[Transfer].loop.chunksize / ctr / isresuming: " + currentChunkSize + " / " + idx + " / " +
                          resuming + " / useDynamic. " + recalculateRequired);
                        if (!details.isReceived(idx)) {

                          // create an upload string
                          String uploadString = "method=upload.http.sendblob&tid=" + nextTask.getOutputName() +
                              "&sequence_id=" + runCount;

                          String urlString = selected.getUrl() + "?" + uploadString;
                          String header = uploader.signRequest(uploadString);

                          long chunkStartTime = new Date().getTime();

                          boolean chunkSent = false;

                          // From the second chunk on, a job of fewer than 4 chunks lets
                          // runCUploader report progress, and the per-chunk setProgress below is
                          // skipped.
                          if(count > 0 && totalChunks < 4) {
                            uploaderReportsProgress = true;
                          }
                          // Each unreceived chunk is resent every 2 seconds until it succeeds or
                          // the task is cancelled, so requestSuccess is false after this loop only
                          // when cancelled.
                          while(!chunkSent && !cancelled) {
                            requestSuccess =
                                network.runCUploader(urlString, nextTask,header,
                                                     totalSent, totalSent + currentChunkSize,remainingChunks,count,uploaderReportsProgress);
                            chunkSent = requestSuccess;

                            log.info("[Transfer].callhttpPost.isSuccess: " +  requestSuccess);
                            if(!requestSuccess) {
                              try {
                                Thread.sleep(2000);
                              } catch (Exception e) {
                                log.info("[Transfer].Error.ThreadSleep: " + e);
                              }
                            }
                          }
                          long endTime = new Date().getTime();
                          // seconds holds the duration of the last sent chunk and is reused by the
                          // speed check; for an already received chunk it keeps the previous
                          // value.
                          seconds = (endTime - chunkStartTime) / 1000.0F;
                          if(totalChunks > count+1) {
                            // With 10 chunks, count 2 and a 4.5-second chunk, the estimate is 4.5
                            // * 8 = 36 seconds, stored through setFps.
                            long remainingSeconds = (long) (seconds * (totalChunks - count));
                            nextTask.setFps(Math.round(remainingSeconds));
                          }
                        }

                        ++count;
                        totalSent += currentChunkSize;
                        if (!uploaderReportsProgress) {
                          nextTask.getProgressListener().setProgress(count, totalChunks);
                        }

                        // count is 1 here only after the first chunk, so speed is measured once,
                        // and only on the first completion attempt for this job.
                        if (count < 2 && attempts <= 0) {

                          float speed = 0;
                          try {
                            // currentChunkSize / 1024 is integer division; times 8 gives kilobits
                            // per second. 524288 bytes in 2 seconds gives 512 / 2 * 8 = 2048. A
                            // zero duration yields infinity or NaN instead of an exception, and
                            // the cap and the speed > 0 test keep either away from the re-plan.
                            speed = (currentChunkSize / 1024) / seconds;
                            speed = speed * 8;
                            if(speed > 100000000) {
                              log.info("[Transfer].Calc speed error. Reset to zero.");
                              speed = 0;
                            }

                            // Bytes left after the first chunk, passed to the re-plan check and
                            // session.
                            newFileSize  = fileSize - currentChunkSize;
                          } catch (Exception e) {
                            log.info("[Transfer].calc.error: " + e.getMessage());
                            speed = 0;
                          }
                          log.info("[Transfer]. My speed here: " + speed +". newfilesize: " + newFileSize);

                          if(speed > 0) {
                            boolean recalculate = false;
                            int newSizeOfChunk = 0;
                            // checkChunkRecalc decides from the remaining size and speed whether
                            // to re-plan; a re-plan opens a new session with those values.
                            recalculate = uploader.checkChunkRecalc(nextTask, newFileSize, (long) speed);
                            if(recalculate) {
                              loginFailed = !uploader.initializeHttpUpload(nextTask, false, null,newFileSize,(long)speed);
                              details = uploader.getUploadSession();
                              newSizeOfChunk = details.getChunkSize();
                              log.info("[Transfer].Recalculate. newChunksize: " + newSizeOfChunk);
                            }


                            // The new layout is adopted only if its chunk size exceeds
                            // sizeOfChunk. sizeOfChunk stays 0 when resuming, so any positive new
                            // size is adopted then, while a skipped re-plan leaves 0 < 0 false.
                            if(sizeOfChunk < newSizeOfChunk) {
                              nextTask.setOutputName(details.getTransferId());
                              nextTask.setChunkSizeLimit(details.getChunkCount());
                              nextTask.setChunkSize(details.getChunkSize());
                              nextTask.setChunkCount(details.getLastChunkSize());

                              totalChunks = details.getChunkCount();
                              remainingChunks = details.getRemaining();
                              // Adopting the layout changes totalChunks and remainingChunks, which
                              // bound both loops and the uploader calls from here on. The new
                              // transfer ID goes into the output name used in the next sendblob
                              // URL.
                              recalculateRequired = true;
                              skipping = true;
                              log.info("[Transfer].Use New chunk count.: " + totalChunks);

                            }


                          }

                        }


                      } else {
                        // Setting idx to totalChunks ends the for loop.
                        idx = totalChunks;        // immediate exit
                      }

                      // a new chunk layout keeps the current index
                      if(!skipping) {
                        idx++;
                      }
                    }
                    didTransfer = requestSuccess;




                    log.info("Final didUpload. Should be success: " + requestSuccess);

                    if (didTransfer) {

                      boolean completed = false;
                      log.info("ATTEMPTS: " + attempts);
                      // completeUpload result: 0 completes, and 2 schedules a retry. Any other
                      // value schedules a retry only while attempts is below 3, so with attempts
                      // at 3 the job fails.
                      int completeResult = uploader.completeUpload(nextTask, details);
                      log.info("[Transfer].respondSuccess. "+completeResult);
                      if (completeResult == 0) {
                        completed = true;
                      } else if(completeResult == 2) {
                        retryForLater = 1;

                      } else {
                        if(attempts < 3) {
                          completed = false;
                          retryForLater = 1;
                        } else {
                          log.info("[Transfer].doUploadComplete.false");
                          completed = false;
                        }
                      }
                      // attempts rises on every completion call whatever its result, which also
                      // stops the speed measurement on later passes for this job.
                      attempts++;

                      didTransfer &= completed;
                      if(!completed) {
                        log.info("[Transfer].break.uploadLoop.");
                        // Without completion the round loop ends, and the retry flag decides the
                        // status below.
                        break;
                      }

                    }
                  }
                }

                // Time spent in this pass is added to the job's running total.
                nextTask.setElapsedTime(nextTask.getElapsedTime() +
                    DesktopEncoder.secondsBetween(startTime, new Date().getTime()));

                if (cancelled) {

                  nextTask.setStatus(1);
                } else if (didTransfer) {
                  log.info("[Transfer].didUpload.StartPostVideo");

                  boolean didPost = uploader.postVideo(nextTask, settings, groupOrder);
                  if (didPost) {
                    nextTask.setStatus(6);
                    log.info("[Transfer].didPost.StatusDone.");

                    log.info("[Transfer].bitratemax: " + nextTask.getHeight());
                    // The output and transcoded files are deleted only for jobs without an audio
                    // track.
                    if (!nextTask.hasAudioTrack()) {
                      nextTask.getOutputFile().delete();
                      nextTask.getOutputFile().deleteOnExit();
                      nextTask.getTranscodedFile().delete();
                      nextTask.getTranscodedFile().deleteOnExit();
                      log.info("[Transfer].Delete file");
                    }
                  } else {
                    log.info("[Transfer].didUpload.Status.Failed.");
                    nextTask.setErrorCode(2001);
                    nextTask.setStatus(5);
                  }
                } else {
                  // Error codes in order: 2001 for a failed session start or dismissed login, 2002
                  // for a failed upload-point fetch, and 2000 for any other failure.
                  if (loginFailed) {
                    log.info("[Transfer].didUpload.After.failedLogin.");
                    nextTask.setErrorCode(2001);
                  } else if (connectError) {
                    log.info("[Transfer].didUpload.After.failedConnect.");
                    nextTask.setErrorCode(2002);
                  } else {
                    nextTask.setErrorCode(2000);
                    log.info("[Transfer].UploadError.");
                  }

                  // A pending retry gives status 1, the value a cancelled job also gets; any other
                  // failure gives 5.
                  if(retryForLater == 1) {
                    log.info("[Transfer].Upload Fault. Try again.");
                    nextTask.setStatus(1);
                  } else {
                    log.info("[Transfer].Video.ErrorTransferring.");
                    nextTask.setStatus(5);
                  }
                }
              }
            }
          } else {
            log.error("DesktopEncoder: website is not reachable!");
            // When the connection check fails, nothing is sent and the job gets error code 5000.
            nextTask.setErrorCode(5000);
            nextTask.setStatus(5);
          }


          log.info("[TransferTask].groupOrder: " + groupOrder);
        }
        // The queue is advanced before the ready check, so it moves on once even after a job was
        // handled.
        nextTask = jobQueue.nextTask(nextTask);

        if (ready == 1) {
          break;
        }

      }

      // Queue status is set only when the first job was not retryable: 0 if an active job was
      // handled, 2 if none was.
      if(canRetry == 0) {
        if(ready == 1) {
jobQueue.setStatus(0);
        } else {
          jobQueue.setStatus(2);
        }
      }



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
