/*
 * Supplies the SSL factory's password prompt as a modal Swing dialog naming the certificate and
 * its file. The dialog always runs on the event thread, directly when already there, otherwise
 * with the caller blocked in invokeAndWait until it closes. The result is null on cancel, on
 * closing the window, or when the wait is interrupted or the prompt throws.
 */
package com.xk72.charles.gui.ssl;

import com.xk72.charles.ssl.SslFactory;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

/**
 * Asks for the passwords of PKCS#12 files in a dialog.
 */
public class PKCS12CertificateLoaderWithGUI extends SslFactory {
    public PKCS12CertificateLoaderWithGUI() {
    }

    @Override
    protected char[] askPassword(final String description, final String fileName) {
        // One-element array so the lambda can hand the password back; the slot stays null unless
        // OK is pressed.
        final char[][] result = new char[1][];
        Runnable ask = () -> {
            JPasswordField field = new JPasswordField(20);
            JPanel panel = new JPanel(new MigLayout("wrap 1,ins 0"));
            panel.add(new JLabel("请输入 PKCS#12 证书文件的密码:"));
            panel.add(new JLabel(description + " (" + fileName + ")"));
            panel.add(field, "growx");
            JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            pane.createDialog(null, "证书密码").setVisible(true);
            if (Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
                result[0] = field.getPassword();
            }
        };
        if (EventQueue.isDispatchThread()) {
            ask.run();
        } else {
            try {
                EventQueue.invokeAndWait(ask);
            } catch (InterruptedException | InvocationTargetException e) {
                return null;
            }
        }
        return result[0];
    }
}
