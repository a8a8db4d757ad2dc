/*
 * Builds and writes error responses the proxy generates itself, and tells IP literals from host
 * names. writeErrorResponse composes the HTML body first so its UTF-8 byte length can go into
 * Content-Length, then writes the header and body through the HttpOutputStream and flushes.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * HTTP helpers of the engine.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /** Sends a complete error response with a short HTML body and closes the exchange. */
    public static HttpFields writeErrorResponse(HttpOutputStream out, int status, String reason, String message) throws IOException {
        // Only the message is escaped; status and reason are inserted as given.
        String html = "<html><head><title>" + status + " " + reason + "</title></head><body><h1>Charles 错误</h1><p>"
                + escape(message) + "</p></body></html>\n";
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        HttpFields header = new HttpFields();
        header.setFirstLine("HTTP/1.1 " + status + " " + reason);
        header.addField("Content-Type", "text/html; charset=utf-8");
        // The length is counted in encoded bytes, not chars, so a non-ASCII message adds more than
        // one byte per char.
        header.addField("Content-Length", String.valueOf(body.length));
        header.addField("Connection", "close");
        out.writeHeader(header);
        out.write(body);
        out.flush();
        return header;
    }

    private static String escape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added next are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** True for an IPv4 or bracket-less IPv6 literal. */
    public static boolean isIPAddress(String host) {
        return host != null && (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.indexOf(':') != -1);
    }
}
