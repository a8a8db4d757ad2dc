package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog around a settings panel. OK checks it (preSave), then saves it and, when asked
 * to, writes the configuration to disk.
 */
public class SettingsDialog extends JDialog {

    /** Results of showAndWait. */
    public static final int CANCELLED = 1, SAVED = 2;

    private final SettingsPanel panel;
    private final List<ChangeListener> changeListeners = new ArrayList<>();
    private boolean saveConfig = true;
    private int result = CANCELLED;

    public SettingsDialog(Frame owner, SettingsPanel panel) {
        super(owner, panel.getTitle(), true);
        this.panel = panel;
        init();
    }

    SettingsDialog(Window owner, String title, SettingsPanel panel) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        this.panel = panel;
        init();
    }

    /**
     * Opens the panel, or several panels as tabs, in a dialog over the frame; OK saves the
     * configuration. Returns SAVED or CANCELLED.
     */
    public static int showAndWait(Frame owner, String title, SettingsPanel... panels) {
        SettingsPanel p = panels.length == 1 ? panels[0] : new TabbedSettingsPanel(title, panels);
        return new SettingsDialog(owner, p).showAndWait();
    }

    private void init() {
        JPanel content = new JPanel(new MigLayout("wrap, fill, ins dialog", "[fill,grow]", "[fill,grow][]"));
        content.add(panel, "grow, push");
        JButton help = new JButton("帮助");
        help.addActionListener(new SettingsHelpAction(this));
        JButton cancel = new JButton("取消");
        cancel.addActionListener(e -> dispose());
        JButton ok = new JButton("确定");
        ok.addActionListener(e -> ok());
        content.add(help, "split 3, tag help2, sg b");
        content.add(cancel, "tag cancel, sg b");
        content.add(ok, "tag ok, sg b");
        getRootPane().setDefaultButton(ok);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setContentPane(content);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public void setSaveConfig(boolean saveConfig) {
        this.saveConfig = saveConfig;
    }

    public SettingsPanel getCurrentPanel() {
        return panel;
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(l);
    }

    /** Shows the dialog and returns SAVED or CANCELLED once it is closed. */
    public int showAndWait() {
        result = CANCELLED;
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return result;
    }

    /** Checks and saves the panel; an invalid value is shown and keeps the dialog open. */
    boolean apply() {
        try {
            if (!panel.preSave()) return false;
        } catch (SettingsException e) {
            JOptionPane.showMessageDialog(this, (e.getField() != null ? e.getField() + ": " : "") + e.getMessage(),
                    panel.getTitle() + " 错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!panel.save()) return false;
        if (saveConfig) CharlesContext.getInstance().saveConfig();
        result = SAVED;
        ChangeEvent ev = new ChangeEvent(this);
        for (ChangeListener l : changeListeners) l.stateChanged(ev);
        return true;
    }

    private void ok() {
        if (apply()) dispose();
    }

    static Window windowOf(Component c) {
        return c == null ? null : c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }
}
