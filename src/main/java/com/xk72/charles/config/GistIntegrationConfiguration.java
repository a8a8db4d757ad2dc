/*
 * Bean for Gist publishing options, of which only the enterprise URL involves logic: it is stored
 * as typed and parsed again on each getEnterpriseURI call.
 */
package com.xk72.charles.config;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Publish Gist settings; the publish limit is in MB and a null token means anonymous.
 */
public class GistIntegrationConfiguration {
    private boolean openGist = true;
    private boolean secret = true;
    private int publishLimit = 5;
    private String authToken;
    private boolean enterpriseGitHub;
    private String enterpriseURL;

    /** Accepts "host[:port]" or a full URL; a missing scheme reads as https. */
    public static URI parseURL(String url) throws URISyntaxException {
        URI uri = new URI(url.contains("://") ? url.trim() : "https://" + url.trim());
        // A URI can parse without a host, such as a scheme followed only by a path, so this check
        // turns that case into the same exception as a syntax error.
        if (uri.getHost() == null)
            throw new URISyntaxException(url, "缺少主机名");
        return uri;
    }

    /** The enterprise URL parsed, or null when unset or invalid. */
    public URI getEnterpriseURI() {
        if (enterpriseURL == null)
            return null;
        try {
            return parseURL(enterpriseURL);
        } catch (URISyntaxException e) {
            // Callers cannot tell an unset URL from a malformed one; both give null.
            return null;
        }
    }

    public boolean isOpenGist() {
        return openGist;
    }

    public void setOpenGist(boolean openGist) {
        this.openGist = openGist;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public int getPublishLimit() {
        return publishLimit;
    }

    public void setPublishLimit(int publishLimit) {
        this.publishLimit = publishLimit;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isEnterpriseGitHub() {
        return enterpriseGitHub;
    }

    public void setEnterpriseGitHub(boolean enterpriseGitHub) {
        this.enterpriseGitHub = enterpriseGitHub;
    }

    public String getEnterpriseURL() {
        return enterpriseURL;
    }

    public void setEnterpriseURL(String enterpriseURL) {
        this.enterpriseURL = enterpriseURL;
    }
}
