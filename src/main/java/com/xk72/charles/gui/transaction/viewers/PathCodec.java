package com.xk72.charles.gui.transaction.viewers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Turns a URL path into a file-system path: percent escapes are decoded and '/' becomes the
 * platform's separator.
 */
public final class PathCodec {

    private PathCodec() {
    }

    public static String encodePath(String urlPath) {
        String decoded = URLDecoder.decode(urlPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        return decoded.replace('/', File.separatorChar);
    }
}
