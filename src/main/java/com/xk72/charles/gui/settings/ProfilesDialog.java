package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EditableTablePanel;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.PanelLayout;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Lists the configuration profiles. Ticking a profile activates it, a name is edited in place,
 * and Add and Remove create and delete profiles; every change goes to the context at once.
 */
public class ProfilesDialog extends PackAwareJDialog {

    final CharlesContext ctx = CharlesContext.getInstance();

    public ProfilesDialog(Frame owner) {
        super(owner, "配置文件");
        setModal(true);
        // the current profile's file must exist to switch back to it (a fresh data folder has none yet)
        ctx.saveConfig();
        ProfilesDialog$ProfilesTableModel model = new ProfilesDialog$ProfilesTableModel(this);
        EditableTablePanel<String> table = new EditableTablePanel<>(model, null, null);
        table.getTable().getColumnModel().getColumn(0).setMaxWidth(50);
        table.setBlurb("配置文件保存整个配置. 选中配置文件以切换到它; 双击名称以重命名.");
        JPanel content = new JPanel(PanelLayout.createDialogLayout());
        table.addTo(content);
        JButton close = new JButton("关闭");
        close.addActionListener(e -> dispose());
        content.add(close, "tag ok");
        setContentPane(content);
        getRootPane().setDefaultButton(close);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
