/*
 * Modal dialog that collects a registration name and licence key. The splash form adds a notice
 * and a buy button, and relabels the cancel button 继续. isCancelled, showBuyLicenseOption and
 * isSuccess report the outcome once the dialog is closed. Register clicks go to
 * RegisterActionListener, which reads tName and tSerial, so those two fields are package-visible.
 */
package com.xk72.charles.gui.frames;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class RegisterFrame extends JDialog {

    final JTextField tName;
    final JTextField tSerial;
    private final JButton bRegister;
    private final JButton bCancel;
    /**
     * Set by cancel, by the buy button and by closing the window.
     */
    private boolean cancelled;
    private boolean buy;

    public RegisterFrame(Frame parent) {
        this(parent, false);
    }

    /** As a splash (at startup, unregistered) it also shows the shareware notice and a Buy button. */
    public RegisterFrame(Frame parent, boolean isSplash) {
        super(parent, true);
        setTitle("注册 Charles");

        tName = new JTextField(20);
        tSerial = new JTextField(20);
        bRegister = new JButton("注册");
        bCancel = new JButton("取消");

        Container contentPane = getContentPane();
        // Two columns, labels then growing fields, wrapping after each pair.
        contentPane.setLayout(new MigLayout("wrap,fill", "[label][fill,grow]"));
        contentPane.add(new JLabel("注册用户名:"));
        contentPane.add(tName);
        contentPane.add(new JLabel("许可证密钥:"));
        contentPane.add(tSerial);
        if (isSplash) {
            // Inserted at position 0 and spanning both columns, so the notice sits above the
            // fields.
            contentPane.add(new JLabel("<html>本程序是共享软件. 如果您继续使用本程序,则必须支付共享软件费用.<br>未注册时每次会话最多运行30分钟.</html>"), "span", 0);
            JButton bBuy = new JButton("购买");
            // Buying also cancels, so afterwards both cancelled and buy are true.
            bBuy.addActionListener(e -> {
                buy = true;
                cancel();
            });
            contentPane.add(bBuy, "tag help,split 3,span,center");
            bCancel.setText("继续");
        }
        // The tags let the layout order the buttons by platform convention. Without the splash,
        // the cancel button starts a two-button row with Register; in the splash, the buy button
        // starts a three-button row.
        contentPane.add(bCancel, isSplash ? "tag cancel" : "tag cancel,split 2,span,center");
        contentPane.add(bRegister, "tag ok");

        bCancel.addActionListener(new CancelRegisterListener(this));
        bRegister.addActionListener(new RegisterActionListener(this));

        pack();

        if (parent != null) {
            Point location = new Point(parent.getLocation());
            // Offsets the dialog 20 pixels right and down from the parent's corner; with no parent
            // the default position stays.
            location.translate(20, 20);
            setLocation(location);
        }

        // Enter triggers Register, and Escape runs EscapeAction from anywhere in the dialog.
        getRootPane().setDefaultButton(bRegister);
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escape");
        getRootPane().getActionMap().put("escape", new EscapeAction(this));
        // closing the window counts as cancelling, so the register loop ends
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                cancelled = true;
            }
        });
    }

    void cancel() {
        cancelled = true;
        dispose();
    }

    /** LicenseChecker refuses every key, so this stays false. */
    public boolean isSuccess() {
        return com.xk72.charles.LicenseChecker.isRegistered();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Whether the user chose to buy a licence. */
    public boolean showBuyLicenseOption() {
        return buy;
    }

    /**
     * Opens the dialog with no parent, so it keeps its default position.
     */
    public static void main(String[] args) {
        JDialog dialog = new RegisterFrame(null);
        dialog.setVisible(true);
    }
}
