package com.ellavex.ui;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.VideoJob;
import com.ellavex.net.Browser;
import com.ellavex.net.WebServiceRest;
import com.ellavex.platform.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The main frame of the encoder.
 * 
 */
public class MainFrame extends JFrame implements AdjustmentListener {

	private static final Color DEFAULT_BACKGROUND = new Color(210, 210, 210);

	private JButton startButton;
	private JButton optionsButton;
	private JButton addButton;
	private JButton homeButton;
	private JLabel statusLabel;
	private JPanel contentPanel;
	private JPanel progressPanel;
	JProgressBar progressBar;
	JScrollPane scrollPane;
	QueuePanel canvas;

	private QueueManager callback;

	/**
	 * Gates the buttons in setRunning. It starts false, so controls stay disabled until
	 * enableControls runs.
	 */
	private boolean enabled;
	private boolean newVersionAvailable;
	private boolean groupingOn;

	/**
	 * Read once at class load. Centring uses this size, not the screen size at the time the frame
	 * is shown.
	 */
	private static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	private static ImageIcon icon = new ImageIcon(DesktopEncoder.class.getResource("streamami.png"));
	private static DecimalFormat formatter = new DecimalFormat("0.00%");
	private static Logger logger = Logger.getLogger(MainFrame.class);

	/**
	 * Builds and shows the frame; the other methods use the fields it sets. The action listener
	 * must also be a QueueContext, WindowListener and ComponentListener, or the casts below throw
	 * ClassCastException.
	 */
	public final void initialize(ActionListener actionListener, FileDropHandler dropHandler, MouseListener mouseListener,
			QueueManager callback) {
		this.callback = callback;
		addButton = new JButton("Add...");
		addButton.addActionListener(actionListener);
		// Unbounded width with fixed height lets the buttons share the row's width without growing
		// taller.
		addButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, addButton.getPreferredSize().height));
		optionsButton = new JButton("Options...");
		optionsButton.addActionListener(actionListener);
		optionsButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, optionsButton.getPreferredSize().height));
		homeButton = new JButton("uploader.example");
		homeButton.addActionListener(actionListener);
		homeButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, homeButton.getPreferredSize().height));
		final JButton helpButton = new JButton("Help");
		helpButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, helpButton.getPreferredSize().height));
		final JPanel buttonFlow = new JPanel();
		buttonFlow.setLayout(new BoxLayout(buttonFlow, BoxLayout.X_AXIS));
		buttonFlow.add(addButton);
		// Button gaps are added only on Windows and Linux. Elsewhere the buttons sit edge to edge.
		if (PlatformInfo.isWindows || PlatformInfo.isLinux) {
			buttonFlow.add(Box.createHorizontalStrut(6));
		}
		buttonFlow.add(optionsButton);
		if (PlatformInfo.isWindows || PlatformInfo.isLinux) {
			buttonFlow.add(Box.createHorizontalStrut(6));
		}
		buttonFlow.add(homeButton);

		statusLabel = new JLabel();
		statusLabel.setFont(statusLabel.getFont().deriveFont(11f));
		statusLabel.addMouseListener(mouseListener);
		// Needs statusLabel to exist. It also clears the new-version flag.
		showHelpText();

		final JPanel statusFlow = new JPanel();
		statusFlow.setLayout(new BoxLayout(statusFlow, BoxLayout.X_AXIS));
		if (PlatformInfo.isMac) {
			statusFlow.add(Box.createHorizontalStrut(10));
		} else {
			statusFlow.add(Box.createHorizontalStrut(2));
		}
		statusFlow.add(statusLabel);
		statusFlow.add(Box.createHorizontalGlue());

		final JPanel controlsFlow1 = new JPanel();
		controlsFlow1.setLayout(new BoxLayout(controlsFlow1, BoxLayout.Y_AXIS));
		controlsFlow1.add(Box.createVerticalGlue());
		controlsFlow1.add(statusFlow);
		controlsFlow1.add(Box.createVerticalStrut(6));
		controlsFlow1.add(buttonFlow);
		controlsFlow1.add(Box.createVerticalGlue());
		// Pinning minimum and maximum to the preferred size keeps this column from stretching
		// inside buttonFlow2.
		controlsFlow1.setMinimumSize(controlsFlow1.getPreferredSize());
		controlsFlow1.setMaximumSize(controlsFlow1.getPreferredSize());

		startButton = new JButton("Start");
		startButton.addActionListener(actionListener);
		// Start uses a font 6 points larger than the default and is 8 pixels taller than its
		// preferred height.
		startButton.setFont(startButton.getFont().deriveFont(startButton.getFont().getSize2D() + 6));
		startButton.setPreferredSize(new Dimension(startButton.getPreferredSize().width, startButton.getPreferredSize().height + 8));
		startButton.setMinimumSize(startButton.getPreferredSize());
		startButton.setMaximumSize(startButton.getPreferredSize());

		final JPanel controlsFlow2 = new JPanel();
		controlsFlow2.setLayout(new BoxLayout(controlsFlow2, BoxLayout.Y_AXIS));
		controlsFlow2.add(Box.createVerticalGlue());
		controlsFlow2.add(startButton);
		controlsFlow2.add(Box.createVerticalGlue());

		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressPanel = new JPanel(new BorderLayout());
		progressPanel.add(progressBar, BorderLayout.CENTER);

		final JPanel progressFlow = new JPanel();
		progressFlow.setLayout(new BoxLayout(progressFlow, BoxLayout.Y_AXIS));
		// Height is fixed at 30 pixels. The width takes whatever the surrounding glue leaves.
		progressFlow.setPreferredSize(new Dimension(progressFlow.getPreferredSize().width, 30));
		progressFlow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		progressFlow.setMinimumSize(new Dimension(progressFlow.getPreferredSize().width, 30));
		progressFlow.add(Box.createVerticalGlue());
		progressFlow.add(progressPanel);
		progressFlow.add(Box.createVerticalGlue());

		final JPanel buttonFlow2 = new JPanel();
		buttonFlow2.setLayout(new BoxLayout(buttonFlow2, BoxLayout.X_AXIS));
		buttonFlow2.add(Box.createHorizontalStrut(8));
		buttonFlow2.add(controlsFlow1);
		buttonFlow2.add(Box.createHorizontalGlue());
		buttonFlow2.add(Box.createHorizontalStrut(6));
		buttonFlow2.add(progressFlow);
		buttonFlow2.add(Box.createHorizontalStrut(6));
		buttonFlow2.add(Box.createHorizontalGlue());
		buttonFlow2.add(controlsFlow2);
		buttonFlow2.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 8));

		canvas = new QueuePanel(dropHandler, callback, (QueueContext) actionListener);
		// The canvas serves as its own drop listener.
		canvas.setDropTarget(new DropTarget(canvas, DnDConstants.ACTION_COPY_OR_MOVE, canvas, true));
		scrollPane = new JScrollPane(canvas);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		// The scroll pane is fixed at QueuePanel.DEFAULT_SIZE. With pack and setResizable(false),
		// this fixes the window size.
		scrollPane.setPreferredSize(QueuePanel.DEFAULT_SIZE);
		scrollPane.setMinimumSize(scrollPane.getPreferredSize());
		scrollPane.setMaximumSize(scrollPane.getPreferredSize());
		// Every scroll-bar move reaches adjustmentValueChanged, which closes the popup.
		scrollPane.getVerticalScrollBar().addAdjustmentListener(this);

		final JPanel canvasPanel = new JPanel();
		canvasPanel.setLayout(new BorderLayout());
		canvasPanel.add(scrollPane, BorderLayout.CENTER);
		canvasPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		//----------------------------------------------------------------------
		//Assemble all the panels together

		contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.add(canvasPanel);
		contentPanel.add(buttonFlow2);
		contentPanel.setDoubleBuffered(true);

		//----------------------------------------------------------------------
		//Frame

		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		addWindowListener((WindowListener) actionListener);
		addComponentListener((ComponentListener) actionListener);
		setContentPane(contentPanel);
		setResizable(false);

		setTitle("Sample Uploader" + (WebServiceRest.devMode ? " (DEV)" : ""));
		pack();
		// Centres the frame. For a 1920x1080 screen and a 600x400 frame, the corner lands at (660,
		// 340).
		setLocation(screenSize.width / 2 - getSize().width / 2, screenSize.height / 2 - getSize().height / 2);
		setIconImage(icon.getImage());
		// Needs the buttons and canvas above. With enabled still false, this disables Add, Options
		// and Start.
		setRunning(0, false);

		setVisible(true);
		addButton.requestFocus();
	}

	/**
	 * Callable from any thread; the title is set later on the event thread.
	 */
	public final void updateTitle(String title, boolean loggedIn, boolean devBuild) {
		SwingUtilities.invokeLater(new TitleUpdater(this, title, loggedIn, devBuild));
	}

	/**
	 * The scroll to the bottom is queued on the event thread to run after this call returns.
	 */
	public final void addEntry(VideoJob item, QueueContext context) {
		canvas.addItem(item, context);
		SwingUtilities.invokeLater(new ScrollToBottom(this));
	}

	/**
	 * Does nothing until initialize has created the canvas.
	 */
	public final void removeEntry(VideoJob item) {
		if (canvas != null) {
			canvas.removeItem(item);
			SwingUtilities.invokeLater(new LayoutRefresher(this));
		}
	}

	/**
	 * While running, Stop is enabled whenever controls are, and Options is disabled. While
	 * stopped, Start also needs availableCount above zero. The action command tells the listener
	 * which state applies.
	 */
	public final void setRunning(int availableCount, boolean isRunning) {
		optionsButton.setEnabled((!isRunning) && enabled);
		startButton.setEnabled(enabled);
		addButton.setEnabled(enabled);
		logger.info("-> isRunning=" + isRunning);
		if (isRunning) {
			logger.debug("-> Running...");
			startButton.setText("Stop");
			startButton.setForeground(Color.DARK_GRAY);
			startButton.setActionCommand("Stop");
			startButton.setEnabled(enabled);
		} else {
			logger.debug("-> Stopping...");
			startButton.setText("Start");
			startButton.setForeground(Color.BLACK);
			startButton.setActionCommand("Start");
			startButton.setEnabled(enabled && availableCount > 0);
		}
		// Progress shows whenever the canvas holds any item, running or not.
		canvas.setShowingProgress(canvas.getItemCount() != 0);
	}

	public final void enableControls(boolean isEnabled) {
		enabled = true;
	}

	public final void showUnsupportedFormat() {
		canvas.showUnsupportedFormat();
	}

	public final void showNewVersionNotice() {
		newVersionAvailable = true;
		statusLabel.setText("<html><strong><a href=\"\">A new version is available. &nbsp;Click here to download!</a></strong></html>");
		statusLabel.setEnabled(true);
	}

	/**
	 * Sets the stored state to off as well as the label.
	 */
	public final void showGroupingOffNotice() {
		statusLabel.setText("<html><a href=\"\" style='color:grey'>Grouping is OFF</a></strong></html>");
		groupingOn = false;
		statusLabel.setEnabled(true);
	}

	/**
	 * Shows the current grouping state in a disabled label without changing it.
	 */
	public final void showGroupingStatus() {
		if (groupingOn) {
			statusLabel.setText("<html><a href=\"\" style='color:silver'>Grouping is ON</a></strong></html>");
		} else {
			statusLabel.setText("<html><a href=\"\" style='color:silver'>Grouping is OFF</a></strong></html>");
		}
		statusLabel.setEnabled(false);
	}

	public final void showHelpText() {
		newVersionAvailable = false;
		statusLabel.setText("<html><a href=\"\">What kinds of video can <em>Sample Uploader</em> send?</a></html>");
	}

	/**
	 * Clears opacity on the component and on every JComponent below it. A null component is
	 * ignored. Non-Swing children and their subtrees are left unchanged.
	 */
	public static void makeTransparent(JComponent component) {
		if (component == null) {
			return;
		} else {
			component.setOpaque(false);
		}
		Component[] children = component.getComponents();
		if (children != null && children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] instanceof JComponent) {
					makeTransparent((JComponent) children[i]);
				}
			}
		}
	}

	public final void setProgressVisible(boolean isVisible) {
		SwingUtilities.invokeLater(new ProgressVisibility(this, false));
	}

	public final Component getStatusLabel() {
		return statusLabel;
	}

	/**
	 * With false, this acts as the status link: it opens the download page if a new version was
	 * announced, otherwise the formats page, and returns false. With true, it flips grouping and
	 * returns the new state.
	 */
	public final boolean toggleGrouping(boolean switchNotChange) {
		boolean groupingEnabled = false;
		if (!switchNotChange) {
			if (newVersionAvailable) {
				Browser.openUrl("http://uploader.example/-/download/");
			} else {
				Browser.openUrl("http://uploader.example/-/formats/");
			}
		} else {
			if (groupingOn) {
				groupingOn = false;
				statusLabel.setText("<html><a href=\"\" style='color:grey'>Grouping is OFF</a></strong></html>");
			} else {
				groupingOn = true;
				statusLabel.setText("<html><a href=\"\" style='color:green'>Grouping is ON</a></strong></html>");
			}
			groupingEnabled = groupingOn;
		}
		return groupingEnabled;
	}

	public final void loadLogo(String logoUrl) {
		canvas.loadLogo(logoUrl);
		canvas.repaint();
	}

	/**
	 * Gives the part of the canvas now visible in the viewport, in canvas coordinates.
	 */
	public final Rectangle getVisibleRect() {
		return scrollPane.getViewport().getViewRect();
	}

	/**
	 * Moves made by ScrollToBottom also close the popup.
	 */
	public void adjustmentValueChanged(AdjustmentEvent event) {
		callback.closePopup();
	}

	public final void showProxyError() {
		canvas.showProxyError();
	}
}
