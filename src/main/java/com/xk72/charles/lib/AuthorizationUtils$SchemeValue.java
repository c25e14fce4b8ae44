package com.xk72.charles.lib;

import java.text.ParseException;
import java.util.List;

/**
 * 凭据或质询的方案; 非 Basic 方案还有原始值, 以及能解析时的参数列表(解析失败时保留异常)。
 */
public abstract class AuthorizationUtils$SchemeValue {

    private final String scheme;
    private final String value;
    /**
     * Null when value is null, empty or a token68, and also after a parse failure. Use
     * getParseException() to tell these apart.
     */
    private List<AuthorizationUtils$NameValue> parameters;
    private ParseException parseException;

    /** value 为 null 时(Basic)不解析参数 */
    protected AuthorizationUtils$SchemeValue(String scheme, String value) {
        this.scheme = scheme;
        this.value = value;
        // Parse errors are kept, not thrown, so a malformed header still yields its scheme and raw
        // value.
        if (value != null) {
            try {
                parameters = AuthorizationUtils.parseParameters(value);
            } catch (ParseException e) {
                parseException = e;
            }
        }
    }

    public String getScheme() {
        return scheme;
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
