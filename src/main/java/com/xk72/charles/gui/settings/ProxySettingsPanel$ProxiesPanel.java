/*
 * Edits the HTTP and SOCKS listening proxies: ports, dynamic ports, HTTP/2, transparent proxying
 * and the ports on which SOCKS traffic is proxied as HTTP. loadConfiguration fills the form from
 * the proxy configuration and from the ports the proxy manager actually bound. updateForm,
 * triggered through the owner panel's listeners, enables fields according to their dependencies
 * and switches each port field between the bound dynamic port and the configured static port.
 * preSave validates the port texts and the port list, and save writes every field back and
 * reapplies the proxy settings. The integration panels read enableSOCKSProxy through the owner.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class ProxySettingsPanel$ProxiesPanel extends SettingsPanel
{
	public ProxySettingsPanel$ProxiesPanel(ProxySettingsPanel panel)
	{
		super(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.name"));
		// The owner must be set before loadConfiguration, because initPortField registers it as an
		// action listener on the dynamic-port checkboxes.
		owner = panel;
		setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.proxies.help"));
		// The form is filled before the item listeners are added, so the initial selections do not
		// notify the owner.
		loadConfiguration(ctx.getConfiguration().getProxyConfiguration());
		enableSOCKSProxy.addItemListener(panel);
		socksTransparentHTTPProxying.addItemListener(panel);
		final JButton restoreDefaults = new JButton("恢复默认值");
		final JButton selectHTTP = new JButton("HTTP代理模式");
		final JButton selectSOCKS = new JButton("SOCKS代理模式");
		
		restoreDefaults.addActionListener(new RestoreDefaultsListener(this, panel));
		selectHTTP.addActionListener(new HTTPProxyModeListener(this, panel));
		selectSOCKS.addActionListener(new SOCKSProxyModeListener(this, panel));
		
		final JPanel httpPanel = new JPanel(FormUtils.createFormLayout());
		UIUtils.setTitledBorder(httpPanel, "HTTP 代理");
		httpPanel.add(new EnableAwareJLabel("端口:", httpProxyPort), "label, grow 0, split 3");
		httpPanel.add(httpProxyPort);
		httpPanel.add(dynamicHTTPPort, "grow 0");
		httpPanel.add(supportsH2, "grow 0, split 2");
		httpPanel.add(transparentProxy, "span");
		add(httpPanel);
		
		final JPanel socksPanel = new JPanel(FormUtils.createFormLayout());
		UIUtils.setTitledBorder(socksPanel, "SOCKS 代理");
		socksPanel.add(enableSOCKSProxy);
		socksPanel.add(new EnableAwareJLabel("端口:", socksProxyPort), "label, grow 0, split 3");
		socksPanel.add(socksProxyPort);
		socksPanel.add(dynamicSOCKSPort, "grow 0");
		socksPanel.add(socksTransparentHTTPProxying);
		socksPanel.add(defaultSocksTransparentHTTPProxyPorts, "gap i");
		socksPanel.add(new EnableAwareJLabel("端口:", socksTransparentHTTPProxyPorts), "gap i, label, grow 0, split 2");
		socksPanel.add(socksTransparentHTTPProxyPorts);
		add(socksPanel);

		final JPanel b = new JPanel(new MigLayout("center, ins 0"));
		b.add(restoreDefaults, "grow 0, split 3, wmin button");
		b.add(selectHTTP, "grow 0, wmin button");
		b.add(selectSOCKS, "grow 0, wmin button");
		add(b);
	}

	/** The enclosing settings panel, which listens for changes. */
	final ProxySettingsPanel owner;

	final JCheckBox enableSOCKSProxy = new JCheckBox("启用SOCKS代理");
	private final JCheckBox dynamicHTTPPort = new JCheckBox("使用动态端口");
	private final JCheckBox dynamicSOCKSPort = new JCheckBox("使用动态端口");
	private final JCheckBox socksTransparentHTTPProxying = new JCheckBox("通过SOCKS启用HTTP代理");
	private final JCheckBox defaultSocksTransparentHTTPProxyPorts = new JCheckBox("包括默认HTTP端口(80 443 8080 8443)");
	private final JCheckBox transparentProxy = new JCheckBox("启用透明HTTP代理");
	private final JCheckBox supportsH2 = new JCheckBox("支持 HTTP/2");
	private final JTextField httpProxyPort = new JTextField(4);
	private final JTextField socksProxyPort = new JTextField(4);
	private final JTextField socksTransparentHTTPProxyPorts = new JTextField(20);
	/**
	 * True while the port field shows the configured static port. updateForm then leaves it alone,
	 * so the user's typing is not overwritten, and refills it only after switching back from
	 * dynamic.
	 */
	private boolean initedStaticHTTPPort;
	private boolean initedStaticSOCKSPort;

	void loadConfiguration(ProxyConfiguration cfg)
	{
		transparentProxy.setSelected(cfg.isTransparentProxy());
		supportsH2.setSelected(cfg.isSupportsH2());
		enableSOCKSProxy.setSelected(cfg.isEnableSOCKSProxy());
		initedStaticHTTPPort = initPortField(httpProxyPort, cfg.getPort(), ctx.getProxyManager().getActualHTTPPort(), dynamicHTTPPort, cfg.isDynamicHTTPPort());
		initedStaticSOCKSPort = initPortField(socksProxyPort, cfg.getSOCKSPort(), ctx.getProxyManager().getActualSOCKSPort(), dynamicSOCKSPort, cfg.isDynamicSOCKSPort());
		socksTransparentHTTPProxying.setSelected(cfg.isEnableSOCKSTransparentHTTPProxying());
		defaultSocksTransparentHTTPProxyPorts.setSelected(cfg.isDefaultSOCKSTransparentHTTPProxyPorts());
		// Single ports are listed first, then ranges, separated by ", ". For example, ports [80,
		// 443] and ranges [8000, 8100] give "80, 443, 8000-8100".
		StringBuilder buf = new StringBuilder();
		if (cfg.getSocksTransparentHTTPProxyPorts() != null) {
			for (int port : cfg.getSocksTransparentHTTPProxyPorts()) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(port);
			}
		}
		if (cfg.getSocksTransparentHTTPProxyPortRanges() != null) {
			int[] ranges = cfg.getSocksTransparentHTTPProxyPortRanges();
			// Ranges are a flat array of from/to pairs. Starting at index 1 and stepping by 2
			// skips an unpaired last element.
			for (int i = 1; i < ranges.length; i += 2) {
				if (buf.length() > 0) buf.append(", ");
				buf.append(ranges[i - 1]);
				buf.append("-");
				buf.append(ranges[i]);
			}
		}
		socksTransparentHTTPProxyPorts.setText(buf.toString());
	}
	
	static void selectHTTPProxy(ProxySettingsPanel$AbstractIntegrationPanel p)
	{
		p.useHTTPProxy.setSelected(true);
		p.useSOCKSProxy.setSelected(false);
	}
	
	static void selectSOCKSProxy(ProxySettingsPanel$AbstractIntegrationPanel p)
	{
		p.useHTTPProxy.setSelected(false);
		p.useSOCKSProxy.setSelected(true);
	}

	public void updateForm()
	{
		// Each field is enabled only when the checkboxes it depends on allow it. For example, the
		// transparent port list needs both SOCKS and SOCKS HTTP proxying selected.
		httpProxyPort.setEnabled(! dynamicHTTPPort.isSelected());
		dynamicSOCKSPort.setEnabled(enableSOCKSProxy.isSelected());
		socksProxyPort.setEnabled(enableSOCKSProxy.isSelected() && ! dynamicSOCKSPort.isSelected());
		socksTransparentHTTPProxying.setEnabled(enableSOCKSProxy.isSelected());
		defaultSocksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() && socksTransparentHTTPProxying.isSelected());
		socksTransparentHTTPProxyPorts.setEnabled(enableSOCKSProxy.isSelected() && socksTransparentHTTPProxying.isSelected());
		final ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
		// The returned flag is stored back, because updatePortField cannot change the caller's
		// field.
		initedStaticHTTPPort = updatePortField(httpProxyPort, cfg.getPort(), ctx.getProxyManager().getActualHTTPPort(), dynamicHTTPPort, initedStaticHTTPPort);
		initedStaticSOCKSPort = updatePortField(socksProxyPort, cfg.getSOCKSPort(), ctx.getProxyManager().getActualSOCKSPort(), dynamicSOCKSPort, initedStaticSOCKSPort);
	}
	
	private boolean initPortField(JTextField field, int staticPort, int dynPort, JCheckBox dynCheckbox, boolean dyn)
	{
		dynCheckbox.setSelected(dyn);
		dynCheckbox.addActionListener(owner);
		boolean staticAreValid;
		if (dyn) {
			// A dynamic port of -1 leaves the field text unchanged.
			if (dynPort != -1) field.setText(dynPort + "");
			staticAreValid = false;
		} else {
			field.setText(staticPort + "");
			staticAreValid = true;
		}
		return staticAreValid;
	}

	/**
	 * Example: with dynamic selected and a bound port of 54321, the field shows 54321 and the flag
	 * becomes false. Unchecking dynamic then shows the configured port, for example 8888, and sets
	 * the flag to true. Later calls leave the user's edits untouched while the flag stays true.
	 */
	private static boolean updatePortField(JTextField field, int staticPort, int dynPort, JCheckBox dynCheckbox, boolean staticAreValid)
	{
		if (dynCheckbox.isSelected()) {
			if (dynPort != -1) {
				field.setText(dynPort + "");
			}
			staticAreValid = false;
		} else {
			if (!staticAreValid) {
				field.setText(staticPort + "");
				staticAreValid = true;
			}
		}
		return staticAreValid;
	}
	
	public boolean preSave() throws SettingsException
	{
		// The parsed values are discarded here; save parses the same text again with
		// prefToIntSafe.
		prefToInt("HTTP代理端口", httpProxyPort.getText());
		prefToInt("SOCKS代理端口", socksProxyPort.getText());
		try {
			// Empty text yields zero tokens and two empty arrays, so it passes. A bad token
			// surfaces as a SettingsException that names this field.
			parsePortList(socksTransparentHTTPProxyPorts.getText());
		} catch (NumberFormatException e) {
			throw new SettingsException("SOCKS透明HTTP代理端口", "Please check the list of ports, one of them is invalid:\n" + e.getMessage());
		}
		return true;
	}
	
	public boolean save()
	{
		ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
		cfg.setTransparentProxy(transparentProxy.isSelected());
		cfg.setSupportsH2(supportsH2.isSelected());
		cfg.setEnableSOCKSProxy(enableSOCKSProxy.isSelected());
		cfg.setDynamicHTTPPort(dynamicHTTPPort.isSelected());
		cfg.setDynamicSOCKSPort(dynamicSOCKSPort.isSelected());
		cfg.setPort(prefToIntSafe(httpProxyPort.getText()));
		cfg.setSOCKSPort(prefToIntSafe(socksProxyPort.getText()));
		cfg.setEnableSOCKSTransparentHTTPProxying(socksTransparentHTTPProxying.isSelected());
		cfg.setDefaultSOCKSTransparentHTTPProxyPorts(defaultSocksTransparentHTTPProxyPorts.isSelected());
		
		// ports[0] holds the single ports and ports[1] holds the flat min/max pairs of the ranges.
		final int[][] ports = parsePortList(socksTransparentHTTPProxyPorts.getText());
		cfg.setSocksTransparentHTTPProxyPorts(ports[0]);
		cfg.setSocksTransparentHTTPProxyPortRanges(ports[1]);
		
		return ProxySettingsPanel.applyProxySettings();
	}
	
	/** Parses a list of ports and port ranges; returns the single ports and the min/max pairs of the ranges. */
	private static int[][] parsePortList(String text)
	{
		// Spaces around a dash are collapsed first, so "8000 - 8100" stays one token, "8000-8100".
		// Commas, spaces, tabs and line breaks separate tokens.
		final StringTokenizer tok = new StringTokenizer(text.replaceAll("\\s*\\-\\s*", "-"), ", \t\r\n");
		// The arrays are sized for the worst case, where every token is a single port or every
		// token is a range needing two slots. They are trimmed at the end with copyOf.
		final int[] simpleOut = new int[tok.countTokens()];
		final int[] rangesOut = new int[simpleOut.length << 1];
		int simpleCount = 0;
		int rangesCount = 0;
		while (tok.hasMoreTokens()) {
			final String v = tok.nextToken();
			final int dashPos = v.indexOf('-');
			if (dashPos < 0) {
				// parseInt throws NumberFormatException for non-numeric tokens such as "http".
				// Values are not checked against the valid port range.
				simpleOut[simpleCount++] = Integer.parseInt(v);
			} else {
				// A token with a leading dash, such as "-5", parses an empty string and throws.
				// "1-2-3" throws on "2-3".
				final int from = Integer.parseInt(v.substring(0, dashPos));
				final int to = Integer.parseInt(v.substring(dashPos + 1));
				// Reversed ranges are normalised: "8100-8000" is stored as 8000, 8100.
				rangesOut[rangesCount++] = Math.min(from, to);
				rangesOut[rangesCount++] = Math.max(from, to);
			}
		}
		// Example: "80, 8000 - 8100\n443" gives out[0] = [80, 443] and out[1] = [8000, 8100].
		final int[][] out = new int[2][];
		out[0] = Arrays.copyOf(simpleOut, simpleCount);
		out[1] = Arrays.copyOf(rangesOut, rangesCount);
		return out;
	}
}
