package com.xk72.charles.config;

import java.net.URI;
import java.net.URISyntaxException;

public class GistIntegrationConfiguration extends AbstractConfiguration {
    private boolean openGist = true;
    private boolean secret = true;
    private int publishLimit = 100;
    private String authToken;
    private boolean enterpriseGitHub;
    private String enterpriseURL;

    /** A bare host such as "github.example.com" is taken as https. */
    public static URI parseURL(String url) throws URISyntaxException {
        // A null url throws NullPointerException here, not URISyntaxException.
        String s = url.trim();
        if (!s.contains("://")) {
            s = "https://" + s;
        }
        URI uri = new URI(s);
        if (uri.getHost() == null) {
            throw new URISyntaxException(url, "缺少主机名");
        }
        return uri;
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
