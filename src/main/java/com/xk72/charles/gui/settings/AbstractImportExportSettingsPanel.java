package com.xk72.charles.gui.settings;

/**
 * A settings panel over one configuration section. The fields are loaded from the current
 * configuration once the subclass constructor has finished; save writes them back and calls
 * configurationUpdated.
 */
public abstract class AbstractImportExportSettingsPanel<C> extends SettingsPanel implements ImportExportPanel<C> {

    private boolean loaded;

    public AbstractImportExportSettingsPanel(String title) {
        super(title);
    }

    protected abstract C getConfiguration();

    protected abstract C newConfiguration();

    protected abstract void getPanelConfiguration(C configuration);

    protected abstract void setPanelConfiguration(C configuration);

    protected abstract void configurationUpdated();

    /** Subclass fields exist only after their constructors, so loading waits until then. */
    @Override
    public void addNotify() {
        load();
        super.addNotify();
    }

    private void load() {
        if (!loaded) {
            loaded = true;
            setPanelConfiguration(getConfiguration());
        }
    }

    @Override
    public boolean preSave() throws SettingsException {
        load();
        return super.preSave();
    }

    @Override
    public boolean save() {
        load();
        getPanelConfiguration(getConfiguration());
        configurationUpdated();
        return true;
    }

    @Override
    public C getExportConfiguration() {
        load();
        C c = newConfiguration();
        getPanelConfiguration(c);
        return c;
    }

    @Override
    public void setImportedConfiguration(C configuration) {
        loaded = true;
        setPanelConfiguration(configuration);
    }
}
