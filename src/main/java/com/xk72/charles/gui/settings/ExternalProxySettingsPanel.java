/*
 * Settings panel for the upstream proxy used for each protocol, holding three ProxyEntry objects
 * that are shown one at a time in a shared host, port and credentials form. The protocols table
 * chooses which entry is shown. setPanelConfiguration fills the entries, then loadProtocol copies
 * the selected entry into the form and remembers it as editingConfig; switching rows or saving
 * first writes the form back into that entry through saveFormToConfig. getPanelConfiguration
 * stores all entries, the enable flag and the bypass list, while updateForm greys out widgets from
 * the two checkboxes and the per-protocol domain flag.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.lib.LineUtils;
import com.xk72.proxy.ProxyEntry;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class ExternalProxySettingsPanel extends AbstractImportExportSettingsPanel<ExternalProxyConfiguration> {
    /**
     * These arrays are read in parallel by protocol index (0 http, 1 https, 2 socks), and configs
     * uses the same index, so all must keep the same length and order.
     */
    final static String protocolKeys[] = new String[]{"http", "https", "socks"};
    final static String protocolDisplayNames[] = new String[]{"Web代理(HTTP)", "安全Web代理(HTTPS)", "SOCKS 代理"};
    private final static String protocolTitles[] = new String[]{"Web代理服务器", "安全Web代理服务器", "SOCKS代理服务器"};
    // Whether the domain field applies to each protocol
    private final static boolean domainEditorFlags[] = new boolean[]{true, true, false};

    /**
     * One entry per protocol index, assigned in setPanelConfiguration; slots are null until then,
     * so loadProtocol must not run before it.
     */
    final ProxyEntry configs[];
    /**
     * Entry whose values the form currently shows; while it is null, saveFormToConfig does
     * nothing.
     */
    private ProxyEntry editingConfig;

    private final JLabel lProxyHeading;
    private final JTextField fProxyHost;
    private final JTextField fProxyPort;
    final JCheckBox bRequiresAuthentication;
    final JLabel lProxyDomain, lProxyUsername, lProxyPassword;
    final JTextField fProxyDomain;
    final JTextField fProxyUsername;
    final JPasswordField fProxyPassword;

    private final JLabel lExternalProxyBypass;
    private final JCheckBox bAlwaysBypassLocalhost;
    private final JTextArea fExternalProxyBypass;
    private final JCheckBox bEnabled;
    private final JLabel lProtocolsTable;
    final JTable protocolsTable;

    final JTextArea lProxyEditorHelp;


    public ExternalProxySettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.name"));
        this.lProxyHeading = new JLabel();
        this.configs = new ProxyEntry[3];
        this.fProxyDomain = new JTextField(10);
        this.fProxyPort = new JTextField(4);
        this.fProxyUsername = new JTextField(10);
        this.fProxyPassword = new JPasswordField(10);
        this.lProtocolsTable = new JLabel("选择要配置的协议:");

        this.lProxyDomain = new JLabel("域:");
        this.lProxyUsername = new JLabel("用户名:");
        this.lProxyPassword = new JLabel("密码:");
        this.bRequiresAuthentication = new JCheckBox("代理服务器需要密码");
        this.fProxyHost = new JTextField(10);
        this.lExternalProxyBypass = new JLabel("绕过以下主机的外部代理:");
        this.bAlwaysBypassLocalhost = new JCheckBox("总是绕过本地主机的外部代理");
        this.fExternalProxyBypass = new JTextArea(4, 20);
        this.bEnabled = new JCheckBox("使用外部代理服务器");
        this.protocolsTable = new JTable(new ExternalProxySettingsPanel$ProxyTypesTableModel(this));
        this.lProxyEditorHelp = FormUtils.createHelpText("只有Windows身份验证(NTLM)需要域字段.");

        setHelp(CharlesContext.getInstance().getBundle().getString("settings.externalproxy.help"));

        bEnabled.addActionListener(new EnableActionListener(this));

        protocolsTable.setPreferredScrollableViewportSize(new Dimension(100, 50));
        protocolsTable.setTableHeader(null);
        protocolsTable.setRowSelectionAllowed(true);
        protocolsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        protocolsTable.setShowGrid(false);
        protocolsTable.getColumnModel().getColumn(0).setMaxWidth(30);
        // Row 0 is selected before the listener is attached, so this first selection does not call
        // loadProtocol; setPanelConfiguration loads whichever row is selected.
        protocolsTable.getSelectionModel().setSelectionInterval(0, 0);
        protocolsTable.getSelectionModel().addListSelectionListener(new ProtocolSelectionListener(this));
        TableUtils.configureRenderer(protocolsTable, String.class);
        TableUtils.configureRenderer(protocolsTable, Boolean.class);


        bRequiresAuthentication.addChangeListener(new AuthenticationChangeListener(this));

        JPanel propertiesPanel = new JPanel(new MigLayout("wrap, fill, ins 0", "[grow, fill]20lp[grow, fill]", "[]u[grow,fill]20lp[]r[]r[]"));
        propertiesPanel.add(bEnabled, "span");

        JPanel protocolsTablePanel = new JPanel(new MigLayout("wrap, fill, ins 0", "[fill, grow]", "[]r[fill, grow]"));
        protocolsTablePanel.add(lProtocolsTable);
        protocolsTablePanel.add(new JScrollPane(protocolsTable));

        propertiesPanel.add(protocolsTablePanel);

        JPanel formArea = new JPanel(new MigLayout("wrap, fill, ins 0", "[]r[grow,fill]", "[][][][][]"));
        formArea.add(lProxyHeading, "span");
        formArea.add(fProxyHost, "split 3,span,gapafter 5,grow 1");
        formArea.add(new JLabel(":"), "gapafter 5");
        formArea.add(fProxyPort);
        formArea.add(bRequiresAuthentication, "span");

        formArea.add(lProxyDomain, "label");
        formArea.add(fProxyDomain);
        formArea.add(lProxyUsername, "label");
        formArea.add(fProxyUsername);
        formArea.add(lProxyPassword, "label");
        formArea.add(fProxyPassword);
        formArea.add(lProxyEditorHelp, "span, grow");

        propertiesPanel.add(formArea);

        propertiesPanel.add(lExternalProxyBypass, "span");
        propertiesPanel.add(fExternalProxyBypass, "span");
        propertiesPanel.add(bAlwaysBypassLocalhost, "span");

        add(propertiesPanel);
    }

    public static void main(String args[]) {
        new ExternalProxySettingsPanel().test();
    }

    protected void updateForm() {
        final boolean enabled = bEnabled.isSelected();
        lExternalProxyBypass.setEnabled(enabled);
        fExternalProxyBypass.setEnabled(enabled);
        lProtocolsTable.setEnabled(enabled);
        protocolsTable.setEnabled(enabled);
        lProxyHeading.setEnabled(enabled);
        fProxyHost.setEnabled(enabled);
        fProxyPort.setEnabled(enabled);
        bRequiresAuthentication.setEnabled(enabled);

        // Credential widgets stay disabled whenever the proxy is off, even if the authentication
        // box is ticked.
        boolean hasCredentials = enabled ? bRequiresAuthentication.isSelected() : false;

        // Domain widgets also need showDomainEditor; for SOCKS (index 2) it is false, so they stay
        // disabled even with authentication on.
        lProxyDomain.setEnabled(showDomainEditor && hasCredentials);
        lProxyUsername.setEnabled(hasCredentials);
        lProxyPassword.setEnabled(hasCredentials);
        fProxyDomain.setEnabled(showDomainEditor && hasCredentials);
        fProxyUsername.setEnabled(hasCredentials);
        fProxyPassword.setEnabled(hasCredentials);
        lProxyEditorHelp.setEnabled(showDomainEditor && hasCredentials);

        bAlwaysBypassLocalhost.setEnabled(enabled);
    }

    /**
     * Set by loadProtocol from domainEditorFlags and read by updateForm; it is false until a
     * protocol is loaded.
     */
    boolean showDomainEditor;

    /**
     * Writing the form into the previous entry first keeps edits from being lost when the user
     * switches rows.
     */
    final void loadProtocol(int selected) {
        saveFormToConfig();

        lProxyHeading.setText(protocolTitles[selected]);

        ProxyEntry config = configs[selected];

        fProxyHost.setText(config.getHost());
        // A port of 0 or below shows as an empty field, and saveFormToConfig turns empty text back
        // into 0.
        fProxyPort.setText(config.getPort() > 0 ? (config.getPort() + "") : "");
        bRequiresAuthentication.setSelected(config.isRequiresAuthentication());
        fProxyDomain.setText(config.getDomain());
        fProxyUsername.setText(config.getUsername());
        fProxyPassword.setText(config.getPassword());

        showDomainEditor = domainEditorFlags[selected];
        editingConfig = config;
    }

    private void saveFormToConfig() {
        if (editingConfig != null) {
            editingConfig.setHost(fProxyHost.getText());
            try {
                editingConfig.setPort(Integer.parseInt(fProxyPort.getText()));
            } catch (Exception e) {
                // Any port text that does not parse, such as "" or "80a", is stored as 0 instead
                // of being rejected.
                editingConfig.setPort(0);
            }
            editingConfig.setRequiresAuthentication(bRequiresAuthentication.isSelected());
            editingConfig.setDomain(fProxyDomain.getText());
            editingConfig.setUsername(fProxyUsername.getText());
            // The password field returns a char array, which is turned into a String for the
            // entry.
            editingConfig.setPassword(new String(fProxyPassword.getPassword()));
        }
    }

    @Override
    public boolean save() {
        // Flushes the visible protocol's form into its entry first; otherwise the latest edits
        // would be missing from configs.
        saveFormToConfig();
        return super.save();
    }

    @Override
    protected ExternalProxyConfiguration getConfiguration() {
        return ctx.getConfiguration().getExternalProxyConfiguration();
    }

    @Override
    protected ExternalProxyConfiguration newConfiguration() {
        return new ExternalProxyConfiguration();
    }

    @Override
    protected void getPanelConfiguration(ExternalProxyConfiguration configuration) {
        // Each entry goes under its protocol key, for example configs[1] under "https".
        for (int type = 0; type < configs.length; type++) {
            configuration.setConfiguration(protocolKeys[type], configs[type]);
        }
        configuration.setEnabled(bEnabled.isSelected());
        // The bypass list is edited one host per line, and LineUtils converts between the text and
        // the list in both directions.
        configuration.setBypassDomains(LineUtils.parseLines(fExternalProxyBypass.getText()));
        configuration.setAlwaysBypassLocalhost(bAlwaysBypassLocalhost.isSelected());
    }

    @Override
    protected void setPanelConfiguration(ExternalProxyConfiguration configuration) {
        for (int type = 0; type < configs.length; type++) {
            // Each slot takes getMutable() of the stored entry, and that object is what the form
            // edits.
            configs[type] = configuration.getConfiguration(protocolKeys[type]).getMutable();
        }
        bEnabled.setSelected(configuration.isEnabled());
        fExternalProxyBypass.setText(LineUtils.joinLines(configuration.getBypassDomains()));
        bAlwaysBypassLocalhost.setSelected(configuration.isAlwaysBypassLocalhost());

        // A result of -1 means no row is selected, and then the form keeps its previous contents.
        int selectedRow = protocolsTable.getSelectedRow();
        if (selectedRow != -1) loadProtocol(selectedRow);

        // Runs after loadProtocol so that showDomainEditor already matches the selected protocol.
        updateForm();
    }

    @Override
    protected void configurationUpdated() {
        // Asks the proxy manager to reload after a saved change so that it picks up the new
        // upstream settings.
        ctx.getProxyManager().reloadConfiguration();
    }

}
