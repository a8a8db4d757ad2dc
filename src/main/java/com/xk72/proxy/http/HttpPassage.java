/*
 * Moves one HTTP/1.x request and its response across the proxy and records sizes, times, headers
 * and, optionally, bodies on the event. Callers go in order: relayRequest sends the request and
 * sets RECEIVING_RESPONSE. readResponseHeader then skips interim responses. relayResponse runs the
 * response filters, streams the body back and sets COMPLETE. Bodies are copied by their framing:
 * Content-Length, chunked or until close. When a filter wants a whole body, that body is read
 * first, decoded, rewritten and sent with a new Content-Length. Every body write passes through
 * the exchange's throttle when it has one.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ServerConnection;
import com.xk72.proxy.Throttle;
import com.xk72.proxy.core.ProxyServer;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Relays one HTTP/1.x exchange between a client and a server connection and records it on the
 * event: request header and body to the server, response header and body back to the client.
 */
public class HttpPassage {
    private static final int BUFFER = 16384;

    private final ProxyServer server;
    private final ProxyEvent event;
    private final HttpInputStream clientIn;
    private final HttpOutputStream clientOut;
    private final ServerConnection connection;
    private final boolean filtering;
    private final boolean recording;
    private final Throttle throttle;

    /**
     * @param filtering run the server's filters at the response stages
     * @param recording keep the bodies on the event
     */
    public HttpPassage(ProxyServer server, ProxyEvent event, HttpInputStream clientIn, HttpOutputStream clientOut,
                       ServerConnection connection, boolean filtering, boolean recording) {
        this.server = server;
        this.event = event;
        this.clientIn = clientIn;
        this.clientOut = clientOut;
        this.connection = connection;
        this.filtering = filtering;
        this.recording = recording;
        // The throttle is fetched once, so the whole exchange shares one pacing state; a null
        // server means no throttling.
        this.throttle = server != null ? server.getThrottle(event) : null;
    }

    /**
     * Sends the request header and body to the server.
     *
     * @param originForm send the request line with the path only and without proxy headers
     * @param flush flush the server stream afterwards
     */
    public void relayRequest(HttpFields requestHeader, boolean originForm, boolean flush) throws IOException, ProxyException {
        HttpFields out = requestHeader;
        // Origin form works on a copy without Proxy-Connection, so the caller's header stays as
        // the client sent it.
        if (originForm) {
            out = new HttpFields();
            for (int i = 0; i < requestHeader.getFieldCount(); i++) {
                String name = requestHeader.getFieldName(i);
                if (!name.equalsIgnoreCase("Proxy-Connection")) out.addField(name, requestHeader.getFieldValue(i));
            }
            String file = event.getFile();
            // An upstream HTTP proxy needs the absolute URL instead of the path; an empty path is
            // sent as "/".
            if (connection.isViaProxy()) file = event.toURL().toString();
            out.setRequestLine(requestHeader.getRequestMethod(), file.isEmpty() ? "/" : file, requestHeader.getRequestProtocolVersion());
            if (connection.getProxyAuthorization() != null) out.setField("Proxy-Authorization", connection.getProxyAuthorization());
        }
        HttpOutputStream serverOut = connection.getOutputStream();
        // The filtered body is read before the header is written, because reading it rewrites
        // Content-Length and drops Transfer-Encoding in out; without origin form, out is the
        // client's own header object.
        byte[] filtered = filtering && server.isFilteringBody(event, true) ? readFilteredBody(clientIn, requestHeader, out, true, false) : null;
        serverOut.writeHeader(out);
        // Set only if not already recorded, and measured in characters of the client's header
        // rather than of what went upstream.
        if (event.getRequestHeaderSize() == 0) event.setRequestHeaderSize(requestHeader.toString().length());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long size;
        if (filtered != null) {
            send(serverOut, filtered, filtered.length);
            body.write(filtered);
            size = filtered.length;
        } else if (requestHeader.isChunked()) {
            size = relayChunked(clientIn, serverOut, body, false);
        } else {
            long length = requestHeader.getContentLength();
            // A request with neither chunking nor a positive Content-Length is taken to have no
            // body, and nothing is read.
            size = length > 0 ? relayLength(clientIn, serverOut, length, body, false) : 0;
        }
        event.setRequestSize(size);
        // The body buffer always fills; recording only decides whether it is kept on the event.
        if (recording && body.size() > 0) event.setRequestBody(body.toByteArray());
        // Without flush the bytes may stay buffered in serverOut until a later flush.
        if (flush) serverOut.flush();
        event.setRequestCompleteTime(new Date());
        event.setStatus(ProxyEventStatus.RECEIVING_RESPONSE);
    }

