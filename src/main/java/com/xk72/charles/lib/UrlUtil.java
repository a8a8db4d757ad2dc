package com.xk72.charles.lib;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /** Parses an absolute URL; a relative one (e.g. "/a?b") is a MalformedURLException. */
    public static URL parse(String spec) throws MalformedURLException {
        if (spec == null || spec.indexOf("://") <= 0) throw new MalformedURLException("不是绝对 URL: " + spec);
        return new URL(spec);
    }

    /** The URL's explicit port, else its protocol's default port. */
    public static int defaultPort(URL url) {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }
}
