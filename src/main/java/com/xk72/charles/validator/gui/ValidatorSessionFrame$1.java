package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.repeat.RepeatEngine;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Repeat & validate: sends the selected entries' requests again through the proxy and validates
 * the new responses in a new validation session.
 */
final class ValidatorSessionFrame$1 extends AbstractAction {
    private final ValidatorSessionFrame frame;

    ValidatorSessionFrame$1(ValidatorSessionFrame frame, String name) {
        super(name);
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        ModelNode[] selected = frame.activeNavigator().getSelection();
        if (selected == null) {
            return;
        }
        List<ModelNode> sources = new ArrayList<>();
        for (Transaction t : new NodeCollector().collect(selected)) {
            if (t instanceof ValidatorTransaction) {
                sources.add(((ValidatorTransaction) t).getSource());
            }
        }
        Thread thread = new Thread(() -> {
            Session repeated = new Session();
            RepeatEngine engine = new RepeatEngine(sources.toArray(new ModelNode[0]));
            engine.setSession(repeated);
            engine.run();
            ValidatorSession session = new ValidatorSession();
            List<ValidatorTransaction> pending = new ArrayList<>();
            for (Transaction t : new NodeCollector().collect(new ModelNode[]{repeated})) {
                ValidatorTransaction v = new ValidatorTransaction(t);
                session.addTransaction(v);
                pending.add(v);
            }
            SwingUtilities.invokeLater(() -> {
                ValidatorSessionFrame validation = new ValidatorSessionFrame(session);
                CharlesFrame.getInstance().addFrame(validation);
                ValidationDialog.validate(pending, validation);
            });
        }, "重复并验证");
        thread.setDaemon(true);
        thread.start();
    }
}
