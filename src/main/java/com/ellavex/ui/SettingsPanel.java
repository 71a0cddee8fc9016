/*
 * Builds the settings form from a Settings snapshot and exposes the edited values through getters
 * that read the controls directly. The constructor creates titled sub-panels and stacks either the
 * network section alone or all sections, depending on hideNonProxy. It then copies saved values
 * into the controls and calls updateProxyFields and updateFolderLabel, so the placeholders and
 * folder text match that state. Login and log-folder clicks go to the caller's listener. Folder
 * and proxy clicks come back to actionPerformed, which dispatches on the action command.
 */
package com.ellavex.ui;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.Settings;
import com.ellavex.platform.PlatformInfo;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.tomahawk.XFileDialog;

/**
 * The settings panel shows the main application settings and lets the user edit them. Its initial
 * values are read from Settings.
 * 
 * @see com.ellavex.model.Settings
 */
public final class SettingsPanel extends JPanel implements ActionListener {

    private JCheckBox devServerBox, alwaysLogoutBox, proxyBox, enhancedUploadBox, interlaceBox,
            legacyBox;
    private JButton loginButton, logsButton, folderButton;
    /**
     * Package-private so HostFieldFocusListener and PortFieldFocusListener can swap placeholder
     * text and colour on these two fields.
     */
    JTextField serverField, portField;
    private JLabel folderLabel, enhancedLabel, interlaceLabel;
    /**
     * Current download folder; it is replaced only when a picker returns a selection.
     */
    private File folder;
    /**
     * Parent window for the Mac FileDialog and the Windows XFileDialog.
     */
    private JFrame frame;

