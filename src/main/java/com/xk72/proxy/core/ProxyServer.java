/*
 * Runs the shared machinery of a proxy. start binds a server socket and starts an accept thread.
 * Each client that passes the access test gets its own daemon thread, which wraps the socket in a
 * Connection and calls the subclass's handleConnection. stop closes the socket, waits briefly for
 * the accept thread and closes every tracked connection. While serving, subclasses report each
 * exchange through the listener methods and run the filter stages, which call every filter in
 * getOrder() order. Upstream, throttling, access and transparency settings sit in volatile fields,
 * so changes reach threads that are already running.
 */
package com.xk72.proxy.core;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyChannel;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.Throttle;
import com.xk72.proxy.UpstreamProxies;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A proxy server: it tells its listeners about each exchange and runs its filters in getOrder()
 * order. Once started it accepts client connections on a port, one thread per connection, and
 * hands each to handleConnection.
 */
public abstract class ProxyServer {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.core.ProxyServer");

    /**
     * Copy-on-write, so notifications can iterate a snapshot while other threads add or remove
     * listeners.
     */
    private final List<ProxyListener> listeners = new CopyOnWriteArrayList<ProxyListener>();
    /**
     * Never mutated in place: addFilter and removeFilter build a new list under the lock and
     * publish it through this volatile field, so dispatch loops iterate a stable snapshot without
     * locking.
     */
    private volatile List<ProxyAdapter> filters = new ArrayList<ProxyAdapter>();
    private volatile ProxyAdapter clientFilter;
    private volatile Predicate<InetAddress> accessControl;
    private volatile UpstreamProxies upstream;
    private volatile Function<ProxyEvent, Throttle> throttling;
    private volatile boolean transparent;
    /**
     * Client connections being served right now, tracked so stop can close them; serve threads add
     * and remove entries concurrently.
     */
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public void addListener(ProxyListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProxyListener listener) {
        listeners.remove(listener);
    }

    public synchronized void addFilter(ProxyAdapter filter) {
        List<ProxyAdapter> list = new ArrayList<ProxyAdapter>(filters);
        list.add(filter);
        // List.sort is stable, so filters with equal order keep their insertion order; e.g. adding
        // orders 5, 1, 5 gives 1, 5, 5 with the two 5s as added.
        list.sort(Comparator.comparingInt(ProxyAdapter::getOrder));
        filters = list;
    }

    public synchronized void removeFilter(ProxyAdapter filter) {
        List<ProxyAdapter> list = new ArrayList<ProxyAdapter>(filters);
        // Removes only the first equal entry, so a filter added twice remains once.
        list.remove(filter);
        filters = list;
    }

    /** The filter that decides per connection, e.g. whether to proxy SSL (may be null). */
    public ProxyAdapter getClientFilter() {
        return clientFilter;
    }

    public void setClientFilter(ProxyAdapter clientFilter) {
        this.clientFilter = clientFilter;
    }

    /** Clients whose address fails the test are refused (closed at once); null lets everyone in. */
    public void setAccessControl(Predicate<InetAddress> accessControl) {
        this.accessControl = accessControl;
    }

    /** The external proxies to connect through, or null to connect directly. */
    public UpstreamProxies getUpstream() {
        return upstream;
    }

    public void setUpstream(UpstreamProxies upstream) {
        this.upstream = upstream;
    }

    /** Gives each exchange its throttle (null = not throttled). */
    public void setThrottling(Function<ProxyEvent, Throttle> throttling) {
        this.throttling = throttling;
    }

    /** The throttle of an exchange whose destination is known, or null. */
    public Throttle getThrottle(ProxyEvent event) {
        // Read once into a local so a concurrent setThrottling can't swap it between the null test
        // and the call.
        Function<ProxyEvent, Throttle> t = throttling;
        return t != null ? t.apply(event) : null;
    }

    /** Whether plain origin-form requests (with a Host: header) are served as a transparent proxy. */
    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void requestStarted(ProxyEvent event) {
        for (ProxyListener l : listeners) l.requestStarted(event);
    }

    public void requestParsed(ProxyEvent event) {
        for (ProxyListener l : listeners) l.requestParsed(event);
    }

    public void connecting(ProxyEvent event) {
        for (ProxyListener l : listeners) l.connecting(event);
    }

    public void connected(ProxyEvent event) {
        for (ProxyListener l : listeners) l.connected(event);
    }

    public void requestCompleted(ProxyEvent event) {
        for (ProxyListener l : listeners) l.requestCompleted(event);
    }

    public void requestFailed(ProxyEvent event) throws ProxyException {
        // Status is set before any filter or listener runs, so all of them see FAILED; a
        // ProxyException from a filter's onFailure stops the remaining filters and skips the
        // listeners.
        event.setStatus(ProxyEventStatus.FAILED);
        for (ProxyAdapter f : filters) f.onFailure(event);
        for (ProxyListener l : listeners) l.requestFailed(event);
    }

