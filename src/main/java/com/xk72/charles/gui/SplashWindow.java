/*
 * An undecorated start-up window with a bold "Charles" title and a status line beneath it, centred
 * on the screen. setStatus replaces the status text.
 */
package com.xk72.charles.gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/** The window shown while Charles starts, with the current start-up step. */
final class SplashWindow extends JWindow {
    /**
     * Starts as a single space so the label keeps its line height before the first status arrives.
     */
    private final JLabel status = new JLabel(" ");

    SplashWindow() {
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
        JLabel title = new JLabel("Charles");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        p.add(title, BorderLayout.CENTER);
        p.add(status, BorderLayout.SOUTH);
        setContentPane(p);
        setSize(360, 120);
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
    }

    void setStatus(String message) {
        status.setText(message);
    }
}
