/*
 * Runs the desktop queue application: main deletes stale logs, stream segments and wav files,
 * reads any proxy settings from the command line, and leaves the remaining startup to a
 * StartupTask on the Swing event thread. One shared static instance owns the job Vector. The UI
 * adds jobs to it through handleFile, addUrl and loadVideos, and removes them through
 * removeQueueItem. After Start, two timer tasks walk the same Vector through nextTask. Whether
 * grouping is offered follows from itemCount and audioCount, and setStatus or the Stop button ends
 * a run through abort. On close, unfinished jobs and settings are serialized into the data folder
 * with saveObject and read back at the next launch with loadObject.
 */
package com.ellavex;

import com.ellavex.model.Bitrate;
import com.ellavex.model.Company;
import com.ellavex.model.CustomField;
import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;
import com.ellavex.model.Version;
import com.ellavex.net.Browser;
import com.ellavex.net.Config;
import com.ellavex.net.WebServiceRest;
import com.ellavex.net.WebTools;
import com.ellavex.platform.PlatformInfo;
import com.ellavex.convert.Converter;
import com.ellavex.convert.VideoEncoder;
import com.ellavex.tasks.EncodeTask;
import com.ellavex.tasks.EllavexClient;
import com.ellavex.tasks.ServerThread;
import com.ellavex.tasks.TaskSource;
import com.ellavex.tasks.TransferTask;
import com.ellavex.ui.FileDropHandler;
import com.ellavex.ui.GroupNamePanel;
import com.ellavex.ui.MainFrame;
import com.ellavex.ui.QueueContext;
import com.ellavex.ui.QueueItemPanel;
import com.ellavex.ui.QueueManager;
import com.ellavex.ui.SettingsPanel;
import com.ellavex.ui.VideoFileFilter;
import com.ellavex.ui.error.ProxyErrorPanel;
import com.ellavex.util.GlobFileFilter;
import com.ellavex.util.PowerManager;
import com.ellavex.util.RevealFile;
import com.ellavex.util.Utilities;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Popup;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileSystemUtils;
import org.apache.log4j.Logger;

/** Main application class */
public class DesktopEncoder implements TaskSource, FileDropHandler, QueueManager, QueueContext, AWTEventListener, ActionListener, ComponentListener, MouseListener, WindowListener {
	private String login;
	/**
	 * Media id given to every job at Start: empty unless grouping is active, otherwise the first
	 * job's name plus a timestamp and 15 random characters.
	 */
	private String outputBaseName;
	/**
	 * Set only when the group-name dialog is confirmed, then copied into each grouped job's media
	 * category at Start.
	 */
	private String groupName;
	MainFrame frame;
	Settings settings;
    /**
     * True while grouping can be offered (more than one counted video and no audio source), as
     * recomputed by updateGrouping.
     */
    private Boolean grouping;
    /**
     * The user's on/off choice from clicking the status label; updateGrouping resets it to false,
     * and it only matters while grouping is true.
     */
    private Boolean groupEnabled;
    /**
     * Taken from the dialog's timecode option and passed to setMirrored on every grouped job;
     * stays null until the dialog is first confirmed.
     */
    private Boolean stitchFlag;
	/**
	 * Set after a failed license check in handleFile, so later drops are ignored while offline
	 * instead of asking for a login again.
	 */
	private Boolean needsLogin;
	Boolean pendingAdd;
	/**
	 * Set by addUrl so the next Start can skip the license check; handleFile clears it.
	 */
	private Boolean hasPendingJobs;
	private ServerThread statusPoller;
	/**
	 * Shared job list whose order is the processing order handed out by nextTask; loadVideos
	 * replaces the whole Vector with the deserialized one.
	 */
	Vector jobs;
	/**
	 * Number of queued audio-only sources; any value above zero keeps grouping unavailable.
	 */
	private int audioCount;
	static String proxyHost;
	static String proxyPort;
	/**
	 * Daemon timers created anew on each Start, so neither keeps the JVM alive after the window
	 * closes.
	 */
	Timer encodeTimer;
	Timer transferTimer;
	TimerTask encodeTask;
	TimerTask transferTask;
	SettingsPanel optionsPanel;
	private JFrame window;
	private QueueItemPanel sidePanel;
	/**
	 * Bit flags OR-ed together by setStatus; reaching exactly 3 stops the run, and Start or a type
	 * of 0 clears them.
	 */
	private int statusFlags;
	/**
	 * Number of local video jobs counted through updateItemCount; remote jobs and audio jobs are
	 * not included.
	 */
	private int itemCount;
	boolean running;
	boolean loggedIn;
	boolean online;
	boolean licensed;
	/**
	 * lastStart and lastStop debounce the buttons: a Start within sendIntervalMs of the last Stop
	 * is ignored, and abort posts StopTask only when the run lasted longer than that interval.
	 */
	private long lastStart;
	private long lastStop;
	/**
	 * Port from params.xml, or 63086 when the file loads but has no usable Port entry.
	 */
	private static int port;
	/**
	 * Raw command-line arguments, kept so openCommandLineFiles can queue the files and links they
	 * name.
	 */
	private static String[] args;
	static boolean proxyEnabled;
	/**
	 * True only when parseArgs found both a host and a port.
	 */
	static boolean proxyArgsSet;

	static DesktopEncoder instance;
	private static File logFile;
	/**
	 * Opened instead of the login address when the developer-server setting is on.
	 */
	private String serverUrl = "http://dev.vendor.example/";

	/**
	 * Log files are named with logStampFormat plus ".log", and main parses old log names back with
	 * the same pattern; fileStampFormat stamps group names and the files purgeOldLogs ages out.
	 */
	public static final SimpleDateFormat logStampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
	public static final SimpleDateFormat fileStampFormat  = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Period of both timers and the width of the Start/Stop debounce window; because the field is
	 * static, abort's drop to 100 ms lasts for every later run in this process.
	 */
	private static long sendIntervalMs = 5000;

	/**
	 * Companies of the first grouped job, copied onto every other member of the group at Start.
	 */
	private Vector selectedCompanies = new Vector();
	/**
	 * Index of the profile whose bitrate matches the first file queued into an empty list.
	 */
	private int qualityIndex;
	private Vector savedSelections = new Vector();

	public static final Logger logger;

	/**
	 * Raised when a run starts; it is static, so other classes can read it without the instance.
	 */
	public static boolean processing;

	static {
		// the log file property must be set before log4j is initialized
		initLogFile();
		logger = Logger.getLogger(DesktopEncoder.class);
	}

	/**
	 * The Boolean fields are boxed, so each one read in a condition is set here, because unboxing
	 * a null would throw.
	 */
	public DesktopEncoder() {
		pendingAdd = false;
		hasPendingJobs = false;
		frame = new MainFrame();
		settings = new Settings();
		jobs = new Vector();
		grouping = false;
		groupEnabled = false;
		audioCount = 0;
		needsLogin = false;
	}

