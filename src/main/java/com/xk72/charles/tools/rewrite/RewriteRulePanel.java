/*
 * Edits a single RewriteRule in a settings dialog. The constructor builds a form with a rule type
 * combo, request/response checkboxes, match fields with regex toggles, and replacement fields with
 * a first/all choice. Document and item listeners receive this panel, and the rule type listener
 * also receives the three sub-panels and both name labels. setRule must be called before save,
 * because save writes into the rule object that setRule stored. preSave rejects an unknown type or
 * an uncompilable regex. save copies back only the widgets that are enabled, so it stores null
 * text or false flags for any widget that is disabled.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

class RewriteRulePanel extends SettingsPanel {


    private final JCheckBox whereRequest;
    private final JCheckBox whereResponse;
    private final JRadioButton replaceFirst;
    private final JRadioButton replaceAll;

    /**
     * These fields are package-visible, unlike their private neighbours, so other classes in this
     * package can reach them.
     */
    final JCheckBox regexHeader;
    final JCheckBox regexValue;
    private final JCheckBox matchWholeValue;
    private final JCheckBox caseSensitive;
    final JTextField matchHeader;
    final JTextField matchValue;
    final JTextField newHeader;
    private final JTextField newValue;
    private final JComboBox<String> ruleType;
    /**
     * This is the rule being edited, assigned by setRule. save mutates this same object rather
     * than building a new one.
     */
    private RewriteRule rule;
    /**
     * Red text under the match fields, shown only while setHelpMessage holds a non-null message.
     */
    private final JTextArea matchHelp;


    public RewriteRulePanel() {
        super("重写操作");
        setHelp(ctx.getBundle().getString("tools.Rewrite.editor.help"));

        ruleType = new JComboBox<>();
        // The combo shows names from getRuleTypeNames. setRule maps a type to its name with
        // ruleTypeToName, and preSave and save map the selected name back with ruleNameToType.
        for (String name : RewriteRule.getRuleTypeNames()) {
            ruleType.addItem(name);
        }
        whereRequest = new JCheckBox("请求");
        whereResponse = new JCheckBox("响应");
        JLabel headerLabel = new JLabel("名称:");
        matchHeader = new JTextField();
        matchValue = new JTextField();
        regexHeader = new JCheckBox("Regex");
        regexValue = new JCheckBox("Regex");
        matchWholeValue = new JCheckBox("匹配整个值");
        caseSensitive = new JCheckBox("区分大小写");
        matchHelp = PanelLayout.createTextArea("");
        matchHelp.setForeground(Color.red);
        matchHelp.setVisible(false);
        JLabel newHeaderLabel = new JLabel("名称:");
        newHeader = new JTextField();
        newValue = new JTextField();

        ButtonGroup replaceGroup = new ButtonGroup();
        replaceFirst = new JRadioButton("替换第一个");
        replaceAll = new JRadioButton("全部替换");
        replaceGroup.add(replaceFirst);
        replaceGroup.add(replaceAll);
        // The ButtonGroup makes the two radios exclusive, and replace-all is the default until
        // setRule overrides it.
        replaceAll.setSelected(true);

        // Listeners
        matchHeader.getDocument().addDocumentListener(new MatchHeaderDocumentListener(this));
        matchValue.getDocument().addDocumentListener(new MatchValueDocumentListener(this));
        regexHeader.addItemListener(new RegexHeaderItemListener(this));
        regexValue.addItemListener(new RegexValueItemListener(this));


        // Layout
        JPanel mainPanel = new JPanel(PanelLayout.createLayout(null));
        mainPanel.add(new JLabel("类型:"), "label");
        mainPanel.add(ruleType);

        JPanel wherePanel = new JPanel(new MigLayout("fill, ins " + UIUtils.getBorderInset()));
        UIUtils.setTitledBorder(wherePanel, "地点");
        wherePanel.add(whereRequest);
        wherePanel.add(whereResponse);
        mainPanel.add(wherePanel, "span,grow");

        // hidemode 3 lets the hidden matchHelp take no space. The three columns are the label, a
        // growing field, and the Regex checkbox at preferred width, with wrap starting a new row
        // after every third cell.
        JPanel matchPanel = new JPanel(new MigLayout("wrap,fill,ins " +
                UIUtils.getBorderInset() + ", hidemode 3", "[label][fill,grow][pref:pref]"));
        UIUtils.setTitledBorder(matchPanel, "匹配");
        matchPanel.add(PanelLayout.createWrappedLabel("输入要匹配的文本或保留为空以匹配所有."), "left,span,grow");
        matchPanel.add(headerLabel);
        matchPanel.add(matchHeader);
        matchPanel.add(regexHeader);
        matchPanel.add(new JLabel("值:"));
        matchPanel.add(matchValue);
        matchPanel.add(regexValue);
        // skip 1 leaves the label column empty, and split 2 puts matchWholeValue and caseSensitive
        // into one cell spanning the rest of the row.
        matchPanel.add(matchWholeValue, "skip 1,split 2,span");
        matchPanel.add(caseSensitive);
        matchPanel.add(matchHelp, "left,span,grow");
        mainPanel.add(matchPanel, "span,grow");

        JPanel replacePanel = new JPanel(PanelLayout.createLayout("ins " + UIUtils.getBorderInset()));
        UIUtils.setTitledBorder(replacePanel, "替换");
        replacePanel.add(newHeaderLabel);
        replacePanel.add(newHeader);
        replacePanel.add(new JLabel("值:"));
        replacePanel.add(newValue);
        replacePanel.add(replaceFirst, "skip 1,split 2,span");
        replacePanel.add(replaceAll);
        replacePanel.add(PanelLayout.createWrappedLabel("输入新值或保留空白不作更改. 如果使用正则表达式匹配,则可以输入对组的引用, 例如: $1"), "left,span,grow");
        mainPanel.add(replacePanel, "span,grow");

        add(mainPanel);

        // This listener is attached last, once the panels and labels it is handed exist. A later
        // setSelectedItem in setRule that changes the selection fires it.
        ruleType.addItemListener(new RuleTypeItemListener(this, wherePanel, matchPanel, replacePanel, headerLabel, newHeaderLabel));

    }

    /**
     * The header regex is compiled only while its Regex box is ticked. A syntax error puts the
     * exception message in matchHelp, and success or an unticked box clears it. The header and
     * value checks share one help area, so the latest check wins: a valid value regex clears a
     * header error still on screen.
     */
    void validateHeaderRegex() {
        if (regexHeader.isSelected()) {
            try {
                Pattern.compile(matchHeader.getText());
                setHelpMessage(null);
            } catch (PatternSyntaxException e) {
                setHelpMessage(e.getMessage());
            }
        } else {
            setHelpMessage(null);
        }
    }

    void validateValueRegex() {
        if (regexValue.isSelected()) {
            try {
                Pattern.compile(matchValue.getText());
                setHelpMessage(null);
            } catch (PatternSyntaxException e) {
                setHelpMessage(e.getMessage());
            }
        } else {
            setHelpMessage(null);
        }
    }

    /**
     * A null message hides the help text. The dialog is repacked only if the help was visible
     * before or is visible now, so nothing happens while it stays hidden.
     */
    final void setHelpMessage(String message) {
        boolean wasVisible = matchHelp.isVisible();
        boolean visible = message != null;
        matchHelp.setText(message);
        matchHelp.setVisible(visible);
        if (wasVisible || visible) {
            // repack the dialog without letting it get narrower than it is now
            Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp);
            if (dialog != null) {
                // Suppose the packed width is 400 and the dialog is 520 wide. The width stays 520
                // while the height adapts to the message. The preferred size is then reset to null
                // so later packs compute it freely.
                Dimension size = dialog.getPreferredSize();
                size.width = Math.max(size.width, dialog.getWidth());
                dialog.setPreferredSize(size);
                dialog.pack();
                dialog.setPreferredSize(null);
            }
        }
    }

    @Override
    public boolean preSave() throws SettingsException {
        // A selected name that ruleNameToType maps to -1 is refused before any regex is checked.
        if (RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()) == -1) {
            throw new SettingsException("Type", "请选择规则类型");
        }
        // This repeats the live regex checks because those only show a message and never block
        // saving. The header is checked first, so its error is the one reported when both regexes
        // fail.
        if (regexHeader.isSelected()) {
            try {
                Pattern.compile(matchHeader.getText());
            } catch (PatternSyntaxException pse) {
                throw new SettingsException("匹配标头", "无效正则表达式");
            }
        }
        if (regexValue.isSelected()) {
            try {
                Pattern.compile(matchValue.getText());
            } catch (PatternSyntaxException pse) {
                throw new SettingsException("匹配值", "无效正则表达式");
            }
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        // Each value is saved only from an enabled widget; a disabled text field stores null and a
        // disabled checkbox stores false.
        rule.setRuleType(RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()));
        rule.setMatchRequest(whereRequest.isEnabled() && whereRequest.isSelected());
        rule.setMatchResponse(whereResponse.isEnabled() && whereResponse.isSelected());
        rule.setMatchHeader(matchHeader.isEnabled() ? matchHeader.getText() : null);
        rule.setMatchValue(matchValue.isEnabled() ? matchValue.getText() : null);
        rule.setNewHeader(newHeader.isEnabled() ? newHeader.getText() : null);
        rule.setNewValue(newValue.isEnabled() ? newValue.getText() : null);
        rule.setMatchHeaderRegex(regexHeader.isEnabled() && regexHeader.isSelected());
        rule.setMatchValueRegex(regexValue.isEnabled() && regexValue.isSelected());
        rule.setMatchWholeValue(matchWholeValue.isEnabled() && matchWholeValue.isSelected());
        rule.setCaseSensitive(caseSensitive.isEnabled() && caseSensitive.isSelected());
        // 1 = replace first, 2 = replace all
        int replaceType = 2;
        if (replaceFirst.isEnabled() && replaceFirst.isSelected()) {
            replaceType = 1;
        }
        rule.setReplaceType(replaceType);
        return true;
    }

    public void setRule(RewriteRule rule) {
        this.rule = rule;
        ruleType.setSelectedItem(RewriteRule.ruleTypeToName(rule.getRuleType()));
        whereRequest.setSelected(rule.isMatchRequest());
        whereResponse.setSelected(rule.isMatchResponse());
        matchHeader.setText(rule.getMatchHeader());
        matchValue.setText(rule.getMatchValue());
        newHeader.setText(rule.getNewHeader());
        newValue.setText(rule.getNewValue());
        regexHeader.setSelected(rule.isMatchHeaderRegex());
        regexValue.setSelected(rule.isMatchValueRegex());
        matchWholeValue.setSelected(rule.isMatchWholeValue());
        caseSensitive.setSelected(rule.isCaseSensitive());
        // This uses the same encoding as save, where 1 means replace first and 2 means replace
        // all.
        replaceAll.setSelected(rule.getReplaceType() == 2);
        replaceFirst.setSelected(rule.getReplaceType() == 1);
    }

    public RewriteRule getRule() {
        return rule;
    }

    /**
     * Enables or disables the panel and its children, recursing only into nested JPanels. Because
     * save checks isEnabled on each widget, disabling a sub-panel this way also keeps its values
     * out of the saved rule.
     */
    final void setPanelEnabled(JPanel panel, boolean enabled) {
        panel.setEnabled(enabled);
        Component[] components;
        int length = (components = panel.getComponents()).length;
        for (int i = 0; i < length; i++) {
            Component c;
            (c = components[i]).setEnabled(enabled);
            if (c instanceof JPanel) {
                setPanelEnabled((JPanel) c, enabled);
            }
        }
    }
}
