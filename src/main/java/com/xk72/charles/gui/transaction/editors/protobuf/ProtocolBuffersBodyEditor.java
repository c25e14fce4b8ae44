/*
 * Edits a protobuf body as text and writes it back into the transaction. The constructor attaches
 * a document listener to the text editor. createViewerComponent stores the transaction and body
 * index, and createMessagePanel stores the parsed message and resets the changed flag.
 * commitChanges rebuilds bytes only when the transaction is set and the flag is true. It parses
 * the text with TextFormat into DynamicMessage builders for the viewer's descriptor, then encodes
 * the result in the same form as the parsed body: several length-delimited messages, encoded text,
 * or raw bytes.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufBodyEditorBase;
import com.xk72.charles.gui.transaction.viewers.protobuf.ParsedProtobufMessage;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ProtocolBuffersBodyEditor extends ProtobufBodyEditorBase {
   private static final Logger logger = Logger.getLogger(ProtocolBuffersBodyEditor.class.getName());
   private Transaction transaction;
   private int index;
   private ParsedProtobufMessage viewer;
   /**
    * Read by commitChanges to skip work when nothing was edited; volatile because it is written
    * from listener callbacks and read on commit.
    */
   volatile boolean changed = false;

   public ProtocolBuffersBodyEditor() {
      super(true);
      TextChangeListener textChangeListener = new TextChangeListener(this);
      this.textEditor.getEditor().getDocument().addDocumentListener(textChangeListener);
      // Registers for replacement of the editor's whole document, handing RuleMatch the same text
      // listener used above.
      this.textEditor.getEditor().addPropertyChangeListener("document", new RuleMatch(this, textChangeListener));
   }

   private void markChanged() {
      this.changed = true;
   }

   @Override
   public final ViewerPanel createViewerComponent(Transaction transaction, int type) {
      // Kept for commitChanges, which writes the new body back to this transaction and index.
      this.transaction = transaction;
      this.index = type;
      return super.createViewerComponent(transaction, type);
   }

   @Override
   protected final ViewerPanel createMessagePanel(ParsedProtobufMessage viewer, Transaction transaction) {
      this.viewer = viewer;
      ViewerPanel viewerPanel = super.createMessagePanel(viewer, transaction);
      // Cleared after the base class builds the panel, so text it loads into the editor at that
      // point is not counted as an edit.
      this.changed = false;
      return viewerPanel;
   }

   @Override
   public final boolean commitChanges(boolean force) {
      // The base class's verdict comes first; when it refuses, nothing here is parsed or written.
      if(!super.commitChanges(force)) {
         return false;
      } else {
         if(this.transaction != null && this.changed) {
            try {
               ByteArrayOutputStream t;
               Message.Builder dynamicMessage;
               Message feedContent;
               String content = this.textEditor.getEditor().getText();
               // In multi-message mode the text holds several messages joined by the separator
               // line below, and each one is re-encoded in turn.
               if(this.viewer.isMultiMessage()) {
                  t = new ByteArrayOutputStream();

                  String gap = ">--------------------------------下一条消息--------------------------------<\n";

                  int remaining = content.length();
                  int currentStart = 0;
                  // For "A"+separator+"B", the first pass finds the separator, parses "A" and
                  // advances currentStart by SEPARATOR's length. The second pass finds none and
                  // parses "B", which ends the loop. Empty text runs no pass and yields an empty
                  // body.
                  while (currentStart < remaining) {
                     String s;
                     int end = content.indexOf(gap, currentStart);
                     if(end < 0) {
                        s = content.substring(currentStart);
                        currentStart = remaining;
                     } else {
                        s = content.substring(currentStart, end);
                        currentStart = end + ParsedProtobufMessage.SEPARATOR.length();
                     }
                     // A fresh builder for each chunk, because merge adds into whatever the
                     // builder already holds and would mix fields from different messages.
                     dynamicMessage = DynamicMessage.newBuilder(this.viewer.getDescriptor());
                     TextFormat.merge(s, this.viewer.getFormat().getTypeRegistry(), dynamicMessage);
                     feedContent = dynamicMessage.build();
                     // Writes a varint length prefix before each message, so the stream can be
                     // split again on read.
                     feedContent.writeDelimitedTo(t);
                  }
                  setBody(this.transaction, this.index, t.toByteArray());
               } else {
                  dynamicMessage = DynamicMessage.newBuilder(this.viewer.getDescriptor());
                  TextFormat.merge(content, this.viewer.getFormat().getTypeRegistry(), dynamicMessage);
                  feedContent = dynamicMessage.build();
                  String encodedContent;
                  // Delimited bodies go back as text produced by encodeMessage with the viewer's
                  // encoding; all others are stored as plain message bytes.
                  if(this.viewer.isDelimited()) {
                     encodedContent = encodeMessage(this.viewer.getEncoding(), feedContent);
                     setBodyText(this.transaction, this.index, encodedContent);
                  } else {
                     setBody(this.transaction, this.index, feedContent.toByteArray());
                  }
               }
            } catch (IOException ioException) {
               logger.log(Level.WARNING, ioException.toString(), ioException);
               // A forced commit skips the error dialog but still returns false.
               if(!force) {
                  CharlesContext.getInstance().error("无法解析和序列化Protobuf消息: " + ioException.getMessage());
               }

               return false;
            }
         }

         return true;
      }
   }
}
