/*
 * Maps URL locations to the viewer content types to use for a transaction's request and response.
 * The mappings are kept in the tool configuration under a fixed name. The public constructor
 * fetches or creates that configuration. getContentTypeConfig then looks up the mapping for a
 * transaction's location, and useLocation opens the mapping form to add or edit one for a given
 * location. Lookups return null while the tool is disabled.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.util.ArrayList;

/**
 * Maps location patterns to viewer content types, stored in the Tool settings.
 */
public final class TransactionViewerContentTypeManager implements LocationUsingTool {

    private static String REQUEST_PROPERTY_KEY = TransactionViewerContentTypeManager.class.getName() + ".REQUEST_VIEWER_CONTENT_TYPE_PROPERTY";
    private static String RESPONSE_PROPERTY_KEY = TransactionViewerContentTypeManager.class.getName() + ".RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";
    private static final String CONFIG_NAME = "查看器映射";
    private final String name;

    final TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration mappingConfiguration;

    public TransactionViewerContentTypeManager() {
        // Resolves the stored configuration and the bundle name on each call, so every manager
        // built this way shares the one stored configuration.
        this(getMappingConfiguration(), getDefaultName());
    }

    private TransactionViewerContentTypeManager(TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration mappingConfiguration, String name) {
        this.mappingConfiguration = mappingConfiguration;
        this.name = name;
    }

    /**
     * Returns the tool name.
     *
     * @return the tool name.
     */
    @Override
    public final String getName() {
        return name;
    }

    public static String getDefaultName() {
        return CharlesContext.getInstance().getBundle().getString("tools.ViewerContentType.name");
    }

    /**
     * Returns the configuration holding the mapping configuration.
     *
     * @return the configuration holding the mapping configuration.
     */
    public static TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration getMappingConfiguration() {
        TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration mappingConfiguration = (TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration) CharlesContext.getInstance().getConfiguration().getToolConfiguration().getConfig(CONFIG_NAME);
        // On first use, a new configuration is created and registered so later calls find it. An
        // existing one with no mapping list gets an empty list, so callers always receive a
        // non-null list.
        if (mappingConfiguration == null) {
            mappingConfiguration = new TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration();
            CharlesContext.getInstance().getConfiguration().getToolConfiguration().createConfig(CONFIG_NAME, mappingConfiguration);
        } else if (mappingConfiguration.getMappings() == null) {
            mappingConfiguration.setMappings(new ArrayList<TransactionViewerContentTypeManager$ViewerContentTypeMapping>(0));
        }
        return mappingConfiguration;
    }

    /// 获取与事务位置匹配的查看器内容类型配置:
    /// flags 含 1 时返回请求类型, 否则返回响应类型
    /// @return 工具未启用或没有匹配的映射时返回 null
    public final TransactionViewerContentTypeManager$ViewerContentTypeConfig getContentTypeConfig(Transaction transaction, int flags) {
        // While the tool is disabled, this returns null even if a mapping would match.
        if (!mappingConfiguration.isToolEnabled()) {
            return null;
        }
        TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = LocationMatcher.findMatch(
            transaction.toLocation(), mappingConfiguration.getMappings());
        if (mapping == null) {
            return null;
        }
        // Only bit 1 is tested: flags 1 or 3 give the request type, flags 0 or 2 the response
        // type, and either may itself be null.
        if ((flags & 1) != 0) {
            return mapping.getRequestType();
        }
        return mapping.getResponseType();
    }

    @Override
    public final void useLocation(Location location) {
        boolean newMapping;
        // Reuses a mapping that already covers this location so the form edits it; otherwise a
        // blank one with the location filled in is created.
        TransactionViewerContentTypeManager$ViewerContentTypeMapping mapping = LocationMatcher.findMatch(location, mappingConfiguration.getMappings(), false);
        if (mapping == null) {
            mapping = new TransactionViewerContentTypeManager$ViewerContentTypeMapping();
            mapping.setLocation(location);
            newMapping = true;
        } else newMapping = false;
        // The callback is told whether the mapping is new; the form is shown with no parent
        // component.
        new TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(null).editDirect(mapping, new ViewerContentTypeMappingCallback(this, newMapping));
    }

    @Override
    public final boolean isUsingLocation(Location location) {
        // Unlike getContentTypeConfig, this does not check whether the tool is enabled.
        return LocationMatcher.hasMapping(location, mappingConfiguration.getMappings());
    }

}
