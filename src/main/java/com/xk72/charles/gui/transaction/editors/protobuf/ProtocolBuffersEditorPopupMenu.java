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
         ProtobufNode currentNode = (ProtobufNode) treeTable.getValueAt(treeTable.rowAtPoint(point), 0);
         if(currentNode == null) {
            currentNode = (ProtobufNode)treeTable.getTreeTableModel().getRoot();
         }

         if (currentNode instanceof ProtobufRepeatedNode) { // 是重复节点
            add(new ProtocolBuffersEditorPopupMenu$1(this, "添加重复", currentNode));
            add(new ProtocolBuffersEditorPopupMenu$2(this, "清除", currentNode));
            addSeparator();
         } else if (currentNode instanceof ProtobufMessageNode) { // 是消息节点
            add(new ProtocolBuffersEditorPopupMenu$3(this, "添加条目", currentNode));
            add(new ProtocolBuffersEditorPopupMenu$4(this, "清除", currentNode));
            addSeparator();
         } else if (currentNode instanceof ProtobufFieldNode) { // 是字段节点
            ProtobufFieldNode fieldNode = (ProtobufFieldNode) currentNode;
            boolean postSeparator = false;
            if (fieldNode.isInsertable()) {
               add(new ProtocolBuffersEditorPopupMenu$5(this, "之前插入", fieldNode));
               add(new ProtocolBuffersEditorPopupMenu$6(this, "之后插入", fieldNode));
               add(new ProtocolBuffersEditorPopupMenu$7(this, "删除重复", fieldNode));
               postSeparator = true;
            }

            if (fieldNode.isDeletable()) {
               add(new ProtocolBuffersEditorPopupMenu$8(this, "删除条目", fieldNode));
               postSeparator = true;
            }

            if (fieldNode.hasUnknownFields()) {
               add(new ProtocolBuffersEditorPopupMenu$9(this, "清除未知字段", fieldNode));
               postSeparator = true;
            }

            if (fieldNode.isClearable()) {
               add(new ProtocolBuffersEditorPopupMenu$10(this, "清除整个消息", fieldNode));
               postSeparator = true;
            }

            if (postSeparator) {
               addSeparator();
            }
         } else if (currentNode instanceof ProtobufEntryNode) { // 条目节点
            ProtobufEntryNode node = (ProtobufEntryNode) currentNode;
            if (node.isRepeated()) {
               add(new ProtocolBuffersEditorPopupMenu$11(this, "之前插入", node));
               add(new ProtocolBuffersEditorPopupMenu$12(this, "之后插入", node));
               add(new ProtocolBuffersEditorPopupMenu$13(this, "删除重复", node));
               addSeparator();
            } else if (!node.isDeletable()) {
               if (node.isClearable()) {
                  add(new ProtocolBuffersEditorPopupMenu$15(this, "清除值", node));
                  addSeparator();
               }
            } else {
               add(new ProtocolBuffersEditorPopupMenu$14(this, "删除条目", node));
               addSeparator();
            }
         } else if (currentNode instanceof ProtobufUnknownNode) { // 未知字段节点
            ProtobufUnknownNode unknownNode = (ProtobufUnknownNode) currentNode;
            ProtobufNode child = unknownNode.getChild();
            if (child != null && child instanceof ProtobufFieldNode) {
               final ProtobufFieldNode fieldNode = (ProtobufFieldNode) child;
               add(new ProtocolBuffersEditorPopupMenu$16(this, "清除未知字段", fieldNode));
               addSeparator();
            }
         }
      }

      super.prepare(e);
   }

   private static ProtobufNode valueAtPoint(JTreeTable table, Point point) {
      ProtobufNode value = (ProtobufNode)table.getValueAt(table.rowAtPoint(point), 0);
      if(value == null) {
         value = (ProtobufNode)table.getTreeTableModel().getRoot();
      }

      return value;
   }
}
