/*
 * Builds a form panel with labelled fields for the parts of a network location: an optional
 * protocol combo box, host, port, and optional path and query fields. setLocation spreads a
 * Location over the fields, and getLocation reads them back, turning empty text into null.
 * Components left out at construction stay null, and both methods skip them.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.Location;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LocationPanel {
    /**
     * Null when the panel was built without a protocol selector.
     */
    JComboBox<String> protocolBox;
    final JTextField hostField;
    final JTextField portField;
    /**
     * pathField and queryField are null when path and query were not included.
     */
    JTextField pathField;
    JTextField queryField;
    private final JPanel panel;

    public LocationPanel() {
        this((String) null);
    }

    public LocationPanel(String title) {
        this(title, true);
    }

    private LocationPanel(String title, boolean includePathAndQuery) {
        this(title, true, true);
    }

    public LocationPanel(String title, boolean includePathQuery, boolean includeProtocol) {
        this.panel = new JPanel(FormUtils.createLayout("ins " + UIUtils.getPanelInsets()));
        // This hook runs on the empty panel before any field is added, so subclasses can adjust it
        // first.
        configure(this.panel);
        if (includeProtocol) {
            this.protocolBox = new JComboBox<>();
        }
        this.hostField = new JTextField(20);
        this.portField = new JTextField(6);
        if (includePathQuery) {
            this.pathField = new JTextField(20);
            this.queryField = new JTextField(20);
        }
        if (includeProtocol) {
            this.protocolBox.setEditable(true);
            // The null first item lets the user choose no protocol; because the box is editable,
            // other protocol names can also be typed in.
            this.protocolBox.addItem(null);
            this.protocolBox.addItem("http");
            this.protocolBox.addItem("https");
            this.panel.add(new JLabel("协议:"), "label");
            this.panel.add(this.protocolBox, "grow 0");
        }
        this.panel.add(new JLabel("主机:"), "label");
        this.panel.add(this.hostField);
        this.panel.add(new JLabel("端口:"), "label");
        this.panel.add(this.portField, "grow 0");
        if (includePathQuery) {
            this.panel.add(new JLabel("路径:"), "label");
            this.panel.add(this.pathField);
            this.panel.add(new JLabel("查询:"), "label");
            this.panel.add(this.queryField);
        }
        if (title != null) {
            UIUtils.setTitledBorder(this.panel, title);
        }
        // The host field's focus listener receives the inclusion flags, so it knows which of the
        // optional components exist.
        this.hostField.addFocusListener(new LocationFieldFocusListener(this, includeProtocol, includePathQuery));
    }

    protected void configure(JPanel formPanel) {
    }

    private static void init() {
    }

    public final JPanel getPanel() {
        return this.panel;
    }

    public final void setLocation(Location location) {
        if (location == null) {
            // A null location is replaced by an empty Location, so a null argument fills the
            // fields from a default Location.
            location = new Location();
        }
        if (this.protocolBox != null) {
            this.protocolBox.setSelectedItem(location.getProtocol());
        }
        this.hostField.setText(location.getHost());
        this.portField.setText(location.getPort());
        if (this.pathField != null) {
            this.pathField.setText(location.getPath());
        }
        if (this.queryField != null) {
            this.queryField.setText(location.getQuery());
        }
    }

    public final Location getLocation() {
        String host;
        String protocol;
        String query = null;
        if (this.protocolBox != null) {
            protocol = (String) this.protocolBox.getSelectedItem();
        } else {
            protocol = null;
        }
        // Blank fields become null rather than empty strings; a blank host, for example, yields a
        // Location with a null host.
        if (this.hostField.getText().length() > 0) {
            host = this.hostField.getText();
        } else {
            host = null;
        }
        String port = this.portField.getText().length() > 0 ? this.portField.getText() : null;
        String path = this.pathField != null && this.pathField.getText().length() > 0 ? this.pathField.getText() : null;
        if (!(this.queryField == null || this.queryField.getText().length() <= 0)) {
            query = this.queryField.getText();
        }
        // Any null part means that part was left blank or its component was not built.
        return new Location(protocol, host, port, path, query);
    }
}
