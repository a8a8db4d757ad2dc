package com.xk72.charles.lib;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Helpers for mapping transactions to local files and for describing failures to the user.
 */
public final class LocalFileServer {
    private static final String UNSAFE = "\\:*?\"<>|%";

    private LocalFileServer() {
    }

    /** Escapes characters a file name cannot hold as %XX; '/' is kept only when allowSlash. */
    public static String escapeFileName(String name, boolean allowSlash) {
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            if (c < 0x20 || UNSAFE.indexOf(c) >= 0 || (c == '/' && !allowSlash)) {
                sb.append('%').append(String.format("%02X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String describeException(Exception e) {
        if (e instanceof UnknownHostException) {
            return "未知主机: " + e.getMessage();
        } else if (e instanceof ConnectException) {
            return "连接被拒绝: " + e.getMessage();
        } else if (e instanceof SocketTimeoutException) {
            return "连接超时";
        }
        return e.getMessage() != null ? e.getClass().getSimpleName() + ": " + e.getMessage() : e.toString();
    }
}
