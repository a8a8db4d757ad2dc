/*
 * Dialog with an import tab and an export tab, each built around a MultiSelectListPanel. The
 * buttons' actions are separate classes that hold this dialog and the panel. The shared context is
 * taken at construction. ctx, createFileChooser and closeDialog are package-visible so those
 * actions can read the configuration, pick files and close the dialog. Escape is bound on the root
 * pane to another action class. save writes the context configuration and reports a runtime
 * failure in a message box and a false result instead of throwing.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ConfigurationImportExport;
import com.xk72.charles.config.ConfigurationImportExport$CharlesExport;
import com.xk72.charles.config.ConfigurationImportExport$Option;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.lib.PanelLayout;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class ImportExportDialog extends PackAwareJDialog {

    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.settings.ImportExportDialog");

    /**
     * The context whose configuration the export action reads.
     */
    final CharlesContext ctx;
    private final JTabbedPane tabPane = new JTabbedPane();

    ConfigurationImportExport$CharlesExport pendingImport;
    
    /**
     * Both constructors run the same steps. The layout is built and packed before
     * setLocationRelativeTo, so centring uses the final size.
     */
    public ImportExportDialog(final Dialog owner, String title) {
        super(owner, title);
        this.ctx = CharlesContext.getInstance();
        initLayout();
        setLocationRelativeTo(getOwner());
    }

    public ImportExportDialog(final Frame owner, String title) {
        super(owner, title);
        this.ctx = CharlesContext.getInstance();
        initLayout();
        setLocationRelativeTo(getOwner());
    }

    private void initLayout() {
        getContentPane().setLayout(PanelLayout.createDialogLayout());
        UIUtils.styleContainer(tabPane);
        // The import tab is added first, so JTabbedPane selects it when the dialog opens.
        tabPane.add("导入", createImportPanel());
        tabPane.add("导出", createExportPanel());
        getContentPane().add(tabPane, "push, grow");

        // With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, Escape triggers whichever control inside the
        // dialog has focus.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        getRootPane().getActionMap().put("escape", new ImportExportDialog$1(this));

        getRootPane().setFocusable(true);
        setResizable(true);
        // Packing after all content is added lets the preferred size include both tabs.
        pack();
    }

    private JPanel createExportPanel() {
        JPanel tabContent;
        JPanel topPanel = new JPanel(PanelLayout.createPanelLayout(500));

        final ImportExportDialog$MultiSelectListPanel listPanel = new ImportExportDialog$MultiSelectListPanel("导出");

        topPanel.add(listPanel, "push");
        // Every known option is passed in, so the export tab opens with all boxes enabled and
        // ticked.
        List<ConfigurationImportExport$Option<?>> options = new ArrayList<>();
        for (ConfigurationImportExport$Option o : ConfigurationImportExport.getInstance().getOptions()) {
            options.add(o);
        }
        listPanel.setOptions(options);

        JButton exportButton = new JButton("导出");
        // The action reads listPanel's selection at click time, not here.
        exportButton.addActionListener(new ImportExportDialog$2(this, listPanel));
        topPanel.add(exportButton, "tag apply");

        tabContent = new JPanel(new MigLayout("wrap, fill"));
        tabContent.add(topPanel, "push, grow");

        return tabContent;
    }

    private JPanel createImportPanel() {
        JPanel tabContent;
        JPanel topPanel = new JPanel(PanelLayout.createPanelLayout(500));

        // No setOptions call is made here, so every box on the import tab starts disabled.
        final ImportExportDialog$MultiSelectListPanel listPanel = new ImportExportDialog$MultiSelectListPanel("导入");

        final JButton importButton = new JButton("导入");
        importButton.addActionListener(new ImportExportDialog$3(this, listPanel));
        // The button starts disabled and is passed to the select-file action together with the
        // list panel.
        importButton.setEnabled(false);

        JButton selectFile = new JButton("选择文件");
        selectFile.addActionListener(new ImportExportDialog$4(this, listPanel, importButton));

        topPanel.add(selectFile, "tag apply");
        topPanel.add(listPanel, "push");
        topPanel.add(importButton, "tag apply");

        tabContent = new JPanel(new MigLayout("wrap, fill"));
        tabContent.add(topPanel, "push, grow");

        return tabContent;
    }

    /**
     * addChoosableFileFilter also makes the XML filter the active one. Its description is built
     * from the dialog title.
     */
    JFileChooser createFileChooser() {
        JFileChooser chooser = FileChoosers.createFileChooser();

        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("xml");
        filter.setDescription(getTitle() + " XML 文件");

        chooser.addChoosableFileFilter(filter);

        return chooser;
    }

    /**
     * Only RuntimeException is caught. It is logged at WARNING and shown to the user, and false
     * signals the failure.
     */
    protected boolean save() {
        try {
            ctx.saveConfig();
            return true;
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
            ExtendedJOptionPane.showException(this, e, "Charles 设置", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * The export action calls this after a successful save.
     */
    void closeDialog() {
        dispose();
    }

}
