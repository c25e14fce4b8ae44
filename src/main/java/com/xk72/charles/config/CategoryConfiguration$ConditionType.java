package com.xk72.charles.config;

/** What a highlight condition tests. */
public enum CategoryConfiguration$ConditionType {
    REQUEST_HEADER("请求标头"),
    RESPONSE_HEADER("响应标头"),
    REQUEST_METHOD("请求方法"),
    RESPONSE_CODE("响应代码"),
    TAG("标签");

    private final String displayName;

    CategoryConfiguration$ConditionType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the display name, which CategoryCondition.toString prints. name() is unaffected.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
