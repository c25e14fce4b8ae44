/*
 * Builds the right-click menu for the protobuf tree editor. prepare finds the node under the
 * mouse, or uses the root when the row gives no node. It adds edit actions chosen by the node's
 * type, then lets the base menu add its own items. Each action is a small ProtobufEditAction
 * subclass whose edit() passes the node's parent message, field and an index to a shared helper:
 * insert, delete, addEntry, clearMessage or clearUnknownFields. The first matching instanceof
 * branch decides the items, so the order of the checks sets which menu a node gets.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufRepeatedNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufEntryNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufUnknownNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufMessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

public class ProtocolBuffersEditorPopupMenu extends TransactionViewerPopupMenu {

   public ProtocolBuffersEditorPopupMenu(Transaction transaction) {
      super(transaction);
   }

   @Override
   protected void prepare(MouseEvent e) {

      Component component = (Component) e.getSource();
      if (component instanceof JTable) {
         JTreeTable treeTable = (JTreeTable) component;
         Point point = e.getPoint();
         // A null value means no node for that row, so the menu falls back to actions for the root
         // node.
         ProtobufNode currentNode = (ProtobufNode) treeTable.getValueAt(treeTable.rowAtPoint(point), 0);
         if(currentNode == null) {
            currentNode = (ProtobufNode)treeTable.getTreeTableModel().getRoot();
         }

         // Repeated containers offer an append and a clear of the whole field.
         if (currentNode instanceof ProtobufRepeatedNode) { // 是重复节点
            add(new AddRepeatedAction(this, "添加重复", currentNode));
            add(new ClearRepeatedAction(this, "清除", currentNode));
            addSeparator();
         } else if (currentNode instanceof ProtobufMessageNode) { // 是消息节点
            add(new AddEntryAction(this, "添加条目", currentNode));
            add(new ClearMessageAction(this, "清除", currentNode));
            addSeparator();
         } else if (currentNode instanceof ProtobufFieldNode) { // 是字段节点
            ProtobufFieldNode fieldNode = (ProtobufFieldNode) currentNode;
            // Tracks whether any item was added, so the separator appears only after at least one
            // field action and never on its own.
            boolean postSeparator = false;
            // Insertable fields get insert-before, insert-after and remove-this-element.
            // Separately, deletable, unknown-field and clearable checks can each add more items to
            // the same menu.
            if (fieldNode.isInsertable()) {
               add(new InsertBeforeFieldAction(this, "之前插入", fieldNode));
               add(new InsertAfterFieldAction(this, "之后插入", fieldNode));
               add(new DeleteRepeatedFieldAction(this, "删除重复", fieldNode));
               postSeparator = true;
            }

            if (fieldNode.isDeletable()) {
               add(new DeleteFieldAction(this, "删除条目", fieldNode));
               postSeparator = true;
            }

            if (fieldNode.hasUnknownFields()) {
               add(new ClearFieldUnknownFieldsAction(this, "清除未知字段", fieldNode));
               postSeparator = true;
            }

            if (fieldNode.isClearable()) {
               add(new ClearFieldAction(this, "清除整个消息", fieldNode));
               postSeparator = true;
            }

            if (postSeparator) {
               addSeparator();
            }
         } else if (currentNode instanceof ProtobufEntryNode) { // 条目节点
            ProtobufEntryNode node = (ProtobufEntryNode) currentNode;
            // Repeated is tested first, so a repeated entry gets the element actions even if it is
            // also deletable. A non-deletable entry gets a clear only when clearable, and
            // otherwise no item at all.
            if (node.isRepeated()) {
               add(new InsertBeforeEntryAction(this, "之前插入", node));
               add(new InsertAfterEntryAction(this, "之后插入", node));
               add(new DeleteRepeatedEntryAction(this, "删除重复", node));
               addSeparator();
            } else if (!node.isDeletable()) {
               if (node.isClearable()) {
                  add(new ClearEntryValueAction(this, "清除值", node));
                  addSeparator();
               }
            } else {
               add(new DeleteEntryAction(this, "删除条目", node));
               addSeparator();
            }
         } else if (currentNode instanceof ProtobufUnknownNode) { // 未知字段节点
            ProtobufUnknownNode unknownNode = (ProtobufUnknownNode) currentNode;
            // The clear action is built from the unknown node's child and works on that child's
            // parent message.
            ProtobufNode child = unknownNode.getChild();
            if (child != null && child instanceof ProtobufFieldNode) {
               final ProtobufFieldNode fieldNode = (ProtobufFieldNode) child;
               add(new ClearUnknownFieldsAction(this, "清除未知字段", fieldNode));
               addSeparator();
            }
         }
      }

      // Called last, so the type-specific items sit above the base menu's items.
      super.prepare(e);
   }

   /**
    * Same lookup as at the top of prepare: the node in column 0 of the row under the point, or the
    * root when that is null.
    */
   private static ProtobufNode valueAtPoint(JTreeTable table, Point point) {
      ProtobufNode value = (ProtobufNode)table.getValueAt(table.rowAtPoint(point), 0);
      if(value == null) {
         value = (ProtobufNode)table.getTreeTableModel().getRoot();
      }

      return value;
   }

   /** Add an element at the end of the repeated field. */
   private static final class AddRepeatedAction extends ProtobufEditAction {
      AddRepeatedAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
         super(menu, name, node);
      }

      void edit() {
         // Integer.MAX_VALUE is passed as the position, larger than any element index of the
         // field.
         insert(((ProtobufRepeatedNode) node).getParentMessage(), ((ProtobufRepeatedNode) node).getField(), Integer.MAX_VALUE);
      }
   }

   /** Clear the repeated field. */
   private static final class ClearRepeatedAction extends ProtobufEditAction {
      ClearRepeatedAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
         super(menu, name, node);
      }

      void edit() {
         // -1 is passed in place of an element index. ClearFieldAction and ClearEntryValueAction
         // make the same call with -1.
         delete(((ProtobufRepeatedNode) node).getParentMessage(), ((ProtobufRepeatedNode) node).getField(), -1);
      }
   }

   /** Add a field to the message. */
   private static final class AddEntryAction extends ProtobufEditAction {
      AddEntryAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
         super(menu, name, node);
      }

      void edit() {
         // Passes the table from table() along with the message node.
         addEntry((ProtobufMessageNode) node, table());
      }
   }

   /** Clear every field of the message. */
   private static final class ClearMessageAction extends ProtobufEditAction {
      ClearMessageAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufNode node) {
         super(menu, name, node);
      }

      void edit() {
         clearMessage((ProtobufMessageNode) node);
      }
   }

   /** Insert a new element before this one. */
   private static final class InsertBeforeFieldAction extends ProtobufEditAction {
      InsertBeforeFieldAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // Passes the node's own index as the position, where InsertAfterFieldAction passes index
         // + 1.
         insert(field().getParentMessage(), field().getField(), field().getIndex());
      }
   }

   /** Insert a new element after this one. */
   private static final class InsertAfterFieldAction extends ProtobufEditAction {
      InsertAfterFieldAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // For the element at index 2 this inserts at position 3, directly after it.
         insert(field().getParentMessage(), field().getField(), field().getIndex() + 1);
      }
   }

   /** Delete this element of the repeated field. */
   private static final class DeleteRepeatedFieldAction extends ProtobufEditAction {
      DeleteRepeatedFieldAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // Hands the whole node to delete, which works out the parent and position itself.
         delete(field());
      }
   }

   /** Delete the field. */
   private static final class DeleteFieldAction extends ProtobufEditAction {
      DeleteFieldAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         delete(field());
      }
   }

   /** Clear the unknown fields of the message. */
   private static final class ClearFieldUnknownFieldsAction extends ProtobufEditAction {
      ClearFieldUnknownFieldsAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // Clears unknown fields on the parent message of this field, not on the field's own
         // value.
         clearUnknownFields(field().getParentMessage());
      }
   }

   /** Clear the whole field. */
   private static final class ClearFieldAction extends ProtobufEditAction {
      ClearFieldAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // Same call as ClearRepeatedAction, built from a field node instead of a repeated
         // container.
         delete(field().getParentMessage(), field().getField(), -1);
      }
   }

   /** Insert a new element before this one. */
   private static final class InsertBeforeEntryAction extends ProtobufEditAction {
      InsertBeforeEntryAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         // Built from an entry node but cast to ProtobufFieldNode, so entry nodes are expected to
         // be field nodes at run time.
         return (ProtobufFieldNode) node;
      }

      void edit() {
         insert(field().getParentMessage(), field().getField(), field().getIndex());
      }
   }

   /** Insert a new element after this one. */
   private static final class InsertAfterEntryAction extends ProtobufEditAction {
      InsertAfterEntryAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // With index + 1, the new element lands just after this entry; index 0 gives position 1.
         insert(field().getParentMessage(), field().getField(), field().getIndex() + 1);
      }
   }

   /** Delete this element of the repeated field. */
   private static final class DeleteRepeatedEntryAction extends ProtobufEditAction {
      DeleteRepeatedEntryAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         delete(field());
      }
   }

   /** Delete the field. */
   private static final class DeleteEntryAction extends ProtobufEditAction {
      DeleteEntryAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         delete(field());
      }
   }

   /** Clear the value back to its default. */
   private static final class ClearEntryValueAction extends ProtobufEditAction {
      ClearEntryValueAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufEntryNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // Same -1 call as ClearFieldAction, used for entries that cannot be deleted but can be
         // cleared.
         delete(field().getParentMessage(), field().getField(), -1);
      }
   }

   /** Clear the unknown fields of the message. */
   private static final class ClearUnknownFieldsAction extends ProtobufEditAction {
      ClearUnknownFieldsAction(ProtocolBuffersEditorPopupMenu menu, String name, ProtobufFieldNode node) {
         super(menu, name, node);
      }

      private ProtobufFieldNode field() {
         return (ProtobufFieldNode) node;
      }

      void edit() {
         // Same edit as ClearFieldUnknownFieldsAction; here the node comes from an unknown-field
         // node's child.
         clearUnknownFields(field().getParentMessage());
      }
   }
}
