/*
 * Settings panel for the request and response viewers. The constructor copies the user interface
 * configuration into check boxes, two radio-button pairs and two unit combo boxes. save writes
 * every control back to the same configuration object and always returns true, so nothing changes
 * until it is called.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.PanelLayout;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ViewersSettingsPanel extends SettingsPanel
{
	private final JCheckBox bShowLineNumbers = new JCheckBox("显示行号");
	private final JCheckBox bLineWrap = new JCheckBox("换行");

	/**
	 * The structure and sequence buttons are grouped separately below, so each layout is chosen on
	 * its own; in each group the first button means layout 0 and the second layout 1.
	 */
	private final JRadioButton rSessionNavStructureHorizontal = new JRadioButton("完全");
	private final JRadioButton rSessionNavStructureVertical = new JRadioButton("宽阔");
	private final JRadioButton rSessionNavSequenceVertical = new JRadioButton("宽阔");

	private final JCheckBox bCombineHeadersAndBodyViewers = new JCheckBox("组合标头和正文查看器");
	private final JCheckBox bCombineRequestAndResponse = new JCheckBox("组合请求和响应");

	private final JComboBox<String> cTime;
	private final JComboBox<String> cSpeed;

	private final JRadioButton rSessionNavSequenceHorizontal = new JRadioButton("完全");

	public ViewersSettingsPanel() 
	{
		super("查看器");			

		UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

		bShowLineNumbers.setSelected(userInterfaceConfiguration.isShowLineNumbers());

		bLineWrap.setSelected(userInterfaceConfiguration.isLineWrap());

		ButtonGroup bGroupStructure = new ButtonGroup();
		bGroupStructure.add(rSessionNavStructureHorizontal);
		bGroupStructure.add(rSessionNavStructureVertical);
		// Only 0 or 1 selects a button. Any other stored value, such as 2, leaves both unselected,
		// and save then stores 1 because the first button is not selected.
		rSessionNavStructureHorizontal.setSelected(userInterfaceConfiguration.getSessionNavStructureLayout() == 0);
		rSessionNavStructureVertical.setSelected(userInterfaceConfiguration.getSessionNavStructureLayout() == 1);

		ButtonGroup bGroupSequence = new ButtonGroup();
		bGroupSequence.add(rSessionNavSequenceHorizontal);
		bGroupSequence.add(rSessionNavSequenceVertical);
		rSessionNavSequenceHorizontal.setSelected(userInterfaceConfiguration.getSessionNavSequenceLayout() == 0);
		rSessionNavSequenceVertical.setSelected(userInterfaceConfiguration.getSessionNavSequenceLayout() == 1);

		bCombineHeadersAndBodyViewers.setSelected(userInterfaceConfiguration.isCombineHeadersAndBody());

		bCombineRequestAndResponse.setSelected(userInterfaceConfiguration.isCombineRequestAndResponse());

		// The stored units are item indexes, so the order of the addItem calls fixes their
		// meaning. An index other than -1, 0 or 1 makes setSelectedIndex throw
		// IllegalArgumentException.
		cSpeed = new JComboBox<>();
		cSpeed.addItem("字节 / 秒");
		cSpeed.addItem("位 / 秒");
		cSpeed.setSelectedIndex(userInterfaceConfiguration.getUnitsSpeed());

		cTime = new JComboBox<>();
		cTime.addItem("分钟和秒");
		cTime.addItem("毫秒");
		cTime.setSelectedIndex(userInterfaceConfiguration.getUnitsTime());

		// Label column, a column for the first choice and a growing column for the second; u puts
		// an unrelated gap between the first two rows.
		JPanel panel = new JPanel(new MigLayout("wrap, fillx, ins 0", "[label][fill][fill,grow]", "[]u[]"));

		// skip leaves the label column empty so the check boxes line up with the radio buttons
		// rather than with the labels.
		panel.add(bCombineHeadersAndBodyViewers, "skip, span");
		panel.add(bCombineRequestAndResponse, "skip, span");
		panel.add(new JLabel("结构视图布局:"));
		panel.add(rSessionNavStructureHorizontal);
		panel.add(rSessionNavStructureVertical);
		panel.add(new JLabel("序列视图布局:"));
		panel.add(rSessionNavSequenceHorizontal);
		panel.add(rSessionNavSequenceVertical);

		PanelLayout.finishRow(panel);

		panel.add(bShowLineNumbers, "skip, span");
		panel.add(bLineWrap, "skip, span");

		PanelLayout.finishRow(panel);

		panel.add(new JLabel("速度:"));
		panel.add(cSpeed, "span");

		panel.add(new JLabel("时间:"));
		panel.add(cTime, "span");

		add(panel);
	}

	/**
	 * Builds the panel on its own and runs the inherited test method on it.
	 */
	public static void main(String[] args) { new ViewersSettingsPanel().test(); }

	@Override
	public boolean save() 
	{
		UserInterfaceConfiguration userInterfaceConfiguration = ctx.getConfiguration().getUserInterfaceConfiguration();

		userInterfaceConfiguration.setShowLineNumbers(bShowLineNumbers.isSelected());
		userInterfaceConfiguration.setLineWrap(bLineWrap.isSelected());
		userInterfaceConfiguration.setSessionNavStructureLayout(rSessionNavStructureHorizontal.isSelected() ? 0 : 1);
		userInterfaceConfiguration.setSessionNavSequenceLayout(rSessionNavSequenceHorizontal.isSelected() ? 0 : 1);
		userInterfaceConfiguration.setCombineHeadersAndBody(bCombineHeadersAndBodyViewers.isSelected());
		userInterfaceConfiguration.setCombineRequestAndResponse(bCombineRequestAndResponse.isSelected());
		// These indexes are the same numbers the constructor passes to setSelectedIndex.
		userInterfaceConfiguration.setUnitsSpeed(cSpeed.getSelectedIndex());
		userInterfaceConfiguration.setUnitsTime(cTime.getSelectedIndex());

		return true;
	}
}
