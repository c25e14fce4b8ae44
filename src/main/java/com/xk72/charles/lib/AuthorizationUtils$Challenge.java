package com.xk72.charles.lib;

/**
 * A challenge from a WWW-Authenticate or Proxy-Authenticate header.
 */
public abstract class AuthorizationUtils$Challenge extends AuthorizationUtils$SchemeValue {

    protected AuthorizationUtils$Challenge(String scheme, String value) {
        super(scheme, value);
    }
}
