package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** A dialog showing a panel of information with an OK button. */
final class InformationJDialog extends JDialog {
    InformationJDialog(String title, boolean modal, JPanel panel) {
        super(CharlesFrame.getInstance(), title, modal);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new MigLayout("ins dialog", "push[]"));
        JButton ok = new JButton("确定");
        ok.addActionListener(e -> dispose());
        buttons.add(ok, "tag ok");
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
