package com.elnera;

/**
 * 类型化对象的类名(别名)。
 */
public final class AMFClassAlias {

    private String name;

    public AMFClassAlias(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The name is reset on read when a short message class is expanded to its full name.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
