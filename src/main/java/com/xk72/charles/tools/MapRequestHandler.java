/*
 * Rewrites the Location and Content-Location headers of a response to a mapped request so the
 * client sees its original address. processResponseHeader runs mapBack on each header present and,
 * when the value changes, sets the new value and adds a note to the event. mapBack accepts an
 * absolute URL on the destination host or a path starting with /, and returns null for anything
 * else.
 */
package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.reverse.ReverseRequestHandler;

/**
 * Turns redirects of a mapped request back into the address the client asked for: a Location
 * pointing at the destination gets the original protocol and host, and the destination path prefix
 * becomes the source path prefix.
 */
final class MapRequestHandler extends ReverseRequestHandler {

    private final String origPath;
    private final String origHost;
    private final String origProtocol;
    private final MapTool$MapConfiguration$MapMapping mapping;

    MapRequestHandler(MapFilter filter, String origQuery, String origPath, String origHost, String origProtocol,
            MapTool$MapConfiguration$MapMapping mapping) {
        this.origPath = origPath;
        this.origHost = origHost;
        this.origProtocol = origProtocol;
        this.mapping = mapping;
    }

    @Override
    public void processResponseHeader(ProxyEvent event, HttpFields responseHeader) {
        for (String name : new String[] {"Location", "Content-Location"}) {
            String value = responseHeader.getField(name);
            String mapped = value != null ? mapBack(event, value) : null;
            if (mapped != null && !mapped.equals(value)) {
                responseHeader.setField(name, mapped);
                event.addToListAttribute("com.xk72.charles.NOTES", "映射远程: " + name + " \"" + value + "\" => \"" + mapped + "\"");
            }
        }
    }

    private String mapBack(ProxyEvent event, String url) {
        String dest = event.getProtocol() + "://" + event.getHost();
        String rest;
        if (url.regionMatches(true, 0, dest, 0, dest.length())) {
            rest = url.substring(dest.length());
            String port = event.getPort() != -1 ? ":" + event.getPort() : "";
            if (rest.startsWith(port) && (rest.length() == port.length() || "/?#".indexOf(rest.charAt(port.length())) != -1)) {
                rest = rest.substring(port.length());
            } else if (!rest.isEmpty() && "/?#".indexOf(rest.charAt(0)) == -1) {
                return null;
            }
        } else if (url.startsWith("/")) {
            rest = url;
        } else {
            return null;
        }
        Location source = mapping.getSourceLocation();
        String destPath = mapping.getDestLocation().getPath();
        // The destination path prefix becomes the source prefix when origPath starts with it,
        // otherwise origPath itself. E.g. dest path /v2, source prefix /api, origPath /api/list:
        // /v2/items becomes /api/items.
        if (destPath != null && rest.startsWith(destPath) && origPath != null) {
            String prefix = LocationMatcher.getPathPrefix(source);
            rest = (origPath.startsWith(prefix) ? prefix : origPath) + rest.substring(destPath.length());
        }
        // A value that arrived as a path stays a path; an absolute one is rebuilt on the original
        // protocol and host.
        return url.startsWith("/") ? rest : origProtocol + "://" + origHost + rest;
    }
}
