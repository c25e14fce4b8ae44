/*
 * Dialog form for editing one viewer content-type mapping: a location panel, an optional blurb,
 * and request and response type selectors. setValue copies a mapping into the controls and keeps a
 * reference to it. save writes the controls back into that same object, and getValue returns it,
 * so setValue must run before save. The help and blurb texts come from the resource bundle of the
 * inherited ctx.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationPanel;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JPanel;

class TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel
    extends AbstractSettingsFormPanel<TransactionViewerContentTypeManager$ViewerContentTypeMapping> {

    private static Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.ViewerContentTypeMappingFormPanel");

    private TransactionViewerContentTypeManager$ViewerContentTypeMapping value;
    private final LocationPanel source;

    private final ContentTypeSelector requestType;
    private final ContentTypeSelector responseType;

    public TransactionViewerContentTypeManager$ViewerContentTypeMappingFormPanel(Component parent) {
        super("编辑查看器映射", parent);
        setHelp(ctx.getBundle().getString("tools.ViewerContentType.editor.help"));

        source = new LocationPanel();
        add(source.getPanel());

        String blurb = ctx.getBundle().getString("tools.ViewerContentType.editor.blurb");
        // The blurb is added only when the bundle gives non-empty text; a null or empty one leaves
        // it out.
        if (blurb != null && blurb.length() > 0) {
            this.add(FormUtils.createBlurb(blurb));
        }

        FormUtils.addSeparator(this);

        // With hidemode 3, hidden components in typesPanel take no space, so a selector that hides
        // some of its parts shrinks the panel.
        JPanel typesPanel = new JPanel(FormUtils.createLayout("hidemode 3"));
        
        requestType = new ContentTypeSelector("请求类型");
        requestType.addTo(typesPanel, null);

        responseType = new ContentTypeSelector("响应类型");
        // Adds a top gap above the response selector to set it apart from the request one.
        responseType.addTo(typesPanel, "gaptop u");

        add(typesPanel);
    }

    @Override
    public void setValue(TransactionViewerContentTypeManager$ViewerContentTypeMapping value) {
        this.value = value;
        // Types that are null in the mapping go to the selectors as they are.
        source.setLocation(value.getLocation());
        requestType.setType(value.getRequestType());
        responseType.setType(value.getResponseType());
    }

    @Override
    public TransactionViewerContentTypeManager$ViewerContentTypeMapping getValue() {
        return value;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    @Override
    public boolean save() {
        // Changes the mapping in place, so whoever holds it sees the new location and types
        // without a copy being returned.
        value.setLocation(source.getLocation());
        value.setRequestType(requestType.getType());
        value.setResponseType(responseType.getType());
        // Always reports success; no field is checked here.
        return true;
    }

}
