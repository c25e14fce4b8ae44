/*
 * Edits whether SSL proxying is on and which locations are included in or excluded from it. A
 * ModePanel holds the on/off state, and both location tables and their container are bound to it.
 * save writes the switch and both lists back to the ProxyConfiguration, then asks the proxy
 * manager to apply the changes.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.ModePanel;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SSLProxyingPanel extends SettingsPanel {

    private final ModePanel modePanel;
    private final LocationsTableHelper includeLocations;
    private final LocationsTableHelper exclude;

    public SSLProxyingPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.proxy.ssl.name"));
        setHelp(ctx.getBundle().getString("settings.proxy.ssl.help"));

        final ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();

        modePanel = new ModePanel("SSL 代理", 1);
        includeLocations = new LocationsTableHelper(configuration.getSSLLocations().getLocationPatterns(), false, false);
        exclude = new LocationsTableHelper(configuration.getSSLExcludeLocations().getLocationPatterns(), false, false);

        // Two columns with automatic wrap: the labels fill the header row, then the tables fill
        // the second row, which grows.
        final JPanel panel = new EnableAwareJPanel(new MigLayout("wrap,fill,ins 0", "[][]", "[][fill,grow]"));
        panel.add(new JLabel("包括"));
        panel.add(new JLabel("排除"));
        includeLocations.addTo(panel);
        exclude.addTo(panel);

        modePanel.bindTo(includeLocations.getTable(), false);
        modePanel.bindTo(exclude.getTable(), false);
        modePanel.bindTo(panel, false);

        // Runs after the bindTo calls, so the initial enabled state is set once the tables are
        // already bound.
        configure(configuration);

        add(FormUtils.createBlurb(ctx.getBundle().getString("settings.proxy.ssl.blurb")));
        add(modePanel.getPanel());
        add(panel, "grow, push");
    }

    /**
     * Package-private so the switch can be reset from a given configuration's decrypt flag.
     */
    void configure(final ProxyConfiguration configuration) {
        modePanel.setEnabled(configuration.isDecryptSSL());
    }

    public void updateForm() {

    }

    @Override
    public boolean save() {
        final ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
        configuration.setDecryptSSL(modePanel.isEnabled());
        // Fresh LocationPatternConfiguration objects are built from the current table rows,
        // replacing the old lists rather than editing them.
        configuration.setSSLLocations(new LocationPatternConfiguration(includeLocations.getTableModel().getRows()));
        configuration.setSSLExcludeLocations(new LocationPatternConfiguration(exclude.getTableModel().getRows()));
        // Called only after all three setters, so the proxy picks up the switch and both lists
        // together.
        CharlesContext.getInstance().getProxyManager().applyChanges();
        return true;
    }
}
