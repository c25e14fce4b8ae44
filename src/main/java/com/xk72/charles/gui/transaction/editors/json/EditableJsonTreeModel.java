/*
 * Tree-table model that makes the JSON viewer's tree editable in place. Column 0 renames an object
 * member and column 2 replaces a leaf value. Each edit is written into the parent's underlying
 * JSON object, array or value, and a tree-nodes-changed event follows so the view refreshes.
 * Failures in either edit are logged and reported through CharlesContext instead of being thrown.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.json.JSONElementNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONLeafNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONPropertyNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONValueNode;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EditableJsonTreeModel extends com.xk72.charles.gui.transaction.viewers.json.JSONTreeTableModel {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.editors.json.EditableJSONTreeTableModel");

    public EditableJsonTreeModel(Object root) {
        super(root);
    }

    @Override
    public final boolean isCellEditable(Object object, int column) {
        if (column == 0) {
            // A name is editable only when the parent is a property (object) node. Array elements
            // have positions, not keys, so their column 0 stays read-only.
            return ((JSONNode) object).getParent() instanceof JSONPropertyNode;
        } else {
            if (column == 2 && object instanceof JSONLeafNode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setValueAt(Object value, Object node, int column) {
        // The cell editor hands in a String, and surrounding spaces are trimmed before it is used
        // as either a key or a value.
        String sv = ((String) value).trim();
        if (column == 0) {
            try {
                if ("".equals(sv)) {
                    throw new IllegalArgumentException("键值不能为空");
                }
                JSONNode jn = (JSONNode) node;
                JSONNode nn = jn.getParent();
                int ix = jn.getIndex();
                if (nn instanceof JSONPropertyNode) {
                    // Node name has changed
                    if (!jn.getName().equals(sv)) {
                        com.xk72.json.JSONUtils.renameKey(((JSONPropertyNode) nn).getObject(), jn.getName(), sv);
                        jn.setName(sv);
                    }
                    // This is fired even when the name is unchanged, so the edited row is
                    // repainted either way.
                    this.fireTreeNodesChanged(nn, nn.getPath(), new int[]{ix}, new JSONNode[]{jn});
                } else {
                    throw new Exception("父节点必须是ObjectNode");
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, e.toString(), e);
                CharlesContext.getInstance().error("更改名称时出错: " + e.getMessage());
            }
        }
        if (node instanceof JSONLeafNode) {
            if (column == 2) {
                try {
                    // The text goes through JSONUtils.parseValue, so the stored value has whatever
                    // type that call yields and is not necessarily a string.
                    Object obj = com.xk72.json.JSONUtils.parseValue(sv);
                    JSONLeafNode jn = (JSONLeafNode) node;
                    JSONNode pn = jn.getParent();
                    int index = jn.getIndex();
                    if (pn instanceof JSONPropertyNode) {
                        ((JSONPropertyNode) pn).getObject().set(jn.toString(), index, obj);
                    } else if (pn instanceof JSONElementNode) {
                        ((JSONElementNode) pn).getArray().put(index, obj);
                    } else if (pn instanceof JSONValueNode) {
                        ((JSONValueNode) pn).setValue(obj);
                    } else {
                        throw new Exception("父节点必须是ObjectNode或ArrayNode");
                    }

                    // The child at this index is rebuilt from the new value and fetched again,
                    // because it may now be a different node than jn. The event therefore carries
                    // the fresh node.
                    pn.reloadChild(index);
                    JSONNode newNode = pn.getChildAt(index);
                    this.fireTreeNodesChanged(pn, pn.getPath(), new int[]{ index }, new JSONNode[] { newNode });
                } catch (Exception e) {
                    logger.log(Level.WARNING, e.toString(), e);
                    CharlesContext.getInstance().error("更新值时出错: " + e.getMessage());
                }
            }
        }
    }
}
