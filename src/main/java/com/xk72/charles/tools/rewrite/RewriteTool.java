/*
 * Registers the rewrite feature as a filter tool, using RewriteConfiguration as its configuration
 * and a RewriteFilter as its filter. It also supplies the action and keyboard shortcut that open
 * its settings panel. Its static helpers build the XML file chooser and read or write RewriteSet
 * arrays with XmlBeanSerializer. These helpers log any exception and return null or false instead
 * of throwing.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.XmlBeanSerializer;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

public class RewriteTool extends AbstractFilterTool {

    /**
     * This logger is shared with the settings panel, which logs failed swaps, and with logRewrite.
     */
    static final Logger logger = Logger.getLogger("com.xk72.charles.tools.rewrite.RewriteTool");

    // set from the configuration's debugging flag; RewriteRuleApplier logs each match while set
    boolean logging;

    public RewriteTool() {
        super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
    }

    @Override
    public Action getAction() {
        // The action is created on first request and reused afterwards.
        if (action == null) {
            action = new ToolSettingsPanelAction(this, true);
        }
        return action;
    }

    @Override
    public KeyStroke getAccelerator() {
        // The shortcut is the platform menu key plus Alt plus R.
        return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        // A new panel is built on each call, so it always reads the current configuration.
        return new RewriteTool$MySettingsPanel(this, getName());
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return RewriteConfiguration.class;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        return new RewriteFilter(this);
    }

    static JFileChooser createSetsFileChooser() {
        JFileChooser fileChooser = FileChoosers.createFileChooser();
        ExtensionFileFilter filter;
        (filter = new ExtensionFileFilter()).addExtension("xml");
        filter.setDescription("重写设置XML文件");
        fileChooser.addChoosableFileFilter(filter);
        return fileChooser;
    }

    /**
     * Returns null on any failure, including a file whose content is not a RewriteSet array (which
     * fails the cast), so callers must check for null.
     */
    static RewriteSet[] loadSets(File file) {
        try {
            return (RewriteSet[]) XmlBeanSerializer.read(file);
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
            return null;
        }
    }

    /**
     * Builds a message such as "Rewrite: <event>: <match>; <rewrite>", using the tool's name as
     * the prefix.
     */
    static void logRewrite(RewriteTool tool, ProxyEvent event, String match, String rewrite) {
        logger.info(tool.getName() + ": " + event + ": " + match + "; " + rewrite);
    }

    /**
     * Returns false after logging if writing fails for any reason, and true otherwise.
     */
    static boolean saveSets(RewriteSet[] sets, File file) {
        try {
            XmlBeanSerializer.write(file, sets);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
            return false;
        }
    }

}
