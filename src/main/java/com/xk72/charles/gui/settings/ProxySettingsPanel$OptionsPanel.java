/*
 * Edits options shared by the proxies: a preference for IPv6 on dual-stack hosts, and a list of
 * host domains that bypass Charles, one per line. preSave normalises each bypass entry by
 * stripping a scheme, port and path, and rejects characters other than letters, digits, '.', '*'
 * and '-'. If any entry was rewritten, it warns the user, puts the cleaned list back in the text
 * area and stops the save so the user can review it. save then stores both values and reapplies
 * the proxy settings.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.lib.LineUtils;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

class ProxySettingsPanel$OptionsPanel extends SettingsPanel
{
	public ProxySettingsPanel$OptionsPanel(ProxySettingsPanel panel)
	{
		super(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.name"));
		setHelp(CharlesContext.getInstance().getBundle().getString("settings.proxy.options.help"));
		ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
		preferIPv6addresses.setSelected(cfg.isPreferIPv6addresses());
		// The domain list is shown one entry per line, and parseLines reads it back the same way.
		bypassDomains.setText(LineUtils.joinLines(cfg.getBypassDomains()));
		add(new JLabel("为这些主机域绕过Charles:"));
		add(bypassDomains);
		add(FormUtils.createBlurb("配置浏览器或操作系统绕过代理设置."));
		add(preferIPv6addresses, "gapy u");
	}
	
	private final JCheckBox preferIPv6addresses = new JCheckBox("连接到双堆栈主机时首选IPv6地址");
	private final JTextArea bypassDomains = new JTextArea(3, 20);

	private void loadConfiguration(ProxyConfiguration cfg)
	{
		preferIPv6addresses.setSelected(cfg.isPreferIPv6addresses());
		bypassDomains.setText(LineUtils.joinLines(cfg.getBypassDomains()));
	}

	public boolean preSave() throws SettingsException
	{
		boolean okToContinue = true;
		{
			List<String> domains = LineUtils.parseLines(bypassDomains.getText());
			boolean modified = false;
			// parseLines may return null, for example for blank text; then there is nothing to
			// check and nothing is modified.
			if (domains != null) {
				for (int i = 0; i < domains.size(); i++) {
					String domain = domains.get(i);
					String filtered = domain;
					int pos;
					if ((pos = filtered.indexOf("://")) != -1) {
						filtered = filtered.substring(pos + 3);
					}
					if ((pos = filtered.indexOf(':')) != -1) {
						filtered = filtered.substring(0, pos);
					}
					if ((pos = filtered.indexOf('/')) != -1) {
						filtered = filtered.substring(0, pos);
					}
					for (int j = 0; j < filtered.length(); j++) {
						char c = filtered.charAt(j);
						// Any other character fails the whole save with the original entry in the
						// message, for example "my_host.com" because of the underscore.
						if (!Character.isLetter(c) && !Character.isDigit(c) && c != '.' && c != '*' && c != '-') {
							throw new SettingsException("无效的域值 '" + domain + "'.");
						}
					}
					if (!filtered.equals(domain)) {
						if (filtered.length() == 0) {
							throw new SettingsException("无效的域值 '" + domain + "'.");
						}
						modified = true;
						domains.set(i, filtered);
					}
				}
			}
			if (modified) {
				ExtendedJOptionPane.showMessage(this,
					"您提供的一个或多个旁路值包括不必要的信息,例如协议或端口号.Charles已经自动修正了这些值.",
					getTitle() + " Warning", JOptionPane.WARNING_MESSAGE);
				bypassDomains.setText(LineUtils.joinLines(domains));
				// Returning false makes the user press save again after seeing the corrected
				// values.
				okToContinue = false;
			}
		}
		// super.preSave runs only when no entry was rewritten.
		if (okToContinue && super.preSave()) {
			return true;
		}
		return false;
	}

	private boolean validateBypassDomains() throws SettingsException
	{
		// Performs the same normalisation and checks as preSave, but returns the result without
		// calling super.preSave.
		boolean okToContinue = true;
		{
			List<String> domains = LineUtils.parseLines(bypassDomains.getText());
			boolean modified = false;
			if (domains != null) {
				for (int i = 0; i < domains.size(); i++) {
					String domain = domains.get(i);
					String filtered = domain;
					int pos;
					if ((pos = filtered.indexOf("://")) != -1) {
						filtered = filtered.substring(pos + 3);
					}
					if ((pos = filtered.indexOf(':')) != -1) {
						filtered = filtered.substring(0, pos);
					}
					if ((pos = filtered.indexOf('/')) != -1) {
						filtered = filtered.substring(0, pos);
					}
					for (int j = 0; j < filtered.length(); j++) {
						char c = filtered.charAt(j);
						if (!Character.isLetter(c) && !Character.isDigit(c) && c != '.' && c != '*' && c != '-') {
							throw new SettingsException("无效的域值 '" + domain + "'.");
						}
					}
					if (!filtered.equals(domain)) {
						if (filtered.length() == 0) {
							throw new SettingsException("无效的域值 '" + domain + "'.");
						}
						modified = true;
						domains.set(i, filtered);
					}
				}
			}
			if (modified) {
				ExtendedJOptionPane.showMessage(this,
					"您提供的一个或多个旁路值包括不必要的信息,例如协议或端口号.Charles已经自动修正了这些值.",
					getTitle() + " Warning", JOptionPane.WARNING_MESSAGE);
				bypassDomains.setText(LineUtils.joinLines(domains));
				okToContinue = false;
			}
		}
		return okToContinue;
	}

	public boolean save()
	{
		ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
		cfg.setPreferIPv6addresses(preferIPv6addresses.isSelected());
		// The text is parsed again at save time; preSave has already rewritten it into its cleaned
		// form.
		cfg.setBypassDomains(LineUtils.parseLines(bypassDomains.getText()));
		return ProxySettingsPanel.applyProxySettings();
	}
}
