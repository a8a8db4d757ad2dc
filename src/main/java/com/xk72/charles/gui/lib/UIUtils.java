package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class UIUtils {

    /** Inset inside titled borders, in MigLayout units. */
    public static String getBorderInset() {
        return "5lp";
    }

    /** Insets of a panel that stands alone in a dialog, in MigLayout units. */
    public static String getPanelInsets() {
        return "dialog";
    }

    public static void setTitledBorder(JComponent c, String title) {
        c.setBorder(BorderFactory.createTitledBorder(title));
    }

    /** Heavyweight popup so the submenu shows over native components. */
    public static void setupMenu(JMenu menu) {
        menu.getPopupMenu().setLightWeightPopupEnabled(false);
    }

    /** Tabs and their pages are drawn without their own background. */
    public static void styleContainer(Container c) {
        if (c instanceof JTabbedPane) {
            ((JTabbedPane) c).setBorder(BorderFactory.createEmptyBorder());
        }
        for (Component child : c.getComponents()) {
            if (child instanceof JComponent) {
                ((JComponent) child).setOpaque(false);
            }
        }
    }

    /** Runs the task on the event thread and waits; runs it at once when already there. */
    public static void invokeAndWait(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new IllegalStateException(t);
        }
    }
}
