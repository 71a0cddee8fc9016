/*
 * Describes one video job: where it comes from, the files derived for it, transfer progress, and a
 * numeric status that the query methods interpret. The constructor branches on remote versus
 * local. A remote path becomes a URL from Converter.toHttpsUrl plus download and output files,
 * while a local path yields a sanitized upload name and stamped .mp4, .mov and transcoded .mov
 * files on the desktop. refreshStatus moves finished or in-flight codes back to restartable ones.
 * markReplaced switches getOutputFile to the .mov file, and prepareUploadName must run after it
 * for the upload name to follow.
 */
package com.ellavex.model;

import com.ellavex.DesktopEncoder;
import com.ellavex.convert.Converter;
import com.ellavex.net.WebTools;
import com.ellavex.ui.ProgressCallback;
import com.ellavex.util.Utilities;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VideoJob implements Serializable {

    /**
     * Set only for local jobs. It stays null for remote ones, which is how getFileName and isMxf
     * tell the two apart.
     */
    private File sourceFile;
    private File outputFile;
    private File downloadFile;
    /**
     * Set only in the local branch of the constructor; getOutputFile returns it after
     * markReplaced.
     */
    private File movFile;
    /**
     * Either the source file itself or a desktop file under the sanitized name; it is returned by
     * getEncodedFile.
     */
    private File uploadFile;
    private File transcodedFile;

    private String uploadName;
    private String token;
    private String ticket;
    private String accountName;

    private String outputName;
    private String uploadPath;
    /**
     * Text after the last "&target=" in a remote path, or null otherwise.
     */
    private String targetName;
    private String remoteName;
    private String remoteKey;
    private String remoteToken;
    private String displayName;

    private String mediaId;
    private String mediaTitle;
    private String mediaCategory;
    private String mediaOwner;
    private String mediaSource;
    private String mediaNote;

    private Codec codec;
    private URL sourceUrl;
    private ProgressCallback progressListener;

    private long lastUpdate;
    private long uploadedBytes;
    private long expectedBytes;
    private long elapsedTime;
    private long sourceLength;
    private long durationMs;

    private long queueTime;
    private long startedAt;
    private long attempts;
    
    private boolean retryable;
    private boolean paused;
    private boolean finished;
    private boolean failed;

    /**
     * Read only by isRenamed; isReady does not use it.
     */
    private boolean ready;
    
    /**
     * Values 0 to 6 as read by the query methods: 0 queued, 1 active, 2 sending, 3 transcoding, 4
     * and 5 finished, 6 cancelled.
     */
    private int status;
    /**
     * 0 means no error. getErrorMessage maps it to text and getErrorUrl maps it to a help page.
     */
    private int errorCode;
    private int sourceWidth;
    private int frameHeight;
    private int width;
    private int height;
    private int fps;
    private int chunkSize;
    private int chunkCount;
    private int chunkSizeLimit;
    private int retries;
    private int attemptLimit;

    /**
     * Starts as an empty Vector, so getCompanyNames returns an empty string before any assignment.
     */
    private Vector selectedCompanies = new Vector();
    private int priority;
    private int slot;
    private int depth;

    /**
     * Primitive, so the Double getter never returns null, and passing null to the setter throws
     * NullPointerException on unboxing.
     */
    private double progressFraction;
    private boolean remote;
    /**
     * Set by markReplaced and never cleared; it switches getOutputFile to movFile.
     */
    private boolean replaced;
    private boolean mirrored;
    private boolean hasAudio;

    private static Logger log = Logger.getLogger( VideoJob.class );

    /**
     * Remote jobs start at status 1 and local jobs at 0. The rest of the constructor only derives
     * names and files.
     */
    public VideoJob( String path, boolean remote ) {
        this.remote = remote;
        replaced = false;
        if ( this.remote ) {
            String urlString = path;
            // Only the last "&target=" counts, so a path ending in "a.mov&target=Box" keeps
            // everything before the marker for the URL and sets targetName to "Box".
            int idx = urlString.lastIndexOf( "&target=" );
            if ( idx != -1 ) {
                targetName = urlString.substring( idx + "&target=".length() );
                urlString = urlString.substring( 0, idx );
            }
            this.sourceUrl = Converter.toHttpsUrl( urlString );
            status = 1;
        }
        else {
            this.sourceFile = new File( path );
            status = 0;
        }

        if ( this.remote ) {
            // Only the last name part of the decoded name is used, so a name with an encoded
            // separator, as in "dir%2Fclip.mov", keeps the files below in their folders.
            String fileName = new File( WebTools.urlDecode( Utilities.getUrlFileName( sourceUrl, false ) ) ).getName();
            String extension = Utilities.getExtensionWithDot( new File( WebTools.urlDecode( Utilities.getUrlFileName( sourceUrl, true ) ) ).getName() );
            log.info( "[video].download extension: " + extension );
            // A URL name without an extension gets .mp4 for the download file.
            if ( extension.length() <= 0 ) {
                extension = ".mp4";
            }
            // Double quotes are removed from the base name used for the download and output files;
            // the extension was taken separately above.
            fileName = fileName.replaceAll( "\"", "" );
            // The download name is the URL base name plus a fileStampFormat stamp, followed by the
            // extension.
            downloadFile = Utilities.desktopFileFor( fileName + "_" + DesktopEncoder.fileStampFormat.format( new Date() ), extension );
            log.info( "[Video].downloadfile: " + downloadFile.toString() );
            // Unlike the download file, this name has no stamp and no added extension, and it
            // lives in the profile's output folder.
            outputFile = new File( DesktopEncoder.getInstance().getProfile().getOutputFolder(), fileName );
            log.info( "Outfile.filename: " + outputFile );
        }
        else {
            String originalName = sourceFile.getName();
            String extension = Utilities.getExtensionWithDot( originalName );
            log.info( "originalFile: " + originalName );
            displayName = originalName;
            ready = false;
            sourceLength = sourceFile.length();
            // Needs a dot in the file name: with none, lastIndexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException.
            uploadName = originalName.substring( 0, originalName.lastIndexOf( "." ) );
            String newUploadName = Utilities.sanitizeText( uploadName );
            log.info( "[Video].After.Cleanup: " + newUploadName );
            if ( newUploadName == uploadName ) {
                uploadFile = sourceFile;
            }
            else {
                // A sanitized name marks the job renamed and points uploadFile and displayName at
                // the new name, keeping the source extension.
                ready = true;
                uploadFile = Utilities.desktopFileFor( newUploadName, extension );
                log.info( "[Video].nouploadfile. " + uploadFile );
                displayName = newUploadName + extension;
            }
            uploadName = newUploadName;
            log.info( "uploadName: " + uploadName );
            // The output is named .mp4 whatever the source extension. The .mov file and the
            // "_trans_" .mov file share the same sanitized base.
            outputFile = Utilities.desktopFileFor( uploadName + "_" + DesktopEncoder.fileStampFormat.format( new Date() ), ".mp4" );
            movFile = Utilities.desktopFileFor( uploadName + "_" + DesktopEncoder.fileStampFormat.format( new Date() ), ".mov" );
            transcodedFile = Utilities.desktopFileFor( uploadName + "_trans_" + DesktopEncoder.fileStampFormat.format( new Date() ), ".mov" );
            // The upload name starts as the sanitized base plus .mp4, which matches outputFile
            // until markReplaced.
            uploadName += ".mp4";
        }
    }

    public final String getFileName() {
        return getFileName( true );
    }

    /**
     * Uses sourceFile for local jobs, otherwise outputFile. With withExtension false, the text from
     * the last dot on is dropped, so "clip.v2.mov" gives "clip.v2". Returns "" when neither file
     * is set.
     */
    public final String getFileName( boolean withExtension ) {
        File source = null;
        if ( sourceFile != null ) {
            source = sourceFile;
        }
        else if ( outputFile != null ) {
            source = outputFile;
        }
        if ( source != null ) {
            if ( withExtension ) {
                return source.getName();
            }
            String originalName = source.getName();
            int idx = originalName.lastIndexOf( "." );
            if ( idx != -1 ) {
                return originalName.substring( 0, idx );
            }
            return originalName;
        }
        return "";
    }

    /**
     * Only local jobs can match. The extension is taken from the last dot, so "a.b.mxf" yields
     * "mxf" and matches. "Mxf" does not match.
     */
    public final boolean isMxf() {
        if ( sourceFile != null ) {
            File file = sourceFile;
            String name = file.getName();
            int idx = name.lastIndexOf( "." );
            if ( idx != -1 ) {
                String extension = name.substring( idx + 1 );
                if ( extension.equals( "MXF" ) || extension.equals( "mxf" ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final String toString() {
        return "Video {" + getFileName() + " status=" + status + "}";
    }

    /**
     * Status 5 or 3 returns to 1, status 4 or 2 returns to 0, and 0, 1, 6 and any other code stay.
     * The progress listener is reset in every case, as setStatus does.
     */
    public final void refreshStatus() {
        if ( status == 5 || status == 3 ) {
            status = 1;
        }
        else if ( retryable && ( status == 5 || status == 2 || status == 3 ) ) {
            status = 0;
        }
        else if ( status == 4 || status == 2 ) {
            status = 0;
        }
        if ( progressListener != null ) {
            progressListener.reset();
        }
    }

    /**
     * Accepts any int without checking it, and resets the listener even when the status does not
     * change.
     */
    public final void setStatus( int status ) {
        this.status = status;
        if ( progressListener != null ) {
            progressListener.reset();
        }
    }

    public final int getStatus() {
        return status;
    }

    public final void resetLastUpdate() {
        lastUpdate = 0;
    }

    /**
     * Code 5000 gets its own text, every other non-zero code gets a generic prompt, and 0 gives
     * null.
     */
    public final String getErrorMessage() {
        if ( errorCode == 5000 ) {
            return "No connection found";
        }
        else if ( errorCode != 0 ) {
            return "Click here for more info";
        }
        return null;
    }

    /**
     * Maps codes 1000, 1001, 2000, 2001, 3000 and 4000 to help pages, with 2000 and 3000 sharing
     * one; any other code, 0 and 5000 included, gives null.
     */
    public final String getErrorUrl() {
        if ( errorCode == 1000 ) {
            return "http://videoportal.example/-/encodingerror/";
        }
        else if ( errorCode == 1001 ) {
            return "http://videoportal.example/-/formats/";
        }
        else if ( errorCode == 2000 ) {
            return "http://videoportal.example/-/uploadingerror/";
        }
        else if ( errorCode == 2001 ) {
            return "http://videoportal.example/-/posterror/";
        }
        else if ( errorCode == 3000 ) {
            return "http://videoportal.example/-/uploadingerror/";
        }
        else if ( errorCode == 4000 ) {
            return "http://videoportal.example/-/transcodingerror/";
        }
        return null;
    }

    public final boolean isQueued() {
        if ( status == 0 ) {
            return true;
        }
        return false;
    }

    public final boolean isActive() {
        if ( status == 1 ) {
            return true;
        }
        return false;
    }

    public final boolean isSending() {
        if ( status == 2 ) {
            return true;
        }
        return false;
    }

    public final boolean isTranscoding() {
        if ( status == 3 ) {
            return true;
        }
        return false;
    }

    /**
     * Counts both 4 and 5 as finished. This is separate from the finished field read by
     * isFinishedFlag.
     */
    public final boolean isFinished() {
        if ( status == 4 || status == 5 ) {
            return true;
        }
        return false;
    }

    public final boolean isCancelled() {
        if ( status == 6 ) {
            return true;
        }
        return false;
    }

    public final long getLastUpdate() {
        return lastUpdate;
    }

    public final void setLastUpdate( long lastUpdate ) {
        this.lastUpdate = lastUpdate;
    }

    public final long getSourceLength() {
        return sourceLength;
    }

    public final File getSourceFile() {
        return sourceFile;
    }

    /**
     * A remote job never sets movFile, so this returns null once such a job is marked replaced.
     */
    public final File getOutputFile() {
        if ( replaced ) {
            return movFile;
        }
        else {
            return outputFile;
        }
    }

    public final File getTranscodedFile() {
        return transcodedFile;
    }

    public final String getUploadName() {
        return uploadName;
    }

    /**
     * Gives the upload name the extension of the file that is uploaded, which is .mov once the
     * output has been replaced.
     */
    public final void prepareUploadName() {
        uploadName = Utilities.removeExtension( uploadName ) + Utilities.getExtensionWithDot( getOutputFile().getName() );
    }

    public final String getToken() {
        return token;
    }

    public final void setToken( String token ) {
        this.token = token;
    }

    public final long getUploadedBytes() {
        return uploadedBytes;
    }

    public final void setUploadedBytes( long uploadedBytes ) {
        this.uploadedBytes = uploadedBytes;
    }

    public final long getExpectedBytes() {
        return expectedBytes;
    }

    public final void setExpectedBytes( long expectedBytes ) {
        this.expectedBytes = expectedBytes;
    }

    public final long getElapsedTime() {
        return elapsedTime;
    }

    public final void setElapsedTime( long elapsedTime ) {
        this.elapsedTime = elapsedTime;
    }

    public final String getTicket() {
        return ticket;
    }

    public final void setTicket( String ticket ) {
        this.ticket = ticket;
    }

    public final String getAccountName() {
        return accountName;
    }

    public final void setAccountName( String accountName ) {
        this.accountName = accountName;
    }

    public final boolean isRemote() {
        return remote;
    }

    public final void setProgressListener( ProgressCallback progressListener ) {
        this.progressListener = progressListener;
    }

    public final ProgressCallback getProgressListener() {
        return progressListener;
    }

    public final void setErrorCode( int errorCode ) {
        this.errorCode = errorCode;
    }

    /**
     * Null for local jobs, since only the remote branch sets it.
     */
    public final File getDownloadFile() {
        return downloadFile;
    }

    public final URL getSourceUrl() {
        return sourceUrl;
    }

    public final void setOutputFile( File file ) {
        outputFile = file;
    }

    /**
     * Stores the given reference, not a copy, so later changes to the caller's Vector show here;
     * null makes getCompanyNames return an empty string.
     */
    public final void assignCompanies( Vector companies ) {
        this.selectedCompanies = companies;
    }

    public final Vector getSelectedCompanies() {
        return selectedCompanies;
    }

    public final void setFrameWidth( int frameWidth ) {
        this.sourceWidth = frameWidth;
    }

    public final int getFrameWidth() {
        return sourceWidth;
    }

    public final Double getProgressFraction() {
        return progressFraction;
    }

    public final void setProgressFraction( Double progressFraction ) {
        this.progressFraction = progressFraction;
    }

    public final void setFrameHeight( int frameHeight ) {
        this.frameHeight = frameHeight;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    public final void setWidth( final int width ) {
        this.width = width;
    }

    public final int getWidth() {
        return width;
    }

    public final void setHeight( final int height ) {
        this.height = height;
    }

    public final int getHeight() {
        return height;
    }

    public final void setFps( final int fps ) {
        this.fps = fps;
    }

    public final int getFps() {
        return fps;
    }

    public final void setPriority( final int priority ) {
        this.priority = priority;
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * A 1920 by 1080 frame gives 1080, while a width of 0 or less falls back to the height alone.
     */
    public final int getMinSide() {
        if ( width > 0 ) {
            return Math.min( width, height );
        }
        return height;
    }

    public final String getOutputName() {
        return outputName;
    }

    public final void setOutputName( String outputName ) {
        this.outputName = outputName;
    }

    public final String getUploadPath() {
        return uploadPath;
    }

    public final void setUploadPath( String uploadPath ) {
        this.uploadPath = uploadPath;
    }

    public final void setDurationMs( long durationMs ) {
        this.durationMs = durationMs;
    }

    public final long getDurationMs() {
        return durationMs;
    }

    public final int getChunkSize() {
        return chunkSize;
    }

    /**
     * Also prints the value to standard output on every call.
     */
    public final void setChunkSize( int chunkSize ) {
        System.out.println( "set chunk size: " + chunkSize );
        this.chunkSize = chunkSize;
    }

    public final int getChunkCount() {
        return chunkCount;
    }

    public final void setChunkCount( int chunkCount ) {
        this.chunkCount = chunkCount;
    }

    public final int getChunkSizeLimit() {
        return chunkSizeLimit;
    }

    public final void setChunkSizeLimit( int chunkSizeLimit ) {
        System.out.println( "set chunk size: " + chunkSizeLimit );
        this.chunkSizeLimit = chunkSizeLimit;
    }

    /**
     * True only when a codec is set, the licensed list contains it, and outputName is set. The
     * renamed flag plays no part.
     */
    public final boolean isReady( Codec[] licensedCodecs ) {
        boolean result;
        if ( codec != null ) {
            result = true & Codec.contains( licensedCodecs, codec );
        }
        else {
            result = false;
        }
        result = result & ( outputName != null );
        return result;
    }

    /**
     * Returns uploadFile, which is null for remote jobs.
     */
    public final File getEncodedFile() {
        return uploadFile;
    }

    /**
     * True for a local job at status 1 or for any cancelled job; a remote job qualifies only when
     * cancelled.
     */
    public final boolean isReadyToUpload() {
        if ( ( status == 1 && !remote ) || isCancelled() ) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors the upload test: true for a remote job at status 0 or for any cancelled job.
     */
    public final boolean isReadyToProcess() {
        if ( ( status == 0 && remote ) || isCancelled() ) {
            return true;
        }
        return false;
    }

    public final String getTargetName() {
        return targetName;
    }

    public final Codec getCodec() {
        return codec;
    }

    public final void setCodec( Codec codec ) {
        this.codec = codec;
    }

    public final void setSlot( int slot ) {
        this.slot = slot;
    }

    public final int getSlot() {
        return slot;
    }

    /**
     * Every element must be a CompanySelection. The names of the items marked selected are joined
     * with ", " in Vector order.
     */
    public final String getCompanyNames() {
        String result = "";
        if ( selectedCompanies != null ) {
            Iterator itr = selectedCompanies.iterator();
            while ( itr.hasNext() ) {
                CompanySelection cs = (CompanySelection) itr.next();
                if ( !cs.getSelected() ) {
                    continue;
                }
                if ( result.length() > 0 ) {
                    result += ", ";
                }
                result += cs.getCompany().getName();
            }
        }
        return result;
    }

    public final void setQueueTime( long queueTime ) {
        this.queueTime = queueTime;
    }

    public final long getQueueTime() {
        return queueTime;
    }

    public final void setStartedAt( long startedAt ) {
        this.startedAt = startedAt;
    }

    public final void updateCompanies( Vector companies ) {
    }

    public final long getStartedAt() {
        return startedAt;
    }

    public final void incrementAttempts() {
        attempts++;
    }

    public final void resetAttempts() {
        attempts = 0;
    }

    public final long getAttempts() {
        return attempts;
    }

    public final void markReplaced() {
        replaced = true;
    }

    public final void setRetryable( boolean retryable ) {
        this.retryable = retryable;
    }

    public final boolean isRetryable() {
        return retryable;
    }

    public final void setPaused( boolean paused ) {
        this.paused = paused;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setRetries( int retries ) {
        this.retries = retries;
    }

    public final int getRetries() {
        return retries;
    }

    public final void setRemoteName( String remoteName ) {
        this.remoteName = remoteName;
    }

    public final String getRemoteName() {
        return remoteName;
    }

    public final String getRemoteKey() {
        return remoteKey;
    }

    public final void setRemoteKey( final String remoteKey ) {
        this.remoteKey = remoteKey;
    }

    public final void setRemoteToken( final String remoteToken ) {
        this.remoteToken = remoteToken;
    }

    public final String getRemoteToken() {
        return remoteToken;
    }

    /**
     * Null for remote jobs. For local ones it holds the original name, or the sanitized name with
     * the source extension.
     */
    public final String getDisplayName() {
        return displayName;
    }

    public final void setAttemptLimit( int attemptLimit ) {
        this.attemptLimit = attemptLimit;
    }

    public final int getAttemptLimit() {
        return attemptLimit;
    }

    public final void setFinished( boolean finished ) {
        this.finished = finished;
    }

    public final boolean isFinishedFlag() {
        return finished;
    }

    public final void setFailed( boolean failed ) {
        this.failed = failed;
    }

    public final boolean isFailed() {
        return failed;
    }

    public final void setDepth( int depth ) {
        this.depth = depth;
    }

    public final int getDepth() {
        return depth;
    }

    public final void setMediaId( final String mediaId ) {
        this.mediaId = mediaId;
    }

    public final String getMediaId() {
        return mediaId;
    }

    public final void setMediaTitle( final String mediaTitle ) {
        this.mediaTitle = mediaTitle;
    }

    public final String getMediaTitle() {
        return mediaTitle;
    }

    public final void setMirrored( final boolean mirrored ) {
        this.mirrored = mirrored;
    }

    public final boolean isMirrored() {
        return mirrored;
    }

    public final void setMediaCategory( final String mediaCategory ) {
        this.mediaCategory = mediaCategory;
    }

    public final String getMediaCategory() {
        return mediaCategory;
    }

    public final void setMediaOwner( final String mediaOwner ) {
        this.mediaOwner = mediaOwner;
    }

    public final String getMediaOwner() {
        return mediaOwner;
    }

    public final void setMediaSource( final String mediaSource ) {
        this.mediaSource = mediaSource;
    }

    public final String getMediaSource() {
        return mediaSource;
    }

    public final void setMediaNote( final String mediaNote ) {
        this.mediaNote = mediaNote;
    }

    public final String getMediaNote() {
        return mediaNote;
    }

    public final void setHasAudio( final boolean hasAudio ) {
        this.hasAudio = hasAudio;
    }

    public final boolean hasAudioTrack() {
        return hasAudio;
    }

    public final boolean isDeprecated() {
        return false;
    }

    /**
     * True only for a local job whose file name the constructor changed by sanitizing; remote jobs
     * always report false.
     */
    public final boolean isRenamed() {
        return ready;
    }

}
