/*
 * Edits a protobuf body as an editable tree table and writes it back into the transaction.
 * createViewerComponent stores the transaction and body index. createMessagePanel builds the model
 * from the parsed message and sets up the popup menu, cell editors and Delete/Backspace binding.
 * commitChanges takes the root node's content after edits end and encodes it like the original
 * body: each message of a list length-delimited, encoded text, or raw bytes. Unlike the text
 * editor it keeps no changed flag, so every successful commit rewrites the body.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Message;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ParsedProtobufMessage;
import com.xk72.charles.gui.transaction.viewers.protobuf.PopupMenuMouseListener;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufContentNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeBodyEditorBase;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

public final class ProtocolBuffersTreeBodyEditor extends ProtobufTreeBodyEditorBase {
   private static final Logger logger = Logger.getLogger(ProtocolBuffersTreeBodyEditor.class.getName());
   /**
    * Left package-visible for DeleteSelectedFieldsAction, and null until createMessagePanel runs.
    */
   JTreeTable treeTable;
   private ParsedProtobufMessage viewer;
   private Transaction transaction;
   private int index;

   @Override
   public final ViewerPanel createViewerComponent(Transaction transaction, int type) {
      this.transaction = transaction;
      this.index = type;
      return super.createViewerComponent(transaction, type);
   }

   @Override
   protected final ViewerPanel createMessagePanel(ParsedProtobufMessage viewer, Transaction transaction) {
      ProtocolBuffersTreeModel treeModel = new ProtocolBuffersTreeModel(viewer);
      this.viewer = viewer;
      this.treeTable = this.createTreeTable(treeModel, transaction);
      this.treeTable.addMouseListener(new PopupMenuMouseListener(createPopupMenu(transaction)));
      TableUtils.configureTable(this.treeTable);
      // Columns 0 and 2 are the key and value columns that ProtocolBuffersTreeModel.isCellEditable
      // allows to change.
      this.treeTable.getColumnModel().getColumn(0).setCellEditor(new ProtobufCellEditor());
      this.treeTable.getColumnModel().getColumn(2).setCellEditor(new ProtobufCellEditor());
      // Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys fire while the table or any
      // child of it has focus.
      InputMap inputMap = this.treeTable.getInputMap(1);
      inputMap.put(KeyStroke.getKeyStroke("DELETE"), "delete");
      inputMap.put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
      this.treeTable.getActionMap().put("delete", new DeleteSelectedFieldsAction(this));
      return new ViewerPanel(this.treeTable);
   }

   @Override
   protected final TransactionViewerPopupMenu createPopupMenu(Transaction transaction) {
      return new ProtocolBuffersEditorPopupMenu(transaction);
   }

   @Override
   public final boolean commitChanges(boolean force) {
      if(!super.commitChanges(force)) {
         return false;
      } else {
         // Runs before the model is read, so stopping an open cell edit takes effect before
         // serializing.
         TableUtils.stopEditing(this.treeTable);
         if(this.transaction != null) {
            try {
               ProtocolBuffersTreeModel model = (ProtocolBuffersTreeModel)this.treeTable.getTreeTableModel();
               Object root = model.getRoot();
               // IllegalStateException is not an IOException, so this escapes commitChanges
               // instead of returning false.
               if(!(root instanceof ProtobufContentNode)) {
                  throw new IllegalStateException("根节点必须是ContentNode");
               }
               Object content = ((ProtobufContentNode)root).getContent();
               String feedContent;
               if(this.viewer.isMultiMessage()) {
                  ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                  // In multi-message mode the root content is a List of Message; the raw cast is
                  // unchecked, so a wrong element type fails in the loop.
                  List<Message> contentMessages =  (List) content;
                  for(Message m:contentMessages){
                     // Each message gets a varint length prefix, so the stream splits back into
                     // the same messages.
                     m.writeDelimitedTo(byteArrayOutputStream);
                  }
                  setBody(this.transaction, this.index, byteArrayOutputStream.toByteArray());
               } else {
                  Message message = (Message)content;
                  // Delimited bodies are stored as text from encodeMessage with the viewer's
                  // encoding, the others as plain message bytes.
                  if(this.viewer.isDelimited()) {
                     feedContent = encodeMessage(this.viewer.getEncoding(), message);
                     setBodyText(this.transaction, this.index, feedContent);
                  } else {
                     setBody(this.transaction, this.index, message.toByteArray());
                  }
               }
            } catch (IOException ioException) {
               logger.log(Level.WARNING, ioException.toString(), ioException);
               // A forced commit logs the failure without a dialog and still returns false.
               if(!force) {
                  CharlesContext.getInstance().error("无法序列化协议缓冲区消息: " + ioException.getMessage());
               }

               return false;
            }
         }

         return true;
      }
   }

   /** Delete or Backspace: deletes the selected fields, the last first so earlier rows keep their place. */
   private static final class DeleteSelectedFieldsAction extends AbstractAction {
      private final ProtocolBuffersTreeBodyEditor editor;

      DeleteSelectedFieldsAction(ProtocolBuffersTreeBodyEditor editor) {
         this.editor = editor;
      }

      public void actionPerformed(ActionEvent e) {
         // Ignored while a cell is being edited, because the ancestor-level binding would
         // otherwise turn Backspace in a cell editor into deleting rows.
         if (editor.treeTable == null || editor.treeTable.isEditing()) {
            return;
         }
         List<ProtobufFieldNode> selected = new ArrayList<>();
         for (int row : editor.treeTable.getSelectedRows()) {
            Object node = editor.treeTable.getTree().getPathForRow(row).getLastPathComponent();
            // Rows that are not deletable field nodes are skipped silently.
            if (node instanceof ProtobufFieldNode && ((ProtobufFieldNode) node).isDeletable()) {
               selected.add((ProtobufFieldNode) node);
            }
         }
         // With elements 1 and 3 of one field selected, removing 3 first leaves 1 where it was.
         // Removing 1 first would shift the old 3 to index 2.
         for (int i = selected.size() - 1; i >= 0; i--) {
            ProtobufEditAction.delete(selected.get(i));
         }
         // The table is refreshed once, and only when something was removed.
         if (!selected.isEmpty()) {
            ProtobufEditAction.refresh(editor.treeTable);
         }
      }
   }
}
