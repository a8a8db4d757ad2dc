/*
 * Edits one map-local mapping in a settings form: a source location, a local path typed in or
 * picked with a browse button, and a case-sensitivity flag. setValue loads the editors from a
 * mapping, and save writes them back into that same object after preSave has rejected an empty
 * path. setValue must therefore run before save.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.LocationEditor;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class MapLocalTool$MapLocalFormPanel extends AbstractSettingsFormPanel<MapLocalTool$MapLocalConfiguration$MapLocalMapping> {

    private final LocationEditor source;
    private final JCheckBox caseSensitive;
    // read by the browse button's listener
    final JTextField localPath;

    /**
     * The mapping being edited; getValue returns this same object, which save mutates.
     */
    private MapLocalTool$MapLocalConfiguration$MapLocalMapping value;

    public MapLocalTool$MapLocalFormPanel(Component parent) {
        super("编辑映射", parent);
        setHelp(ctx.getBundle().getString("tools.MapLocal.editor.help"));

        source = new LocationEditor("映射从");
        add(source.getPanel());

        localPath = new JTextField(10);
        JButton browseButton = new JButton("选择");

        caseSensitive = new JCheckBox("区分大小写");

        // Groups the path field, browse button and checkbox under a titled border.
        JPanel mapto = new JPanel(PanelLayout.createLayout("ins " + UIUtils.getPanelInsets()));
        JLabel pathLabel = new JLabel("本地路径:");
        mapto.add(pathLabel);
        mapto.add(localPath, "split 2");
        mapto.add(browseButton, "growx 0, wmin button");
        mapto.add(caseSensitive, "skip, span");
        UIUtils.setTitledBorder(mapto, "映射到");
        add(mapto);

        String blurb = ctx.getBundle().getString("tools.MapLocal.editor.blurb");
        // The explanatory text is shown only when the bundle supplies a non-empty string.
        if (blurb != null && blurb.length() > 0) {
            JPanel panel = new JPanel(PanelLayout.createDefaultLayout());
            panel.add(PanelLayout.createWrappedLabel(blurb), "width 400lp!, left");
            add(panel);
        }

        browseButton.addActionListener(new MapLocalBrowseListener(this));
    }

    @Override
    public void setValue(MapLocalTool$MapLocalConfiguration$MapLocalMapping value) {
        this.value = value;
        source.setLocation(value.getSourceLocation());
        localPath.setText(value.getDest());
        caseSensitive.setSelected(value.isCaseSensitive());
    }

    @Override
    public MapLocalTool$MapLocalConfiguration$MapLocalMapping getValue() {
        return value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        // A path of only whitespace is rejected as well, though save stores the text untrimmed.
        if (localPath.getText() == null || localPath.getText().trim().length() == 0) {
            throw new SettingsException("本地路径", "您必须选择一个有效的本地路径来映射到.");
        }
        return super.preSave();
    }

    @Override
    public boolean save() {
        // Overwrites all three fields of the edited mapping; returning true reports success.
        value.setSourceLocation(source.getLocation());
        value.setDest(localPath.getText());
        value.setCaseSensitive(caseSensitive.isSelected());
        return true;
    }
}
