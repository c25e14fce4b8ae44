package com.xk72.charles.config;

/** One test of a highlight rule; name is the header name for the header types. */
public class CategoryConfiguration$CategoryCondition {
    private CategoryConfiguration$ConditionType type;
    /**
     * Shown by toString only for REQUEST_HEADER and RESPONSE_HEADER; other types ignore it.
     */
    private String name;
    private String value;
    private boolean regex;
    private boolean caseSensitive;
    private boolean matchWholeValue;
    private boolean negate;

    public CategoryConfiguration$ConditionType getType() {
        return type;
    }

    public void setType(CategoryConfiguration$ConditionType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isRegex() {
        return regex;
    }

    public void setRegex(boolean regex) {
        this.regex = regex;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public boolean isMatchWholeValue() {
        return matchWholeValue;
    }

    public void setMatchWholeValue(boolean matchWholeValue) {
        this.matchWholeValue = matchWholeValue;
    }

    public boolean isNegate() {
        return negate;
    }

    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    @Override
    public String toString() {
        // Example: a REQUEST_HEADER condition with name Accept and value json prints as the type's
        // display name + ": Accept = json". With negate set it prints " != " instead. A null type
        // prints an empty field, and a null value prints "null".
        String field = type == null ? "" : type + (name != null && (type == CategoryConfiguration$ConditionType.REQUEST_HEADER
                || type == CategoryConfiguration$ConditionType.RESPONSE_HEADER) ? ": " + name : "");
        return field + (negate ? " != " : " = ") + value;
    }
}
