package com.xk72.charles.lib;

public class AuthorizationUtils$BasicAuthorization extends AuthorizationUtils$Authorization {

    private final String userId;
    private final String password;

    public AuthorizationUtils$BasicAuthorization(String scheme, String userId, String password) {
        // A null value stops the base from parsing parameters; the decoded user and password are
        // held here instead.
        super(scheme, null);
        this.userId = userId;
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    /** 凭据中没有 ':' 时为 null */
    public String getPassword() {
        return password;
    }
}