    /**
     * Reads the response header. Interim 1xx responses (except 101) are passed to the client when
     * relayInterim is set, otherwise skipped.
     */
    public HttpFields readResponseHeader(boolean relayInterim) throws IOException {
        HttpInputStream serverIn = connection.getInputStream();
        while (true) {
            HttpFields header = serverIn.readHeader(false);
            int status = header.getResponseStatus();
            // Interim responses such as 100 Continue are relayed or skipped, never recorded; 101
            // is returned as the final response because the protocol switches after it.
            if (status >= 100 && status < 200 && status != 101) {
                if (relayInterim) {
                    clientOut.writeHeader(header);
                    clientOut.flush();
                }
                continue;
            }
            // The latency is spent once per final response, before the begin time is stamped, so
            // it shows in the recorded timing.
            if (throttle != null) throttle.delay();
            event.setResponseBeginTime(new Date());
            event.setResponseHeader(header);
            event.setResponseHeaderSize(serverIn.getLastHeaderSize());
            return header;
        }
    }

    /**
     * Runs the response filters, sends the response header and body to the client.
     *
     * @param closeClient the client connection ends after this response
     * @param flushEachPart flush the client after every piece of body
     * @return true when the connection can not carry another exchange
     */
    public boolean relayResponse(HttpFields requestHeader, HttpFields responseHeader, boolean filters, boolean closeClient,
                                 boolean flushEachPart) throws IOException, ProxyException {
        // A filter may replace the event's response header at this stage; the replacement is what
        // gets framed and sent.
        if (filters && filtering) server.receivedResponseHeader(event);
        responseHeader = event.getResponseHeader() != null ? event.getResponseHeader() : responseHeader;

        int status = responseHeader.getResponseStatus();
        // These responses carry no body whatever their framing headers say; e.g. a HEAD answer
        // with Content-Length 500 relays 0 bytes.
        boolean noBody = "HEAD".equalsIgnoreCase(requestHeader.getRequestMethod()) || (status >= 100 && status < 200)
                || status == 204 || status == 304;
        boolean chunked = !noBody && responseHeader.isChunked();
        long length = noBody ? 0 : responseHeader.getContentLength();
        // Without chunking or a length, the body ends only when the server closes, so that
        // connection can't carry another exchange.
        boolean untilClose = !noBody && !chunked && length < 0;
        // Example: an HTTP/1.0 response without Connection: keep-alive gives done; an HTTP/1.1
        // response with Content-Length 10 and no close token does not, unless closeClient is set.
        boolean done = untilClose || closeClient || responseHeader.hasConnectionToken("close")
                || ("HTTP/1.0".equals(responseHeader.getResponseProtocolVersion()) && !responseHeader.hasConnectionToken("keep-alive"));

        // Read before the header goes out, so the rewritten Content-Length is already in
        // responseHeader when it is sent or copied below.
        byte[] filtered = filters && filtering && !noBody && server.isFilteringBody(event, false)
                ? readFilteredBody(connection.getInputStream(), responseHeader, responseHeader, false, untilClose) : null;
        HttpFields sent = responseHeader;
        // A copy carries Connection: close, so the event keeps the header as received or as the
        // filters left it, while the client learns that the connection ends.
        if (done && !responseHeader.hasConnectionToken("close")) {
            sent = copy(responseHeader);
            sent.removeField("Connection");
            sent.addField("Connection", "close");
        }
        clientOut.writeHeader(sent);
        if (flushEachPart) clientOut.flush();

        // When filters want the decoded body of a gzip or deflate response, the raw bytes go to
        // the client unchanged and the filters get the whole decoded body once at the end, not
        // encoded pieces.
        boolean decodeLater = filtered == null && filters && filtering && event.isWantResponseBodyDecoded() && isDecodable(responseHeader);
        boolean streamToFilters = filters && filtering && !decodeLater;
        HttpInputStream serverIn = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long size;
        if (filtered != null) {
            send(clientOut, filtered, filtered.length);
            body.write(filtered);
            size = filtered.length;
            // A filtered body reaches receivingResponseBody in a single call, with exactly the
            // bytes the client got.
            server.receivingResponseBody(event, filtered, filtered.length);
        } else if (chunked) {
            size = relayChunked(serverIn, clientOut, body, streamToFilters, flushEachPart);
        } else if (untilClose) {
            // Long.MAX_VALUE tells relayLength to copy to end of stream without treating that end
            // as an error.
            size = relayLength(serverIn, clientOut, Long.MAX_VALUE, body, streamToFilters, flushEachPart);
        } else {
            size = length > 0 ? relayLength(serverIn, clientOut, length, body, streamToFilters, flushEachPart) : 0;
        }
        // Flushed once at the end on every path, so buffered header and body bytes reach the
        // client.
        clientOut.flush();
        event.setResponseSize(size);
        if (recording && body.size() > 0) event.setResponseBody(body.toByteArray());
        if (decodeLater) {
            // Decoding uses the full buffered body, which is collected even when recording is off.
            byte[] decoded = decode(body.toByteArray(), responseHeader.getField("Content-Encoding"));
            server.receivingResponseBody(event, decoded, decoded.length);
        }
        // receivedResponse runs only after the whole body has gone out, and only then is the
        // exchange stamped and marked COMPLETE.
        if (filters && filtering) server.receivedResponse(event);
        event.setEndTime(new Date());
        event.setStatus(ProxyEventStatus.COMPLETE);
        return done;
    }

