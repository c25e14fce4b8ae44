package com.xk72.charles.gui.transaction.viewers.amf;

import com.elnera.AMFDeserializer2;
import com.elnera.AMFMessage;
import com.elnera.NotAMFException;
import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TreePathUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer$ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.RootViewerNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.io.InputStream;

/**
 * An AMF (Flash Remoting) body: its headers and bodies with their decoded values as a tree.
 */
public class AMFBodyViewer extends AbstractTransactionViewer {

    @Override
    public String getTitle() {
        return "AMF";
    }

    @Override
    public TransactionViewer$ViewerContentType getContentType() {
        return TransactionViewer$ViewerContentType.AMF;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        // This needs exactly application/x-amf and a body.
        return "application/x-amf".equals(ViewerUtils.getContentType(transaction, type)) && hasBody(transaction, type);
    }

    /** The decoded message of a body. */
    public static AMFMessage decode(InputStream body) throws IOException {
        // A new deserializer is made for each call.
        return new AMFDeserializer2().deserialize(body);
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        InputStream body = getBodyStream(transaction, type);
        // Without a body stream there is no panel.
        if (body == null) {
            return null;
        }
        AMFMessage message;
        try {
            message = decode(body);
        } catch (NotAMFException e) {
            return createErrorPanel("无效AMF数据.请检查文本视图是否包含异常数据");
        } catch (IOException | RuntimeException e) {
            return createErrorPanel(transaction, type, e);
        }
        // The root is a labelled node that wraps the whole message.
        AMFViewerBase model = new AMFViewerBase(new RootViewerNode("AMF消息", message));
        JTreeTable table = new JTreeTable(model);
        table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        table.addMouseListener(new AMFTableMouseListener(model, transaction));
        configureTable(table);
        TreePathUtils.expand(table.getTree(), true, 4);
        return new ViewerPanel(table, null, table.getTableHeader());
    }
}
