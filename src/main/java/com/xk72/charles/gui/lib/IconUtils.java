package com.xk72.charles.gui.lib;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class IconUtils {

    /** True when the default screen scales by 2 or more. */
    public static boolean isHiDPI() {
        if (GraphicsEnvironment.isHeadless()) return false;
        AffineTransform t = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .getDefaultConfiguration().getDefaultTransform();
        return t.getScaleX() >= 2;
    }

    /** Loads an image resource by its class path, or null when it is missing or unreadable. */
    public static Image loadImage(String path) {
        try (InputStream in = IconUtils.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}
