package com.xk72.charles.lib;

/**
 * 质询: 方案与参数(如 realm); 参数解析失败时保留原始值和异常。
 */
public class AuthorizationUtils$GenericChallenge extends AuthorizationUtils$Challenge {

    /**
     * The base constructor parses the parameters, such as realm, from the value.
     */
    public AuthorizationUtils$GenericChallenge(String scheme, String value) {
        super(scheme, value);
    }
}
