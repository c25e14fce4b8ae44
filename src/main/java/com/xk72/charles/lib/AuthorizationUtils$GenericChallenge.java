package com.xk72.charles.lib;

import java.text.ParseException;
import java.util.List;

/**
 * 质询: 方案与参数(如 realm); 参数解析失败时保留原始值和异常。
 */
public class AuthorizationUtils$GenericChallenge extends AuthorizationUtils$Challenge {

    private final String value;
    private List<AuthorizationUtils$NameValue> parameters;
    private ParseException parseException;

    public AuthorizationUtils$GenericChallenge(String scheme, String value) {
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
