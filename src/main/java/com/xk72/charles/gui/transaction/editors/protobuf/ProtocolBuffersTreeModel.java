/*
 * Tree model for the protobuf tree editor that allows edits only to keys and values. Column 0, the
 * key, can change on deletable entry and field nodes, and column 2, the value, on any entry node.
 * setValueAt applies an edit through the node: a key change is checked against the parent's
 * descriptor, set, and the parent rebuilt. A value change is set on the entry. Any exception is
 * shown as an error message rather than thrown to the table.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.protobuf.ParsedProtobufMessage;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeModelBase;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufMessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufContentNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;

public final class  ProtocolBuffersTreeModel extends ProtobufTreeModelBase {

   public ProtocolBuffersTreeModel(ParsedProtobufMessage viewer) {
      super(viewer, false);
   }

   @Override
   public final boolean isCellEditable(Object pb, int column) {

      // Value edits are allowed on every entry, even ones that cannot be deleted; key edits need a
      // deletable node.
      if (pb instanceof ProtobufEntryNode && column==2) {
         return true;
      } else if (pb instanceof ProtobufEntryNode && ((ProtobufEntryNode)pb).isDeletable() && column == 0) {
         return true;
      } else {
         return pb instanceof ProtobufFieldNode && ((ProtobufFieldNode)pb).isDeletable() && column == 0;
      }
   }

   @Override
   public final void setValueAt(Object newValue, Object currentValue, int column) {
      if(currentValue instanceof ProtobufEntryNode) {
         if(column == 0) {
            try {
               ProtobufEntryNode entry = (ProtobufEntryNode)currentValue;
               ProtobufMessageNode parent = entry.getParentMessage();
               // The new key and the parent's descriptor go to dqaG.FwRs first; if it throws,
               // setKey, rebuild and refresh are skipped and only the error is shown.
               com.google.protobuf.dqaG.FwRs(parent.getDescriptor(), (String)newValue);
               entry.setKey((String)newValue);
               // The parent is rebuilt after the key changes, then the row at the entry's index is
               // refreshed.
               parent.rebuild();
               parent.refreshEntry(entry.getIndex());
            } catch (Exception e) {
               CharlesContext.getInstance().error("更新键值时发生错误: " + e.getMessage());
            }
         }

         if(column == 2) {
            try {
               ProtobufEntryNode entry = (ProtobufEntryNode)currentValue;
               // The new text goes to the entry unchanged; a failure there leaves the dialog as
               // the only sign.
               entry.setValue((String)newValue);
            } catch (Exception e) {
               CharlesContext.getInstance().error("更新值时出错: " + e.getMessage());
            }
         }
      }

      if(currentValue instanceof ProtobufFieldNode && column == 0) {
         try {
            ProtobufFieldNode entry = (ProtobufFieldNode)currentValue;
            ProtobufMessageNode parent = entry.getParentMessage();
            // Same key-change steps as for entries, applied to field nodes edited in column 0.
            com.google.protobuf.dqaG.FwRs(parent.getDescriptor(), (String)newValue);
            entry.setKey((String)newValue);
            parent.rebuild();
            parent.refreshEntry(entry.getIndex());
         } catch (Exception e) {
            CharlesContext.getInstance().error("更新键值时发生错误: " + e.getMessage());
         }

      }
   }

   /**
    * Throws rather than returning null when the root is not a content node, the same rule
    * commitChanges enforces.
    */
   public final Object getContent() {
      Object root = this.getRoot();
      if(root instanceof ProtobufContentNode) {
         return ((ProtobufContentNode)root).getContent();
      } else {
         throw new IllegalStateException("根节点必须是ContentNode");
      }
   }
}
