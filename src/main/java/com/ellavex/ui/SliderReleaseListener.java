package com.ellavex.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JSlider;

import com.ellavex.model.Bitrate;

/**
 * SliderReleaseListener applies the quality picked on the slider when the mouse is released.
 */
final class SliderReleaseListener extends MouseAdapter {

	private QueueItemPanel panel;
	private Component parent;
	private JSlider slider;

	/**
	 * @param p The queue panel whose item takes the quality.
	 * @param parentComponent The component the upgrade notice is shown over
	 * @param s The quality slider
	 */
	SliderReleaseListener(QueueItemPanel p, Component parentComponent, JSlider s) {
		panel = p;
		parent = parentComponent;
		slider = s;
	}

	/**
	 * A quality the plan allows becomes the item's bitrate; any other shows the upgrade panel and
	 * leaves the item as it was.
	 */
	public final void mouseReleased(MouseEvent e) {
		if (!slider.isEnabled()) {
			return;
		}
		Bitrate selected = panel.host.getProfile().getProfiles()[panel.qualityIndex];
		if (selected.isSelected()) {
			panel.item.setHeight(selected.getBitrate());
			panel.updateTooltip();
		} else {
			JOptionPane.showMessageDialog(parent, panel.createUpgradePanel(), "", JOptionPane.PLAIN_MESSAGE, null);
		}
	}
}
