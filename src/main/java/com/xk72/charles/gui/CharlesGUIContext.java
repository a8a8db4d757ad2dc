/*
 * Adapts the application context to the desktop GUI. Start-up hooks, password-store setup and user
 * dialogs are pushed onto the Swing event thread, a splash window covers start-up, and a
 * host-focus model is built from configuration before the proxy starts. Dialog-style calls wait
 * for their event-thread task to finish, while status updates are queued and return at once.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.CharlesGUIFileManager;
import com.xk72.charles.SessionFileManager;
import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.module.GUIProxyModule;
import com.xk72.charles.gui.session.HostFocusModel;
import com.xk72.charles.gui.ssl.PKCS12CertificateLoaderWithGUI;
import com.xk72.charles.proxy.ProxyModule;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * GUI Enabled Charles 
 *
 */
public final class CharlesGUIContext extends CharlesContext {
    private static final Logger log = Logger.getLogger(CharlesGUIContext.class.getName());

    SplashWindow splashWindow;
    HostFocusModel hostFocusModel;

    /**
     * Casts the shared context, so this works only when the running context was created as this
     * GUI subclass.
     */
    public static CharlesGUIContext getInstance() {
        return (CharlesGUIContext) instance;
    }

    @Override
    protected final void registerHooks() {
        // Waits for hook registration to finish on the event thread before start-up continues; the
        // task calls back into registerHooksNow.
        UIUtils.invokeAndWait(new RegisterHooksTask(this));
    }

    @Override
    protected final void initPasswordStore() {
        // Queued without waiting, so start-up does not block on password-store setup.
        SwingUtilities.invokeLater(new InitPasswordStoreTask(this));
    }

    // the tasks above run the base steps on the event thread
    final void registerHooksNow() {
        super.registerHooks();
    }

    final void initPasswordStoreNow() {
        super.initPasswordStore();
    }

    @Override
    public void init() {
        // the splash shows the start-up steps until the main window opens
        UIUtils.invokeAndWait(() -> (splashWindow = new SplashWindow()).setVisible(true));
        super.init();
    }

    final SplashWindow getSplashWindow() {
        return splashWindow;
    }

    /** Closes the start-up splash once the first window of the program shows. */
    public final void closeSplash() {
        UIUtils.invokeAndWait(() -> {
            // The null check makes repeated calls harmless once the splash is gone.
            if (splashWindow != null) {
                splashWindow.dispose();
                splashWindow = null;
            }
        });
    }

    @Override
    protected final void beforeStart() {
        super.beforeStart();

        // Built before the proxy starts and seeded with the configured focus hosts; the listener
        // is registered for later changes to the focus configuration.
        hostFocusModel = new HostFocusModel();
        
        CharlesConfiguration config = getConfiguration();
        hostFocusModel.setHosts(config.getFocusConfiguration().getHosts());
        config.addPropertyChangeListener("focusConfiguration", new FocusConfigurationListener(this));
    }

    @Override
    protected final ProxyModule createDefaultProxyModule() {
        return new GUIProxyModule();
    }

    @Override
    protected final void initSsl() {
        setSslFactory(new PKCS12CertificateLoaderWithGUI());
    }

    @Override
    public final void activate() {
        try {
            CharlesFrame.getInstance().bringToFront();
        } catch (NoCharlesFrameException e1) {
            log.warning("没有找到activate()的Charles框架");
        }
    }

    @Override
    public final void error(String title, String message, Throwable t) {
        UIUtils.invokeAndWait(new ErrorDialogTask(this, message, t, title));
    }

    @Override
    public final void info(String title, String message) {
        UIUtils.invokeAndWait(new InfoDialogTask(this, message, title));
    }

    @Override
    public final void status(String message) {
        SwingUtilities.invokeLater(new StatusTask(this, message));
    }

    private final Object optionsLock = new Object();

    @Override
    public final int options(String title, String message, String detail, int optionType, String[] options, String defaultOption) {
        // The dialog task writes the chosen option index into this one-element array, and the
        // method reads result[0] only after the waiting call returns.
        int[] result = new int[1];
        synchronized (optionsLock) { // 每次仅允许一个选项打开
            UIUtils.invokeAndWait(new OptionsDialogTask(this, detail, result, message, title, optionType, options, defaultOption));
        }
        return result[0];
    }

    public final HostFocusModel getHostFocusModel() {
        return hostFocusModel;
    }

    @Override
    protected final SessionFileManager createFileManager() {
        return new CharlesGUIFileManager();
    }
}
