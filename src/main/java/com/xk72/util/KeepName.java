package com.xk72.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a type whose name is stored or looked up by name, so it must not be renamed. */
@Retention(RetentionPolicy.RUNTIME)
public @interface KeepName {
}
