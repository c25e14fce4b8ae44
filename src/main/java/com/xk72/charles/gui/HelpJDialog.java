package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.DialogPlacer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** A help window showing HTML (or plain) text, with a Close button. */
public class HelpJDialog extends PackAwareJDialog {
    private final JEditorPane body = new JEditorPane();

    public HelpJDialog(Frame owner, String title) {
        super(owner, title);
        build();
    }

    public HelpJDialog(Dialog owner, String title) {
        super(owner, title);
        build();
    }

    private void build() {
        body.setEditable(false);
        JScrollPane scroll = new JScrollPane(body);
        // A fixed preferred size, so long text scrolls instead of growing the dialog.
        scroll.setPreferredSize(new Dimension(500, 350));
        JPanel content = new JPanel(FormUtils.createDialogLayout());
        content.add(scroll, "grow,push");
        JButton close = new JButton("关闭");
        close.addActionListener(e -> dispose());
        content.add(close, "tag ok,growx 0,right");
        setContentPane(content);
        getRootPane().setDefaultButton(close);
        DialogPlacer.bindEscapeKey(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** Text starting with "<" is shown as HTML. */
    public void setBody(String text) {
        // Leading whitespace is skipped when testing for "<"; null text is shown as plain.
        body.setContentType(text != null && text.trim().startsWith("<") ? "text/html" : "text/plain");
        body.setText(text);
        // Puts the view at the start of the text.
        body.setCaretPosition(0);
        // Repacks and recentres on every call, since the size follows the new text.
        pack();
        setLocationRelativeTo(getOwner());
    }
}
