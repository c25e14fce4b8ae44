package com.xk72.charles.config;

/** One section of the saved preferences. init() runs after loading and fills in defaults. */
public interface Configuration {
    /**
     * May run more than once on the same object, since both CharlesConfiguration and the import
     * code call it again.
     */
    void init();
}
