package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JSONNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

/** JSON tree nodes being dragged or copied; the node list itself is the data. */
final class JSONNodesTransferable implements Transferable {
    private final List<JSONNode> nodes;

    JSONNodesTransferable(List<JSONNode> nodes) {
        this.nodes = nodes;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{JSONTransferHandler.FLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return JSONTransferHandler.FLAVOR.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return nodes;
    }
}
