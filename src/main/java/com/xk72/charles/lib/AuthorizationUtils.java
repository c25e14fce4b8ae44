package com.xk72.charles.lib;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * 解析 Authorization / Proxy-Authorization 凭据和 WWW-Authenticate / Proxy-Authenticate 质询。
 */
public final class AuthorizationUtils {

    private AuthorizationUtils() {
    }

    public static AuthorizationUtils$Authorization parseAuthorization(String header) throws ParseException {
        String[] parts = splitScheme(header);
        // The scheme is compared case-insensitively, so "basic" is treated as Basic.
        if (parts[0].equalsIgnoreCase("Basic")) {
            String decoded;
            try {
                // A bare "Basic" leaves an empty rest, which decodes to user "" with a null
                // password. Invalid Base64 becomes a ParseException at the scheme's length.
                decoded = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new ParseException("无效的Base64凭据: " + e.getMessage(), parts[0].length());
            }
            // Split at the first colon only, so the password may contain colons: "u:a:b" gives
            // user "u" and password "a:b".
            int colon = decoded.indexOf(':');
            return colon < 0 ? new AuthorizationUtils$BasicAuthorization(parts[0], decoded, null)
                : new AuthorizationUtils$BasicAuthorization(parts[0], decoded.substring(0, colon), decoded.substring(colon + 1));
        }
        return new AuthorizationUtils$GenericAuthorization(parts[0], parts[1]);
    }

    public static AuthorizationUtils$Challenge parseChallenge(String header) throws ParseException {
        String[] parts = splitScheme(header);
        return new AuthorizationUtils$GenericChallenge(parts[0], parts[1]);
    }

    /** {方案, 其余部分} */
    private static String[] splitScheme(String header) throws ParseException {
        // A null or blank header throws at offset 0.
        String s = header == null ? "" : header.trim();
        if (s.isEmpty()) {
            throw new ParseException("标头为空", 0);
        }
        // The scheme runs to the first whitespace. "Bearer  abc " gives {"Bearer", "abc"}; a
        // header with no space gives an empty rest.
        int space = 0;
        while (space < s.length() && !Character.isWhitespace(s.charAt(space))) {
            space++;
        }
        return new String[] {s.substring(0, space), s.substring(space).trim()};
    }

    /** token68(如 Bearer 令牌)或空值返回 null, 否则按 name=value 或 name="quoted" 逗号分隔解析 */
    static List<AuthorizationUtils$NameValue> parseParameters(String s) throws ParseException {
        // A token68 such as "abc123==" yields null, not a list.
        if (s.isEmpty() || s.matches("[A-Za-z0-9\\-._~+/]+=*")) {
            return null;
        }
        List<AuthorizationUtils$NameValue> list = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (true) {
            // Commas and whitespace between parameters are skipped, so ", ,a=1,," parses as a
            // single parameter.
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            // Input made only of commas and spaces returns an empty list.
            if (i >= n) {
                return list;
            }
            int start = i;
            while (i < n && s.charAt(i) != '=' && s.charAt(i) != ',' && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            String name = s.substring(start, i);
            i = skipSpace(s, i);
            // A name with no '=' after it, or no name at all, is an error.
            if (name.isEmpty() || i >= n || s.charAt(i) != '=') {
                throw new ParseException("参数 " + name + " 后需要 '='", i);
            }
            i = skipSpace(s, i + 1);
            StringBuilder value = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                for (i++; ; i++) {
                    if (i >= n) {
                        throw new ParseException("参数 " + name + " 的引号未闭合", i);
                    }
                    char c = s.charAt(i);
                    if (c == '"') {
                        i++;
                        break;
                    }
                    // A backslash takes the next character literally. A backslash just before the
                    // end is kept as-is, and the loop then fails as unclosed.
                    if (c == '\\' && i + 1 < n) {
                        c = s.charAt(++i);
                    }
                    value.append(c);
                }
            } else {
                // An unquoted value ends at a comma or whitespace and may be empty: "a=,b=1" gives
                // a = "".
                while (i < n && s.charAt(i) != ',' && !Character.isWhitespace(s.charAt(i))) {
                    value.append(s.charAt(i++));
                }
            }
            list.add(new AuthorizationUtils$NameValue(name, value.toString()));
            i = skipSpace(s, i);
            // Only a comma or the end may follow a value, so "a=1 b=2" fails here.
            if (i < n && s.charAt(i) != ',') {
                throw new ParseException("参数 " + name + " 后需要 ','", i);
            }
        }
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
