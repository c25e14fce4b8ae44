package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Asks before sending the selected HTML, XML and CSS responses to the validator service, then
 * shows them in a new validation session whose entries fill in as the service answers.
 */
public class ValidationDialog {
    private final ModelNode[] nodes;

    public ValidationDialog(ModelNode[] nodes) {
        this.nodes = nodes;
    }

    public void open() {
        List<Transaction> chosen = new ArrayList<>();
        for (Transaction t : new NodeCollector().collect(nodes)) {
            if (ValidatorTransaction.canValidate(t)) {
                // For a validator transaction its source is sent again, so validations are never
                // wrapped inside one another.
                chosen.add(t instanceof ValidatorTransaction ? ((ValidatorTransaction) t).getSource() : t);
            }
        }
        CharlesFrame frame = CharlesFrame.getInstance();
        // Nothing is sent when the selection holds no qualifying response.
        if (chosen.isEmpty()) {
            ExtendedJOptionPane.showMessage(frame, "所选内容中没有可验证的 HTML、XML 或 CSS 响应.", "验证", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Nothing leaves the machine unless the user confirms sending the bodies to the outside
        // service.
        if (ExtendedJOptionPane.showConfirm(frame, "将 " + chosen.size() + " 个响应发送到 W3C 验证服务 (validator.w3.org) 进行验证?",
                "验证", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        ValidatorSession session = new ValidatorSession();
        List<ValidatorTransaction> pending = new ArrayList<>();
        for (Transaction t : chosen) {
            ValidatorTransaction v = new ValidatorTransaction(t);
            // Added before validation starts, so each entry shows as pending until its answer
            // arrives.
            session.addTransaction(v);
            pending.add(v);
        }
        ValidatorSessionFrame sessionFrame = new ValidatorSessionFrame(session);
        frame.addFrame(sessionFrame);
        validate(pending, sessionFrame);
    }

    /** Validates one after another in the background, updating the frame as each completes. */
    static void validate(List<ValidatorTransaction> pending, ValidatorSessionFrame frame) {
        // One thread validates the transactions in order, so only one request is open at a time.
        Thread thread = new Thread(() -> {
            for (ValidatorTransaction v : pending) {
                v.validate();
                // Each change is shown on the Swing event thread.
                SwingUtilities.invokeLater(() -> {
                    v.fireChanged();
                    frame.updateName();
                });
            }
        }, "验证");
        // A daemon thread does not keep the application from exiting; validations still pending
        // are then dropped.
        thread.setDaemon(true);
        thread.start();
    }
}
