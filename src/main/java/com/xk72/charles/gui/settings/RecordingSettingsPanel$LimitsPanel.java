/*
 * Recording limits page with three settings: a recording size limit in MB, an optional maximum
 * number of requests and an optional maximum number of WebSocket messages. setPanelConfiguration
 * fills the form and remembers whether each limit was on at load. preSave validates the fields
 * and, when a limit is newly switched on, shows a one-time warning. getPanelConfiguration then
 * writes the values back, using a sentinel for each limit that is switched off.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class RecordingSettingsPanel$LimitsPanel extends RecordingSettingsPanel$AbstractRecordingSettingsPanel
{
	private static final String LIMIT_TRANSACTIONS_KEY = "recording.limit.transactions";
	private static final String LIMIT_MESSAGES_KEY = "recording.limit.messages";
	final JCheckBox cbLimit = new JCheckBox("限制记录历史");
	/**
	 * Whether the request limit was on when the form was loaded. preSave uses it to warn only when
	 * the limit is being turned on.
	 */
	private boolean initialLimit = false;

	final JCheckBox cbLimitMessages = new JCheckBox("限制 WebSocket 事务历史记录");
	private boolean initialLimitMessages = false;
	private final JTextField fLimit = new JTextField(4);
	final JTextField fMaxTransactions = new JTextField(4);
	final JTextField fMaxMessages = new JTextField(4);
	final RecordingSettingsPanel panel;

	public RecordingSettingsPanel$LimitsPanel(final RecordingSettingsPanel parent)
	{
		super(parent, CharlesContext.getInstance().getBundle().getString("settings.recording.limits.name"));
		panel = parent;
		setHelp(CharlesContext.getInstance().getBundle().getString("settings.recording.limits.help"));

		cbLimit.addItemListener(new TransactionLimitToggleListener(this, parent));
		fMaxTransactions.setEnabled(cbLimit.isSelected());

		cbLimitMessages.addItemListener(new MessageLimitToggleListener(this, parent));
		fMaxMessages.setEnabled(cbLimitMessages.isSelected());

		JPanel general = new JPanel(new MigLayout("wrap,fill,ins 0", "[label][fill,grow]"));
		general.add(new JLabel("记录大小限制 (MB):"));
		general.add(fLimit);
		general.add(cbLimit, "span,align left");

		general.add(new EnableAwareJLabel("最大请求:", fMaxTransactions));
		general.add(fMaxTransactions);
		general.add(cbLimitMessages, "span,align left");
		general.add(new EnableAwareJLabel("最大消息:", fMaxMessages));
		general.add(fMaxMessages);

		add(general, "pushy 0");
	}

	public boolean preSave() throws SettingsException
	{
		// The request limit must be at least 1, because a stored 0 means no limit and is read back
		// that way on load.
		if (cbLimit.isSelected())
		{
			if (fMaxTransactions.getText().length() <= 0)
			{
				throw new SettingsException("最大请求", "值必须大于 0.");
			}

			int mt = prefToInt("最大请求", fMaxTransactions.getText());
			if (mt <= 0)
			{
				throw new SettingsException("最大请求", "值必须大于 0.");
			}

			// The warning appears only on the off-to-on change, and only if the configuration has
			// not recorded a warning for this key. The warning action gets the panel for whatever
			// follows the dialog.
			if (!initialLimit)
			{
				if (!CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(LIMIT_TRANSACTIONS_KEY))
				{
                    ExtendedJOptionPane.showMessageDialog(RecordingSettingsPanel$LimitsPanel.this,
						"记录限制意味着当达到限制时, 旧请求将自动从会话中清除.请确保限制设置得足够高, 以便您不会意外丢失数据.",
						"记录限制",
						JOptionPane.INFORMATION_MESSAGE,
						new TransactionLimitWarningAction(RecordingSettingsPanel$LimitsPanel.this));
				}
			}
		}

		// The result is discarded; this call only makes sure the size field parses before saving.
		prefToInt("记录大小限制", fLimit.getText());

		if (cbLimitMessages.isSelected())
		{
			if (fMaxMessages.getText().length() <= 0)
			{
				throw new SettingsException("WebSocket 最大消息", "值必须大于或等于 0.");
			}

			int mm = prefToInt("WebSocket 最大消息", fMaxMessages.getText());
			// Zero is accepted for messages, unlike requests, because the no-limit sentinel for
			// messages is -1.
			if (mm < 0)
			{
				throw new SettingsException("WebSocket 最大消息", "值必须大于或等于 0.");
			}

			if (!initialLimitMessages)
			{
				if (!CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().alreadyWarned(LIMIT_MESSAGES_KEY))
				{
					ExtendedJOptionPane.showMessageDialog(RecordingSettingsPanel$LimitsPanel.this,
                            "WebSocket事务限制意味着在达到限制时旧的WebSocket消息将自动从事务中清除. 请确保限制设置得足够高,以免意外丢失数据.",
							"记录限制",
							JOptionPane.INFORMATION_MESSAGE, new MessageLimitWarningAction(RecordingSettingsPanel$LimitsPanel.this));
				}
			}
		}

		return true;
	}

	protected void getPanelConfiguration(RecordingConfiguration config)
	{
		config.setLimit(prefToIntSafe(fLimit.getText()));

		if (cbLimit.isSelected() && fMaxTransactions.getText().length() > 0)
		{
			config.setMaxTransactions(prefToIntSafe(fMaxTransactions.getText()));
		}
		else
		{
			// A stored 0 is the no-limit value for requests; setPanelConfiguration treats only
			// values above 0 as limited.
			config.setMaxTransactions(0);
		}

		if (cbLimitMessages.isSelected() && fMaxMessages.getText().length() > 0)
		{
			config.setMaxWebSocketMessages(prefToIntSafe(fMaxMessages.getText()));
		}
		else
		{
			// A stored -1 is the no-limit value for messages; for example, a stored 0 loads as
			// limited with an empty message history allowed.
			config.setMaxWebSocketMessages(-1);
		}
	}

	protected void setPanelConfiguration(RecordingConfiguration config)
	{
		// Messages count as limited for any value of 0 or more, and requests only for values above
		// 0. These match the sentinels written in getPanelConfiguration.
		initialLimitMessages = config.getMaxWebSocketMessages() >= 0;
		cbLimitMessages.setSelected(initialLimitMessages);
		fMaxMessages.setText(initialLimitMessages ? String.valueOf(config.getMaxWebSocketMessages()) : "");

		fLimit.setText(String.valueOf(config.getLimit()));

		initialLimit = config.getMaxTransactions() > 0;
		cbLimit.setSelected(initialLimit);
		fMaxTransactions.setText(initialLimit ? String.valueOf(config.getMaxTransactions()) : "");
	}
}