    public void receivedRequestAddress(ProxyEvent event) throws ProxyException {
        // Each filter stage calls the filters in order; a ProxyException from one stops the rest
        // and propagates to the caller.
        for (ProxyAdapter f : filters) f.receivedRequestAddress(event);
    }

    public void receivedRequestURL(ProxyEvent event) throws ProxyException {
        for (ProxyAdapter f : filters) f.receivedRequestURL(event);
    }

    public void receivedRequestHeader(ProxyEvent event) throws ProxyException {
        for (ProxyAdapter f : filters) f.receivedRequestHeader(event);
    }

    public void receivedResponseHeader(ProxyEvent event) throws ProxyException {
        for (ProxyAdapter f : filters) f.receivedResponseHeader(event);
    }

    public void receivingResponseBody(ProxyEvent event, byte[] bytes, int length) {
        for (ProxyAdapter f : filters) f.receivingResponseBody(event, bytes, length);
    }

    public void receivedResponse(ProxyEvent event) {
        for (ProxyAdapter f : filters) f.receivedResponse(event);
    }

    public boolean isFilteringBody(ProxyEvent event, boolean request) {
        // True as soon as one filter wants the body; later filters are not asked.
        for (ProxyAdapter f : filters) if (f.isFilteringBody(event, request)) return true;
        return false;
    }

    public byte[] filterBody(ProxyEvent event, byte[] body, boolean request) {
        // Chained: each filter receives the previous one's output, so the last filter in order has
        // the final say.
        for (ProxyAdapter f : filters) body = f.filterBody(event, body, request);
        return body;
    }

    /** Starts accepting connections on port (0 = any free port) at bindAddress (null = all). */
    public synchronized void start(InetAddress bindAddress, int port) throws IOException {
        // A second start without a stop is refused, since only one socket and one accept thread
        // are held.
        if (serverSocket != null) throw new IllegalStateException("代理服务器已启动");
        ServerSocket ss = new ServerSocket();
        // Address reuse must be set before bind to take effect; it lets a restart rebind a port
        // still in TIME_WAIT.
        ss.setReuseAddress(true);
        // Backlog of 100 pending connections; with port 0 the system picks a free port, which
        // getPort then reports.
        ss.bind(new InetSocketAddress(bindAddress, port), 100);
        serverSocket = ss;
        acceptThread = new Thread(() -> acceptLoop(ss), getClass().getSimpleName() + " " + ss.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized int getPort() {
        // -1 means the server was never started or is stopped.
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    /** Stops accepting and closes every open client connection. */
    public void stop() {
        Thread accepting;
        synchronized (this) {
            if (serverSocket == null) return;
            try {
                // Closing makes the accept() blocked in acceptLoop throw, and that loop then ends
                // because the socket reports closed.
                serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
            serverSocket = null;
            accepting = acceptThread;
        }
        // the port is released only once the thread blocked in accept() has left it
        try {
            // The join runs outside the lock and waits at most 2 seconds; it is skipped when stop
            // runs on the accept thread itself, which cannot wait for its own end.
            if (accepting != null && accepting != Thread.currentThread()) accepting.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Connection c : connections) c.close();
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            final Socket socket;
            try {
                socket = ss.accept();
            } catch (IOException e) {
                // An accept failure after stop closed the socket is expected and not logged; other
                // failures are logged and accepting goes on.
                if (!ss.isClosed()) LOG.log(Level.WARNING, "接受连接失败", e);
                continue;
            }
            // Read once so a concurrent setAccessControl can't change it between the null check
            // and the test.
            Predicate<InetAddress> acl = accessControl;
            if (acl != null && !acl.test(socket.getInetAddress())) {
                try {
                    // A refused client is closed without ever getting a thread.
                    socket.close();
                } catch (IOException e) {
                    // refused anyway
                }
                continue;
            }
            Thread t = new Thread(() -> serve(socket), "Proxy " + socket.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket socket) {
        Connection connection = null;
        try {
            socket.setTcpNoDelay(true);
            // Registered before handling starts, so stop can close it while handleConnection is
            // still running.
            connection = new Connection(new ProxyChannel(socket));
            connections.add(connection);
            handleConnection(connection);
        } catch (SocketException e) {
            // SocketException is caught ahead of its superclass IOException; both mean the client
            // connection ended or broke and log at FINE only.
            LOG.log(Level.FINE, "客户端连接关闭", e);
        } catch (IOException e) {
            LOG.log(Level.FINE, "客户端连接错误", e);
        } catch (RuntimeException e) {
            // Unchecked exceptions from a handler are logged as warnings instead of escaping the
            // thread.
            LOG.log(Level.WARNING, "处理连接时出错", e);
        } finally {
            // Cleanup on every path: a registered connection is removed and closed, and if
            // wrapping the socket failed the raw socket is closed instead.
            if (connection != null) {
                connections.remove(connection);
                connection.close();
            } else {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
            }
        }
    }

    /** Serves one accepted client connection until it ends. */
    protected abstract void handleConnection(Connection connection) throws IOException;
}
