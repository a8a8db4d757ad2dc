package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;

/**
 * HTTP message header: the first line (request line or status line) and the header fields.
 */
public class HttpFields extends Fields {
    private static final long serialVersionUID = 1L;

    private String firstLine;

    public HttpFields() {
    }

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    private String part(int index) {
        if (firstLine == null) return null;
        String[] parts = firstLine.split(" ", 3);
        return index < parts.length ? parts[index] : null;
    }

    public String getRequestMethod() {
        return part(0);
    }

    /** The request target as sent: an absolute URL, an origin path or host:port for CONNECT. */
    public String getRequestString() {
        return part(1);
    }

    public String getRequestProtocolVersion() {
        return part(2);
    }

    public void setRequestLine(String method, String requestString, String protocolVersion) {
        firstLine = method + " " + requestString + " " + protocolVersion;
    }

    public String getResponseProtocolVersion() {
        return part(0);
    }

    /** The status code of a status line, or -1 if the first line carries none. */
    public int getResponseStatus() {
        try {
            return Integer.parseInt(part(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getResponseStatusDescription() throws ProxyException {
        if (firstLine == null || !firstLine.startsWith("HTTP/")) throw new ProxyException("不是 HTTP 响应: " + firstLine);
        return part(2);
    }

    public void setResponseStatus(int status, String description) throws ProxyException {
        String version = firstLine != null && firstLine.startsWith("HTTP/") ? part(0) : "HTTP/1.1";
        firstLine = version + " " + status + (description != null ? " " + description : "");
    }

    /** The Content-Length value, or -1 when absent or invalid. */
    public long getContentLength() {
        String value = getField("Content-Length");
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isChunked() {
        String value = getField("Transfer-Encoding");
        return value != null && value.toLowerCase().contains("chunked");
    }

    /** True when a Connection header lists the token, e.g. "close" or "keep-alive". */
    public boolean hasConnectionToken(String token) {
        for (String value : getFieldValues("Connection")) {
            for (String t : value.split(",")) {
                if (t.trim().equalsIgnoreCase(token)) return true;
            }
        }
        return false;
    }

    /** The whole header as sent on the wire, ending with the empty line. */
    @Override
    public String toString() {
        return (firstLine != null ? firstLine + "\r\n" : "") + super.toString() + "\r\n";
    }
}
