/*
 * Rewrite tool: provides its settings panel and menu action, creates a RewriteToolFilter, and
 * stores its settings in a RewriteConfiguration. On update() it copies the configuration's
 * debugging flag into a volatile field, which logRewrite checks before logging each rewrite.
 * Static helpers offer an XML file chooser and load or save arrays of sets. These helpers log
 * failures and report them as null or false instead of throwing.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.XmlSerializer;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

/**
 * 重写工具
 */
public class RewriteTool extends AbstractFilterTool {

	/**
	 * Shared with the settings panel, which logs editor save failures here.
	 */
	static final Logger LOG = Logger.getLogger(RewriteTool.class.getName());

	/** Whether each rewrite is logged; follows the configuration's debugging flag. */
	volatile boolean debug;

	/**
	 * The tool's display name comes from the resource bundle.
	 */
	public RewriteTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.Rewrite.name"));
	}

	@Override
	public Action getAction() {
		// The action is created on first use and reused after that.
		if (action == null) {
			action = new ToolSettingsPanelAction(this, true);
		}
		return action;
	}

	@Override
	public KeyStroke getAccelerator() {
		// R combined with the platform's menu shortcut modifier plus Alt.
		return KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.ALT_DOWN_MASK);
	}

	@Override
	public SettingsPanel getSettingsPanel() {
		return new RewriteTool$MySettingsPanel(this, getName());
	}

	@Override
	public boolean hasSettingsPanel() {
		return true;
	}

	@Override
	public Class<? extends Configuration> getConfigurationClass() {
		return RewriteConfiguration.class;
	}

	@Override
	public void update() {
		// volatile makes the refreshed value visible to any thread that later calls logRewrite.
		debug = ((RewriteConfiguration) getConfiguration()).isDebugging();
		super.update();
	}

	/** Logs one rewrite (shown in the error log window) while debugging is on. */
	void logRewrite(ProxyEvent event, String match, String action) {
		// The message is built only when debugging is on, so rewrites cost nothing extra
		// otherwise.
		if (debug)
			LOG.info("重写 " + event.toLocation() + ": " + match + ": " + action);
	}

	@Override
	protected final CharlesToolFilter createFilter() {
		return new RewriteToolFilter(this);
	}

	static JFileChooser createXmlFileChooser() {
		JFileChooser fileChooser = FileChooserFactory.createFileChooser();

		ExtensionFileFilter fileFilter = new ExtensionFileFilter();
		fileFilter.addExtension("xml");
		fileFilter.setDescription("重写集XML文件");
		// The filter is added as a choice and is not made the selected filter.
		fileChooser.addChoosableFileFilter(fileFilter);
		return fileChooser;
	}

	/**
	 * Returns null on any failure, including a file whose content is not a RewriteSet array, since
	 * the failed cast is caught as well.
	 */
	static RewriteSet[] loadSets(File file) {
		try {
			return (RewriteSet[]) XmlSerializer.read(file);
		} catch (Exception ex) {
			LOG.log(Level.WARNING, ex.toString(), ex);
			return null;
		}
	}

	/**
	 * Returns false if writing fails; the exception is only logged.
	 */
	static boolean saveSets(RewriteSet[] sets, File file) {
		try {
			XmlSerializer.write(file, sets);
			return true;
		} catch (Exception ex) {
			LOG.log(Level.WARNING, ex.toString(), ex);
			return false;
		}
	}
}
