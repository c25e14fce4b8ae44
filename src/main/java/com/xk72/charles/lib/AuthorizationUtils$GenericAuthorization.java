package com.xk72.charles.lib;

/**
 * 其他方案的凭据: 原始值, 以及能解析时的参数列表(解析失败时保留异常)。
 */
public class AuthorizationUtils$GenericAuthorization extends AuthorizationUtils$Authorization {

    /**
     * The base constructor parses the parameters from the value.
     */
    public AuthorizationUtils$GenericAuthorization(String scheme, String value) {
        super(scheme, value);
    }
}
