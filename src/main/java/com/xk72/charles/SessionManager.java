/*
 * Turns local files into capture sessions by picking an importer from each file's extension, and
 * writes sessions back out through an exporter chosen the same way. Files go through either
 * importSessions, which gives most formats their own session, or importAsOneSession, which merges
 * every file into one. Raw payload files (AMF, JSON, anything unrecognised) become single
 * synthetic transactions whose response body is the file's bytes. Registered listeners are told
 * when a session is created, opened or imported; the list is copied under the object's lock and
 * then called outside it.
 */
package com.xk72.charles;

import com.xk72.charles.export.AbstractExportFormat;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.HarImporter;
import com.xk72.charles.export.JsonSessionExporter;
import com.xk72.charles.export.SerializedSessionImporter;
import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.export.SessionJsonImporter;
import com.xk72.charles.export.SessionSazImporter;
import com.xk72.charles.export.SessionTraceImporter;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlExporter;
import com.xk72.charles.export.XmlImporter;
import com.xk72.charles.export.pcap.PcapSessionImporter;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.StreamCopier;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class SessionManager implements SessionFileManager {

    /**
     * One extension filter per supported format, built once in the constructor; the import and
     * export methods test files against them in a fixed order and act on the first match.
     */
    protected final ExtensionFileFilter charlesFormat;
    protected final ExtensionFileFilter serFormat;
    protected final ExtensionFileFilter amfFormat;
    protected final ExtensionFileFilter jsonFormat;
    protected final ExtensionFileFilter traceFormat;
    protected final ExtensionFileFilter xmlFormat;
    protected final ExtensionFileFilter harFormat;
    protected final ExtensionFileFilter sazFormat;
    protected final ExtensionFileFilter pcapFormat;
    protected final ExtensionFileFilter csvFormat;
    protected final ExtensionFileFilter jsonSessionFormat;

    /**
     * Created lazily by the first addListener, so it stays null until then; every reader checks
     * for null and works on a copy taken under the lock.
     */
    private List<SessionListener> listeners;

    public SessionManager() {
        charlesFormat = new ExtensionFileFilter();
        charlesFormat.addExtension("chls");
        charlesFormat.setDescription("Charles 会话文件");

        serFormat = new ExtensionFileFilter();
        serFormat.addExtension("ser");
        serFormat.setDescription("旧式 Charles 会话文件");

        amfFormat = new ExtensionFileFilter();
        amfFormat.addExtension("amf");
        amfFormat.addExtension("amf0");
        amfFormat.addExtension("amf3");
        amfFormat.setDescription("AMF 转储");

        jsonFormat = new ExtensionFileFilter();
        jsonFormat.addExtension("json");
        jsonFormat.setDescription("JSON 转储");

        traceFormat = new ExtensionFileFilter();
        traceFormat.addExtension("trace");
        traceFormat.setDescription("HTTP 跟踪文件");

        xmlFormat = new ExtensionFileFilter();
        xmlFormat.addExtension("chlsx");
        xmlFormat.addExtension("xml");
        xmlFormat.setDescription("XML 会话文件");

        jsonSessionFormat = new ExtensionFileFilter();
        jsonSessionFormat.addExtension("chlsj");
        jsonSessionFormat.setDescription("JSON 会话文件");

        harFormat = new ExtensionFileFilter();
        harFormat.addExtension("har");
        harFormat.setDescription("HTTP 存档");

        sazFormat = new ExtensionFileFilter();
        sazFormat.addExtension("saz");
        sazFormat.setDescription("Fiddler 会话");

        pcapFormat = new ExtensionFileFilter();
        pcapFormat.addExtension("pcap");
        pcapFormat.setDescription("Libpcap 文件");

        // The CSV filter is only consulted when exporting; importing a .csv file falls through to
        // the raw-file branch.
        csvFormat = new ExtensionFileFilter("csv", "逗号分隔文件");
    }

    @Override
    public final synchronized void addListener(SessionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    @Override
    public final synchronized void removeListener(SessionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Copying under the lock lets a listener add or remove listeners from inside its callback
     * without disturbing the loop, and keeps callbacks from running while the lock is held; the
     * session is returned so callers can chain it.
     */
    private Session notifySessionImported(Session session) {
        final List<SessionListener> listenerCopy;
        synchronized (this) {
            listenerCopy = (listeners != null ? new ArrayList<>(listeners) : null);
        }
        if (listenerCopy != null) {
            for (SessionListener sessionListener : listenerCopy) {
                sessionListener.sessionImported(session);
            }
        }
        return session;
    }

    /**
     * Same snapshot approach as notifySessionImported, but reports the source file as well; used
     * for formats that are opened as whole sessions rather than assembled from payloads.
     */
    private Session notifySessionOpened(Session session, File f) {
        final List<SessionListener> listenerCopy;
        synchronized (this) {
            listenerCopy = (listeners != null ? new ArrayList<>(listeners) : null);
        }
        if (listenerCopy != null) {
            for (SessionListener sessionListener : listenerCopy) {
                sessionListener.sessionOpened(session, f);
            }
        }
        return session;
    }

    @Override
    public final Session createSession() {
        final Session session = new Session();

        final List<SessionListener> listenerCopy;
        synchronized (this) {
            listenerCopy = (listeners != null ? new ArrayList<>(listeners) : null);
        }
        if (listenerCopy != null) {
            for (SessionListener sessionListener : listenerCopy) {
                sessionListener.sessionCreated(session);
            }
        }
        return session;
    }

    /**
     * Whole-session formats each add their own entry in input order and fire their event as soon
     * as they are loaded, while payload files are folded into one shared session that is added
     * last. For example, a.amf3, t.trace and c.bin give two sessions: the trace session first,
     * then one combined session holding two transactions.
     */
    protected final Collection<Session> importSessions(File[] files) throws IOException {
        // AMF, JSON and unrecognised files are gathered into one combined session
        Session combinedSession = null;
        final Collection<Session> sessions = new ArrayList<>();

        for (File file : files) {
            if (amfFormat.accept(file)) {
                combinedSession = importAmf(file, combinedSession);
            } else if (traceFormat.accept(file)) {
                final Session session = importTraceSession(file, null);
                notifySessionImported(session);
                sessions.add(session);
            } else if (jsonFormat.accept(file)) {
                combinedSession = importJson(file, combinedSession);
            } else if (xmlFormat.accept(file)) {
                final Session session = importXmlFile(file, null);
                notifySessionOpened(session, file);
                sessions.add(session);
            } else if (jsonSessionFormat.accept(file)) {
                final Session session = importJsonSession(file, null);
                notifySessionOpened(session, file);
                sessions.add(session);
            } else if (harFormat.accept(file)) {
                final Session session = importHarArchive(file, null);
                notifySessionOpened(session, file);
                sessions.add(session);
            } else if (sazFormat.accept(file)) {
                final Session session = importSazArchive(file, null);
                notifySessionOpened(session, file);
                sessions.add(session);
            } else if (charlesFormat.accept(file) || serFormat.accept(file)) {
                final Session session = loadSessionFile(file);
                notifySessionOpened(session, file);
                sessions.add(session);
            } else if (pcapFormat.accept(file)) {
                final Session session = importPcapFile(file, null);
                notifySessionImported(session);
                sessions.add(session);
            } else {
                combinedSession = importRawFile(file, combinedSession);
            }
        }

        // The combined session only exists if at least one payload file was seen, and its single
        // imported event fires after every file has been read.
        if (combinedSession != null) {
            notifySessionImported(combinedSession);
            sessions.add(combinedSession);
        }

        return sessions;
    }

    @Override
    public final Collection<Session> importSessions(List<File> files) throws IOException {
        // Converts the list to an array and delegates, so the list form follows the same rules and
        // order.
        return importSessions(files.toArray(new File[files.size()]));
    }

    /**
     * Unlike importSessions, every file lands in one new session, and no per-file opened events
     * fire; only one imported event is sent, after all files are read.
     */
    protected final Session importAsOneSession(File[] files) throws IOException {
        final Session session = new Session();

        for (File file : files) {
            if (amfFormat.accept(file)) {
                importAmf(file, session);
            } else if (traceFormat.accept(file)) {
                importTraceSession(file, session);
            } else if (jsonFormat.accept(file)) {
                importJson(file, session);
            } else if (xmlFormat.accept(file)) {
                importXmlFile(file, session);
            } else if (jsonSessionFormat.accept(file)) {
                importJsonSession(file, session);
            } else if (harFormat.accept(file)) {
                importHarArchive(file, session);
            } else if (sazFormat.accept(file)) {
                importSazArchive(file, session);
            } else if (charlesFormat.accept(file) || serFormat.accept(file)) {
                // Serialized session files are loaded into a separate session first and then
                // merged in with addSession, whereas the other importers are handed the target
                // session directly.
                session.addSession(loadSessionFile(file));
            } else if (pcapFormat.accept(file)) {
                importPcapFile(file, session);
            } else {
                importRawFile(file, session);
            }
        }

        notifySessionImported(session);
        return session;
    }

    @Override
    public final Session importSession(File f) throws IOException {
        final Collection<Session> sessions = importSessions(new File[]{f});
        if (!sessions.isEmpty()) {
            return sessions.iterator().next();
        } else {
            return null;
        }
    }

    @Override
    public final boolean exportSession(Session session, File file) {
        final AbstractExportFormat format;
        if (charlesFormat.accept(file)) {
            format = new SessionExporter();
        } else if (csvFormat.accept(file)) {
            format = new CsvExporter();
        } else if (traceFormat.accept(file)) {
            format = new TraceExporter();
        } else if (xmlFormat.accept(file)) {
            format = new XmlExporter();
        } else if (jsonSessionFormat.accept(file)) {
            format = new JsonSessionExporter();
        } else if (harFormat.accept(file)) {
            format = new HarExporter();
        } else {
            return false;
        }
        format.exportSession(session, file);
        return true;
    }

    /**
     * Always uses the serialized-session importer with no target session, so the caller merges or
     * wraps the result itself.
     */
    private static Session loadSessionFile(File f) {
        return new SerializedSessionImporter().importSession(f, null);
    }

    /**
     * When no session is passed, a new one is made and returned; callers keep the returned value
     * so later payload files join the same session.
     */
    private Session importAmf(File file, Session session) {
        if (session == null) {
            session = new Session();
        }
        addFileTransaction(file, "application/x-amf", session);
        return session;
    }

    private Session importJson(File file, Session session) {
        if (session == null) {
            session = new Session();
        }
        addFileTransaction(file, "text/json", session);
        return session;
    }

    private Session importRawFile(File file, Session session) {
        if (session == null) {
            session = new Session();
        }
        addFileTransaction(file, null, session);
        return session;
    }

    /**
     * Wraps a file as a completed response-only transaction: host is a fixed label and path is "/"
     * plus the file name, so data.amf appears as "/data.amf". Every timestamp is the file's
     * last-modified time, giving the transaction zero duration.
     */
    private void addFileTransaction(File file, String contentType, Session session) {
        final byte[] bytes = readFileBytes(file);

        final Transaction transaction = new Transaction();
        transaction.setHost("导入");
        transaction.setPath("/" + file.getName());
        transaction.setStatus(ProxyEventStatus.COMPLETE);
        transaction.setStartTime(new Date(file.lastModified()));
        transaction.setRequestBeginTime(new Date(file.lastModified()));
        transaction.setRequestCompleteTime(new Date(file.lastModified()));
        transaction.setResponseBeginTime(new Date(file.lastModified()));
        transaction.setEndTime(new Date(file.lastModified()));

        final HttpFields fields = new HttpFields();
        // A null content type, as raw files pass, leaves the response header with no fields at
        // all.
        if (contentType != null) {
            fields.addField("Content-Type", contentType);
        }
        transaction.setResponseHeader(fields);
        transaction.setResponseBody(bytes);

        session.addTransaction(transaction);
    }

    @SneakyThrows
    private static byte[] readFileBytes(File file) {
        // The buffer is presized to the file length so a full read usually avoids regrowing;
        // try-with-resources closes both streams even when copying fails.
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
             final FileInputStream in = new FileInputStream(file)) {
            StreamCopier.copy(in, out);
            return out.toByteArray();
        }
    }

    /**
     * The importer and its target session are passed through unchanged; importSessions passes
     * null, while importAsOneSession passes the shared session.
     */
    private static Session importTraceSession(File file, Session session) throws IOException {
        final SessionTraceImporter importer = new SessionTraceImporter();
        return importer.importSession(file, session);
    }

    /**
     * Declares IOException, which importSessions and importAsOneSession pass on to their callers.
     */
    private static Session importXmlFile(File file, Session session) throws IOException {
        final XmlImporter importer = new XmlImporter();
        return importer.importSession(file, session);
    }

    /**
     * Builds a fresh importer on every call, so no importer state is shared between files.
     */
    private static Session importJsonSession(File file, Session session) {
        final SessionJsonImporter importer = new SessionJsonImporter();
        return importer.importSession(file, session);
    }

    private static Session importHarArchive(File file, Session session) {
        final HarImporter importer = new HarImporter();
        return importer.importSession(file, session);
    }

    /**
     * Uses the same call pattern as the other importers, taking the file and the optional target
     * session.
     */
    private static Session importSazArchive(File file, Session session) {
        final SessionSazImporter importer = new SessionSazImporter();
        return importer.importSession(file, session);
    }

    /**
     * Packet capture files are reported as imported rather than opened by importSessions, the same
     * as trace files.
     */
    private static Session importPcapFile(File file, Session session) throws IOException {
        final PcapSessionImporter importer = new PcapSessionImporter();
        return importer.importSession(file, session);
    }
}
