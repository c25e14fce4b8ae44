package com.xk72.charles;

/** Run when the process is asked to end by a signal (TERM, INT). */
public interface TerminateHook {
    /**
     * The name is given without "SIG", e.g. "TERM".
     */
    void terminate(String signalName);
}
