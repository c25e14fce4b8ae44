package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JTable;

/**
 * The WebSocket messages of an upgraded connection, in the order sent; shown with the response.
 */
public class WebSocketBodyViewer extends AbstractTransactionViewer {
    /**
     * One table is reused. Each createViewerComponent() replaces its model, so the table shows
     * only the latest transaction.
     */
    private final JTable table = new JTable();

    public WebSocketBodyViewer() {
        // Added once for the viewer's life. addViewerMouseListener() adds further listeners
        // without checking for duplicates.
        table.addMouseListener(new TableMouseListener(1, 0));
    }

    @Override
    public String getTitle() {
        return "WebSocket";
    }

    @Override
    public int getPosition() {
        return 5;
    }

    @Override
    public boolean isViewable(Transaction transaction, int type) {
        List<WebSocketMessage> messages = transaction.getWebSocketMessages();
        // Offered only on the response side, and only when there is at least one message; a null
        // list counts as none.
        return !ViewerUtils.isRequest(type) && messages != null && !messages.isEmpty();
    }

    @Override
    public ViewerPanel createViewerComponent(Transaction transaction, int type) {
        table.setModel(new WebSocketBodyViewer$WebSocketTableModel(transaction.getWebSocketMessages()));
        configureTable(table);
        // Widths are set after setModel(), which rebuilds the columns and would drop earlier
        // widths. The model must have at least four columns.
        table.getColumnModel().getColumn(0).setPreferredWidth(80);
        table.getColumnModel().getColumn(3).setPreferredWidth(500);
        return new ViewerPanel(table, null, table.getTableHeader());
    }

    @Override
    public void addViewerMouseListener(MouseListener listener) {
        table.addMouseListener(listener);
    }
}
