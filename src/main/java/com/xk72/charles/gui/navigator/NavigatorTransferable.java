package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Dragged or copied transactions, together with what the view itself would transfer (e.g. text). */
final class NavigatorTransferable implements Transferable {
    private final Transferable delegate;
    private final List<Transaction> transactions;

    NavigatorTransferable(NavigatorTransferHandler handler, Transferable delegate, List<Transaction> transactions) {
        this.delegate = delegate;
        this.transactions = transactions;
    }

    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> flavors = new ArrayList<>();
        flavors.add(NavigatorTransferHandler.transactionFlavor);
        if (delegate != null) {
            for (DataFlavor flavor : delegate.getTransferDataFlavors()) {
                flavors.add(flavor);
            }
        }
        return flavors.toArray(new DataFlavor[0]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return NavigatorTransferHandler.transactionFlavor.equals(flavor) || (delegate != null && delegate.isDataFlavorSupported(flavor));
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (NavigatorTransferHandler.transactionFlavor.equals(flavor)) {
            return transactions;
        }
        if (delegate != null) {
            return delegate.getTransferData(flavor);
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
