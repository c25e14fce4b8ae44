/*
 * Adds Firefox profile selection to the shared integration form. A checkbox chooses between a
 * manually entered profile path and none, and the path field turns red while it does not name a
 * valid profile. save stores the path together with the integration settings, then either applies
 * proxy integration or turns Firefox's proxy off.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.Color;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

class ProxySettingsPanel$MozillaFirefoxPanel extends ProxySettingsPanel$AbstractIntegrationPanel
{
	public ProxySettingsPanel$MozillaFirefoxPanel(ProxySettingsPanel panel)
	{
		super(panel, CharlesContext.getInstance().getBundle().getString("settings.proxy.mozilla.name"));
		setHelp(ctx.getBundle().getString("settings.proxy.mozilla.help"));
		ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
		// The default background is captured before any red marking, so validateProfilePath can
		// restore it.
		profilePathBackground = profilePath.getBackground();
		if (cfg.getFirefoxProfilePath() != null) {
			manualProfile.setSelected(true);
			profilePath.setText(cfg.getFirefoxProfilePath());
		} else {
			manualProfile.setSelected(false);
		}
		manualProfile.addItemListener(panel);
		chooseProfilePath.addActionListener(new ChooseProfilePathListener(this, panel));
		profilePath.getDocument().addDocumentListener(new ProfilePathDocumentListener(this, panel));
		// The shared checkboxes are added inside init, so they appear above the profile rows added
		// after it.
		init(cfg.getMozillaFirefoxConfiguration(), MozillaProxySettings.isProxyEnabled());
		add(manualProfile, "gapy u");
		add(profilePath, "split 2");
		add(chooseProfilePath, "grow 0");
	}
	
	public boolean save()
	{
		ProxyConfiguration cfg = ctx.getConfiguration().getProxyConfiguration();
		boolean active = super.save(cfg.getMozillaFirefoxConfiguration());
		// A null profile path is stored whenever manual selection is off, whatever text the field
		// holds.
		if (!manualProfile.isSelected()) {
			cfg.setFirefoxProfilePath(null);
		} else {
			cfg.setFirefoxProfilePath(profilePath.getText());
		}
		// An enabled integration goes through ProxyIntegration.apply. A disabled one turns off
		// only the Firefox proxy settings.
		if (active) {
			com.xk72.charles.ProxyIntegration.apply(false);
		} else {
			MozillaProxySettings.disableProxy();
		}
		// Always returns true, so save never blocks the settings dialog.
		return true;
	}
	
	final void validateProfilePath()
	{
		// Only a manually selected path is checked. With manual selection off, the field falls
		// through to the normal background.
		if (manualProfile.isSelected()) {
			if (profilePath.getText() == null) {
				profilePath.setBackground(Color.red);
				return;
			}
			if (!MozillaProxySettings.isValidProfile(new File(profilePath.getText()))) {
				profilePath.setBackground(Color.red);
				return;
			}
		}
		profilePath.setBackground(profilePathBackground);
	}
	
	public void updateForm()
	{
		super.updateForm();
		if (manualProfile.isSelected()) {
			profilePath.setEnabled(true);
			chooseProfilePath.setEnabled(true);
		} else {
			// Clearing the text means re-checking the box starts with an empty field.
			// validateProfilePath then restores the normal background because manual selection is
			// off.
			profilePath.setText(null);
			profilePath.setEnabled(false);
			chooseProfilePath.setEnabled(false);
		}
		validateProfilePath();
	}

	private final JCheckBox manualProfile = new JCheckBox("手动选择配置文件路径");
	final JTextField profilePath = new JTextField();
	private final JButton chooseProfilePath = new JButton("选择…");
	private final Color profilePathBackground;
}
