package com.xk72.charles.lib;

public abstract class AuthorizationUtils$Authorization {

    private final String scheme;

    protected AuthorizationUtils$Authorization(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }
}
