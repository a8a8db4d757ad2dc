/*
 * Rewrites proxied requests from a matched source location to a configured destination, and
 * records the original protocol, host, path and query as event attributes for a transaction note
 * and the request handler. Matching is tried first when the request address arrives, rewriting
 * only protocol, host and port. When the URL arrives, matching is tried again (or an earlier match
 * is reused), path and query are rewritten and a note is added. The matched mapping is stored on
 * the event keyed by this filter, and the URL, header and handler stages read it back to see that
 * the request was mapped.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.Location;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpUtils$UnsupportedProtocolException;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.util.PatternUtils;
import com.xk72.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapFilter extends com.xk72.proxy.reverse.ReverseProxyFilter implements CharlesToolFilter {

    private final static String ORIG_PROTOCOL = "MapFilter.ORIG_PROTOCOL";
    private final static String ORIG_HOST = "MapFilter.ORIG_HOST";
    private final static String ORIG_PATH = "MapFilter.ORIG_PATH";
    private final static String ORIG_QUERY = "MapFilter.ORIG_QUERY";

    /**
     * Only enabled mappings that have both a source and a destination; the whole list is replaced
     * by update.
     */
    private List<MapTool$MapConfiguration$MapMapping> mappings;

    @Override
    public final void update(Configuration config) {
        // A fresh list is built and assigned in one step, so code iterating the previous list
        // never sees it change. Mappings missing either location are dropped here and are never
        // matched.
        List<MapTool$MapConfiguration$MapMapping> map = new ArrayList<MapTool$MapConfiguration$MapMapping>();
        for (MapTool$MapConfiguration$MapMapping mapping : ((MapTool$MapConfiguration) config).getMappings()) {
            if (mapping.isEnabled() && mapping.getSourceLocation() != null && mapping.getDestLocation() != null) {
                map.add(mapping);
            }
        }
        mappings = map;
    }

    private List<MapTool$MapConfiguration$MapMapping> getMappings() {
        return mappings;
    }

    private void setMappings(List<MapTool$MapConfiguration$MapMapping> mappings) {
        this.mappings = mappings;
    }

    @Override
    protected final boolean isRewriting() {
        return true;
    }

    @Override
    protected final com.xk72.proxy.reverse.ReverseRequestHandler createRequestHandler(ProxyEvent proxyEvent) {
        MapTool$MapConfiguration$MapMapping mapping;
        // Only mapped requests that do not preserve the Host header get a handler; all others
        // return null. The handler gets the pre-rewrite values recorded by applyMapping and
        // receivedRequestURL.
        if ((mapping = (MapTool$MapConfiguration$MapMapping) proxyEvent.getAttribute(this)) != null && !mapping.isPreserveHostHeader()) {
            String headerQuery = (String) proxyEvent.getAttribute(ORIG_QUERY), headerPath = (String) proxyEvent.getAttribute(ORIG_PATH), headerHost = (String) proxyEvent.getAttribute(ORIG_HOST), headerProtocol = (String) proxyEvent.getAttribute(ORIG_PROTOCOL);
            return new MapRequestHandler(this, headerQuery, headerPath, headerHost, headerProtocol, mapping);
        }
        return null;
    }

    @Override
    public final void receivedRequestAddress(ProxyEvent proxyEvent) {
        Http2ProxyHandler.disablePush(proxyEvent, mappings, "由于匹配映射远程位置而禁用推送应答.");
        // isAdd is true here, so only protocol, host and port change; path and query wait for the
        // URL stage.
        applyMapping(proxyEvent, true);
    }

    @Override
    public final void receivedRequestURL(ProxyEvent proxyEvent) {
        MapTool$MapConfiguration$MapMapping mapping;
        // A mapping found at the address stage is reused: the path and query are only recorded
        // now, and rewriting with isAdd false finishes path, query and the note.
        if ((mapping = (MapTool$MapConfiguration$MapMapping) proxyEvent.getAttribute(this)) != null) {
            proxyEvent.setAttribute(ORIG_PATH, proxyEvent.getPath());
            proxyEvent.setAttribute(ORIG_QUERY, proxyEvent.getQuery());
            rewriteEvent(proxyEvent, mapping, false);
        } else {
            applyMapping(proxyEvent, false);
        }
    }

    private boolean applyMapping(ProxyEvent proxyEvent, boolean isAdd) {
        MapTool$MapConfiguration$MapMapping mapping;
        if ((mapping = com.xk72.net.LocationMatcher.findMatch(proxyEvent.toLocation(), mappings)) != null) {
            proxyEvent.setAttribute(ORIG_PROTOCOL, proxyEvent.getProtocol());
            // The original host carries the port only when it is explicit and not the default.
            // Host example.com with port 8080 and default 80 gives "example.com:8080", while port
            // 80 or -1 gives "example.com".
            proxyEvent.setAttribute(ORIG_HOST, proxyEvent.getHost() + (proxyEvent.getPort() != proxyEvent.getDefaultPort()
                    && proxyEvent.getPort() != -1 ? (":" + proxyEvent.getPort()) : ""));
            proxyEvent.setAttribute(ORIG_PATH, proxyEvent.getPath());
            proxyEvent.setAttribute(ORIG_QUERY, proxyEvent.getQuery());
            // Keeps a host already recorded by an earlier step rather than overwriting it.
            if (proxyEvent.getOriginalHost() == null) {
                proxyEvent.setOriginalHost(proxyEvent.getHost());
            }
            rewriteEvent(proxyEvent, mapping, isAdd);
            // Keyed by this filter instance; its presence marks the event as mapped for every
            // later stage.
            proxyEvent.setAttribute(this, mapping);
            return true;
        }
        return false;
    }

    /**
     * isAdd true rewrites only protocol, host and port; false also adds a note with the original
     * URL and rewrites path and query.
     */
    private static void rewriteEvent(ProxyEvent event, MapTool$MapConfiguration$MapMapping mapping, boolean isAdd) {
        Location destLocation = mapping.getDestLocation();
        String protocol = destLocation.getProtocol();
        String port = destLocation.getPort();
        String host = destLocation.getHost();
        if (!isAdd) {
            event.addToListAttribute("com.xk72.charles.NOTES", "从远程 URL 映射: " + event.getAttribute(ORIG_PROTOCOL) + "://" + event.getAttribute(ORIG_HOST) + (event.getAttribute(ORIG_PATH) != null ? event.getAttribute(ORIG_PATH) : "") + (event.getAttribute(ORIG_QUERY) != null ? "?" + event.getAttribute(ORIG_QUERY) : ""));
        }
        if (protocol != null) {
            event.setProtocol(protocol);
            try {
                // An unsupported protocol keeps the old default port, but the new protocol is
                // still set.
                event.setDefaultPort(com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolPorts.getDefaultPort(protocol));
                if (event.getPort() == -1) {
                    event.setRemotePort(0);
                }
            } catch (HttpUtils$UnsupportedProtocolException e) {
            }
        }
        if (host != null) {
            event.setHost(host);
            // Clears any remote address held for the old host.
            event.setRemoteAddress(null);
        }
        if (port != null) {
            try {
                // A non-numeric port is logged and the old port kept, but the remote port is still
                // reset below.
                event.setPort(Integer.parseInt(port));
            } catch (NumberFormatException e) {
                MapTool.logger.warning("无效的新端口: " + port);
            }
            event.setRemotePort(0);
        } else if (protocol != null && host != null) {
            event.setPort(-1);
            event.setRemotePort(0);
        }
        if (!isAdd) {
            Location sourceLocation = mapping.getSourceLocation();
            String path = destLocation.getPath();
            if (path != null) {
                // The new path is the destination path followed by the remainder of the request
                // path past the source's prefix; a null remainder adds nothing.
                String remainder = com.xk72.net.LocationMatcher.getPathRemainder(sourceLocation, com.xk72.net.LocationMatcher.getPathPrefix(sourceLocation), event.getPath());
                event.setPath(path + (remainder != null ? remainder : ""));
            }
            // A blank destination query counts as none and leaves the query unchanged; "-" means
            // remove.
            String trim = destLocation.getQuery() != null && !destLocation.getQuery().trim().isEmpty() ? destLocation.getQuery().trim() : null;
            if (trim != null) {
                // With no request query, the destination query is used as is unless it is "-".
                if (event.getQuery() == null) {
                    if (!"-".equals(trim)) {
                        event.setQuery(trim);
                    }
                } else if (sourceLocation.getQuery() == null) {
                    // Without a source query pattern the destination is appended: request "x=1"
                    // with destination "c=3" gives "x=1&c=3".
                    event.setQuery(event.getQuery() + "&" + trim);
                } else {
                    // Otherwise the parts of the request query that match the source query pattern
                    // are replaced by the destination query, taken literally through
                    // quoteReplacement, or deleted for "-". An empty result drops the query
                    // entirely.
                    String query = PatternUtils.toRegex(sourceLocation.getQuery());
                    if (!StringUtil.isEmpty(query = Pattern.compile(query).matcher(event.getQuery()).replaceAll("-".equals(trim) ? "" : Matcher.quoteReplacement(trim)))) {
                        event.setQuery(query);
                    } else {
                        event.setQuery(null);
                    }
                }
            }
        }
    }

    @Override
    public final void receivedRequestHeader(ProxyEvent proxyEvent) {
        MapTool$MapConfiguration$MapMapping mapping;
        Fields requestHeader;
        if ((mapping = (MapTool$MapConfiguration$MapMapping) proxyEvent.getAttribute(this)) != null && !mapping.isPreserveHostHeader() && (requestHeader = proxyEvent.getRequestHeader()) != null) {
            String host;
            // Port -1 gives a bare host; any other port is appended, even a default one: host
            // api.local with port 8080 gives "api.local:8080".
            if (proxyEvent.getPort() == -1) {
                host = proxyEvent.getHost();
            } else {
                host = proxyEvent.getHost() + ":" + proxyEvent.getPort();
            }
            // The header is written only when it differs from the current value.
            if (!host.equals(requestHeader.getHost())) {
                requestHeader.setHost(host);
            }
        }
    }

    @Override
    public final int getOrder() {
        // Lowest order value of the tool filters here, against 50 for BlacklistFilter and 60 for
        // WhitelistFilter.
        return 10;
    }
}
