/*
 * Opens the advanced find dialog limited to one model node. A Path node is turned into its host
 * and full path name followed by "*". Any other node uses its toString form.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

import java.awt.event.ActionEvent;

public class FindInNodesAction extends CharlesAction
{
    private final ModelNode node;
    private final AdvancedFindDialog findDialog;

    public FindInNodesAction(AdvancedFindDialog findDialog, ModelNode modelNode)
    {
        super("查找…", "在当前节点中查找文本");
        this.findDialog = findDialog;
        this.node = modelNode;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String path;
        // The trailing "*" matches everything below the path; host H with full path name P gives
        // "H" + "P" + "*".
        if (node instanceof Path)
            path = ((Path)node).getHost().toString() + ((Path)node).getFullPathName() + "*";
        else
            path = node.toString();
        findDialog.setPath(path);
        findDialog.setVisible(true);
    }
}
