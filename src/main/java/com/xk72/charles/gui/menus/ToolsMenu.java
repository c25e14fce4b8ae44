/*
 * Builds the Tools menu with one entry per user tool from the context, in list order. A separator
 * follows, then three items that each open a dialog owned by the frame: import/export, profiles
 * and Gist publishing settings. The three private create helpers build the same dialog items and
 * return them without adding them.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.GistIntegrationSettingsPanel;
import com.xk72.charles.gui.settings.ImportExportDialog;
import com.xk72.charles.gui.settings.ProfilesDialog;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.tools.gui.CharlesGUITool;
import com.xk72.charles.tools.gui.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.lib.CharlesTool;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ToolsMenu extends JMenu
{
    public ToolsMenu(String title, final CharlesFrame frame)
    {
        super(title);

        // getUserTools is read through a raw iterator, so every non-null element must be a
        // CharlesTool for the cast below; tools that are not a CharlesGUITool produce no entry.
        for (Iterator iterator = CharlesContext.getInstance().getUserTools().iterator(); iterator.hasNext();)
        {
            final CharlesTool tool = (CharlesTool) iterator.next();
            if (tool != null)
            {
                if (tool instanceof CharlesGUITool)
                {
                    CharlesGUITool toolImpl = (CharlesGUITool) tool;
                    // Tools that support activation get a check box, and the others get a plain
                    // item that runs their action. For example, the list [activatable GUI tool,
                    // null, non-activatable GUI tool with no accelerator] yields a check box, a
                    // separator and a plain item with no extra shortcut.
                    if (toolImpl.isSupportsActivate())
                    {
                        add(new ToolCheckBoxMenuItem(toolImpl, true));
                    }
                    else
                    {
                        JMenuItem menuItem = new JMenuItem(toolImpl.getAction());
                        KeyStroke accelerator = toolImpl.getAccelerator();
                        // A null accelerator is skipped so the item keeps any shortcut that
                        // JMenuItem took from the action's ACCELERATOR_KEY when it was built.
                        if (accelerator != null)
                        {
                            menuItem.setAccelerator(accelerator);
                        }
                        add(menuItem);
                    }
                }
            }
            else
            {
                // a null entry marks a separator
                addSeparator();
            }
        }

        // This separator parts the tool entries from the dialog items and is added even when the
        // tool list is empty.
        addSeparator();

        // The CharlesShowDialogAction subclass only supplies createDialog, and each call makes a
        // new dialog with the frame as owner, which is why frame is a final parameter.
        final JMenuItem exportImportAction = new JMenuItem(new CharlesShowDialogAction("导入/导出设置…")
        {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new ImportExportDialog(frame, "导入/导出设置");
            }
        });
        // The mnemonics x, n and g differ, so each of the three dialog items has its own key while
        // the menu is open.
        exportImportAction.setMnemonic('x');
        add(exportImportAction);

        final JMenuItem profileAction = new JMenuItem(new CharlesShowDialogAction("配置文件...")
        {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new ProfilesDialog(frame, "配置");
            }
        });
        profileAction.setMnemonic('n');
        add(profileAction);

        final JMenuItem gistIntegrationAction = new JMenuItem(new CharlesShowDialogAction("发布Gist设置…")
        {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new SettingsDialog(frame, "发布Gist设置", new GistIntegrationSettingsPanel());
            }
        });
        gistIntegrationAction.setMnemonic('g');
        add(gistIntegrationAction);
    }

    /**
     * Returns the Gist settings item as the constructor builds it, without adding it to the menu.
     */
    private JMenuItem createGistIntegrationMenuItem(final CharlesFrame frame)
    {
        final JMenuItem gistIntegrationAction = new JMenuItem(new CharlesShowDialogAction("发布Gist设置…")
        {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new SettingsDialog(frame, "发布Gist设置", new GistIntegrationSettingsPanel());
            }
        });
        gistIntegrationAction.setMnemonic('g');
        return gistIntegrationAction;
    }

    /**
     * Returns the import/export item as the constructor builds it, without adding it.
     */
    private JMenuItem createImportExportMenuItem(final CharlesFrame frame)
    {
        JMenuItem exportImportAction = new JMenuItem(new CharlesShowDialogAction("导入/导出设置…")
        {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new ImportExportDialog(frame, "导入/导出设置");
            }
        });
        exportImportAction.setMnemonic('x');
        return exportImportAction;
    }

    /**
     * Returns the profiles item as the constructor builds it, without adding it.
     */
    private JMenuItem createProfilesMenuItem(final CharlesFrame frame)
    {
        final JMenuItem profileAction = new JMenuItem(new CharlesShowDialogAction("配置文件...")
        {
            @Override
            public Window createDialog(ActionEvent e)
            {
                return new ProfilesDialog(frame, "配置");
            }
        });
        profileAction.setMnemonic('n');
        return profileAction;
    }
}
