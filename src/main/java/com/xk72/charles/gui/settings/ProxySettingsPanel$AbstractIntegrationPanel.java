/*
 * Provides the checkbox form shared by the browser proxy integration panels: the constructor
 * builds four checkboxes titled with the given name, init loads them from an integration
 * configuration and lays them out, and save writes them back. The owner panel receives item events
 * from the enable checkbox and supplies the proxies panel, whose SOCKS checkbox limits when SOCKS
 * can be chosen. A subclass such as the Firefox panel calls init from its constructor before
 * adding its own rows.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration$IntegrationConfiguration;

import javax.swing.JCheckBox;

abstract class ProxySettingsPanel$AbstractIntegrationPanel extends SettingsPanel
{
	/** The enclosing settings panel, which listens for changes and holds the proxies panel. */
	final ProxySettingsPanel owner;

	public ProxySettingsPanel$AbstractIntegrationPanel(ProxySettingsPanel panel, String title)
	{
		super(title);
		owner = panel;
		proxyEnabled = new JCheckBox("启用 " + title + " 代理");
		useHTTPProxy = new JCheckBox("使用HTTP代理");
		useSOCKSProxy = new JCheckBox("使用SOCKS代理");
		enableProxyAtStartup = new JCheckBox("启用 " + title + " 启动时代理");
	}
	
	protected void init(ProxyConfiguration$IntegrationConfiguration cfg, boolean proxyActive)
	{
		// Values are loaded before the owner is registered as an item listener, so setting the
		// initial selection does not notify the owner.
		configure(cfg, proxyActive);
		proxyEnabled.addItemListener(owner);
		add(proxyEnabled);
		add(useHTTPProxy, "gap i");
		add(useSOCKSProxy, "gap i");
		add(enableProxyAtStartup);
	}
	
	protected void configure(ProxyConfiguration$IntegrationConfiguration cfg, boolean proxyActive)
	{
		proxyEnabled.setSelected(proxyActive);
		useHTTPProxy.setSelected(cfg.isUseHTTP());
		useSOCKSProxy.setSelected(cfg.isUseSOCKS());
		enableProxyAtStartup.setSelected(cfg.isEnableAtStartup());
	}

	protected boolean save(ProxyConfiguration$IntegrationConfiguration cfg)
	{
		cfg.setUseHTTP(useHTTPProxy.isSelected());
		cfg.setUseSOCKS(useSOCKSProxy.isSelected());
		// If the SOCKS proxy is turned off in the proxies panel, a saved SOCKS choice is replaced
		// by HTTP. For example, useSOCKS true with SOCKS disabled is saved as useHTTP true and
		// useSOCKS false.
		boolean enableSOCKS = owner.proxiesPanel.enableSOCKSProxy.isSelected();
		if (!enableSOCKS && cfg.isUseSOCKS()) {
			cfg.setUseSOCKS(false);
			cfg.setUseHTTP(true);
		}
		cfg.setEnableAtStartup(enableProxyAtStartup.isSelected());
		// The enabled state is not written to the configuration; it is returned so the subclass
		// can switch the integration on or off.
		return proxyEnabled.isSelected();
	}
	
	protected JCheckBox proxyEnabled;
	protected JCheckBox useHTTPProxy;
	protected JCheckBox useSOCKSProxy;
	protected JCheckBox enableProxyAtStartup;

	public void updateForm()
	{
		useHTTPProxy.setEnabled(proxyEnabled.isSelected());
		// SOCKS can only be chosen while the integration is enabled and the SOCKS proxy itself is
		// enabled.
		useSOCKSProxy.setEnabled(proxyEnabled.isSelected() && owner.proxiesPanel.enableSOCKSProxy.isSelected());
	}
}
