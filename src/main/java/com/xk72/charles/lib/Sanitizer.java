package com.xk72.charles.lib;

/**
 * Makes file names from URL parts: characters not allowed in file names become '_'.
 */
public final class Sanitizer {

    private Sanitizer() {
    }

    /**
     * @param allowSlashes keep '/' as a directory separator; ".." segments are still made harmless
     */
    public static String sanitize(String name, boolean allowSlashes) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || "\\:*?\"<>|".indexOf(c) != -1 || (c == '/' && !allowSlashes)) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        String result = sb.toString();
        if (allowSlashes) {
            // The added slashes let a leading or trailing ".." match. Two passes are needed
            // because replace skips overlapping matches: "../../x" gives "__/../x" after one pass
            // and "__/__/x" after two.
            result = ("/" + result + "/").replace("/../", "/__/").replace("/../", "/__/");
            result = result.substring(1, result.length() - 1);
        } else if (result.equals("..") || result.equals(".")) {
            result = "_";
        }
        return result;
    }
}
