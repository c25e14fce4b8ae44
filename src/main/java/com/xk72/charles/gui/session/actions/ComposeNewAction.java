/*
 * Menu action that opens a ComposeDialog over the main frame, bound to this action's session so a
 * composed request is added there.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

public class ComposeNewAction extends AbstractComposeAction
{
    public ComposeNewAction(Session session)
    {
        super("撰写新请求…", session);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The dialog calls back into this action's compose when the user confirms.
        ComposeDialog dialog = new ComposeDialog(CharlesFrame.getInstance(), this);
        dialog.setVisible(true);
    }
}
