package com.ellavex.ui;

import com.ellavex.DesktopEncoder;
import com.ellavex.model.VideoJob;
import com.ellavex.platform.PlatformInfo;
import com.ellavex.ui.error.ProxyErrorPanel;
import com.ellavex.ui.error.UnsupportedFormatPanel;
import com.ellavex.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * QueuePanel is the main ui panel for the upload queue. It draws a background image and an
 * optional logo at its bottom and lists the queued items.
 * 
 * QueuePanel is a file drop target, ie: files dropped on it are handed to the FileDropHandler (see
 * the DropTargetListener methods).
 */
public class QueuePanel extends JPanel implements DropTargetListener {

    private FileDropHandler controller;
    private QueueContext layoutState;

    private Image backgroundImage;
    private Image logoImage;
    private int logoWidth;
    private int logoHeight;

    public static final java.awt.Dimension DEFAULT_SIZE = new java.awt.Dimension(650, 225);
    /*
     * Private control UI
     */
    private JLabel statusLabel;
    private Component glue, strut;
    private QueueManager manager;

    /*
     * The list of files pending upload and related UI for the current queue.
     */
    private Vector items = new Vector();
    /**
     * Loaded once for all panels, from the resource next to DesktopEncoder.
     */
    private static URL backgroundUrl = DesktopEncoder.class.getResource("clouds.jpg");
    private static Logger log = Logger.getLogger(QueuePanel.class);

    /**
     * Construct and show the queue panel.
     * 
     * @param controller the handler for dropped files
     * @param manager the queue manager
     * @param layoutState supplies the visible bounds used for drawing
     */
    public QueuePanel(FileDropHandler controller, QueueManager manager, QueueContext layoutState) {
        this.controller = controller;
        this.manager = manager;
        this.layoutState = layoutState;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // status text
        statusLabel = new JLabel("Drag media here and press Start to send to ellavex.");
        statusLabel.setFont(statusLabel.getFont().deriveFont(15f));
        statusLabel.setForeground(Color.DARK_GRAY);

        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
        statusPanel.add(Box.createHorizontalGlue());
        statusPanel.add(statusLabel);
        statusPanel.add(Box.createHorizontalGlue());

        // The strut starts hidden; setShowingProgress swaps its visibility with the glue's.
        strut = Box.createVerticalStrut(8);
        strut.setVisible(false);
        glue = Box.createVerticalGlue();

        // add panels to the main layout
        add(strut);
        add(glue);
        add(statusPanel);
        add(Box.createVerticalGlue());

        // load the image
        try {
            backgroundImage = ImageIO.read(backgroundUrl);
        }
        catch (IOException e) {
            // A failed load is only logged.
            log.warn("QueuePanel: problem loading background image!");
        }

        MainFrame.makeTransparent(this);
    }

    // Maintain image background, draw at bottom of panel.
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        int width = backgroundImage.getWidth(null);
        int height = backgroundImage.getHeight(null);
        java.awt.Rectangle bounds = layoutState.getBounds();
        int panelHeight = getSize().height;
        // offset is how much taller the panel is than the visible bounds. The drawing y reduces to
        // bounds.y + bounds.height - imageHeight, so the image's bottom sits on the bottom of the
        // visible area. Example: bounds y 100, height 225, and an image 300 high are drawn at y
        // 25.
        int offset = panelHeight - bounds.height;

        // draw from the bottom
        g.drawImage(backgroundImage, 0, (panelHeight - height) - (offset - bounds.y), width, height,
                    null);

