package com.xk72.charles.lib;

/**
 * Credentials from an Authorization or Proxy-Authorization header.
 */
public abstract class AuthorizationUtils$Authorization extends AuthorizationUtils$SchemeValue {

    protected AuthorizationUtils$Authorization(String scheme, String value) {
        super(scheme, value);
    }
}
