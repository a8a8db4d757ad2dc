/*
 * Builds the throttling form: ten text fields, a preset combo and add and remove preset buttons in
 * one MigLayout panel. setSetting pushes a ThrottleSetting into the fields, and getSetting parses
 * them back through the owner's range-checked converters. updatePresetSelection then selects the
 * preset the owner finds for the parsed values, or clears the selection. The shared updatingFields
 * flag keeps that matching from running again while this class is changing fields or the
 * selection. updateButtons enables add or remove depending on whether the selection is a user
 * preset, a built-in one, or none.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration.PermanentThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottlePreset;
import com.xk72.charles.config.ThrottlingConfiguration.ThrottleSetting;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.EnableAwareJPanel;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class ThrottleConfigurationForm
{
	final ThrottleSettingsPanel owner;
	private final JPanel panel;                                    
	/**
	 * True while this form is writing fields or changing the combo selection; it is
	 * package-visible so other classes in this package can check it.
	 */
	boolean updatingFields;
	private final JButton removePresetButton;
	final JButton addPresetButton;
	private final JTextField bandwidthDownField; 
	private final JTextField bandwidthUpField;
	private final JTextField utilisationDownField;                                         
	private final JTextField utilisationUpField;
	private final JTextField latencyField;
	private final JTextField stabilityField;
	private final JTextField mtuField;
	private final JTextField lowQualityField;
	private final JTextField highQualityField;                                                
	private final JTextField reliabilityField;
	final JComboBox<ThrottlePreset> presetCombo;                

	public ThrottleConfigurationForm(final ThrottleSettingsPanel owner)
	{
		this.owner = owner;

		bandwidthDownField = new JTextField(7);
		bandwidthUpField = new JTextField(7);

		utilisationDownField = new JTextField(7);                        
		utilisationUpField = new JTextField(7);                                                

		latencyField = new JTextField(7);
		stabilityField = new JTextField(7);
		mtuField = new JTextField(7);

		lowQualityField = new JTextField(3);                     
		highQualityField = new JTextField(3);

		reliabilityField = new JTextField(7);

		presetCombo = new JComboBox<ThrottlePreset>();                        
		presetCombo.addItemListener(new PresetItemListener(this, owner));

		ThrottleFieldChangeListener fieldListener = new ThrottleFieldChangeListener(this, owner);

		bandwidthDownField.getDocument().addDocumentListener(fieldListener);                        
		utilisationDownField.getDocument().addDocumentListener(fieldListener);
		bandwidthUpField.getDocument().addDocumentListener(fieldListener);
		utilisationUpField.getDocument().addDocumentListener(fieldListener);
		latencyField.getDocument().addDocumentListener(fieldListener);
		reliabilityField.getDocument().addDocumentListener(fieldListener);
		mtuField.getDocument().addDocumentListener(fieldListener);
		stabilityField.getDocument().addDocumentListener(fieldListener);
		lowQualityField.getDocument().addDocumentListener(fieldListener);
		highQualityField.getDocument().addDocumentListener(fieldListener);

		addPresetButton = new JButton("添加预设");
		addPresetButton.addActionListener(new AddPresetAction(this, owner));

		removePresetButton = new JButton("删除预设");
		removePresetButton.addActionListener(new RemovePresetListener(this, owner));                

		// Three columns: a label column and two fill columns that hold the download and upload
		// values side by side, with wrap starting a new row once all three are used.
		panel = new EnableAwareJPanel(new MigLayout("wrap,fillx,ins 0", "[label][fill][fill]"));

		EnableAwareJLabel presetLabel = new EnableAwareJLabel("限流预设:", presetCombo);

		presetLabel.setToolTipText("根据预设连接特性设置节流配置.");

		panel.add(presetLabel);
		panel.add(presetCombo, "span");

		// skip leaves the label column empty so the two headings sit above the download and upload
		// fields.
		panel.add(new EnableAwareJLabel("下载", bandwidthDownField), "skip");
		panel.add(new EnableAwareJLabel("上传", bandwidthUpField));
		panel.add(new EnableAwareJLabel("带宽 (kbps):", bandwidthDownField));
		panel.add(bandwidthDownField);
		panel.add(bandwidthUpField);
		panel.add(new EnableAwareJLabel("利用率 (%):", utilisationDownField));
		panel.add(utilisationDownField);                        
		panel.add(utilisationUpField);                        
		panel.add(new EnableAwareJLabel("往返延迟 (ms):", latencyField));
		// Single-value rows use wrap to end the row after the first value column.
		panel.add(latencyField, "wrap");                                                
		panel.add(new EnableAwareJLabel("MTU (bytes):", mtuField));
		panel.add(mtuField, "wrap");
		panel.add(new EnableAwareJLabel("可靠性 (%):", "连接完全失败的可能性", reliabilityField));
		panel.add(reliabilityField, "wrap");                        

		panel.add(new EnableAwareJLabel("稳定性 (%):", "连接不稳定的可能性", stabilityField));
		panel.add(stabilityField, "wrap");                        
		panel.add(new EnableAwareJLabel("不稳定质量 (%):", "不稳定连接的质量范围", lowQualityField));
		// split 2 puts the low and high quality fields together in one cell, which is why they
		// were given only three columns each.
		panel.add(lowQualityField, "split 2");                        
		panel.add(highQualityField, "wrap");                        
		// Both buttons share one centred cell spanning the whole row.
		panel.add(addPresetButton, "split 2, span, center, wmin button");
		panel.add(removePresetButton, "wmin button");

		// With the combo still empty nothing is selected, so if the panel is enabled, add starts
		// enabled and remove disabled.
		updateButtons();
	}

	public final void loadPresets()
	{
		// Clears user presets as well, so afterwards only the built-in PRESETS remain. The row
		// count is set to the item count here and in addPreset and removePreset so the drop-down
		// lists every entry without scrolling.
		presetCombo.removeAllItems();

		for (PermanentThrottlePreset throttleSetting : ThrottlingConfiguration.PRESETS)
		{
			presetCombo.addItem(throttleSetting);
		}

		presetCombo.setMaximumRowCount(presetCombo.getItemCount());            
	}

	public final void addPreset(ThrottlePreset presetThrottleSetting)
	{
		presetCombo.addItem(presetThrottleSetting);
		presetCombo.setMaximumRowCount(presetCombo.getItemCount());
	}              

	public final void removePreset(Object preset)
	{
		presetCombo.removeItem(preset);
		presetCombo.setMaximumRowCount(presetCombo.getItemCount());
	}

	public final JPanel getPanel()
	{
		return panel;
	}

	public final void setSetting(ThrottleSetting setting)
	{
		// With the flag set, updatePresetSelection does nothing if reached while the ten fields
		// change; it runs once after the finally, against all the new values.
		updatingFields = true;

		try
		{
			bandwidthDownField.setText(owner.formatNumber(setting.getBandwidthDown()));
			bandwidthUpField.setText(owner.formatNumber(setting.getBandwidthUp()));
			utilisationDownField.setText(setting.getUtilisationDown() + "");
			utilisationUpField.setText(setting.getUtilisationUp() + "");
			latencyField.setText(setting.getLatency() + "");
			reliabilityField.setText(setting.getReliability() + "");
			mtuField.setText(setting.getMtu() + "");
			stabilityField.setText(setting.getStability() + "");
			lowQualityField.setText(setting.getLowQuality() + "");
			highQualityField.setText(setting.getHighQuality() + "");
		}
		finally
		{
			updatingFields = false;
		}

		updatePresetSelection();
	}

	private void fillFields(ThrottleSetting setting)
	{
		// Same writes as setSetting but with updatingFields left as it is and no preset matching
		// afterwards.
		bandwidthDownField.setText(owner.formatNumber(setting.getBandwidthDown()));
		bandwidthUpField.setText(owner.formatNumber(setting.getBandwidthUp()));
		utilisationDownField.setText(setting.getUtilisationDown() + "");
		utilisationUpField.setText(setting.getUtilisationUp() + "");
		latencyField.setText(setting.getLatency() + "");
		reliabilityField.setText(setting.getReliability() + "");
		mtuField.setText(setting.getMtu() + "");
		stabilityField.setText(setting.getStability() + "");
		lowQualityField.setText(setting.getLowQuality() + "");
		highQualityField.setText(setting.getHighQuality() + "");                
	}

	public final ThrottleSetting getSetting() throws SettingsException
	{
		// A fresh object each time, so a SettingsException from writeSetting never hands a
		// half-filled setting to the caller.
		ThrottleSetting setting = new ThrottleSetting();

		writeSetting(setting);

		return setting;
	}

	final void writeSetting(ThrottleSetting setting) throws SettingsException
	{
		// Fields are parsed in this order and the first one that throws stops the rest, so the
		// setters before it have already run on the target. The percentages are passed the bounds
		// 0 and 100, and latency and MTU are passed 0 and Integer.MAX_VALUE.
		setting.setBandwidthDown(owner.prefToDouble("下载带宽", bandwidthDownField.getText(), true));
		setting.setBandwidthUp(owner.prefToDouble("上载带宽", bandwidthUpField.getText(), true));
		setting.setUtilisationDown(owner.prefToInt("下载利用率", utilisationDownField.getText(), 0, 100));
		setting.setUtilisationUp(owner.prefToInt("上传利用率", utilisationUpField.getText(), 0, 100));
		setting.setLatency(owner.prefToInt("延迟", latencyField.getText(), 0, Integer.MAX_VALUE));
		setting.setReliability(owner.prefToInt("可靠性", reliabilityField.getText(), 0, 100));
		setting.setMtu(owner.prefToInt("MTU", mtuField.getText(), 0, Integer.MAX_VALUE));
		setting.setStability(owner.prefToInt("稳定性", stabilityField.getText(), 0, 100));
		setting.setLowQuality(owner.prefToInt("低质量", lowQualityField.getText(), 0, 100));
		setting.setHighQuality(owner.prefToInt("高质量", highQualityField.getText(), 0, 100));
	}

	final void updateButtons()
	{
		// A disabled form keeps whatever button state it already has.
		if (!panel.isEnabled())
		{
			return;
		}

		Object selectedPreset = presetCombo.getSelectedItem();

		// A user preset (a ThrottlePreset that is not a PermanentThrottlePreset) can be removed; a
		// built-in one can be neither removed nor added again, so both buttons go off.
		if (selectedPreset instanceof ThrottlePreset)
		{
			if (selectedPreset instanceof PermanentThrottlePreset == false)
			{
				removePresetButton.setEnabled(true);
				addPresetButton.setEnabled(false);
			}
			else
			{
				removePresetButton.setEnabled(false);
				addPresetButton.setEnabled(false);
			}
		}
		else if (selectedPreset == null)
		{
			removePresetButton.setEnabled(false);
			addPresetButton.setEnabled(true);        
		}           
	}

	protected final void updatePresetSelection()
	{
		// Re-entry guard: while setSetting or this method holds the flag, a call that lands here
		// returns before another match starts.
		if (updatingFields)
		{
			return;
		}

		updatingFields = true;

		try
		{
			// Any invalid field makes getSetting throw, and the catch then clears the selection.
			ThrottleSetting setting = getSetting();

			ThrottlePreset matchingPreset = owner.findPreset(setting);

			if (matchingPreset != null)
			{
				presetCombo.setSelectedItem(matchingPreset);
			}
			else
			{
				presetCombo.setSelectedItem(null);
			}               
		}
		catch (SettingsException se)
		{
			presetCombo.setSelectedItem(null);
		}
		finally
		{
			updatingFields = false;
		}
	}
}
