/*
 * Handles the Register button. It checks the trimmed name and key and shows the checker's error
 * message if one comes back. Otherwise it thanks the user, saves both values in the registration
 * settings and exits the application with status 0.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.LicenseChecker;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class RegisterActionListener implements ActionListener {

    private RegisterFrame frame;

    RegisterActionListener(RegisterFrame frame) {
        this.frame = frame;
    }

    public final void actionPerformed(ActionEvent e) {
        String name = frame.tName.getText().trim();
        String serial = frame.tSerial.getText().trim();
        // If either field is blank after trimming, the click does nothing and no message is shown.
        if (name.length() > 0 && serial.length() > 0) {
            String error = LicenseChecker.checkLicense(name, serial);
            if (error != null) {
                ExtendedJOptionPane.showMessage(frame, error, "Charles 注册", JOptionPane.WARNING_MESSAGE);
            } else {
                // The modal message is shown before anything is saved, so the exit waits until the
                // user dismisses it.
                ExtendedJOptionPane.showMessage(frame, "感谢您注册. Charles 现在将关闭. 请重新启动Charles以继续.", "Charles 注册", JOptionPane.INFORMATION_MESSAGE);
                CharlesContext context = CharlesContext.getInstance();
                context.getConfiguration().getRegistrationConfiguration().setName(name);
                context.getConfiguration().getRegistrationConfiguration().setKey(serial);
                context.exit(0, true);
            }
        }
    }
}
