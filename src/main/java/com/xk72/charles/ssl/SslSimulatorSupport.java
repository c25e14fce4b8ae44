package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.macos.MacOSProvider;

import java.io.IOException;

/** Installs the root certificate into the booted iOS simulators (macOS with Xcode only). */
public final class SslSimulatorSupport {
    private SslSimulatorSupport() {
    }

    /** Where it cannot run it says so and ends the process with status 1. */
    public static void installSimulator() {
        if (!MacOSProvider.isMacOSAvailable()) {
            System.err.println("安装iOS模拟器证书需要macOS和Xcode, 无法在此系统上运行.");
            System.exit(1);
        }
        String crt = CharlesContext.getInstance().getSSLManager().getCrtFile().getAbsolutePath();
        try {
            // "booted" targets only the running simulators. inheritIO sends the output of xcrun to
            // this console.
            Process process = new ProcessBuilder("xcrun", "simctl", "keychain", "booted", "add-root-cert", crt)
                    .inheritIO().start();
            // A non-zero status from xcrun is read as failure, usually because no simulator is
            // booted.
            if (process.waitFor() != 0) {
                System.err.println("无法在iOS模拟器中安装证书. 请先启动模拟器.");
                System.exit(1);
            }
        } catch (IOException e) {
            System.err.println("无法运行xcrun: " + e.getMessage());
            System.exit(1);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the process exits.
            Thread.currentThread().interrupt();
            System.exit(1);
        }
    }
}
