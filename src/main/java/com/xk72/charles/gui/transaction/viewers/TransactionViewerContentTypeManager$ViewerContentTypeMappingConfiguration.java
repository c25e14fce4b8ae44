package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.config.AbstractConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved viewer mappings and whether they apply ("toolEnabled").
 */
public class TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration extends AbstractConfiguration {
    /**
     * Mappings apply by default.
     */
    private boolean toolEnabled = true;
    private List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings = new ArrayList<>();

    public boolean isToolEnabled() {
        return toolEnabled;
    }

    public void setToolEnabled(boolean toolEnabled) {
        boolean old = this.toolEnabled;
        this.toolEnabled = toolEnabled;
        firePropertyChange("toolEnabled", old, toolEnabled);
    }

    public List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<TransactionViewerContentTypeManager$ViewerContentTypeMapping> mappings) {
        this.mappings = mappings;
        // The old value is null so the change is announced even when the same list instance is set
        // again, as the callback does after adding to it.
        firePropertyChange("mappings", null, mappings);
    }
}
