package com.xk72.charles;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/** Routes one signal to a TerminateHook. */
final class SignalHookInstaller implements SignalHandler {
    private final TerminateHook hook;

    SignalHookInstaller(TerminateHook hook) {
        this.hook = hook;
    }

    void install(Signal signal) {
        // Replaces the JVM's own handler for this signal, so its default action no longer runs;
        // the hook decides what happens.
        Signal.handle(signal, this);
    }

    @Override
    public void handle(Signal signal) {
        // The name comes without the "SIG" prefix, e.g. "TERM".
        hook.terminate(signal.getName());
    }
}
