/*
 * Serves matching requests from local files by pointing the request at a loopback file server
 * instead of the real host. update filters the configured mappings down to usable ones, and that
 * list is then read by receivedRequestAddress and receivedRequestURL. For each request,
 * resolveLocalFile tries matching mappings in order and returns the first existing file, leaving a
 * note on the event for every mapping it has to skip. When a file is found, a fresh plain or TLS
 * server is registered for it and the event's remote address and port are rewritten to that
 * server.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.transaction.viewers.PathCodec;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.util.Servers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * MapLocalFilter
 * 用于将通信内容重定向到本地文件系统而不是实际服务器的工具。
 */

public final class MapLocalFilter extends ProxyAdapter implements CharlesToolFilter {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalFilter");
    /**
     * Replaced as a whole by update, never modified in place, so request handling sees either the
     * old list or the new one.
     */
    private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings;

    @Override
    public final void update(Configuration configuration) {
        List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> list = new ArrayList<>();
        // The configuration passed in must be a MapLocalTool$MapLocalConfiguration; any other type
        // fails the cast.
        for (MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping : ((MapLocalTool$MapLocalConfiguration) configuration).getMappings()) {
            if (mapping.isEnabled() && mapping.getSourceLocation() != null && mapping.getDest() != null && mapping.getDest().length() > 0) {
                list.add(mapping); // 跳过禁用和不完整的映射
            }
        }
        mappings = list;
    }

    private File resolveLocalFile(ProxyEvent proxyEvent) throws IOException {
        if (proxyEvent.getPath() == null) return null; // 这些请求没有映射到文件系统

        Location requestLocation = proxyEvent.toLocation();
        // Mappings are tried in the order the matcher returns them, and the first one that yields
        // a file wins.
        for (MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping : LocationMatcher.matchMappings(requestLocation, mappings)) {
            Location source = mapping.getSourceLocation();
            String dest = mapping.getDest();
            boolean caseSensitive = mapping.isCaseSensitive();
            File destFile = new File(dest);

            if (destFile.exists()) {
                if (destFile.isDirectory()) {
                    // For a directory destination, the part of the request path beyond the source
                    // pattern is encoded and resolved under that directory. If no relative part is
                    // returned, the candidate becomes the directory itself, which fails the isFile
                    // check below and is skipped.
                    String requestPath = LocationMatcher.relativePath(source, true, proxyEvent.getPath());
                    requestPath = '/' + (requestPath != null ? PathCodec.encodePath(requestPath) : "");
                    File subFile = new File(destFile, requestPath);
                    if (subFile.exists() && subFile.isFile()) { // 文件应该存在，但这不应该是一个目录
                        if (caseSensitive) {
                            // On a file system that ignores case, a request for "A.css" can open
                            // "a.css"; this check rejects that match and moves on to the next
                            // mapping.
                            if (!isCaseExactPath(destFile, subFile)) {
                                logger.warning("本地映射: " + source + ": 请求的文件不存在区分大小写,因此不提供服务: " + subFile);
                                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "本地映射: 请求的文件不存在区分大小写,因此不提供服务: " + subFile);
                                continue;
                            }
                        }
                        return subFile;
                    } else {
                        logger.warning("本地映射: " + source + ": 请求的文件不存在,因此不提供服务: " + subFile);
                        proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "本地映射: 请求的文件不存在,因此不提供服务: " + subFile);
                        continue;
                    }
                } else { // 本身就是一个正常文件
                    // A destination that is a plain file is served for every request matching this
                    // mapping, whatever the rest of the path is.
                    return destFile;
                }
            } else {
                logger.warning("本地映射: " + source + ": 目标不存在: " + dest);
                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "本地映射: 目标不存在: " + dest);
            }
        }
        return null;
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent proxyEvent) {
        // Hands the current mapping list to Http2ProxyHandler so it can decide whether push must
        // be disabled for this event.
        Http2ProxyHandler.disablePush(proxyEvent, mappings, "由于匹配映射本地位置而禁用推送应答.");
    }

    @Override
    public final void receivedRequestURL(ProxyEvent proxyEvent) throws ProxyException {
        try {
            File localFile = resolveLocalFile(proxyEvent);

            if (localFile != null) {
                // HTTPS requests get the secure server variant, as the proxy speaks TLS to it.
                LocalFileServer server = "https".equalsIgnoreCase(proxyEvent.getProtocol()) ? new LocalFileSecureServer(localFile) : new LocalFileServer(localFile);
                Servers.register(server);

                // getByName(null) gives the loopback address, so the proxy connects to the local
                // server on its own port instead of the original host.
                proxyEvent.setRemoteAddress(InetAddress.getByName(null));
                proxyEvent.setRemotePort(server.getPort());

                proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "映射到本地文件: " + localFile);
            }
        } catch (IOException ioe) {
            // File-system errors, including canonical-path failures from the case check, reach the
            // proxy as a ProxyException.
            throw new ProxyException(ioe);
        }
    }

    private static boolean isCaseExactPath(File topLevel, File subFile) throws IOException {
        // Walks from the requested file up to the mapped directory and compares each name with its
        // canonical name, which reflects the stored case on file systems that report it. If the
        // walk never meets topLevel, it stops when it runs out of parents and returns true.
        while (subFile != null && !subFile.equals(topLevel)) {
            if (!subFile.getName().equals(subFile.getCanonicalFile().getName())) return false;
            subFile = subFile.getParentFile();
        }
        return true;
    }

    @Override
    public final int getOrder() {
        return 72;
    }
}
