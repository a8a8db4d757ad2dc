/*
 * Turns proxy callbacks into session entries. requestParsed fills a Transaction, stores it on the
 * event with this recorder as the key, and adds it to the session. requestCompleted and
 * requestFailed find it there, fill it again from the event and report a change, or add a fresh
 * one when none belongs to the current session. A 101 response also gets a message consumer on the
 * event for the WebSocket traffic that follows. When a context is given, every add is followed by
 * trimming the session to the recording limits.
 */
package com.xk72.charles.model;

import com.xk72.charles.CharlesContext;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.core.ProxyListener;
import com.xk72.proxy.websocket.WebSocketMessage;
import com.xk72.proxy.websocket.WebSocketRelay;

import java.util.List;
import java.util.function.Consumer;

/**
 * Records each exchange of a proxy server as a Transaction in a session: added once its request is
 * parsed, completed when it ends (complete or failed). With no session nothing is recorded.
 */
public class SessionRecorder implements ProxyListener {
    /**
     * Event attribute whose value, when it is a List of strings, becomes the transaction's notes
     * joined by line breaks.
     */
    private static final String NOTES = "com.xk72.charles.NOTES";

    /**
     * Volatile, and read once into a local in each callback, so a setSession during a callback
     * cannot split one event across two sessions.
     */
    private volatile Session session;
    /** The live proxy's context, whose recording limits apply; null for an import. */
    private final CharlesContext context;

    public SessionRecorder(Session session) {
        this(session, null);
    }

