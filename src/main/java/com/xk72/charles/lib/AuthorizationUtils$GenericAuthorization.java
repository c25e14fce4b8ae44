package com.xk72.charles.lib;

import java.text.ParseException;
import java.util.List;

/**
 * 其他方案的凭据: 原始值, 以及能解析时的参数列表(解析失败时保留异常)。
 */
public class AuthorizationUtils$GenericAuthorization extends AuthorizationUtils$Authorization {

    private final String value;
    private List<AuthorizationUtils$NameValue> parameters;
    private ParseException parseException;

    public AuthorizationUtils$GenericAuthorization(String scheme, String value) {
        super(scheme);
        this.value = value;
        try {
            parameters = AuthorizationUtils.parseParameters(value);
        } catch (ParseException e) {
            parseException = e;
        }
    }

    public String getValue() {
        return value;
    }

    public List<AuthorizationUtils$NameValue> getParameters() {
        return parameters;
    }

    public ParseException getParseException() {
        return parseException;
    }
}
