package com.xk72.charles;

/** Told before the application exits; may refuse (for example to keep unsaved sessions). */
public interface ContextListener {
    /** False vetoes the exit. prompt says whether the user may be asked first. */
    boolean confirmExit(boolean prompt);
}