    public SessionRecorder(Session session, CharlesContext context) {
        this.session = session;
        this.context = context;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Exchanges already parsed are not completed in the old session: with null nothing more is
     * recorded, and with another session their end is added there as a new transaction.
     */
    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void requestStarted(ProxyEvent event) {
        // recorded once it ends
    }

    @Override
    public void requestParsed(ProxyEvent event) {
        // shown while in progress (and so can be terminated); completed when it ends
        Session s = session;
        if (s == null) return;
        Transaction t = toTransaction(event);
        // Keyed by this recorder, so several recorders on one event each keep their own
        // transaction.
        event.setAttribute(this, t);
        add(s, t);
    }

    @Override
    public void connecting(ProxyEvent event) {
        // recorded once it ends
    }

    @Override
    public void connected(ProxyEvent event) {
        // recorded once it ends
    }

    @Override
    public void requestCompleted(ProxyEvent event) {
        record(event);
    }

    @Override
    public void requestFailed(ProxyEvent event) {
        record(event);
    }

    private void record(ProxyEvent event) {
        Session s = session;
        if (s == null) return;
        Transaction parsed = (Transaction) event.getAttribute(this);
        // A transaction from requestParsed is reused only if it still belongs to the session read
        // now; otherwise, as after setSession, a new one is filled and added.
        boolean added = parsed != null && parsed.getSession() == s;
        Transaction t = fill(added ? parsed : new Transaction(), event);
        if (t.getResponseStatus() == 101) {
            // an upgraded connection: its WebSocket messages are added as they pass, within the recording limit
            t.setWebSocket(Boolean.TRUE);
            event.setAttribute(WebSocketRelay.RECORDER, (Consumer<WebSocketMessage>) m -> {
                // A null message is taken as the end of the connection, and the event's end time
                // and status are copied at that point.
                if (m == null) {
                    t.setEndTime(event.getEndTime());
                    t.setStatus(event.getStatus());
                } else {
                    t.addWebSocketMessage(m);
                    if (context != null) {
                        // Each message is followed by trimming to the configured maximum and by a
                        // change notice, so listeners see the list as it grows.
                        t.trimWebSocketMessages(context.getConfiguration().getRecordingConfiguration().getMaxWebSocketMessages());
                    }
                }
                s.transactionChanged(t);
            });
        }
        if (added) {
            s.transactionChanged(t);
        } else {
            add(s, t);
        }
    }

    private void add(Session s, Transaction t) {
        s.addTransaction(t);
        // the transaction limit (0 = none) and the size limit in MB keep the session at the newest ones
        if (context != null) {
            com.xk72.charles.config.RecordingConfiguration rc = context.getConfiguration().getRecordingConfiguration();
            // A limit of 50, for example, becomes 52,428,800 bytes. The oldest transactions go
            // first, so a single transaction larger than the byte limit is itself removed.
            s.trimTransactions(rc.getMaxTransactions(), rc.getLimit() * 1024L * 1024L);
        }
    }

    /** A Transaction holding everything the event knows. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Transaction toTransaction(ProxyEvent e) {
        // The result belongs to no session and carries no WebSocket consumer.
        return fill(new Transaction(), e);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Transaction fill(Transaction t, ProxyEvent e) {
        t.setMethod(e.getMethod());
        t.setProtocolVersion(e.getProtocolVersion());
        t.setProtocol(e.getProtocol());
        t.setHost(e.getHost());
        t.setPort(e.getPort());
        t.setActualPort(e.getRemotePort());
        t.setPath(e.getPath());
        t.setQuery(e.getQuery());
        t.setClientAddress(e.getClientAddress());
        t.setClientPort(e.getClientPort());
        t.setRemoteAddress(e.getRemoteAddress());
        t.setException(e.getException());
        Object notes = e.getAttribute(NOTES);
        if (notes instanceof List) t.setNotes(String.join("\n", (List<String>) notes));
        t.setStartTime(e.getStartTime());
        t.setRequestBeginTime(e.getRequestBeginTime());
        t.setRequestCompleteTime(e.getRequestCompleteTime());
        t.setResponseBeginTime(e.getResponseBeginTime());
        t.setEndTime(e.getEndTime());
        t.setDnsDuration(e.getDnsDuration());
        t.setConnectDuration(e.getConnectDuration());
        // describe is called with the event before the SSL values below are read from it.
        if (e.getConnection() != null && e.getConnection().getChannel() instanceof com.xk72.proxy.ssl.SslRemoteConnection) {
            ((com.xk72.proxy.ssl.SslRemoteConnection) e.getConnection().getChannel()).describe(e);
        }
        t.setSslProtocol(e.getSslProtocol());
        t.setCipherSuite(e.getCipherSuite());
        t.setAlpnProtocol(e.getAlpnProtocol());
        t.setSslSessionID(e.getSslSessionID());
        t.setClientSslProtocol(e.getClientSslProtocol());
        t.setClientCipherSuite(e.getClientCipherSuite());
        t.setClientSslSessionID(e.getClientSslSessionID());
        t.setServerCertificates(e.getServerCertificates());
        t.setClientCertificates(e.getClientCertificates());
        t.setClientProposedSslProtocol(e.getClientProposedSslProtocol());
        t.setClientProposedSslSessionID(e.getClientProposedSslSessionID());
        // Proposed cipher suites and ALPN protocols are stored as one comma-separated string, such
        // as "h2, http/1.1"; when the event has none, a refilled transaction keeps its previous
        // values.
        if (e.getClientProposedCipherSuites() != null) t.setClientProposedCipherSuites(String.join(", ", e.getClientProposedCipherSuites()));
        if (e.getClientProposedAlpnProtocols() != null) t.setClientProposedAlpnProtocols(String.join(", ", e.getClientProposedAlpnProtocols()));
        t.setClientProposedExtensions((List) e.getClientProposedExtensions());
        t.setInterruptableChannel(e.getConnection());
        t.setTunnel(e.isTunnel());
        t.setKeptAlive(e.isKeptAlive());
        t.setClientKeptAlive(e.isClientKeptAlive());
        t.setRequestHeader(e.getRequestHeader());
        t.setRequestBody(e.getRequestBody());
        t.setRequestHeaderSize(e.getRequestHeaderSize());
        t.setRequestSize(e.getRequestSize());
        t.setResponseHeader(e.getResponseHeader());
        t.setResponseBody(e.getResponseBody());
        t.setResponseBodyDecoded(e.isResponseBodyDecoded());
        t.setResponseHeaderSize(e.getResponseHeaderSize());
        t.setResponseSize(e.getResponseSize());
        // last: whoever sees the status sees the rest of the exchange
        t.setStatus(e.getStatus());
        return t;
    }
}
