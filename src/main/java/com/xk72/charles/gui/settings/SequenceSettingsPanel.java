/*
 * Builds the sequence settings form, with auto-scroll and regex-filter checkboxes and a maximum
 * row count, filled from the user interface configuration when constructed. preSave checks a
 * non-empty row count through prefToInt, then save writes all three values back. The regex option
 * is disabled and cleared when the Pattern class cannot be loaded.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.PanelLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SequenceSettingsPanel extends SettingsPanel
{
  private final JCheckBox autoScroll = new JCheckBox("自动滚动");
  private final JCheckBox filterRegex = new JCheckBox("过滤使用正则表达式");

  private final JTextField maxTransactions = new JTextField(5);

  public SequenceSettingsPanel()
  {
    super("序列");

    setLayout(PanelLayout.createFixedWidthLayout(300));

    UserInterfaceConfiguration uiCfg = ctx.getConfiguration().getUserInterfaceConfiguration();
    autoScroll.setSelected(uiCfg.isAutoScroll());
    filterRegex.setSelected(uiCfg.getBooleanProperty("sequence.filterRegex", false));

    int maxT = uiCfg.getIntProperty("sequence.maxTransactions", 0);
    // A stored value of 0 or below shows as an empty field, so saving without an edit writes 0
    // back.
    maxTransactions.setText(maxT > 0 ? "" + maxT : "");

    // Regex filtering is only offered when java.util.regex is available
    try
    {
      Class.forName("java.util.regex.Pattern");
    } catch(ClassNotFoundException ex)
    {
      filterRegex.setEnabled(false);
      filterRegex.setSelected(false);
    }

    JPanel rv = new JPanel(PanelLayout.createFormLayout(null));

    rv.add(autoScroll, "span, skip");
    rv.add(filterRegex, "span, skip");

    rv.add(new JLabel("最大行数:"));
    rv.add(maxTransactions);
    
    add(rv);
  }

  @Override
  public boolean preSave() throws SettingsException
  {
    // Only typed text is checked; an empty field passes here and is stored as 0 by save.
    if(maxTransactions.getText().length() > 0)
      prefToInt("最大行数", maxTransactions.getText());
    return true;
  }

  @Override
  public boolean save()
  {
    UserInterfaceConfiguration uiCfg = ctx.getConfiguration().getUserInterfaceConfiguration();
    uiCfg.setAutoScroll(autoScroll.isSelected());
    uiCfg.setBooleanProperty("sequence.filterRegex", filterRegex.isSelected());
        
    // An empty field stores 0; text that is not an integer was refused by preSave.
    if(maxTransactions.getText().length() > 0)
      try
      {
        // The text is trimmed before parsing, so " 500 " stores 500.
        uiCfg.setIntProperty("sequence.maxTransactions", Integer.parseInt(maxTransactions.getText().trim()));
      } catch(NumberFormatException ex)
      {
      }
    else
      uiCfg.setIntProperty("sequence.maxTransactions", 0);
      

    return true;
  }
}