        // draw the logo
        if (logoImage != null) {
            // The logo sits 4 px in from the left and from the bottom of the visible area.
            g.drawImage(logoImage, 4, (panelHeight - logoHeight - 4) - (offset - bounds.y),
                        logoWidth, logoHeight, null);
        }
    }

    public final void addItem(VideoJob item, QueueContext layoutState) {
        // The panel gets the layoutState argument, not this panel's field.
        QueueItemPanel panel = new QueueItemPanel(item, layoutState, manager);

        // insert it after the last item panel
        Component[] components = getComponents();
        // idx stays 0 when there is no item panel, so the first item goes in at index 1, right
        // after the strut.
        int idx = 0;
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof QueueItemPanel) {
                idx = i;
            }
        }

        add(panel, idx + 1);
        panel.reset();
        items.add(panel);
        validate();
        repaint();
    }

    public final void removeItem(VideoJob item) {
        // The item's progress listener is cast to Component. It must be the panel added for this
        // item for both the layout and items to drop it.
        remove((Component) item.getProgressListener());
        items.remove(item.getProgressListener());
        validate();
        repaint();
    }

    public final void showUnsupportedFormat() {
        setCursor(Cursor.getDefaultCursor());
        JOptionPane.showMessageDialog(this, new UnsupportedFormatPanel(), "", JOptionPane.PLAIN_MESSAGE,
                                      null);
    }

    // --------------------------------------------------------------------------------------------
    // Drop Target methods
    // --------------------------------------------------------------------------------------------

    public void dragEnter(DropTargetDragEvent ev) {
        setCursor(DragSource.DefaultCopyDrop);
    }

    public void dragExit(DropTargetEvent e) {
        setCursor(Cursor.getDefaultCursor());
    }

    public void dropActionChanged(DropTargetDragEvent arg0) {}

    public void dragOver(DropTargetDragEvent arg0) {}

    /**
     * text/uri-list data has one URI per line. Empty lines are skipped by the tokenizer, lines
     * starting with "#" are comments, and URIs that File(URI) rejects are logged and skipped.
     */
    private static List parseUriList(String data) {
        List list = new ArrayList(1);
        StringTokenizer st = new StringTokenizer(data, "\r\n");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            if (s.startsWith("#")) {
                continue;
            }
            try {
                URI uri = new URI(s);
                File file = new File(uri);
                list.add(file);
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void drop(DropTargetDropEvent dtde) {
        try {
            // On Linux, a file list is tried first and a text/uri-list string second.
            if (PlatformInfo.isLinux) {
                Transferable tr = dtde.getTransferable();
                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                DataFlavor uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
                if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    java.util.List list = (java.util.List) tr.getTransferData(DataFlavor.javaFileListFlavor);
                    for (int i = 0; i < list.size(); i++) {
                        controller.handleFile((File) list.get(i));
                    }
                }
                else if (tr.isDataFlavorSupported(uriListFlavor)) {
                    String data = (String) tr.getTransferData(uriListFlavor);
                    java.util.List list = parseUriList(data);
                    for (int i = 0; i < list.size(); i++) {
                        controller.handleFile((File) list.get(i));
                    }
                }
                dtde.dropComplete(true);
            }
            else {
                Transferable tr = dtde.getTransferable();
                DataFlavor flavors[] = tr.getTransferDataFlavors();
                boolean handled = false;
                // Only the first file-list flavor is read. The drop is accepted just before
                // reading it and rejected when no such flavor exists.
                for (int i = 0; i < flavors.length; i++) {
                    if (flavors[i].isFlavorJavaFileListType()) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

                        // Get a useful list
                        List list = (List) tr.getTransferData(flavors[i]);
                        for (int k = 0; k < list.size(); k++) {
                            controller.handleFile((File) list.get(k));
                        }
                        handled = true;
                        break;
                    }
                }
                if (!handled) {

                    dtde.rejectDrop();
                }
                else {
                    dtde.dropComplete(true);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            dtde.rejectDrop();
        }
        // The cursor is reset whatever the outcome, including a rejected drop.
        setCursor(Cursor.getDefaultCursor());
    }

    // --------------------------------------------------------------------------------------------
    // UI methods
    // --------------------------------------------------------------------------------------------

    /**
     * Hides or shows the default queue ui.
     * 
     * @param visible true to hide
     */
    public final void setShowingProgress(boolean visible) {
        // true hides the status label and glue and shows the strut.
        statusLabel.setVisible(!visible);
        glue.setVisible(!visible);
        strut.setVisible(visible);
    }

    /**
     * Loads the branding logo image, or clears it when the url is null.
     * 
     * @param urlStr the logo image url
     */
    public final void loadLogo(String urlStr) {
        try {
            if (urlStr != null) {
                URL url = new URL(urlStr);
                // A blank file name leaves the current logo unchanged.
                String filename = Utilities.getUrlFileName(url, true);
                if (!StringUtils.isBlank(filename)) {
                    File logoFile = new File(DesktopEncoder.getDataDir(), filename);
                    // The downloaded logo is kept in the data dir and fetched only when it is not
                    // already there.
                    if (!logoFile.exists()) {
                        Utilities.downloadFile(url, logoFile);
                    }
                    logoImage = ImageIO.read(logoFile);
                    if (logoImage == null) {
                        throw new IOException("Not an image: " + logoFile);
                    }
                    int height = logoImage.getHeight(null);
                    int width = logoImage.getWidth(null);
                    double heightRatio, widthRatio;

                    // The longer side is scaled to 75 px, and the other by the same ratio.
                    // Example: 300x150 gives 75x38. A square image takes the width branch.
                    if (height > width) {
                        heightRatio = 75d / height;
                        logoWidth = (int) Math.round(width * heightRatio);
                        logoHeight = (int) Math.round(height * heightRatio);
                    }
                    else {
                        widthRatio = 75d / width;
                        logoWidth = (int) Math.round(width * widthRatio);
                        logoHeight = (int) Math.round(height * widthRatio);
                    }
                }
            }
            else {
                // A null url clears the logo. Download errors are only logged and keep any previous
                // logo; a file that is not an image clears it.
                logoImage = null;
            }
        }
        catch (MalformedURLException ue) {
            log.error("Could not download logo image!", ue);
        }
        catch (IOException ie) {
            log.error("Could not download logo image!", ie);
        }
    }

    /**
     * Shows the proxy error message panel.
     */
    public final void showProxyError() {
        JOptionPane.showMessageDialog(this, new ProxyErrorPanel(), "", JOptionPane.PLAIN_MESSAGE,
                                      null);
    }

    /**
     * Returns the number of items in the queue.
     * 
     * @return the queue item count
     */
    public final int getItemCount() {
        return items.size();
    }

}