	/**
	 * Gives the starting folder for all three Add pickers; jobs whose source file is null are
	 * skipped.
	 */
	private File defaultDirectory() {
		Iterator i = jobs.iterator();
		while (i.hasNext()) {
			VideoJob vj = (VideoJob) i.next();
			File f = vj.getSourceFile();
			if (f != null)
				return f.getAbsoluteFile().getParentFile();
		}
		// The folder of the first job's source file, or the home directory when no job has one.
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Link jobs skip the login gate and the file filter used by handleFile; the UI entry is added
	 * later on the event thread through JobAddTask.
	 */
	public final void addUrl(String url) {
		VideoJob vj = new VideoJob(url, true);
		jobs.add(vj);
		hasPendingJobs = true;
		SwingUtilities.invokeLater(new JobAddTask(this, vj, this));
	}


    /**
     * Pinning the window on top and then unpinning it raises it above other applications; without
     * the final setAlwaysOnTop(false) it would stay pinned.
     */
    public final void bringToFront() {
        frame.setAlwaysOnTop(true);
        frame.toFront();
        frame.requestFocus();
        frame.setAlwaysOnTop(false);
        frame.repaint();
    }

	/**
	 * Login gate: offline with no earlier failure runs checkLicense and drops the file if that
	 * fails; offline after a failure drops the file silently; online goes straight on to the
	 * filter.
	 */
	public final void handleFile(File file) {
		if (!online && !needsLogin) {
			if (!checkLicense()) {
				online = false;
				needsLogin = true;
				return;
			}
		} else if (!online && needsLogin) {
			return;
		}

		hasPendingJobs = false;

		// isAudio is asked of the same filter instance right after accept has checked this file,
		// so the two calls must stay in this order.
		VideoFileFilter vff = new VideoFileFilter();
		if (vff.accept(file.getParentFile(), file.getName())) {
			VideoJob vj = new VideoJob(file.toString(), false);
			vj.setMediaNote(Utilities.getMimeType(file));
			if (vff.isAudio()) {
				// Audio jobs get height 0 and raise audioCount, which turns grouping off; the
				// video branch does not change itemCount here.
				vj.setMediaSource("A");
				vj.setHeight(0);
			    audioCount++;
				updateGrouping();
			} else {
				vj.setMediaSource("V");
				// With isEncoding false, a file whose min side is 0 takes the selected profile's
				// bitrate instead.
				vj.setHeight(bitrateFor(vj, false));
			}

			vj.assignCompanies(settings.getCompanyItems());
            vj.updateCompanies(settings.copyDestinations());
			vj.setRemoteToken(settings.getSelectedCompanyName());

			jobs.add(vj);

			// Only true when this file is now the sole job. Example: the first file has min side 0
			// and the selected profile is 1500, so qualityIndex becomes the index of 1500 in the
			// profiles.
			if (jobs.size() < 2) {
				// getProfile returns the same Settings object as the field, so this local only
				// shadows the name.
				Settings settings = getProfile();
				Bitrate bitrate = settings.getSelectedProfile();
				int bitrateSet = (bitrateFor(vj, false));

				qualityIndex = Bitrate.indexOfBitrate(bitrateSet, settings.getProfiles());
				logger.info("[Desktop].setdefaultGroupbitrate: " + qualityIndex);
			}

			frame.addEntry(vj, this);
			frame.setRunning(countUnfinished(), running);
			SwingUtilities.invokeLater(new JobAddedTask(this, vj));
		} else {
            frame.showUnsupportedFormat();
		}
	}

	/**
	 * The panel is built fresh each time and kept in optionsPanel, so the Logout action can update
	 * its login state while it is shown.
	 */
	public final void showOptions(boolean allowProxy, boolean force) {
		optionsPanel = new SettingsPanel(settings, frame, this, allowProxy, online, force);
		int option = JOptionPane.showConfirmDialog(frame, optionsPanel, "Options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancelling or closing leaves settings unchanged.
		if (option == JOptionPane.OK_OPTION) {
			settings.setDev(optionsPanel.isDevServer());
			// The FTP flag comes from a static on SettingsPanel, not from this panel instance.
			settings.setFtpUpload(SettingsPanel.isTestMode());
			settings.setOutputFolder(optionsPanel.getFolder().toString());
			settings.setAlwaysLogOut(optionsPanel.isAlwaysLogout());
			settings.setUseHttpsProxy(optionsPanel.isProxyEnabled());
            settings.setProxyHttpsHost(optionsPanel.getServer());
            settings.setProxyHttpsPort(optionsPanel.getPort());
			settings.setEnhanced(optionsPanel.isEnhancedUpload());
			settings.setInterlaced(optionsPanel.isInterlaced());
			settings.setLegacy(optionsPanel.isLegacyEncoding());
			// Settings are saved before applySettings(true) pushes the proxy values into Config
			// and tests whether the proxy can be reached.
			settings.saveSettings();

            applySettings(true);
		}
	}

	/**
	 * Deletes the job's files from disk before it leaves the list: a remote job loses its download
	 * file, and a local job loses its transcoded temp file, plus its output file when
	 * hasAudioTrack is false.
	 */
	public final void removeQueueItem(VideoJob vj) {
		if (vj.isRemote()) {
			if (vj.getDownloadFile().exists()) {
				// Calling deleteOnExit after delete registers the path for removal when the JVM
				// exits, which covers a delete that failed because the file was still in use.
				vj.getDownloadFile().delete();
				vj.getDownloadFile().deleteOnExit();
			}
		} else {
            if (vj.getOutputFile().exists() && ( ! vj.hasAudioTrack())) {
				logger.info("[Desktop].delete.outfile: " + vj.getOutputFile().toString());
			    vj.getOutputFile().delete();
			    vj.getOutputFile().deleteOnExit();
			}
            if (vj.getTranscodedFile().exists()) {
				logger.info("[Desktop].delete.transTemp: " + vj.getTranscodedFile().toString());
				vj.getTranscodedFile().delete();
				vj.getTranscodedFile().deleteOnExit();
            }
		}
		jobs.remove(vj);
		frame.removeEntry(vj);

        // Counters mirror handleFile and loadVideos: a video lowers itemCount (floored at 0), an
        // audio job lowers audioCount, and both paths recompute grouping.
        if (vj.isRemote()) {
            // A link job counts in neither itemCount nor audioCount.
        } else if (vj.getMediaSource().contains("V")) {
            updateItemCount(false);
        } else {
            if (audioCount > 0){
                audioCount--;
                updateGrouping();
            }
        }

		frame.setRunning(countUnfinished(), running);
	}

	/**
	 * Folder for serialized state (jobs, profiles, companies, custom fields) and wav scratch
	 * files; the Windows path comes from the APPDATA environment variable.
	 */
	public static String getDataDir() {
		if (PlatformInfo.isMac) {
			return System.getProperty("user.home") + "/Library/Application Support/ellavex";
		} else if (PlatformInfo.isWindows) {
			return System.getenv("APPDATA") + "/ellavex";
		} else {
			return System.getProperty("user.home") + "/ellavex";
		}
	}

    /**
     * Path of the helper uploader executable; the Windows form is wrapped in double quotes so a
     * path with spaces survives inside a shell command string.
     */
    public static String getCupPath() {
        String cupPath = "";
        if (PlatformInfo.isMac) {
            cupPath = "/Applications/latakoocup/Contents/MacOS/latakoocup";
        } else if (PlatformInfo.isWindows) {
            cupPath = "\"" + getResourcesDir() + "\\latakoocup.exe\"";
        } else {
            cupPath = getResourcesDir() + "/latakoocup";
        }
        return cupPath;
    }

	/**
	 * Unlike getDataDir, this ends in a separator on Mac and Windows, and it uses a different
	 * Windows folder name; on Linux the two methods give the same path.
	 */
	public static String getAppDataDir() {
        if (PlatformInfo.isMac) {
            return System.getProperty("user.home") + "/Library/Application Support/ellavex" + "/";
        } else if (PlatformInfo.isWindows) {
            return System.getenv("APPDATA") + "\\latakoo" + "\\";
        } else {
            return System.getProperty("user.home") + "/ellavex";
        }
	}

    /**
     * Joins the app data folder and the fixed file name with the platform separator; on Linux this
     * gives <home>/ellavex/latakoofl.
     */
    public static String getLatakooflPath() {
        String flFolder = getAppDataDir();
        String flpath;
		if (!PlatformInfo.isWindows) {
			flpath = flFolder + "/" + getLatakooflName();
        } else {
            flpath = flFolder + "\\" + getLatakooflName();
        }
        return flpath;
    }

    public static String getLatakooflName () {
        return "latakoofl";
    }

	/**
	 * On Windows and Linux this is the same folder as getDataDir, so main's log purge and
	 * purgeOldLogs scan one folder there.
	 */
	private static String getLogDir() {
		if (PlatformInfo.isMac) {
			return System.getProperty("user.home") + "/Library/Logs/ellavex";
		} else if (PlatformInfo.isWindows) {
			return System.getenv("APPDATA") + "/ellavex";
		} else {
			return System.getProperty("user.home") + "/ellavex";
		}
	}

    /**
     * The Mac and Windows results end in a separator, but the Linux result is the bare home
     * folder, so a caller appending a name must add one itself.
     */
    public static String getDocumentsDir() {
        if (PlatformInfo.isMac) {
            return System.getProperty("user.home") + "/Documents/";
        } else if (PlatformInfo.isWindows) {
            return System.getProperty("user.home") + "\\Documents\\";
        } else {
            return System.getProperty("user.home") + "";
        }
    }

	/**
	 * Dispatches on the action command string, so each label checked here must match the text the
	 * frame sets on its controls.
	 */
	public void actionPerformed(ActionEvent ev) {
		String action = ev.getActionCommand();
		if (action.equals("Add...")) {
			File file = null;
			if (PlatformInfo.isMac) {
				FileDialog fd = new FileDialog(frame, "Select File", FileDialog.LOAD);
				fd.setDirectory(defaultDirectory().toString());
				fd.setFilenameFilter(new VideoFileFilter());
				fd.setVisible(true);
				String filename = fd.getFile();
				String dirname = fd.getDirectory();
				if ((filename != null) && (dirname != null)) {
					file = new File(dirname, filename);
				}
            } else if (PlatformInfo.isWindows && ((!PlatformInfo.java16) || (PlatformInfo.javaBuild >= 27))) {
                net.tomahawk.XFileDialog.setTraceLevel(0);
                net.tomahawk.XFileDialog fd = new net.tomahawk.XFileDialog(frame);
                fd.setDirectory(defaultDirectory().toString());
                ArrayList fltrAll = new ArrayList();
                fltrAll.add( "*" );
                net.tomahawk.ExtensionsFilter flFltr = new net.tomahawk.ExtensionsFilter( "All Files", fltrAll );
                ArrayList fl = new ArrayList();
                // The video filter lists every entry of VIDEO_EXTENSIONS, and an "All Files"
                // filter with "*" is offered beside it.
                for (int i = 0; i < VideoFileFilter.VIDEO_EXTENSIONS.length; i++) {
                    fl.add( VideoFileFilter.VIDEO_EXTENSIONS[i] );
                }
                net.tomahawk.ExtensionsFilter vidFilter = new net.tomahawk.ExtensionsFilter( "Video Files", fl );

                fd.addFilters( new net.tomahawk.ExtensionsFilter[]{vidFilter, flFltr} );
                String filename = fd.getFile();
                String dirname = fd.getDirectory();
                if ((filename != null) && (dirname != null)) {
                    file = new File(dirname, filename);
                }
				fd.dispose();
            } else {
				JFileChooser fc = new JFileChooser(defaultDirectory());
				fc.setFileFilter(new VideoFileFilter());
				int result = fc.showOpenDialog(frame);
				if (result == JFileChooser.APPROVE_OPTION) {
					file = fc.getSelectedFile();
				}
			}

			// A cancelled dialog leaves file null in all three branches, so nothing is queued.
			if (file != null)
				handleFile(file);
		} else if (action.equals("Options...")) {
			// Holding Shift while choosing Options passes allowProxy=true to the panel.
			showOptions((ev.getModifiers() & ActionEvent.SHIFT_MASK) != 0, false);
		} else if (action.equals("Stop")) {
			abort();
		} else if (action.equals("uploader.example")) {
			if (settings.isDev()) {
				Browser.openUrl(serverUrl);
			} else {
				if (login.indexOf("http", 0) == -1) {
					login = "http://" + login;
				}
				Browser.openUrl(login);
			}
		} else if (action.equals("Start")) {
			startProcessing();
		} else if (action.equals("Logout")) {
			if (online) {
				logout();
				online = false;
				if (optionsPanel != null) {
					optionsPanel.setLoggedIn(online);
				}
			} else {
                online = false;
				startLoginThread(true);
			}
			frame.updateTitle(null, online, WebServiceRest.devMode);
		} else if (action.equals("Open Logs Folder")) {
			File logDir = new File(DesktopEncoder.getLogDir());
			RevealFile.openFileLocation(logDir);
		}
	}

	/**
	 * Only clicks on the status label matter. The frame's toggle is asked when grouping is offered
	 * and no run is active, or when grouping is off; its answer is stored only while grouping is
	 * true.
	 */
	public void mouseClicked(MouseEvent me) {
		Component c = me.getComponent();

		if (c == frame.getStatusLabel()) {
			boolean enabled = false;
			if (grouping)  {
				if (!running) {
					enabled = frame.toggleGrouping(grouping);
				}
            } else {
				if (!grouping) {
					enabled = frame.toggleGrouping(grouping);
				}
            }
			if (grouping) {
				groupEnabled = enabled;
				logger.info("[Desktop].setGrouping: " + groupEnabled);
				StringBuilder sb = new StringBuilder();
				String default_name = null;
				int count = 0;
				Iterator i = jobs.iterator();

				// the default group name comes from the first job
				if (i.hasNext()) {
					VideoJob vj = (VideoJob) i.next();
					default_name = vj.getFileName(false);
					count++;
				}
				if (count <= 0) {
					default_name = "default";
				}
				default_name = sb.append(default_name).append(".stitch").toString();
				if (groupEnabled) {
					GroupNamePanel gnPanel = new GroupNamePanel(default_name);
					String[] options = new String[]{"Ok"};
					int option = JOptionPane.showOptionDialog(getFrame(), gnPanel, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
					// The single "Ok" button has index 0; closing the dialog returns -1 and keeps
					// the earlier group name and timecode flag.
					if (option == 0) {
						groupName = gnPanel.getGroupName();
						stitchFlag = gnPanel.isTimecodeSelected();
					}
				}
			}
		}
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}


	/**
	 * Finds prev by identity and returns the element after it: the first job when prev is null, or
	 * null when prev is last or missing. Example: for [A, B, C], prev B gives C, prev C gives
	 * null, and an empty list gives null.
	 */
	public final synchronized VideoJob nextTask(VideoJob prev) {
		// Vector's add and remove hold its own lock, so files added or removed meanwhile on the
		// event thread wait for this walk.
		synchronized (jobs) {
			Iterator i = jobs.iterator();
			boolean isNext = false;
			while (i.hasNext()) {
				if (prev == null)
					return (VideoJob) i.next();
				if (isNext)
					return (VideoJob) i.next();
				Object next = i.next();

				if (prev == next) {
					isNext = true;
				}
			}
			return null;
		}
	}

	/**
	 * Runs only when online, after addUrl has queued a link, or when checkLicense succeeds; the
	 * short-circuit means the license check is skipped in the first two cases.
	 */
	private void startProcessing() {
		if (online || (hasPendingJobs || (checkLicense())))
		{
			Date d = new Date();
			String stamp = logStampFormat.format(d);
			logger.info("*** Process Starting (desktop) (" + stamp + ") ***");

            purgeSegments();
			lastStart = d.getTime();
			// Debounce against Stop. Example: Stop at 10000 ms and Start at 13000 ms gives a gap
			// of 3000, which is not above 5000, so the click is ignored.
			if (lastStart - lastStop > sendIntervalMs) {

                statusFlags = 0;
                logger.info("[desktop].isRunning. " + running);
                // Checked after the flags are reset, so a repeated Start while running only clears
                // statusFlags.
                if (running) {
                    return;
                }
                if (PlatformInfo.isPowerPc) {
                    ProxyErrorPanel errorPanel = new ProxyErrorPanel("PowerPC");
                    SwingUtilities.invokeLater(new PowerPcErrorTask(errorPanel, ""));
                    return;
                }
				// running is set before the loop and the timers, and no later check in this method
				// reads it again.
				running = true;
                boolean useHBFast = settings.isEnhanced();
				boolean interlaced = settings.isInterlaced();
				boolean useLegacy = settings.isLegacy();
				logger.info("[Desktop].useLegacy: " + useLegacy);
				Iterator i = jobs.iterator();
				int jobCount = jobs.size();
                int therow = 0;
                int sharedGroupBitRate = 0;
				outputBaseName = "";
                while (i.hasNext()) {
					VideoJob vj = (VideoJob) i.next();
                    // the first job of a group provides the shared name, bitrate and companies
                    if (therow == 0) {
                        if (isGroupingActive()) {
                            outputBaseName = vj.getFileName(false);
                            outputBaseName = outputBaseName + "_" + fileStampFormat.format(new Date()) + "_" + Utilities.randomAlphanumeric(15);
                            sharedGroupBitRate = vj.getMinSide();
                            if (sharedGroupBitRate == 0) {
                                sharedGroupBitRate = settings.getProfiles()[Bitrate.selectedIndex(settings.getProfiles(), true)].getBitrate();
                            }
                            selectedCompanies = vj.getSelectedCompanies();
                        }
                    }
					// Every job receives the total job count and the base name, which is empty
					// when grouping is off.
					vj.setDepth(jobCount);
					vj.setMediaId(outputBaseName);

                    // With isEncoding true, bitrateFor returns the job's own min side without the
                    // profile fallback, so this can set a height of 0.
                    if (online) {
                        vj.setHeight(bitrateFor(vj, true));
                    }
                    vj.refreshStatus();
					// The interlaced setting goes to setFinished and the enhanced setting to
					// setRetryable; a retryable job has its attempt count reset for the new run.
					vj.setFinished(interlaced);
                    vj.setRetryable(useHBFast);
                    if (vj.isRetryable()) {
                        vj.resetAttempts();
                    }

				    // Grouped jobs then take the shared bitrate and companies and are forced to
				    // setFailed(true) and setRetryable(false), overriding the values set a few
				    // lines above, so this block must stay after them.
				    if (isGroupingActive()) {
				        frame.showGroupingStatus();
                        vj.setHeight(sharedGroupBitRate);
                        vj.assignCompanies(selectedCompanies);

                        vj.setFailed(true);
                        vj.setRetryable(false);

                        vj.setMediaCategory(groupName);
                        vj.setMirrored(stitchFlag);
                    }
                    therow++;
				}
                // Both tasks start at once and repeat every sendIntervalMs, and each pulls jobs
                // through nextTask.
                encodeTimer = new Timer(true);

				encodeTask = new EncodeTask(this, settings);
				encodeTimer.schedule(encodeTask, 0, sendIntervalMs);
                transferTimer = new Timer(true);

				transferTask = new TransferTask(this);
				transferTimer.schedule(transferTask, 0, sendIntervalMs);

				processing = true;
				frame.setRunning(instance.countUnfinished(), running);
			}
		}
	}

    /**
     * Records lastStop, withdraws grouping, resets itemCount to 0 and uploads the log. If the
     * enhanced setting is on, the interval drops to 100 ms before the comparison below.
     */
    public final void abort() {
		Date d = new Date();
		String stamp = logStampFormat.format(d);
		logger.info("*** Process Stopping (" + stamp + ") ***");
		lastStop = d.getTime();
		grouping = false;
		logger.debug("SENDING REMOTE LOG ... ");
		WebServiceRest wsr = new WebServiceRest();
		wsr.sendLog();
		if (settings.isEnhanced())
			sendIntervalMs = 100;
		frame.showHelpText();
		itemCount = 0;
		// Example: a run started at 0 and stopped at 3000 posts no StopTask with the 5000 ms
		// interval, but does post it once the interval has dropped to 100.
		if (lastStop - lastStart > sendIntervalMs)
			SwingUtilities.invokeLater(new StopTask(this));
	}

	/**
	 * Counts jobs not marked cancelled; the frame's running count and onClose's decision to save
	 * jobs both use this count.
	 */
	public final int countUnfinished() {
		int count = 0;
		for (Iterator i = jobs.iterator(); i.hasNext(); ) {
            VideoJob vj = (VideoJob) i.next();
			if (!vj.isCancelled())
				count++;
		}
		return count;
	}

	/**
	 * Starts from fixed install paths (none on Linux), then replaces them with the folder of the
	 * code source that holds VideoEncoder: two levels up on Mac, one level up elsewhere. Example:
	 * for a code source at X/Contents/Java/app.jar, the Mac result is X/Contents. If the lookup
	 * throws, the fixed path, or null on Linux, is returned.
	 */
	public static String getResourcesDir() {
		String rdir = null;
		if (PlatformInfo.isMac) {
			rdir = "/Applications/Ellavex Video Tool.app/Contents/Resources/";
		} else if (PlatformInfo.isWindows) {
			if (PlatformInfo.is64Bit) {
				rdir = "C:\\Program Files (x86)\\Ellavex Video Tool\\";
			} else {
				rdir = "C:\\Program Files\\Ellavex Video Tool\\";
			}
		}

		try {
			if (PlatformInfo.isMac) {
                rdir = new File(VideoEncoder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParent();
			} else if (PlatformInfo.isWindows) {
				rdir = new File(VideoEncoder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
			} else {
				rdir = new File(VideoEncoder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
			}
		} catch (Exception e) {
			logger.error("Cannot get resources location!", e);
		} catch (Error err) {
			logger.error("Cannot get resources location!", err);
		}
		return rdir;
	}

	/**
	 * Encoder binary chosen by platform and word size, always joined with "/"; both Linux branches
	 * give the same file name.
	 */
	public static String getEncoderPath() {
		String rdir = getResourcesDir();
		if (PlatformInfo.isMac) {
			rdir = rdir + "/hbcli_intel64";
		} else if (PlatformInfo.isWindows) {
			if (PlatformInfo.is64Bit) {
				rdir = rdir + "/hbcli64";
			} else {
				rdir = rdir + "/hbcli32";
			}
		} else {
			if (PlatformInfo.is64Bit) {
				rdir = rdir + "/bin/hbcli_intel64";
			} else {
				rdir = rdir + "/bin/hbcli_intel64";
			}
		}
		return rdir;
	}

	/**
	 * Quoted form for building shell command strings: single quotes on Mac, double quotes on
	 * Windows. Linux has no branch and gets the empty string.
	 */
	public static String getFfmpegCmd() {
		String ffmpegCmd = "";

		if (PlatformInfo.isMac) {
			ffmpegCmd = "'" + getResourcesDir() + "/ffmpeg'";
		} else if (PlatformInfo.isWindows) {
			if (PlatformInfo.is64Bit)
				ffmpegCmd = "\"" + getResourcesDir() + "\\ffmpeg64.exe\"";
			else
				ffmpegCmd = "\"" + getResourcesDir() + "\\ffmpeg32.exe\"";
		}
		return ffmpegCmd;
	}


    /**
     * Unquoted form of the ffmpeg binary path, for direct File or process use on every platform.
     */
    public static String getFfmpegPath() {
		String ffmpegCmd = "";

		if (PlatformInfo.isWindows) {
            if (PlatformInfo.is64Bit) {
			    ffmpegCmd = getResourcesDir() + "\\ffmpeg64.exe";
            } else {
			    ffmpegCmd = getResourcesDir() + "\\ffmpeg32.exe";
            }
        } else {
            ffmpegCmd = getResourcesDir() + "/ffmpeg";
        }
		return ffmpegCmd;
	}

/**
 * Windows gets ffmbc32.exe for both word sizes; Linux picks its binary by word size.
 */
public static String getFfmbcPath() {
		String ffmbcCmd = getResourcesDir();
		if (PlatformInfo.isMac) {
			ffmbcCmd = ffmbcCmd + "/ffmbc_intel32";
		} else if (PlatformInfo.isWindows) {
			if (PlatformInfo.is64Bit) {
				ffmbcCmd = ffmbcCmd + "/ffmbc32.exe";
			} else {
				ffmbcCmd = ffmbcCmd + "/ffmbc32.exe";
			}
		} else {
			if (PlatformInfo.is64Bit) {
				ffmbcCmd = ffmbcCmd + "/ffmbc64";
			} else {
				ffmbcCmd = ffmbcCmd + "/ffmbc32";
			}
		}
		return ffmbcCmd;
	}


	/**
	 * Quoted like getFfmpegCmd, but Linux does get an unquoted path chosen by word size.
	 */
	public static String getFfmbcCmd() {
		String ffmbcCmd = "";
		if (PlatformInfo.isMac) {
			ffmbcCmd = "'" + getResourcesDir() + "/ffmbc_intel32'";
		} else if (PlatformInfo.isWindows) {
			ffmbcCmd = "\"" + getResourcesDir() + "\\ffmbc32.exe\"";
		} else {
			if (PlatformInfo.is64Bit) {
				ffmbcCmd = getResourcesDir() + "/ffmbc64";
			} else {
				ffmbcCmd = getResourcesDir() + "/ffmbc32";
			}
		}
		return ffmbcCmd;
	}

	public static String getSegmenterCmd() {
		String segmenterCmd = "";
		if (PlatformInfo.isMac) {
			segmenterCmd = "'" + getResourcesDir() + "/m3u8-segmenter'";
		} else if (PlatformInfo.isWindows) {
			segmenterCmd = "\"" + getResourcesDir() + "\\m3u8-segmenter.exe\"";
		} else {
			segmenterCmd = getResourcesDir() + "/m3u8-segmenter";
		}
		return segmenterCmd;
	}

	/**
	 * Linux binaries sit under bin and are picked by word size; Mac and Windows both use the bare
	 * name mediainfo with no extension.
	 */
	public static String getMediaInfoPath() {
		String mediaInfoCommand;
		if (PlatformInfo.isLinux) {
			if (PlatformInfo.is64Bit) {
				mediaInfoCommand = getResourcesDir() + "/bin/mediainfo64";
			} else {
				mediaInfoCommand = getResourcesDir() + "/bin/mediainfo32";
			}
		} else {
			mediaInfoCommand = getResourcesDir() + "/mediainfo";
		}
		return mediaInfoCommand;
	}

	/**
	 * Examples: min side 0 while queuing with a selected profile of 1500 gives 1500; min side 720
	 * gives 720 in either mode; min side 0 while encoding gives 0. Any exception, such as no
	 * selected profile, gives 0.
	 */
	private int bitrateFor(VideoJob current, boolean isEncoding) {
		try {
			Bitrate br = settings.getSelectedProfile();
			if ((current.getMinSide() == 0) && (!isEncoding)) { // get from settings panel
				return br.getBitrate();
			} else {
				return current.getMinSide();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Reads params.xml from the resources folder in the XML properties format to set the web base
	 * URL, the login address and the port.
	 */
	public final void loadParams() {
		String rdir = getResourcesDir();
		File reg = new File(rdir, "params.xml");
		FileInputStream input = null;
		try {
			input = new FileInputStream(reg);
			Properties p = new Properties();
			p.loadFromXML(input);
			WebServiceRest.setBaseUrl(p.getProperty("WebServer"));
            login = p.getProperty("Login");
			// The default is assigned inside the try, so a missing file leaves port unchanged, and
			// a non-numeric Port entry keeps 63086.
			port = 63086;
			String value = p.getProperty("Port");
			if (value != null) {
				try {
					port = Integer.parseInt(value);
				} catch (Exception ignore) {
				}
			}
		} catch (Exception e) {
			logger.error("Problem rading params file!", e);
		} finally {
			try {
				input.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Daemon thread, so a login still in progress does not keep the JVM alive after the window
	 * closes.
	 */
	public final void startLoginThread(boolean clearPending) {
		Thread loginThread = new Thread(new LoginThread(this, clearPending));
		loginThread.setDaemon(true);
		loginThread.start();
	}

	/**
	 * Writes the profile list only when online; an empty list makes saveObject delete the file
	 * instead.
	 */
	private void saveQualitySettings() {
		if (!online) {
			return;
		}
		Vector qualitySettings = new Vector();
		Bitrate[] bitrateItems = settings.getProfiles();
		for (int i = 0; i < bitrateItems.length; i++) {
			qualitySettings.add(bitrateItems[i]);
		}
		saveObject(qualitySettings, "qualitySettings");
	}

	/**
	 * When the company list is null nothing is written, so the file from an earlier session stays.
	 */
	private void saveNetworkSettings() {
		Vector networkSettings = new Vector();
		if (settings.getCompanies() != null) {
			Company[] networksItems = settings.getCompanies();
			for (int i = 0; i < networksItems.length; i++) {
				networkSettings.add(networksItems[i]);
				System.out.println("company: " + networksItems[i]);
			}
			saveObject(networkSettings, "videoNetworkSettings");
		}
	}

	/**
	 * Serializes the Vector with Java serialization into a file named objectName in the data
	 * folder, creating the folder if needed. An empty Vector deletes the file instead, so the next
	 * loadObject returns null and the defaults apply.
	 */
	private static void saveObject(final Vector data, final String objectName) {
        final File f = new File(getDataDir(), objectName);
        final File folder = f.getParentFile();
        ObjectOutputStream oos = null;
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (data.size() > 0) {
            try {
                oos = new ObjectOutputStream (new FileOutputStream (f));
                oos.writeObject (data);
            } catch (Exception e) {
                logger.error("Problem saving data file " + objectName + "!", e);
            } finally {
                try {
                    oos.close ();
                } catch (Exception ignore) {
                }
            }
        } else {
            f.delete();
            f.deleteOnExit();
        }
	}

	/**
	 * Returns null when the file is missing, cannot be read or deserialized, or holds something
	 * other than a Vector.
	 */
	private static Vector loadObject(final String objectName) {
		final File f = new File(getDataDir(), objectName);
		Vector loaded = null;
		if (f.exists()) {
            ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream (new FileInputStream(f));
				Object o = ois.readObject ();
				if ((o instanceof Vector)) {
					loaded = (Vector) o;
				}
			} catch(Exception e) {
				logger.error("Problem reading file " + objectName + "!", e);
			} finally {
				try {
                    ois.close();
				} catch (Exception ignore) {
				}
			}
		}
		return loaded;
	}

	/**
	 * Swaps in the saved job list, snaps each job's height to the first profile when it matches no
	 * profile, and rebuilds the UI rows and both counters. settings.getProfiles() is read here, so
	 * quality settings must be loaded first.
	 */
	public final void loadVideos() {
		Vector savedJobs = loadObject("videos");
		if (savedJobs != null) {
			jobs = savedJobs;
			Iterator i = jobs.iterator();
			while (i.hasNext()) {
				VideoJob vj = (VideoJob) i.next();

				if (Bitrate.findBitrate(vj.getHeight(), settings.getProfiles(), true) == null) {
					logger.info("[Desktop].set.bitratemax: " + settings.getProfiles()[0].getBitrate());
					vj.setHeight(settings.getProfiles()[0].getBitrate());
				}

                // The saved jobs were written with no progress listener, and here the listener is
                // reset to null again after refreshStatus.
                vj.refreshStatus();
				vj.setProgressListener(null);
				frame.addEntry(vj, this);
				
				if (vj.isRemote()) {
					// A link job counts in neither itemCount nor audioCount.
				} else if (vj.getMediaSource().contains("V")) {
					updateItemCount(true);
				} else {
					audioCount++;
					logger.info("[Desk].audioCount.gui. " + audioCount);
					updateGrouping();
				}

			}
		}
	}

	/**
	 * Stored profiles are restored with the first one marked selected and the others keeping their
	 * saved flag; with nothing stored, the defaults are used with only index 0 selected.
	 */
	public final void loadQualitySettings() {
		Vector qualitySettings = loadObject("qualitySettings");
		if (qualitySettings != null) {
			Bitrate[] cs = new Bitrate[qualitySettings.size()];
			int i = 0;
			Iterator j = qualitySettings.iterator();
			while (j.hasNext()) {
				Bitrate qualityItem = (Bitrate) j.next();
				cs[i++] = qualityItem;
				cs[0].setSelected(true);
			}
			settings.setProfiles(cs);
		} else {
			Bitrate[] cs = Bitrate.createDefaults();
			for (int i = 0; i < cs.length; i++) {
				cs[i].setSelected(i == 0);
			}
			settings.setProfiles(cs);
		}
	}

	/**
	 * When no custom-field file exists, the current destinations are left unchanged.
	 */
	public final void loadCustomFields() {
        Vector customFields = loadObject("customFieldSettings");
		if (customFields != null) {
			CustomField[] cs = new CustomField[customFields.size()];
			int i = 0;
            Iterator j = customFields.iterator();
			while (j.hasNext()) {
				CustomField customField = (CustomField) j.next();
				cs[i++] = customField;
			}
            settings.setDestinations(cs);
		}
	}

	public final void loadNetworkSettings() {
		Vector networkSettings = loadObject("videoNetworkSettings");
		if (networkSettings != null) {
			Company[] cs = new Company[networkSettings.size()];
			int i = 0;
			Iterator j = networkSettings.iterator();
			while (j.hasNext()) {
				Company networkItem = (Company) j.next();
				cs[i++] = networkItem;
			}
			settings.setCompanies(cs);
		}
	}

	/**
	 * Skips arguments starting with "-". The host and port values that follow -ip and -port do not
	 * start with "-", so they reach the file branch and are dropped unless a file by that name
	 * exists. Links containing "?open" only raise the window; other links are queued.
	 */
	public static void openCommandLineFiles() {
		if (args != null) {
			if (args.length > 0) {
				for (int i = 0; i < args.length; i++) {
					if (!args[i].startsWith("-")) {
						if (Converter.isFcpUrl(args[i])) {
                            if (args[i].indexOf("?open") == -1) {
                                instance.addUrl(args[i]);
                            } else {
                                instance.bringToFront();
                            }
						} else {
							File file = new File(args[i]);
							logger.debug("File arg: " + file);
							if (file.exists())
								instance.handleFile(file);
						}
					}
				}
			}
		}
	}


	/**
	 * Reads the date key from a properties resource named build beside this class; an IOException
	 * leaves the empty string, and a missing key yields null.
	 */
	public static String getBuildDate() {
		String date = "";
		// Get build date
		Properties buildProps = new Properties();
		try {
			buildProps.load(DesktopEncoder.class.getResourceAsStream("build"));
			date = (String)buildProps.get("date");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return date;
	}


	/**
	 * Includes daylight saving in effect now; for example, a zone two hours ahead of UTC gives
	 * 7200.
	 */
	public static int getTimeZoneOffset() {
		TimeZone timeZone = TimeZone.getDefault();
		int offset = timeZone.getOffset((new Date()).getTime());
		return offset / 1000;
	}

	/**
	 * Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2; the result is negative
	 * when after precedes before.
	 */
	public static int secondsBetween(final long before, final long after) {
		final long diff = after - before;
		return (int) Math.round(diff / 1000.0);
	}


	/**
	 * Copies the saved proxy choice into Config's static fields, which the network classes read,
	 * then repaints the frame.
	 */
	final void refreshSettings() {
        Config.enabled = settings.isUseHttpsProxy();
        Config.host = settings.getProxyHttpsHost();
        Config.port = settings.getProxyHttpsPort();

        instance.frame.repaint();
    }

	/**
	 * Accepts two shapes. With more than two arguments, the element after any argument containing
	 * "-ip" or "-port" is taken as the value. With exactly two, the first is one string such as
	 * "-ip proxy -port 8080". A flag with no value after it, or a combined string without "-port",
	 * throws and is only logged.
	 */
	private static void parseArgs(String[] toParse) {
		boolean hasProxy = false;
		boolean hasPort = false;
        String newProxy = "";
        String newPort = "";
		try {
			logger.info("Processing Args");
			if (toParse != null)  {
                String dataString = null;
				int len = toParse.length;
				if (len > 2) {
					for (int i = 0; i < toParse.length; i++)  {
						logger.info("args of: " +  toParse[i]);
						if (toParse[i].contains("-ip")) {
							hasProxy = true;
                            newProxy = toParse[i+1];
						}
						if (toParse[i].contains("-port")) {
							hasPort = true;
                            newPort = toParse[i+1];
                        }
					}
				} else if (len == 2) {
					logger.info("args of: " +  toParse[0]);
					// single argument in the form "-ip <host> -port <port>"
					if ((!toParse[0].equals("-cli")) && (toParse[0].contains("-ip"))) {
                        hasProxy = true;
                        dataString = toParse[0];
                        // Example "-ip proxy -port 8080": "-ip" is at 0, so the host starts at 4;
                        // "-port" is at 10, so the host is substring(4, 9) = "proxy" and the port
                        // is substring(16) = "8080".
                        int ipx = dataString.indexOf("-ip");
                        int pox = dataString.indexOf("-port");
                        ipx = ipx + 4;
                        newProxy = dataString.substring(ipx,pox-1);
                        pox = pox + 6;
                        newPort = dataString.substring(pox);
                        hasPort = true;
					}
				}
            }
			logger.info("has proxy " + hasProxy);
			logger.info("has port " + hasPort);
			// Both values are needed; a host alone or a port alone leaves the static proxy fields
			// untouched.
			if (hasProxy && hasPort) {
                proxyHost = newProxy;
                proxyPort = newPort;
                logger.info("Args proxy: " + newProxy + ", port: " + newPort);
                proxyArgsSet = true;
            }
		} catch (Exception e) {
			logger.info("[Desktop].ErrorProcessArgs. " + e.getMessage());
		}
   	}

	public static void main(String[] toParse) {
		// When sendArgs returns true, this process ends here without purging files or building a
		// UI.
		if (EllavexClient.sendArgs(toParse)) {
			return;
		}

        final Date d = new Date();
		final long today = d.getTime();
		final File logDir = new File(DesktopEncoder.getLogDir());
		Date logDate;
		try {
			if (logDir.exists()) {
				final File[] logs = logDir.listFiles();
				if (logs != null) {
					for (File log : logs) {
						String name = log.getName();
						// In the log folder, any name containing "debug" is deleted outright;
						// other names are aged by the timestamp before their first dot.
						if (name.indexOf("debug") != -1) {
							log.delete();
							log.deleteOnExit();
						} else {
							int stampLen = name.indexOf(".");
							if (stampLen > 0) {
								String logStamp = name.substring(0, stampLen);
								try {
									logDate = logStampFormat.parse(logStamp);
									long age = today - logDate.getTime();
									// 30 days is 2,592,000,000 ms, and the long literals keep the
									// product from overflowing int.
									if (age > (30L * 24L * 60L * 60L * 1000L)) {
										log.delete();
										log.deleteOnExit();
									}
								} catch (ParseException e) {
									// Not recognized as a log file
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Problem purging old log files!", e);
		} catch (Error e) {
			logger.warn("Problem purging old log files!", e);
		}
        // Cleanup runs before the arguments are stored and before StartupTask is queued onto the
        // event thread.
        purgeOldLogs();
        purgeSegments();
        purgeWavFiles();
        parseArgs(toParse);
        args = toParse;
        final StartupTask startupTask = new StartupTask();
        SwingUtilities.invokeLater(startupTask);
    }

    /**
     * Stopping the old poller first ensures at most one ServerThread is started from here.
     */
    public final void startStatusPoller () {
        stopStatusPoller();
        statusPoller = new ServerThread(this);
        statusPoller.start();
    }

    private void stopStatusPoller () {
        if (statusPoller != null) {
            statusPoller.closeAll();
            statusPoller = null;
        }
    }

    /**
     * Pushes the dev flag, transfer flag and proxy values into their statics; the proxy
     * reachability test runs only when checkProxy is true.
     */
    public final void applySettings(boolean checkProxy) {
        WebServiceRest.devMode = settings.isDev();
				TransferTask.transferEnabled = settings.isFtpUpload();
				refreshSettings();

				if (checkProxy) {
					if (!WebTools.isProxyReachable()) {
						frame.showProxyError();
					}
				}
    }

	/**
	 * Order matters: settings are saved first, then the poller stops, and a running job is aborted
	 * before the queue is written.
	 */
	public final void onClose() {
		settings.saveSettings();

		PowerManager.allowStandby();
		instance.stopStatusPoller();

		if (running) {
			instance.abort();
		}

		// This local list shadows the field. When nothing is unfinished it stays empty, so
		// saveObject deletes the saved videos file.
		Vector jobs = new Vector();
		if (instance.countUnfinished() > 0) {
			for (Iterator i = instance.jobs.iterator(); i.hasNext(); ) {
				VideoJob vj = (VideoJob) i.next();
				if (!vj.isCancelled()) {
					vj.setProgressListener(null);
					jobs.add(vj);
				}
			}
		}
		saveObject(jobs, "videos");
		instance.saveQualitySettings();
		instance.saveNetworkSettings();

		Vector customFields = instance.settings.copyDestinations();
		if (customFields.size() > 0) {
			saveObject(customFields, "customFieldSettings");
		} else {
			File f = new File(getDataDir(), "customFieldSettings");
			if (f.exists()) {
				f.delete();
				f.deleteOnExit();
			}
		}

		// logout deletes the data and videos files, including the job list just written above.
		if (settings.isAlwaysLogOut()) {
			logout();
		}
		instance.frame.dispose();

        // Cleanup runs 5 seconds later on a daemon timer, while the helper processes are killed
        // right away.
        Timer exitTimer = new Timer(true);
        CleanupTask cleanupTask = new CleanupTask(this);
        exitTimer.schedule(cleanupTask, 5000L);
        killCupProcess();
        if(settings.isEnhanced()) {
            killEncoderProcess();
        }

        logger.info("*** Application Stopped (" + logStampFormat.format(new Date()) + ") ***");
    }

    /**
     * Kills the helper uploader by process name through a shell and waits for it; the exit code is
     * only logged, and a failure to launch the command is logged without being thrown.
     */
    public static void killCupProcess() {
        if (PlatformInfo.isMac || PlatformInfo.isLinux) {
            String[] cmds = { "/bin/sh", "-c", "killall latakoocup" };
            try {
                ProcessBuilder builder = new ProcessBuilder(cmds);
                builder.redirectErrorStream(true);
                Process p = builder.start();
                int result = p.waitFor();

                logger.info("[DesktopEncoder] Stop C-Uploader: " + result);
            } catch (Exception x) {
                logger.error("[DesktopEncoder]-problem stopping C-Uploader process: ", x);
            }
        } else if (PlatformInfo.isWindows) {
            String[] cmds = { "cmd", "/c", "taskkill /F /IM latakoocup.exe" };
            try {
                ProcessBuilder builder = new ProcessBuilder(cmds);
                builder.redirectErrorStream(true);
                Process p = builder.start();
                int result = p.waitFor();
                logger.info("[DesktopEncoder] Stop CUploader code: " + result);
            } catch (Exception x) {
                logger.error("[DesktopEncoder]-problem stopping c-uploader process: ", x);
            }
        }
    }

    /**
     * Any exception is caught inside the loop, so the ffmpeg pass still runs when the first kill
     * fails.
     */
    public static void killEncoderProcess() {
        if (PlatformInfo.isMac || PlatformInfo.isLinux) {
            String[] cmds = { "/bin/sh", "-c", "killall ffmbc_intel32" };

            // first pass stops ffmbc, second pass stops ffmpeg
            for (int i = 0; i < 2; i++) {
                try {
                    ProcessBuilder builder = new ProcessBuilder(cmds);
                    builder.redirectErrorStream(true);
                    Process p = builder.start();
                    int result = p.waitFor();
                    logger.info("[DesktopEncoder] Stop encoder code: " + result);
                } catch (Exception x) {
                    logger.error("[DesktopEncoder]-problem stopping process: ", x);
                }
                cmds[2] = "killall ffmpeg";
            }
        } else if (PlatformInfo.isWindows) {
            String[] cmds = { "cmd", "/c", "taskkill /F /IM ffmbc32.exe" };
            for (int i = 0; i < 2; i++) {
                try {
                    ProcessBuilder builder = new ProcessBuilder(cmds);
                    builder.redirectErrorStream(true);
                    Process p = builder.start();
                    int result = p.waitFor();
                    logger.info("[DesktopEncoder] Stop encoder code: " + result);
                } catch (Exception x) {
                    logger.error("[DesktopEncoder]-problem stopping FFMBC process: ", x);
                }
                cmds[2] = "taskkill /F /IM ffmpeg.exe";
            }
        }
    }

    /**
     * A null version answer from the server shows no notice; otherwise the notice appears only
     * when the built-in version is older than the server's.
     */
    public final void checkVersion() {
        Version serverVersion;
        String versionString = WebServiceRest.getVersion();
        boolean newVersion = false;
        if (versionString != null) {
            serverVersion = new Version(versionString);
            Version currentVersion = new Version("5.2.2");
            logger.info("Version: Server = " + serverVersion+ "   Current = " + currentVersion);
            newVersion = currentVersion.isOlderThan(serverVersion);
        }
        if (newVersion) {
            frame.showNewVersionNotice();
        }
    }

    public static boolean isProxyArgsSet() {
        return proxyArgsSet;
    }

    /**
     * Returns null until the shared instance has been set.
     */
    public static MainFrame getFrame() {
		DesktopEncoder encoder = DesktopEncoder.getInstance();
		if (encoder != null)
			return encoder.frame;
		else
			return null;
    }

    /**
     * Example: setStatus(1) then setStatus(2) gives 3 and aborts, and setStatus(1) twice stays at
     * 1. A flag value such as 4 makes the total 4 or more, so it can never equal 3.
     */
    public final synchronized void setStatus(final int type) {
        if (type == 0) {
            statusFlags = 0;
            return;
        }

        // processing stops once both status bits have been reported
        statusFlags = statusFlags | type;
        if (statusFlags == 3) {
            abort();
        }
    }

    /**
     * Deletes data-folder files whose name has a stamp between the last underscore before the
     * first dot and that dot, in fileStampFormat, when the stamp is more than 30 days old; names
     * without an underscore there, or whose stamp does not parse, are kept.
     */
    private static void purgeOldLogs() {
        final long today = new Date().getTime();

        final File dataDir = new File(getDataDir());
        try {
            if (dataDir.exists()) {
                final File[] files = dataDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        int dot = name.indexOf(".");
                        if ((dot != -1) && (name.lastIndexOf("_", dot) != -1)) {
                            int underscore = name.lastIndexOf("_",  dot);
                            String logStamp = name.substring(underscore + 1, dot);
                            try {
                                long age = today - fileStampFormat.parse(logStamp).getTime();
                                if (age > (30L * 24L * 60L * 60L * 1000L)) {
                                    file.delete();
                                    file.deleteOnExit();
                                }
                            } catch (ParseException e) {
                                // Not recognized as a log file
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Problem purging old log files!", e);
        } catch (Error e) {
            logger.warn("Problem purging old log files!", e);
        }
    }

    /**
     * Deletes every .ts file in the app data folder, both at launch and at each Start; sorting
     * does not change which files are removed.
     */
    public static void purgeSegments() {
        final File dataDir = new File(getAppDataDir()); // OS-specific directory
        try {
            if (dataDir.exists()) {
                final File[] files = dataDir.listFiles(new GlobFileFilter("*.ts"));
                if (files != null) {
                    Arrays.sort(files);
                    for (File file : files) {
                        file.delete();
                        file.deleteOnExit();
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Problem purging segment files!", e);
        } catch (Error e) {
            logger.warn("Problem purging segment files!", e);
        }
    }

    /**
     * Deletes every .wav file in the data folder at launch.
     */
    private static void purgeWavFiles() {
        final File dataDir = new File(getDataDir());
        try {
            if (dataDir.exists()) {
                final File[] files = dataDir.listFiles(new GlobFileFilter("*.wav"));
                if (files != null) {
                    Arrays.sort(files);
                    for (File file : files) {
                        file.delete();
                        file.deleteOnExit();
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Problem purging segment files!", e);
        } catch (Error e) {
            logger.warn("Problem purging segment files!", e);
        }
    }

    public void windowActivated(WindowEvent e) {

    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Closing the window runs the full shutdown sequence in onClose.
     */
    public void windowClosing(WindowEvent e) {
        onClose();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * Minimizing the main window hides any open queue-item popup.
     */
    public void windowIconified(WindowEvent e) {
    	closePopup();
    }

    public void windowOpened(WindowEvent e) {
    }

    public final boolean isLoggedIn() {
    	return loggedIn;
    }

    public static void setArgs(String[] toParse) {
    	args = toParse;
    }

    public static int getPort() {
        return port;
    }

    public static DesktopEncoder getInstance() {
        return instance;
    }

    public final Settings getProfile(){
    	return settings;
    }

    public final boolean isOnline() {
        return online;
    }

    public final void setOnline(final boolean online) {
    	this.online = online;
    }

    /**
     * Only one popup is open at a time, because the previous one is closed before the new one is
     * recorded and shown.
     */
    public final void showPanel(final JFrame popup, final QueueItemPanel panel) {
		closePopup();
		sidePanel = panel;
        this.window = popup;
		this.window.setVisible(true);
    }

    /**
     * Clears both fields, so repeated calls do nothing until showPanel opens a new popup.
     */
    public final void closePopup() {
    	if (window != null) {
            sidePanel.hidePopups();
            window.setVisible(false);
            window = null;
    		sidePanel = null;
    	}
    }

    /**
     * Global AWT listener: any mouse press closes the open popup unless its source is one of the
     * controls checked below.
     */
    public void eventDispatched(final AWTEvent e) {
    	if (e instanceof MouseEvent) {
            final MouseEvent me = (MouseEvent) e;
            if (me.getID() == MouseEvent.MOUSE_PRESSED) {
                final Object source = e.getSource();
                // presses inside the popup's own controls keep it open
                if (!((source instanceof JButton) && (e.getSource() == sidePanel)) && !(source instanceof Popup)) {
                	// Sources are matched by their toString text for classes not referenced
                	// directly; a JButton at least 300 pixels wide also keeps the popup open.
                	if (source.toString().indexOf("SettingsPopup") != -1 )
                		return;
                	if (source.toString().indexOf("ComboBox") != -1 )
                		return;
                	if (source.toString().startsWith("javax.swing.JScrollPane$ScrollBar"))
                		return;
                	if (source.toString().indexOf("WindowsArrowButton") != -1 )
                		return;
                	if ((source instanceof javax.swing.JSlider) || (source instanceof javax.swing.JComboBox) || (source instanceof javax.swing.JTextField))
                		return;
                	if ((source instanceof JButton) && (((JButton)source).getSize().width >= 300)) {
                		return;
                	}
                    closePopup();
                }
            }
    	}
    }

    public final QueueItemPanel getOpenPanel() {
    	return sidePanel;
    }

    public final boolean isGrouping() {
        return isGroupingActive();
    }

    public final int getQualityIndex() {
        return qualityIndex;
    }

    public final void setQualityIndex(int value) {
        qualityIndex = value;
    }

    public final void setSavedSelections(Vector items){
        savedSelections = items;
    }

    public final Vector getSavedSelections(){
        return savedSelections;
    }

	public void componentHidden(ComponentEvent arg0) {
        closePopup();
	}

	public void componentResized(ComponentEvent arg0) {

	}

	public void componentShown(ComponentEvent arg0) {

	}

	public void componentMoved(ComponentEvent arg0) {
        closePopup();
	}

    public static File getLogFile() {
    	return logFile;
    }

    public final Rectangle getBounds() {
    	return frame.getVisibleRect();
    }

	/**
	 * Called from the static initializer before the logger field is set, so it must not log. It
	 * names the file after the current timestamp in the log folder and publishes the path as a
	 * system property.
	 */
	private static synchronized void initLogFile() {
		if (logFile == null) {
			final File logFolder = new File(getLogDir());
			final File localLog = new File(logFolder, logStampFormat.format(new Date()) + ".log");
			if (localLog != null) {
				logFile = localLog;
			}
			System.setProperty("ellavexLogFile", logFile.toString());
		}
	}

    public static void logVersionInfo() {
		String message = "\nVersion: 5.2.2\n";
		message += "Java: " + PlatformInfo.javaVersion + " (" + PlatformInfo.osArch + ")\n";
		message += "OS: " + PlatformInfo.osName + " " + PlatformInfo.osVersion + "\n";
		message += "Platform: " + PlatformInfo.arch + (PlatformInfo.is64Bit ? " (64-bit)" : "") + "\n";
		message += "Number of processors: "+ PlatformInfo.processorCount + "\n";
		message += "Memory: " + PlatformInfo.memoryMb + "\n";

			message += "Free space: ";
		    try {
				// Free space is asked for the root path "/"; only an IOException is caught and
				// reported in the message.
				message += FileSystemUtils.freeSpaceKb("/") + " Kb";
		       } catch (IOException io) {
			         message += "(could not determine)";
		      }
		logger.info(message);
    }

    /**
     * The first WebTools result decides the flow: 0 leads to server authentication, with repeats
     * until success or a result of 2. Any other first result leaves online unchanged. The license
     * prompt and saving the settings happen only when online and the last result is not 2.
     */
    private boolean checkLicense() {
        WebTools webTools = new WebTools();
        int authResult = 0;
        WebServiceRest whooper = new WebServiceRest();
        authResult = webTools.authenticate(true, false, WebTools.checkConnection(), false);
        if (authResult == 0) {
            boolean authenticated = whooper.authenticate(settings);
            // retry until authenticated or the check reports result 2
            while (!authenticated) {
                authResult = webTools.authenticate(false, true, WebTools.checkConnection(), false);
                if (authResult == 2) {
                    break;
                }
                authenticated = whooper.authenticate(settings);
            }
            online = authenticated;
        }
        if (online) {
            if (authResult != 2) {
                licensed = WebTools.promptIfNull(settings, true);
                online = licensed;
                persistSettings();
            }
        }
		frame.updateTitle(webTools.getUserName(), online, WebServiceRest.devMode);
        return online;
    }

    /**
     * Increments, or decrements with a floor of 0, then recomputes grouping and returns the new
     * count; the Boolean argument is unboxed.
     */
    int updateItemCount(final Boolean increment) {
        if (increment) {
            itemCount++;
        } else {
            if (itemCount > 0) {
                itemCount--;
            }
        }
        updateGrouping();
        logger.info("[Desktop].itemCount: " + itemCount + "/enableGrouping: " + grouping);
        return itemCount;
    }

    /**
     * Each call also sets groupEnabled back to false while grouping stays available, so adding or
     * removing a file turns off a group the user had enabled. Example: two videos and no audio
     * offer grouping, and adding one audio file withdraws it.
     */
    private void updateGrouping() {
        // grouping is only offered for two or more videos and no audio-only sources
        if (itemCount > 1 && audioCount <= 0) {
            grouping = true;
            groupEnabled = false;
            frame.showGroupingOffNotice();
        } else {
            grouping = false;
            frame.showHelpText();
        }
    }

    /**
     * True only when grouping is offered and the user has switched it on.
     */
    private boolean isGroupingActive() {
        if (grouping) {
            if (groupEnabled) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes the saved login data and saved job list; online is not changed here, so callers
     * update it themselves.
     */
    public static void logout() {
		logger.info("LOGGING OUT.");
		File f = new File(getDataDir(), "data");
        f.delete();
        f = new File(getDataDir(), "videos");
		f.delete();
	}

    /**
     * Proxy values from the command line override both Config and the stored settings and switch
     * the proxy on.
     */
    void applyProxyArgs() {
        Config.enabled = true;
        Config.host = proxyHost;
        Config.port = proxyPort;
        settings.setProxyHttpsHost(proxyHost);
        settings.setProxyHttpsPort(proxyPort);
        settings.setUseHttpsProxy(true);
        instance.frame.repaint();
    }

    /**
     * Loads the stored settings into the running instance and applies them, then logs the version
     * info.
     */
    static void initialize() {
        instance.settings.loadSettings();
        // At startup, the settings are applied without the proxy reachability check.
        instance.applySettings(false);
        logVersionInfo();
    }

    /**
     * Checks the stored quality index against the current profiles, then writes the settings.
     */
    final void persistSettings() {
        validateQualityIndex();
        settings.saveSettings();
    }

    /**
     * Keeps the stored index while it is in range and points at a selected profile; otherwise it
     * uses the first selected index, and with no profiles it uses 0. Example: three profiles and a
     * stored index of 5 give firstSelectedIndex.
     */
    void validateQualityIndex() {
        Bitrate[] profiles = settings.getProfiles();
        int index = settings.getProfileIndex();
        if (profiles == null) {
            settings.setProfileIndex(0);
            return;
        }
        if (index >= 0 && index < profiles.length) {
            if (!profiles[index].isSelected()) {
                settings.setProfileIndex(Bitrate.firstSelectedIndex(profiles));
            }
            return;
        }
        settings.setProfileIndex(Bitrate.firstSelectedIndex(profiles));
    }
}
