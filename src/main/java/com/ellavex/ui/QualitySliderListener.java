package com.ellavex.ui;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.ellavex.model.Bitrate;

/**
 * QualitySliderListener responds to changes of the quality slider. 
 * Updates the quality index and the label.
 */
final class QualitySliderListener implements ChangeListener {

	private JSlider slider;
	private JLabel label;
	private boolean grouping;
	private boolean audioSource;
	private QueueItemPanel panel;

	/**
	 * @param p The queue panel that owns this adjustment.
	 * @param s The slider whose value we're monitoring
	 * @param l The label whose value we change based on slider position
	 * @param group Whether in group mode
	 * @param audio Whether is audio-only item
	 */
	QualitySliderListener(QueueItemPanel p, JSlider s, JLabel l, boolean group, boolean audio) {
		panel = p;
		slider = s;
		label = l;
		grouping = group;
		audioSource = audio;
	}

	/**
	 * Stores the new index. In group mode a type 0 bitrate is replaced by the
	 * fallback index; audio-only items always use the fallback index.
	 */
	public final void stateChanged(ChangeEvent e) {

		Bitrate[] bitrates = panel.host.getProfile().getProfiles();
		int quality = slider.getValue();
		// The raw slider value goes to both panel and manager before any replacement, so the
		// manager keeps the index the user picked.
		panel.qualityIndex = quality;
		panel.manager.setQualityIndex(quality);
		Bitrate selectedRate = bitrates[panel.qualityIndex];
		label.setText(selectedRate.getLabel());

		// In group mode a type 0 bitrate is replaced by the fallback. Audio items always take the
		// non-group fallback.
		if (selectedRate.getBitrate() == 0 && grouping) {
			panel.qualityIndex = Bitrate.selectedIndex(bitrates, true);
			selectedRate = bitrates[panel.qualityIndex];
			label.setText(selectedRate.getLabel());
			label.setEnabled(true);
			// setValue fires stateChanged again with the fallback index. Setting an unchanged
			// value fires nothing, which ends the chain.
			slider.setValue(panel.qualityIndex);
		} else if (audioSource) {
			panel.qualityIndex = 
				Bitrate.selectedIndex(bitrates, false);
			selectedRate = bitrates[panel.qualityIndex];
			label.setText(selectedRate.getLabel());
			label.setEnabled(true);
			slider.setValue(panel.qualityIndex);
		} else {
			// Other bitrates only grey out the label when unavailable; the index is kept.
			boolean enabled = selectedRate.isSelected();
			label.setEnabled(enabled);
		}
		label.repaint();
	}
}
