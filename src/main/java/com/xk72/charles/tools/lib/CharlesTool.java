package com.xk72.charles.tools.lib;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A tool listed in the Tools menu. Tools are created by reflection with a public no-arg
 * constructor; their configuration lives in the tool configuration under the tool's name.
 */
public abstract class CharlesTool {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.tools.lib.CharlesTool");

    protected final CharlesContext context;
    protected Action action;
    private final String name;
    private final List<ToolListener> listeners = new CopyOnWriteArrayList<ToolListener>();

    protected CharlesTool(String name) {
        this.name = name;
        this.context = CharlesContext.getInstance();
    }

    public String getName() {
        return name;
    }

    /** Makes sure the tool has a configuration before the first update. */
    public void init() {
        getConfiguration();
    }

    /** Applies the current configuration. */
    public void update() {
    }

    public abstract Action getAction();

    public KeyStroke getAccelerator() {
        return null;
    }

    public boolean hasSettingsPanel() {
        return false;
    }

    public SettingsPanel getSettingsPanel() {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public Class<? extends Configuration> getConfigurationClass() {
        return null;
    }

    /**
     * The tool's configuration, created with the configuration class's no-arg constructor when
     * missing or of another class. Null for tools without a configuration class.
     */
    public Configuration getConfiguration() {
        Class<? extends Configuration> cls = getConfigurationClass();
        if (cls == null) {
            return null;
        }
        var tc = context.getConfiguration().getToolConfiguration();
        Configuration c = tc.getConfiguration(name);
        if (!cls.isInstance(c)) {
            try {
                c = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "无法创建工具配置 " + cls.getName(), e);
                return null;
            }
            tc.setConfiguration(name, c);
        }
        return c;
    }

    public void addToolListener(ToolListener l) {
        listeners.add(l);
    }

    protected void fireToolActive(boolean active) {
        for (ToolListener l : listeners) {
            if (active) {
                l.toolActivated(this);
            } else {
                l.toolDeactivated(this);
            }
        }
    }
}
