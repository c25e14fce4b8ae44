package com.xk72.charles.gui.transaction.viewers;

/**
 * Adds a mapping made from a location popup once its form is confirmed, and switches mappings on.
 */
final class ViewerContentTypeMappingCallback implements java.util.function.Consumer<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {
    private final TransactionViewerContentTypeManager manager;
    private final boolean newMapping;

    ViewerContentTypeMappingCallback(TransactionViewerContentTypeManager manager, boolean newMapping) {
        this.manager = manager;
        this.newMapping = newMapping;
    }

    @Override
    public void accept(TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping) {
        TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration = manager.mappingConfiguration;
        // Only a new mapping is appended. An edited one is already in the list and was changed in
        // place.
        if (newMapping) {
            configuration.getMappings().add(mapping);
        }
        // The list is set again only to announce the change.
        configuration.setMappings(configuration.getMappings());
        // Mappings are switched on so the added or edited one takes effect.
        configuration.setToolEnabled(true);
    }
}
