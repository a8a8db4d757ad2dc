/*
 * Saves copies of successful HTTP responses to a directory tree laid out by host, port and path.
 * update picks the target directory, and receivedResponseHeader decides per response whether to
 * mirror it and stores a body writer on the event, keyed by this filter. receivingResponseBody and
 * receivedResponse look that writer up to stream and then close the file, so they do nothing for
 * responses the header stage skipped. Failures are logged and never passed on to the proxy.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.PathSanitizer;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;

final class MirrorFilter extends ProxyAdapter implements CharlesToolFilter {
    private MirrorTool tool;
    private File cacheDir;

    MirrorFilter(MirrorTool tool) {
        this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
        cacheDir = new File(((MirrorTool$MirrorConfiguration) configuration).getSavePath());
        // A null cacheDir turns mirroring off until the configuration names an existing directory.
        if (!cacheDir.exists() || !cacheDir.isDirectory()) cacheDir = null;
    }

    private static boolean isSuccessStatus(ProxyEvent proxyEvent) {
        int responseStatus = ((HttpFields) proxyEvent.getResponseHeader()).getResponseStatus();
        // Only 200 and 206 responses are mirrored; redirects, errors and other statuses are not
        // saved.
        return (responseStatus == 200) || (responseStatus == 206); // 206 = 部分内容
    }

    private static boolean isPartialContent(ProxyEvent proxyEvent) {
        int responseStatus = ((HttpFields) proxyEvent.getResponseHeader()).getResponseStatus();
        return (responseStatus == 206); // 206 = 部分内容
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent proxyEvent) {
        // The host selection is read from the tool on every response, so changes to it apply
        // immediately without an update call.
        SelectedHostsToolConfiguration toolConfiguration = (SelectedHostsToolConfiguration) tool.getConfiguration();
        Location location = proxyEvent.toLocation();
        boolean enabled = !toolConfiguration.isUseSelectedLocations() || LocationMatcher.matchesAny(location, toolConfiguration.getLocations().getLocationPatterns());

        if (!enabled || cacheDir == null || !isSuccessStatus(proxyEvent)) return; // 如果当前请求未选中，或者缓存路径无效，或者请求不成功

        // Asks for the decoded body, so what gets saved is the content rather than its transfer or
        // content encoding.
        proxyEvent.setWantResponseBodyDecoded();

        String path = proxyEvent.getPath();
        // The slash index is found in getPath() but also used to cut getFile(), so the two must
        // share the same prefix up to that slash. A path with no slash gives -1, making dir empty
        // and file the whole string.
        int lastIndexOf = path.lastIndexOf('/');

        String dir = path.substring(0, lastIndexOf + 1); // 将文件对应的路径缓存
        String file = proxyEvent.getFile().substring(lastIndexOf + 1);
        if (file.length() == 0) file = "index.html";

        // For example, host example.com, port 8080 and path /a/b/ give "example.com_8080/a/b/"
        // with file "index.html"; a port of -1 leaves the suffix off.
        String subdir = proxyEvent.getHost() + (proxyEvent.getPort() != -1 ? "_" + proxyEvent.getPort() : "") + dir;
        subdir = PathSanitizer.sanitize(subdir, true);
        String subfile = PathSanitizer.sanitize(file, false);
        if (subfile.length() > 255) {
            subfile = subfile.substring(0, 255); // 最长文件名是 255 个字符
        }
        try {
            File cacheDirForRequest = new File(cacheDir, subdir);
            cacheDirForRequest.mkdirs();
            File cacheFile = new File(cacheDirForRequest, subfile);
            if (isPartialContent(proxyEvent)) {
                // For partial content, an existing file is kept so that the range writer can add
                // this range to what is already there.
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }
                proxyEvent.setAttribute(this, new RangeBodyWriter(proxyEvent, cacheFile));
            } else {
                // A full response replaces any earlier copy, so stale or partial bytes are not
                // left behind.
                cacheFile.delete();
                cacheFile.createNewFile();
                proxyEvent.setAttribute(this, new FileBodyWriter(cacheFile));
            }
        } catch (IOException ioe) {
            try {
                // Building the URL can itself fail, in which case the event's string form is
                // logged instead.
                MirrorTool.LOG.log(Level.SEVERE, "镜像失败 \"" + proxyEvent.toURL() + "\": " + ioe);
            } catch (MalformedURLException mue) {
                MirrorTool.LOG.log(Level.SEVERE, "镜像失败 \"" + proxyEvent.toString() + "\": " + ioe);
            }
        }
    }

    @Override
    public final void receivingResponseBody(ProxyEvent proxyEvent, byte[] bytes, int length) {
        BodyWriter dbw = (BodyWriter) proxyEvent.getAttribute(this);
        // Null means the header stage skipped this response or could not create its file.
        if (dbw == null) return;

        try {
            dbw.write(bytes, length);
        } catch (IOException ioe) {
            try {
                MirrorTool.LOG.log(Level.SEVERE, "镜像失败 \"" + proxyEvent.toURL() + "\": " + ioe);
            } catch (MalformedURLException mue) {
                MirrorTool.LOG.log(Level.SEVERE, "镜像失败 \"" + proxyEvent.toString() + "\": " + ioe);
            }
        }
    }

    @Override
    public final void receivedResponse(ProxyEvent proxyEvent) {
        BodyWriter dbw = (BodyWriter) proxyEvent.getAttribute(this);
        if (dbw == null) return;

        try {
            // Closing here is what finishes the file for this response; an error is logged like a
            // write error.
            dbw.close();
        } catch (IOException ioe) {
            try {
                MirrorTool.LOG.log(Level.SEVERE, "镜像失败 \"" + proxyEvent.toURL() + "\": " + ioe);
            } catch (MalformedURLException mue) {
                MirrorTool.LOG.log(Level.SEVERE, "镜像失败 \"" + proxyEvent.toString() + "\": " + ioe);
            }
        }
    }

    @Override
    public final int getOrder() {
        return 200;
    }
}
