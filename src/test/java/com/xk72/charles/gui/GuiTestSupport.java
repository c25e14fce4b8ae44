package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

/** Set-up and component look-ups shared by the GUI tests. */
public final class GuiTestSupport {
    private GuiTestSupport() {
    }

    /** A GUI context without message dialogs: a message must not hold up a test. */
    public static final class TestContext extends GuiContext {
        /** The context is one per JVM: this one replaces whatever another test left. */
        public static GuiContext create() {
            instance = null;
            return new TestContext();
        }

        @Override
        public void info(String title, String string) {
            // Printed rather than shown, so no modal dialog waits for a click that never comes.
            System.out.println(title + ": " + string);
        }

        @Override
        public void error(String title, String details, Throwable throwable) {
            System.err.println(title + ": " + details);
        }
    }

    /** Points the configuration and data at a fresh temporary directory, unless a test already did. */
    public static void useTempConfig() throws Exception {
        // Only the first call in a JVM picks the paths, so later calls and other test classes
        // share the same temporary directory. Both properties are set together, so checking one is
        // enough.
        if (System.getProperty("charles.config") == null) {
            File dir = Files.createTempDirectory("proxy-test").toFile();
            System.setProperty("charles.data", new File(dir, "data").getPath());
            System.setProperty("charles.config", new File(dir, "config.xml").getPath());
        }
    }

    /** The one context per JVM, made over a temporary configuration when no test made one yet. */
    public static CharlesContext context() throws Exception {
        if (CharlesContext.getInstance() == null) {
            useTempConfig();
            // The result is read back through getInstance rather than from this object.
            new CharlesContext() {
            }.init();
        }
        return CharlesContext.getInstance();
    }

    public static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            // A match is still searched inside, so nested components of the same type are found.
            // Parents come before their children in the list.
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    public static <T> T find(Container container, Class<T> type) {
        List<T> found = all(container, type);
        // Returns the first match in depth-first order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    public static JButton button(Container container, String text) {
        for (JButton b : all(container, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        // Fails the test with the missing label instead of returning null.
        throw new AssertionError("no button " + text);
    }
}
