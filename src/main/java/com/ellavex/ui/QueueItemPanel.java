package com.ellavex.ui;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.Bitrate;
import com.ellavex.model.Company;
import com.ellavex.model.CustomField;
import com.ellavex.model.Settings;
import com.ellavex.model.VideoJob;
import com.ellavex.net.ProgressListener;
import com.ellavex.platform.PlatformInfo;
import com.ellavex.tasks.ProgressEstimator;
import com.ellavex.util.Utilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.log4j.Logger;

/**
 * One queue row: delete button, media icon, and a settings button that opens the quality and
 * network pop-up. It also holds a status text or progress bar card and a status icon.
 */
public class QueueItemPanel extends JPanel 
implements ProgressCallback,
SelectionListener,
ProgressListener,
ActionListener, CopyStreamListener {

	// Model and host
	VideoJob item;
	QueueContext host;
	QueueManager manager;

	// Permanent components
	private JButton deleteButton;
	JButton settingsButton;
	private JLabel statusIcon;
	JLabel statusLabel;
	JPanel statusCards;
	JProgressBar progressBar;
	private MouseListener linkListener;

	// Network list of the settings pop-up
	private NetworkComboBox networkCombo;

	// Panels whose pop-ups are hidden together with the network list
	private Vector popupPanels = new Vector();

	// State
	ProgressEstimator transferTracker; 
	int qualityIndex;    
	private long lastBytes;

	// Static resources
	private static Dimension rowSize = new Dimension(645, 30);
	private static ImageIcon notReadyIcon = 
		new ImageIcon(DesktopEncoder.class.getResource("notready_small.png"));
	private static final ImageIcon readyIcon = 
		new ImageIcon(DesktopEncoder.class.getResource("ready_small.png"));
	private static final ImageIcon successIcon = 
		new ImageIcon(DesktopEncoder.class.getResource("success_small.png"));
	private static final ImageIcon errorIcon = 
		new ImageIcon(DesktopEncoder.class.getResource("error_small.png"));
	private static final ImageIcon trashIcon = 
		new ImageIcon(DesktopEncoder.class.getResource("trash.png"));
	private static final ImageIcon successGroupIcon = 
		new ImageIcon(DesktopEncoder.class.getResource("success_group.png"));

	public static final Color idleColor = Color.DARK_GRAY;
	private static Color completeColor = new Color(139, 117, 0);
	public static final Color errorColor = new Color(200,0,0);

	public static final Logger LOG = Logger.getLogger(QueueItemPanel.class);

	private Vector groupedSelections = new Vector();

	// Constructor

	public QueueItemPanel(VideoJob job, QueueContext context, QueueManager queue) {
		item = job;
		host = context;
		manager = queue;
		// The item reports its progress back through this panel.
		item.setProgressListener(this);

		deleteButton = new JButton(trashIcon);
		deleteButton.setActionCommand("delete");
		deleteButton.setFocusable(false);
		deleteButton.addActionListener(this);
		deleteButton.setPreferredSize(new Dimension(30, 22));
		JPanel deletePanel = new JPanel();
		deletePanel.setLayout(new BoxLayout(deletePanel, BoxLayout.X_AXIS));
		deletePanel.add(deleteButton);
		deletePanel.add(Box.createHorizontalGlue());
		deletePanel.setPreferredSize(new Dimension(35, 30));
		deletePanel.setMaximumSize(new Dimension(35, 30));
		deletePanel.setMinimumSize(new Dimension(35, 30));

		JLabel icon = null;
		if ("A".equals(item.getMediaSource())) {
			icon = new JLabel(new ImageIcon(DesktopEncoder.class.getResource("volume-low.png")));
		} else {
			icon = new JLabel(new ImageIcon(DesktopEncoder.class.getResource("camera.png")));
		}
		JPanel iconPanel = new JPanel();
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
		iconPanel.add(icon);
		iconPanel.add(Box.createHorizontalGlue());
		iconPanel.setPreferredSize(new Dimension(20, 30));
		iconPanel.setMaximumSize(new Dimension(20, 30));
		iconPanel.setMinimumSize(new Dimension(20, 30));

		settingsButton = new JButton();
		settingsButton.setPreferredSize(new Dimension(330, 25));
		// Width is pinned to 330 at the preferred height, so BoxLayout never stretches or shrinks
		// the button.
		settingsButton.setMinimumSize(new Dimension(330, (int) settingsButton.getPreferredSize().getHeight()));
		settingsButton.setMaximumSize(new Dimension(330, (int) settingsButton.getPreferredSize().getHeight()));
		settingsButton.setHorizontalAlignment(SwingConstants.LEFT);
		settingsButton.addActionListener(this);
		settingsButton.setActionCommand("settings");
		settingsButton.setFocusable(false);
		// Remote items show the settings button as flat text, with no border, margin or fill.
		if (item.isRemote()) {
			settingsButton.setBorder(null);
			settingsButton.setBorderPainted(false);
			settingsButton.setMargin(new Insets(0, 0, 0, 0));
			settingsButton.setContentAreaFilled(false);
		}
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(settingsButton);

		statusCards = new JPanel(new CardLayout());
		statusLabel = new JLabel("Ready to process");
		statusLabel.setForeground(idleColor);
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		statusPanel.add(Box.createHorizontalGlue());
		statusPanel.add(statusLabel);

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
		progressPanel.add(progressBar);
		// Height is fixed at 30 while the width may grow.
		progressPanel.setPreferredSize(new Dimension(progressPanel.getPreferredSize().width, 30));
		progressPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		progressPanel.setMinimumSize(new Dimension(progressPanel.getPreferredSize().width, 30));

		statusCards.add(statusPanel, "status");
		statusCards.add(progressPanel, "progress");

		statusIcon = new JLabel(notReadyIcon);
		JPanel statusIconPanel = new JPanel();
		statusIconPanel.setLayout(new BoxLayout(statusIconPanel, BoxLayout.X_AXIS));
		statusIconPanel.add(Box.createHorizontalGlue());
		statusIconPanel.add(statusIcon);
		statusIconPanel.add(Box.createHorizontalStrut(2));
		statusIconPanel.setPreferredSize(new Dimension(35, 30));
		statusIconPanel.setMaximumSize(new Dimension(35, 30));
		statusIconPanel.setMinimumSize(new Dimension(35, 30));

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(Box.createHorizontalStrut(8));
		add(deletePanel);
		add(iconPanel);
		add(Box.createHorizontalStrut(4));
		add(buttonPanel);
		add(Box.createHorizontalStrut(8));
		add(statusCards);
		add(statusIconPanel);
		add(Box.createHorizontalStrut(8));
		add(Box.createHorizontalGlue());

		// The row keeps the 30 pixel height of rowSize and takes any width.
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowSize.height));
		this.setMinimumSize(new Dimension(0, rowSize.height));

		// The panel registers itself before reset has filled in its text.
		MainFrame.makeTransparent(this);
	}

	// Methods

	public final void reset() {
		settingsButton.setText(item.getFileName(false));
		LOG.info("[QueueItemPanel. getname: " + item.getFileName(false));
		updateTooltip();
		// A paused item counts as busy only while sending; otherwise sending or transcoding
		// counts. setBusy also replaces the transfer tracker.
		setBusy(item.isPaused() ? item.isSending() : (item.isSending() || item.isTranscoding()));

		deleteButton.setEnabled(!item.isSending() && !item.isTranscoding());      

		// The previous link listener is removed first, so a click never fires the action of an
		// earlier state.
		if (linkListener != null) {
			statusLabel.removeMouseListener(linkListener);
			linkListener = null;
		}

		if (item.isQueued()) {
			statusIcon.setIcon(notReadyIcon);
			statusLabel.setText("Ready to process");
		} else if (item.isActive() && !item.isPaused()) {
			statusIcon.setIcon(notReadyIcon);
			statusLabel.setText(item.isRemote() ? "Ready to download" : "Ready to upload");
		} else if (!item.isSending() && !item.isTranscoding()) {
			if (item.isCancelled()) {
				statusIcon.setIcon(item.isFailed() ? successGroupIcon : successIcon);
				if (item.isRemote()) {
					statusLabel.setText("Click here for downloaded file");
					linkListener = new DownloadLinkListener(this);
					statusLabel.addMouseListener(linkListener);
				} else {
					statusLabel.setForeground(completeColor);
					statusLabel.setText("Upload complete!");
				}

				if (!item.isRemote()) {
					statusLabel.setToolTipText(
							"<html>Processing Time = " + Utilities.formatTimecode(item.getExpectedBytes())
							+ "<br>Upload Time = " + Utilities.formatTimecode(item.getElapsedTime())
							+ "</html>"
					);
				}
			} else if (item.isFinished()) {
				statusIcon.setIcon(errorIcon);
			}
		} else {
			statusIcon.setIcon(readyIcon);
		}

		// For a finished item, the error message in red replaces the label text and colour set
		// above.
		if (item.isFinished()) {
			String errorUrl = null;
			if ((errorUrl = item.getErrorUrl()) != null) {
				linkListener = new ResultLinkListener(this, errorUrl);
			}
			statusLabel.addMouseListener(linkListener);
			statusLabel.setForeground(errorColor);
			statusLabel.setText(item.getErrorMessage());
		} else {
			statusLabel.setForeground(idleColor);
		}
	}

	/**
	 * Remote items show their source URL. Local items show name, folder, quality and networks as
	 * HTML.
	 */
	final void updateTooltip() {
		if (item.isRemote()) {
			settingsButton.setToolTipText(item.getSourceUrl().toString());
		} else {
			String toolTip = 
				"<html>"
				+ "Name: " + item.getSourceFile().getName() + "<br>"
				+ "Location: " + item.getSourceFile().getParent() + "<br>"
				+ "Quality: " + Bitrate.findBitrate(item.getHeight(), host.getProfile().getProfiles(), true) + "<br>"
				+ "Network: " + item.getCompanyNames() + "</html>";
			settingsButton.setToolTipText(toolTip);
		}
	}

	/**
	 * "delete" hands the item to the host. "settings" closes the pop-up if this row's own pop-up
	 * is open; otherwise a local item opens a new one through showSettingsPopup().
	 */
	public void actionPerformed(ActionEvent e) {

		String command = e.getActionCommand();

		if (command.equals("delete")) {
			host.removeQueueItem(item);
			return;
		}

		if (command.equals("settings")) {
			if (manager.getOpenPanel() != null) {
				QueueItemPanel panel = manager.getOpenPanel();
				if (panel.settingsButton == settingsButton) {
					manager.closePopup();
					return;
				}
			}

			if (!item.isRemote()) {
				showSettingsPopup();
			}
		}
	}

	/**
	 * networkCombo exists only after showSettingsPopup() has built a pop-up.
	 */
	public final void hidePopups() {
		networkCombo.hidePopup();
		for (NamedPanel p : (Vector<NamedPanel>)popupPanels) {
			if (((CustomField)null).getType() == 1) {
				((JComboBox)null).hidePopup();
			}
		}
	}


	/**
	 * Builds the settings pop-up below the settings button, with the quality slider over the
	 * network list, and shows it through the manager.
	 */
	public final void showSettingsPopup() {

		boolean grouping = manager.isGrouping();
		boolean audioSource = "A".equals(item.getMediaSource());
		LOG.info("[Queue].isGrouping. " + manager.isGrouping());

		// Starts from the index matching the item height, swapped for the fallback when that
		// bitrate is unavailable.
		qualityIndex = Bitrate.indexOfBitrate(item.getHeight(), host.getProfile().getProfiles());
		if (!host.getProfile().getProfiles()[qualityIndex].isSelected()) {
			qualityIndex = Bitrate.selectedIndex(host.getProfile().getProfiles(), true);
		}
		if (grouping) {
			// In group mode the quality and the network selections are shared by the manager.
			qualityIndex = manager.getQualityIndex(); 
			groupedSelections = manager.getSavedSelections();
		}

		Bitrate[] bitrates = host.getProfile().getProfiles();
		// One snapping tick per bitrate, so the value is always a valid index into bitrates.
		JSlider slider = new JSlider(0, bitrates.length - 1, qualityIndex);
		slider.setPaintTicks(true);
		slider.setMajorTickSpacing(1);
		slider.setSnapToTicks(true);
		slider.setPaintLabels(false);
		// Quality is locked once the item is cancelled or ready to upload.
		slider.setEnabled(!item.isCancelled() && !item.isReadyToUpload());

		final JLabel label = new JLabel(Utilities.centerText(bitrates[qualityIndex].getLabel(), 25));
		label.setEnabled(!item.isCancelled() && !item.isReadyToUpload());

		// In group mode, a shared index on a type 0 bitrate is replaced by the fallback index.
		qualityIndex = slider.getValue();
		Bitrate selectedBitrate = bitrates[qualityIndex];
		if (grouping) {
			if (selectedBitrate.getBitrate() == 0) {
				qualityIndex = Bitrate.selectedIndex(bitrates, true);
				selectedBitrate = bitrates[qualityIndex];
				label.setText(selectedBitrate.getLabel());
				slider.setValue(qualityIndex);
			} else {
				label.setText(selectedBitrate.getLabel());
			}
			label.setEnabled(true);
			label.repaint();
		}

		// Listeners are added after the setValue above, so the initial adjustment does not fire
		// QualitySliderListener.
		slider.addChangeListener(new QualitySliderListener(this, slider, label, grouping, audioSource));
		slider.addMouseListener(new SliderReleaseListener(this, this, slider));

		JPanel sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		sliderPanel.add(slider);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		labelPanel.add(label);

		JPanel qualityPanel = new JPanel();
		qualityPanel.setLayout(new BoxLayout(qualityPanel, BoxLayout.Y_AXIS));
		qualityPanel.add(labelPanel);
		qualityPanel.add(sliderPanel);

		Vector selections;
		if (grouping) {
			selections = groupedSelections;
		} else {
			selections = item.getSelectedCompanies();
		}

		// The item's remote token is the text shown while no network is selected.
		networkCombo = new NetworkComboBox(item.getRemoteToken());
		networkCombo.setSelectionListener(this);
		networkCombo.setEnabled(!item.isCancelled() && !item.isReadyToProcess());

		Company[] companies;
		if ((companies = host.getProfile().getCompanies()) != null) {
			for (int i = 0; i < companies.length; i++) {
				networkCombo.addItem(companies[i]);
			}
		}

		// Must follow the addItem loop, since only existing items are matched. The item and the
		// manager each get their own vector over the same item objects.
		networkCombo.applySelections(selections);
		item.assignCompanies(networkCombo.getSelections());
		manager.setSavedSelections(networkCombo.getSelections());

		networkCombo.setEditable(false);
		networkCombo.setMaximumRowCount(8);
		networkCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int) networkCombo.getPreferredSize().getHeight()));
		JPanel comboPanel = new JPanel();
		comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
		comboPanel.add(networkCombo);


		JPanel networkPanel = new JPanel();
		networkPanel.setLayout(new BoxLayout(networkPanel, BoxLayout.X_AXIS));
		// A component has only one parent, so this add takes networkCombo out of comboPanel; the
		// pop-up shows it from networkPanel.
		networkPanel.add(networkCombo);
		networkPanel.setPreferredSize(new Dimension(networkPanel.getPreferredSize().width, 30));
		networkPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		networkPanel.setMinimumSize(new Dimension(networkPanel.getPreferredSize().width, 30));

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(qualityPanel);
		p.add(networkPanel);
		p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(p, BorderLayout.CENTER);
		if (PlatformInfo.isWindows || PlatformInfo.isLinux) {
			panel.setBorder(BorderFactory.createRaisedBevelBorder());
		}

		int offsetX;
		int offsetY;
		// Windows and Linux use a bevelled 326 pixel panel at offset (2, 26); other platforms use
		// 314 pixels at (8, 24).
		if (PlatformInfo.isWindows || PlatformInfo.isLinux) {
			panel.setPreferredSize(new Dimension(326, (int) panel.getPreferredSize().getHeight()));
			offsetX = 2;
			offsetY = 26;
		} else {
			panel.setPreferredSize(new Dimension(314, (int) panel.getPreferredSize().getHeight()));
			offsetX = 8;
			offsetY = 24;
		}
		Point location = new Point(offsetX, offsetY);
		// Converted in place from button coordinates to screen coordinates, so the pop-up opens
		// just below the button.
		SwingUtilities.convertPointToScreen(location, settingsButton);
		PopupFrame popup = 
			new PopupFrame(panel, location);

		// The manager records this panel as the open one, which the settings toggle in
		// actionPerformed relies on.
		manager.showPanel(popup, this);
	}

	public final void setProgressIndeterminate(long prog, long total, boolean uploading) {
		// Progress arrives from transfer threads, so updates are posted to the Swing event thread.
		SwingUtilities.invokeLater(new ProgressUpdater(this, total, prog));
	}

	public final void setProgress(long prog, long max) {
		SwingUtilities.invokeLater(new ProgressUpdater(this, max, prog));
	}

	private void setBusy(boolean busy) {
		// The tracker is reset at once; the card switch waits for the event thread.
		restartEstimate();
		SwingUtilities.invokeLater(new StatusSwitcher(this, busy));
	}

	public final void restartEstimate() {
		transferTracker = new ProgressEstimator();
	}

	public void bytesTransferred(CopyStreamEvent event) {
		if (event != null) {
			bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(),
					event.getStreamSize());
		}
	}

	/**
	 * Logs once each time progress enters a new 10% band. With streamSize 1000, lastBytes 250
	 * gives band 2 and 310 gives band 3, so "30%" is logged. A jump over several bands logs only
	 * the last.
	 */
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		setProgress(totalBytesTransferred, streamSize);
		int lastMarker = (int) ((lastBytes / (float) streamSize) * 10f);
		int currentMarker = (int) ((totalBytesTransferred / (float) streamSize) * 10f);
		if (currentMarker > lastMarker) {
			LOG.info("Transferred " + currentMarker * 10 + "% ("
					+ DesktopEncoder.logStampFormat.format(new Date()) + ")");
		}
		lastBytes = totalBytesTransferred;
	}

	/**
	 * @param progress 0 - 1f, fraction complete
	 */
	public final void onProgress(float progress) {
		// Scales the fraction to percent: 0.42 becomes setProgress(42, 100).
		setProgress((int) (100 * progress), 100);
	}

	public final void onSelectionChanged() {
		// Each user toggle saves the selected company ids into the profile.
		this.host.getProfile().setSelectedCompanyIds(Settings.toCompanyIdArray(networkCombo.getSelections()));
		updateTooltip();
	}

	// Explains that the chosen quality needs a higher subscription plan and links to upgrade information.
	JPanel createUpgradePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JLabel message = new JLabel("<html>This quality setting is not supported by your subscription<br>plan. Click the link below to learn how to upgrade.<br></html>");
		JPanel messageRow = new JPanel();
		messageRow.setLayout(new BoxLayout(messageRow, BoxLayout.X_AXIS));
		messageRow.add(Box.createHorizontalGlue());
		messageRow.add(message);
		messageRow.add(Box.createHorizontalGlue());
		JLabel link = new JLabel("<html><a href=\"\">Learn more about upgrading to higher quality uploads!</a></html>");
		link.addMouseListener(new UpgradeLinkListener(this));
		JPanel linkRow = new JPanel();
		linkRow.setLayout(new BoxLayout(linkRow, BoxLayout.X_AXIS));
		linkRow.add(Box.createHorizontalGlue());
		linkRow.add(link);
		linkRow.add(Box.createHorizontalGlue());
		panel.add(messageRow);
		panel.add(Box.createVerticalStrut(8));
		panel.add(linkRow);
		return panel;
	}
}
