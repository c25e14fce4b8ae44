package com.xk72.charles;

/**
 * Stand-in for the licence key check. The source tree holds no key rule, so this refuses every
 * key: no key is made or accepted here, and nothing can pass the check.
 */
final class LicenseKeyRule {
    private LicenseKeyRule() {
    }

    /** Always the reason for refusal; never null. */
    static String check(String name, String key) {
        return "许可证密钥无效.";
    }
}