    /**
     * The dev flag adds the Development section. The online flag only picks the login button's
     * first label.
     */
    public SettingsPanel(Settings settings, JFrame frame, ActionListener listener, boolean dev,
                         boolean online, boolean hideNonProxy) {
        this.frame = frame;

        // The label follows the online flag, but the command is always "Logout", so the listener
        // gets one command for both states.
        loginButton = new JButton(online ? "Logout" : "Log in");
        loginButton.setActionCommand("Logout");
        loginButton.addActionListener(listener);
        alwaysLogoutBox = new JCheckBox("Always logout when application closes");

        JPanel panelAuth = new JPanel();
        panelAuth.setLayout(new BoxLayout(panelAuth, BoxLayout.X_AXIS));
        panelAuth.add(Box.createHorizontalGlue());
        panelAuth.add(loginButton);
        panelAuth.add(Box.createHorizontalGlue());
        panelAuth.add(alwaysLogoutBox);
        panelAuth.add(Box.createHorizontalGlue());
        panelAuth.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                             "Authentication"));

        // With no action command set, the button's label "Select Folder..." is the command that
        // actionPerformed matches.
        folderButton = new JButton("Select Folder...");
        folderButton.addActionListener(this);
        folderLabel = new JLabel();
        JPanel panelDownload = new JPanel();
        panelDownload.setLayout(new BoxLayout(panelDownload, BoxLayout.X_AXIS));
        panelDownload.add(Box.createHorizontalGlue());
        panelDownload.add(folderButton);
        panelDownload.add(Box.createHorizontalGlue());
        panelDownload.add(folderLabel);
        panelDownload.add(Box.createHorizontalGlue());

        panelDownload.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                 "Downloading"));

        interlaceBox = new JCheckBox("Maintain interlacing");
        // actionPerformed has no branch for this box's command, so a click only changes its
        // checked state, which isInterlaced reads later.
        interlaceBox.addActionListener(this);
        interlaceLabel = new JLabel();

        JPanel panelInterlace = new JPanel();
        panelInterlace.setLayout(new BoxLayout(panelInterlace, BoxLayout.X_AXIS));
        Box.createGlue();
        panelInterlace.add(interlaceBox, 0.0f, 0);
        panelInterlace.add(interlaceBox);
        panelInterlace.add(Box.createGlue());
        panelInterlace.add(interlaceLabel);
        panelInterlace.add(Box.createGlue());

        panelInterlace.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                  "Interlacing"));

        enhancedUploadBox = new JCheckBox("Use Enhanced Upload (beta)");
        // As with the interlace box, a click only toggles the state that isEnhancedUpload reads.
        enhancedUploadBox.addActionListener(this);
        enhancedLabel = new JLabel();

        JPanel panelUpload = new JPanel();
        panelUpload.setLayout(new BoxLayout(panelUpload, BoxLayout.X_AXIS));
        Box.createGlue();
        panelUpload.add(enhancedUploadBox, 0.0f, 0);
        panelUpload.add(enhancedUploadBox);
        panelUpload.add(Box.createGlue());
        panelUpload.add(enhancedLabel);
        panelUpload.add(Box.createGlue());

        panelUpload.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                               "Enhanced Upload"));

        // Proxy

        serverField = new JTextField("Server", 12);
        serverField.addFocusListener(new HostFieldFocusListener(this));
        // Pinning maximum and minimum size to the preferred size stops BoxLayout from stretching
        // the field across the row.
        serverField.setMaximumSize(serverField.getPreferredSize());
        serverField.setMinimumSize(serverField.getPreferredSize());
        portField = new JTextField("Port", 5);
        // The placeholder handling for the port mirrors the host field, using the text "Port".
        portField.addFocusListener(new PortFieldFocusListener(this));
        portField.setMaximumSize(portField.getPreferredSize());
        portField.setMinimumSize(portField.getPreferredSize());
        proxyBox = new JCheckBox("Enable Web Traffic Proxy");
        // The box's label, "Enable Web Traffic Proxy", is its action command, so toggling it makes
        // actionPerformed re-run updateProxyFields.
        proxyBox.addActionListener(this);

        JPanel panelProxy = new JPanel();
        panelProxy.setLayout(new BoxLayout(panelProxy, BoxLayout.X_AXIS));
        panelProxy.add(Box.createHorizontalStrut(16));
        panelProxy.add(proxyBox);

        panelProxy.add(Box.createHorizontalGlue());

        panelProxy.add(serverField);
        panelProxy.add(Box.createHorizontalStrut(8));
        panelProxy.add(portField);
        panelProxy.add(Box.createHorizontalGlue());

        JPanel panelNetwork = new JPanel();
        panelNetwork.setLayout(new BoxLayout(panelNetwork, BoxLayout.Y_AXIS));
        panelNetwork.add(panelProxy);

        panelNetwork.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                                "Network"));

        devServerBox = new JCheckBox("Dev server");
        // Like the interlace box, these boxes only hold state for isDevServer and
        // isLegacyEncoding.
        devServerBox.addActionListener(this);

        legacyBox = new JCheckBox("Use Legacy Encoding");
        legacyBox.addActionListener(this);

        logsButton = new JButton("Open Logs Folder");
        // This goes to the caller's listener, which receives the command "Open Logs Folder".
        logsButton.addActionListener(listener);

        JPanel devPanel = new JPanel();
        devPanel.setLayout(new BoxLayout(devPanel, BoxLayout.X_AXIS));
        devPanel.add(Box.createHorizontalGlue());
        devPanel.add(Box.createHorizontalGlue());
        devPanel.add(devServerBox);
        devPanel.add(Box.createHorizontalGlue());
        devPanel.add(legacyBox);
        legacyBox.setToolTipText("Only recommended if usage of MP4 is causing capatability failures in 3rd party apps.");
        devPanel.add(Box.createHorizontalGlue());
        devPanel.add(logsButton);
        devPanel.add(Box.createHorizontalGlue());

        devPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                            "Development"));

        String version = "Version 5.2.2, " + DesktopEncoder.getBuildDate();
        JLabel versionLabel = new JLabel(version);
        // The version text is drawn two points smaller than the default label font.
        versionLabel.setFont(versionLabel.getFont().deriveFont(versionLabel.getFont().getSize2D()
                - 2f));
        JPanel versionPanel = new JPanel();
        versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.X_AXIS));
        versionPanel.add(Box.createHorizontalGlue());
        versionPanel.add(versionLabel);
        versionPanel.add(Box.createHorizontalGlue());

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // In proxy-only mode the download, interlacing, upload, authentication and version
        // sections are left out. Their controls still exist and still load saved values below.
        if (hideNonProxy) {
            add(panelNetwork);
            if (dev) {
                add(devPanel);
            }
        }
        else {
            add(panelDownload);
            add(panelInterlace);
            add(panelUpload);
            add(panelAuth);
            add(panelNetwork);
            if (dev) {
                add(devPanel);
            }
            // one extra for the version number
            add(Box.createVerticalStrut(8));
            add(versionPanel);
        }

        /*
         * Set initial values according to saved state.
         */
        devServerBox.setSelected(settings.isDev());

        // Settings must supply a non-null output folder, because new File(null) throws
        // NullPointerException.
        folder = new File(settings.getOutputFolder());

        alwaysLogoutBox.setSelected(settings.isAlwaysLogOut());
        proxyBox.setSelected(settings.isUseHttpsProxy());
        // These overwrite the initial field text; an empty saved host or port is turned into the
        // grey placeholder by updateProxyFields.
        serverField.setText(settings.getProxyHttpsHost());
        portField.setText(settings.getProxyHttpsPort());
        enhancedUploadBox.setSelected(settings.isEnhanced());
        interlaceBox.setSelected(settings.isInterlaced());
        legacyBox.setSelected(settings.isLegacy());

        // Runs after the saved values are set, so the enabled state and placeholder colours
        // reflect them.
        updateProxyFields();
        updateFolderLabel();
    }

    /**
     * Enables both fields only while the proxy box is checked. Empty or placeholder text becomes
     * the grey placeholder, and any other text is shown black.
     */
    private void updateProxyFields() {
        boolean proxyEnabled = proxyBox.isSelected();

        // update proxy field
        serverField.setEnabled(proxyEnabled);
        portField.setEnabled(proxyEnabled);
        // Because empty text is replaced, getServer returns "Host" and getPort returns "Port" when
        // the user has entered nothing.
        if (serverField.getText().length() == 0 || serverField.getText().equals("Host")) {
            serverField.setText("Host");
            serverField.setForeground(Color.LIGHT_GRAY);
        }
        else {
            serverField.setForeground(Color.BLACK);
        }
        if (portField.getText().length() == 0 || portField.getText().equals("Port")) {
            portField.setText("Port");
            portField.setForeground(Color.LIGHT_GRAY);
        }
        else {
            portField.setForeground(Color.BLACK);
        }
    }

    /**
     * Keeps the label short. For example, a 50-character path shows "..." followed by its last 35
     * characters, 38 characters in all, while paths of 35 characters or fewer show unchanged.
     */
    private void updateFolderLabel() {
        String folderStr = folder.toString();
        if (folderStr.length() > 35) {
            folderStr = "..." + folderStr.substring(folderStr.length() - 35);
        }
        folderLabel.setText(folderStr);
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Commands are the button and checkbox labels, so renaming a control's text changes what
        // matches here.
        String action = event.getActionCommand();
        if (action.equals("Select Folder...")) {
            // Show Folder selection dialog
            if (PlatformInfo.isMac) {
                // The Mac branch uses the native FileDialog, which blocks in setVisible until
                // closed. The apple.awt.fileDialogForDirectories property is true only while it is
                // open, so later FileDialogs go back to picking files.
                FileDialog fd = new FileDialog(frame, "Select File", FileDialog.LOAD);
                fd.setDirectory(folder.toString());
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                fd.setVisible(true);
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
                String selectedFile = fd.getFile();
                String directory = fd.getDirectory();

                // On cancel the file or directory is null and the previous folder is kept. On
                // success the chosen directory name is joined to its parent directory.
                if (selectedFile != null && directory != null) {
                    folder = new File(directory, selectedFile);
                }

            }
            else if (PlatformInfo.isWindows) {
                // The Windows branch uses XFileDialog's folder picker. A null or empty path means
                // no choice, and the dialog is disposed either way.
                XFileDialog.setTraceLevel(0);
                XFileDialog dlg = new XFileDialog(frame);
                dlg.setDirectory(folder.toString());
                String path = dlg.getFolder();

                if (path != null && path.length() > 0) {
                    folder = new File(path);
                }
                dlg.dispose();
            }
            else {

                // Other platforms use JFileChooser limited to directories. The folder changes only
                // on APPROVE_OPTION.
                JFileChooser fc = new JFileChooser(folder);
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                int returnVal = fc.showOpenDialog(this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    folder = fc.getSelectedFile();
                }
            }
            // Refreshed after every picker, even when the folder did not change.
            updateFolderLabel();
        }
        else if (action.equals("Enable Web Traffic Proxy")
                || action.equals("Enable File Transfer Proxy")) {
            updateProxyFields();
        }
    }

    /**
     * Updates the login button text.
     * 
     * @param loggedIn true if currently logged in
     */
    public final void setLoggedIn(boolean loggedIn) {
        // Only the label follows the login state; the command stays "Logout", matching the
        // constructor.
        String text = loggedIn ? "Logout" : "Log in";
        loginButton.setText(text);
        loginButton.setActionCommand("Logout");
    }

    public final boolean isEnhancedUpload() {
        return enhancedUploadBox.isSelected();
    }

    public final boolean isInterlaced() {
        return interlaceBox.isSelected();
    }

    public final boolean isAlwaysLogout() {
        return alwaysLogoutBox.isSelected();
    }

    public final boolean isProxyEnabled() {
        return proxyBox.isSelected();
    }

    /**
     * Returns the raw field text, including the "Host" placeholder when the field is empty.
     */
    public final String getServer() {
        return serverField.getText();
    }

    /**
     * Returns the raw field text, including the "Port" placeholder when the field is empty.
     */
    public final String getPort() {
        return portField.getText();
    }

    public final boolean isDevServer() {
        return devServerBox.isSelected();
    }

    /**
     * Returns the last folder picked in this panel, or the one loaded from Settings if none was
     * picked.
     */
    public final File getFolder() {
        return folder;
    }

    // test mode is always off
    public static boolean isTestMode() {
        return false;
    }

    public final boolean isLegacyEncoding() {
        return legacyBox.isSelected();
    }
}
