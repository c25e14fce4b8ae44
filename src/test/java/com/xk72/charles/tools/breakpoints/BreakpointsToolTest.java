package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.tools.ToolFiltersTest;
import com.xk72.net.Location;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** A breakpoint, set through the tool's configuration, holds a request in the breakpoints frame until Execute or Abort. */
class BreakpointsToolTest {

    @BeforeAll
    static void start() throws Exception {
        // Every test here is skipped, not failed, when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the breakpoints frame needs a display (xvfb-run)");
        // The proxy and origin come from ToolFiltersTest and are shut down again in stop.
        ToolFiltersTest.start();
    }

    @AfterAll
    static void stop() {
        ToolFiltersTest.stop();
    }

    @Test
    void heldUntilExecutedOrAborted() throws Exception {
        BreakpointsTool tool = ToolFiltersTest.tool(BreakpointsTool.class);
        BreakpointsTool$BreakpointsConfiguration config = new BreakpointsTool$BreakpointsConfiguration();
        config.setToolEnabled(true);
        config.getBreakpoints().add(new BreakpointsTool$BreakpointsConfiguration$Breakpoint(new Location(ToolFiltersTest.origin("/held")), null, true, false));
        ToolFiltersTest.withTool(BreakpointsTool.class, config, () -> {
            // the frame the GUI opens in the main window on the first breakpoint
            SwingUtilities.invokeAndWait(() -> tool.frame = new BreakpointsFrame());
            // Sent off the test thread, since the client blocks for as long as the breakpoint
            // holds it.
            CompletableFuture<String> executed = send();
            assertTrue(held(tool, executed));
            press(tool, "执行");
            assertTrue(executed.get(20, TimeUnit.SECONDS).endsWith("GET /held host=" + ToolFiltersTest.origin("").substring(7) + " inm=null"), executed.get());

            // A fresh frame, so the builder counts from zero again and held can expect exactly one
            // request.
            SwingUtilities.invokeAndWait(() -> tool.frame = new BreakpointsFrame());
            CompletableFuture<String> aborted = send();
            assertTrue(held(tool, aborted));
            press(tool, "Abort");
            // Once aborted, the client gets no 200 from the origin.
            assertFalse(aborted.get(20, TimeUnit.SECONDS).startsWith("HTTP/1.1 200"), aborted.get());
        });
    }

    private static CompletableFuture<String> send() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return ToolFiltersTest.get(ToolFiltersTest.origin("/held"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Whether the request shows in the frame and its client still waits a while later. */
    private static boolean held(BreakpointsTool tool, CompletableFuture<String> client) throws Exception {
        // Waits up to 100 × 100 ms, 10 seconds, for the request to reach the frame.
        for (int i = 0; i < 100 && tool.frame.builder.size() == 0; i++) {
            Thread.sleep(100);
        }
        // Half a second more in which the client must still be waiting, so a request that merely
        // arrived slowly does not pass as held.
        Thread.sleep(500);
        return tool.frame.builder.size() == 1 && !client.isDone();
    }

    private static void press(BreakpointsTool tool, String label) throws Exception {
        // Swing components are searched and clicked on the event thread.
        SwingUtilities.invokeAndWait(() -> find(tool.frame.requestBreakpointViewPanel.getComponent(), label).doClick());
    }

    /**
     * Depth first over the component tree; null when no button has exactly this label.
     */
    private static JButton find(Component c, String label) {
        if (c instanceof JButton && label.equals(((JButton) c).getText())) {
            return (JButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JButton found = find(child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
