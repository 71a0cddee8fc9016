package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.ui.QueueItemPanel;
import com.ellavex.ui.QueuePanel;
import com.ellavex.ui.error.UnsupportedFormatPanel;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.Test;

/** Issue 5, job 1: adding local videos by the Add... button, by dropping and as an argument. */
public class AddTest {

	@Test
	public void videosAreQueuedAndOtherFilesRefused() throws Exception {
		App.newHome();
		File argument = App.media("argument", ".mov", "-t", "1");
		File chosen = App.media("chosen", ".mov", "-t", "1");
		File dropped = App.media("dropped", ".mov", "-t", "1");
		File text = new File(App.MEDIA, "notes.txt");
		Files.write(text.toPath(), "not media".getBytes());

		App.startSignedIn("user@example.com", "secret1", argument.getPath());
		App.waitFor("the argument's row", () -> App.rows().size() == 1);

		App.click(App.button(App.frame(), "Add..."));
		JDialog chooser = App.dialog(JFileChooser.class);
		App.onEdt(() -> {
			JFileChooser fc = App.find(chooser, JFileChooser.class, c -> true);
			fc.setSelectedFile(chosen);
			fc.approveSelection();
		});
		App.waitFor("the chosen file's row", () -> App.rows().size() == 2);

		QueuePanel queue = App.find(App.frame().getContentPane(), QueuePanel.class, q -> true);
		App.onEdt(() -> queue.drop(new Drop(queue, dropped)));
		App.waitFor("the dropped file's row", () -> App.rows().size() == 3);

		QueueItemPanel row = App.rows().get(2);
		assertEquals("Ready to process", App.status(row));
		assertEquals(dropped.getName().replace(".mov", ""), App.find(row, javax.swing.JButton.class, b -> b.getText().length() > 0).getText());
		String tip = App.find(row, javax.swing.JButton.class, b -> b.getText().length() > 0).getToolTipText();
		assertTrue(tip, tip.contains("Quality: Free (Stream Only)") && tip.contains("Forty News"));

		javax.swing.SwingUtilities.invokeLater(() -> queue.drop(new Drop(queue, text))); // the notice is modal
		App.dialog(UnsupportedFormatPanel.class);
		assertEquals(3, App.rows().size());
	}

	/** A drop of a file list, as the desktop hands it over. */
	static final class Drop extends DropTargetDropEvent {
		private final File file;

		Drop(QueuePanel target, File file) {
			super(target.getDropTarget().getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
			this.file = file;
		}

		@Override
		public Transferable getTransferable() {
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return DataFlavor.javaFileListFlavor.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) {
					List<File> files = Arrays.asList(file);
					return files;
				}
			};
		}

		@Override
		public void acceptDrop(int dropAction) {
		}

		@Override
		public void rejectDrop() {
		}

		@Override
		public void dropComplete(boolean success) {
		}
	}
}
