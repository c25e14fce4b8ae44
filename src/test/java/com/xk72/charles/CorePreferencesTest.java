package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.mozilla.MozillaProxySettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Preferences and profiles through the application context. */
class CorePreferencesTest {
    private static CharlesContext ctx;

    @BeforeAll
    static void context() throws Exception {
        ctx = GuiTestSupport.context();
    }

    @Test
    void preferencesSurviveSaveAndReload() {
        ctx.getConfiguration().getProxyConfiguration().setPort(9123);
        ctx.getConfiguration().getUserInterfaceConfiguration().setIntProperty("test.divider", 42);
        ctx.saveConfig();

        CharlesConfiguration reloaded = ConfigurationManager.loadConfiguration();
        assertEquals(9123, reloaded.getProxyConfiguration().getPort());
        assertEquals(42, reloaded.getUserInterfaceConfiguration().getIntProperty("test.divider", 0));
    }

    @Test
    void profilesAreCreatedRestoredRenamedAndTheCurrentOneKept() throws IOException {
        ctx.getConfiguration().getRecordingConfiguration().setMaxTransactions(77);
        ctx.createProfile("Work A");
        assertTrue(ctx.getProfiles().contains("Work A"));
        assertEquals("default", ctx.getProfiles().get(0));

        ctx.getConfiguration().getRecordingConfiguration().setMaxTransactions(5);
        ctx.restoreProfile("Work A");
        assertEquals(77, ctx.getConfiguration().getRecordingConfiguration().getMaxTransactions());
        assertEquals("Work A", ctx.getCurrentProfile());

        ctx.renameProfile("Work A", "Work B");
        assertEquals("Work B", ctx.getCurrentProfile());
        assertFalse(ctx.getProfiles().contains("Work A"));
        assertThrows(IOException.class, () -> ctx.deleteProfile("Work B"));

        ctx.createProfile("Other");
        ctx.restoreProfile("Other");
        ctx.deleteProfile("Work B");
        assertFalse(ctx.getProfiles().contains("Work B"));
    }

    @Test
    void switchingBackRestoresTheProfileAsLeft() throws IOException {
        String left = ctx.getCurrentProfile();
        ctx.getConfiguration().getRecordingConfiguration().setMaxTransactions(31);
        ctx.createProfile("Switch");
        ctx.restoreProfile("Switch");
        ctx.getConfiguration().getRecordingConfiguration().setMaxTransactions(32);
        ctx.restoreProfile(left);
        assertEquals(31, ctx.getConfiguration().getRecordingConfiguration().getMaxTransactions());
    }

    /** Turning the Firefox proxy off takes its preferences out of user.js and out of prefs.js, where Firefox saved them. */
    @Test
    void firefoxProxyOffRemovesItsPreferences() throws IOException {
        Path profile = Files.createTempDirectory("firefox");
        Files.writeString(profile.resolve("user.js"), "user_pref(\"a.b\", 2);\nuser_pref(\"network.proxy.type\", 1); // debugging proxy\n");
        Files.writeString(profile.resolve("prefs.js"), "user_pref(\"network.proxy.type\", 1);\nuser_pref(\"a.c\", 3);\n");
        String before = ctx.getConfiguration().getProxyConfiguration().getFirefoxProfilePath();
        ctx.getConfiguration().getProxyConfiguration().setFirefoxProfilePath(profile.toString());
        try {
            assertTrue(MozillaProxySettings.isProxyEnabled());
            MozillaProxySettings.disableProxy();
            assertEquals(List.of("user_pref(\"a.b\", 2);"), Files.readAllLines(profile.resolve("user.js")));
            assertEquals(List.of("user_pref(\"a.c\", 3);"), Files.readAllLines(profile.resolve("prefs.js")));
        } finally {
            ctx.getConfiguration().getProxyConfiguration().setFirefoxProfilePath(before);
        }
    }
}