    private static HttpFields copy(HttpFields h) {
        HttpFields c = new HttpFields();
        c.setFirstLine(h.getFirstLine());
        // Field order and duplicate fields are kept.
        for (int i = 0; i < h.getFieldCount(); i++) c.addField(h.getFieldName(i), h.getFieldValue(i));
        return c;
    }

    private long relayLength(InputStream in, OutputStream out, long length, ByteArrayOutputStream body, boolean toFilters) throws IOException {
        return relayLength(in, out, length, body, toFilters, false);
    }

    private long relayLength(InputStream in, OutputStream out, long length, ByteArrayOutputStream body, boolean toFilters,
                             boolean flush) throws IOException {
        byte[] buf = new byte[BUFFER];
        long total = 0;
        // A read never asks for more than is left, so bytes after the body stay in the stream for
        // the next message; e.g. length 40000 reads at most 16384, 16384, then 7232.
        while (total < length) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, length - total));
            if (n < 0) {
                // End of stream is normal only for an until-close body; otherwise the server cut
                // the body short.
                if (length == Long.MAX_VALUE) break;
                throw new RemoteServerClosedConnectionException("连接在正文结束前关闭 (" + total + "/" + length + " 字节)");
            }
            send(out, buf, n);
            if (flush) out.flush();
            body.write(buf, 0, n);
            // buf is overwritten by the next read, so a filter that keeps the array sees later
            // data.
            if (toFilters) server.receivingResponseBody(event, buf, n);
            total += n;
        }
        return total;
    }

    private long relayChunked(HttpInputStream in, OutputStream out, ByteArrayOutputStream body, boolean toFilters) throws IOException {
        return relayChunked(in, out, body, toFilters, false);
    }

    /** Copies a chunked body as it is; returns the decoded size. */
    private long relayChunked(HttpInputStream in, OutputStream out, ByteArrayOutputStream body, boolean toFilters,
                              boolean flush) throws IOException {
        long total = 0;
        while (true) {
            String line = in.readLine();
            if (line == null) throw new RemoteServerClosedConnectionException("分块正文提前结束");
            // Size lines, chunk ends and trailers are copied verbatim, so the client gets the
            // server's framing; only data bytes pass through relayLength.
            writeLine(out, line);
            int semi = line.indexOf(';');
            long size;
            try {
                // The size is hex before any extension; e.g. "1a;name=x" gives 26.
                size = Long.parseLong((semi == -1 ? line : line.substring(0, semi)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("无效的分块大小: " + line);
            }
            // A zero size ends the data; trailer lines follow, up to the empty line.
            if (size == 0) break;
            relayLength(in, out, size, body, toFilters, false);
            // Reads the CRLF after the chunk data as an empty line and forwards it, or an empty
            // line if the stream ended.
            String end = in.readLine();
            writeLine(out, end == null ? "" : end);
            if (flush) out.flush();
            total += size;
        }
        String trailer;
        // End of stream inside the trailers ends the loop without an error.
        while ((trailer = in.readLine()) != null) {
            writeLine(out, trailer);
            if (trailer.isEmpty()) break;
        }
        // Counts data bytes only, without size lines or CRLFs.
        return total;
    }

    /** Reads a whole body, decoded, lets the filters rewrite it and frames the result by Content-Length in sent. */
    private byte[] readFilteredBody(HttpInputStream in, HttpFields header, HttpFields sent, boolean request, boolean untilClose) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Reading into a null stream collects the body without forwarding any of it, so nothing
        // reaches the peer before the filters finish.
        OutputStream none = OutputStream.nullOutputStream();
        if (header.isChunked()) relayChunked(in, none, data, false);
        else relayLength(in, none, untilClose ? Long.MAX_VALUE : Math.max(header.getContentLength(), 0), data, false);
        byte[] body = data.toByteArray();
        if (isDecodable(header)) {
            body = decode(body, header.getField("Content-Encoding"));
            // The body is plain now, so its Content-Encoding is removed from the header that goes
            // out.
            sent.removeField("Content-Encoding");
        }
        body = server.filterBody(event, body, request);
        sent.removeField("Transfer-Encoding");
        // The new length replaces any chunking; e.g. a filter that cuts 1200 decoded bytes to 900
        // sends Content-Length: 900.
        sent.setField("Content-Length", String.valueOf(body.length));
        return body;
    }

    /** Writes body bytes, paced by the throttle when there is one (towards the client: down). */
    private void send(OutputStream out, byte[] b, int n) throws IOException {
        // The direction comes from which stream is written: clientOut is down, the server's stream
        // is up.
        if (throttle != null) throttle.write(out, b, 0, n, out == clientOut);
        else out.write(b, 0, n);
    }

    private static void writeLine(OutputStream out, String line) throws IOException {
        // ISO-8859-1 writes each char as exactly one byte.
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static boolean isDecodable(HttpFields header) {
        String enc = header.getField("Content-Encoding");
        // Only a single gzip or deflate coding counts; a list such as "gzip, br" is left encoded.
        return enc != null && (enc.trim().equalsIgnoreCase("gzip") || enc.trim().equalsIgnoreCase("deflate"));
    }

    private static byte[] decode(byte[] data, String encoding) throws IOException {
        // Called only after isDecodable, so encoding is one of the two; deflate is read as zlib
        // data by InflaterInputStream.
        InputStream in = encoding.trim().equalsIgnoreCase("gzip") ? new GZIPInputStream(new ByteArrayInputStream(data))
                : new InflaterInputStream(new ByteArrayInputStream(data));
        return in.readAllBytes();
    }
}
