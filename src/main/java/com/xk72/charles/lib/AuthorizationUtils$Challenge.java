package com.xk72.charles.lib;

public abstract class AuthorizationUtils$Challenge {

    private final String scheme;

    protected AuthorizationUtils$Challenge(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
