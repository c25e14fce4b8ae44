package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseChecker;
import com.xk72.charles.Main;
import com.xk72.charles.gui.frames.RegisterFrame;
import com.xk72.charles.gui.menus.HelpMenu;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/** The GUI start: the same sequence as Main, with the main window, its menus and its helpers. */
public class GuiMain extends Main {

    public static void main(String[] args) {
        new GuiMain().run(args);
    }

    @Override
    protected CharlesContext createContext() {
        // Headless runs keep the base context and create no window classes.
        return headless ? super.createContext() : new GuiContext();
    }

    /** The window needs the tools, which the context loads as it starts: it is built right after. */
    @Override
    public void configureStartup(CharlesContext context) {
        super.configureStartup(context);
        if (headless) {
            return;
        }
        // Waits for the frame, because getInstance below throws until the constructor has run.
        onEdt(() -> {
            CharlesFrame frame = new CharlesFrame((GuiContext) context);
            frame.setVisible(true);
            TrayIconUtils.install(frame);
            frame.startRecording();
            if (notice) {
                // Queued again so the modal notice does not hold invokeAndWait and with it the
                // rest of startup.
                SwingUtilities.invokeLater(() -> showNotice(frame));
            }
        });
        new MemoryMonitorThread(CharlesFrame.getInstance()).start();
    }

    private boolean notice;

    /** The headless start's delay, then the notice over the window once it is up (see configureStartup). */
    @Override
    protected void showSharewareNotice() {
        super.showSharewareNotice();
        // Only read inside configureStartup's event-thread task; headless runs never show the
        // notice.
        notice = !headless;
    }

    /** Modal, as RegisterFrame is; "Buy" closes it and explains how to buy. */
    private static void showNotice(CharlesFrame frame) {
        RegisterFrame dialog = new RegisterFrame(frame, true);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                // Checked after the dialog has closed, so buying starts only once the modal dialog
                // is gone.
                if (dialog.showBuyLicenseOption()) {
                    HelpMenu.buyLicenseAction.actionPerformed(new ActionEvent(dialog, 0, ""));
                }
            }
        });
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    @Override
    protected void showRegistration() {
        if (headless) {
            super.showRegistration();
        } else {
            CharlesContext.getInstance().status("注册给: " + LicenseChecker.getRegisteredName());
        }
    }

    private static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The frame may not exist yet, so getInstance in
            // configureStartup can then throw.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // An exception thrown on the event thread is rethrown here with its original cause.
            throw new IllegalStateException(e.getCause());
        }
    }
}
