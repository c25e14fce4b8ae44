/*
 * Builds a View menu of four settings items, each of which opens a new settings dialog through its
 * action. The viewer item is also a check box bound to the viewer mapping configuration. The items
 * are created once in the constructor but not added there: a caller must call addDefaultItems or
 * reset. The add and addSeparator overrides record whether the last addition was a separator, and
 * isLastIsSeparator reports it.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.settings.FocusSettingsPanel;
import com.xk72.charles.gui.settings.HighlightSettingsPanel;
import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$SettingsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ViewMenu extends SwitchingMenu
{
   /**
    * These four items are created once and held for the menu's lifetime, so every rebuild re-adds
    * the same instances along with their listeners.
    */
   private final JMenuItem highlightSettingsMenuItem;
   private final JMenuItem focusSettingsMenuItem;
   private final JCheckBoxMenuItem viewerSettingsMenuItem;
   private final JMenuItem protobufSettingsMenuItem;

   /**
    * True only when addSeparator was the latest call among the overridden add methods; removeAll
    * does not change it.
    */
   private boolean lastIsSeparator = false;

   public ViewMenu(String name)
   {
      super(name);
      
      highlightSettingsMenuItem = createHighlightSettingsMenuItem();
      focusSettingsMenuItem = createFocusSettingsMenuItem();
      viewerSettingsMenuItem = createViewerSettingsMenuItem();
      protobufSettingsMenuItem = createProtobufSettingsMenuItem();
   }

   /**
    * Clearing and re-adding leaves lastIsSeparator false, because addDefaultItems goes through the
    * overridden add.
    */
   public void reset() {
	   removeAll();
	   addDefaultItems();
   }
   
   public void addDefaultItems()
   {
      add(highlightSettingsMenuItem);
      add(focusSettingsMenuItem);
      // The check box is a JMenuItem subtype, so this call also resolves to the overriding
      // add(JMenuItem).
      add(viewerSettingsMenuItem); 
      add(protobufSettingsMenuItem);
   }

   public JMenuItem add(Action action)
   {
      lastIsSeparator = false;
      return super.add(action);
   }

   public JMenuItem add(JMenuItem item)
   {
      lastIsSeparator = false;
      return super.add(item);
   }

   public void addSeparator()
   {
      lastIsSeparator = true;
      super.addSeparator();
   }

   public boolean isLastIsSeparator()
   {
      return lastIsSeparator;
   }

   private JMenuItem createFocusSettingsMenuItem()
   {
      JMenuItem focusSettingsMenuItem;
      // The label is the bundle text plus a Unicode ellipsis; the dialog title uses the same
      // bundle text without it.
      focusSettingsMenuItem = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.focussed.name") + "\u2026") { // i18n

         public Window createDialog(ActionEvent e)
         {
            // A new panel and dialog are built on each call to createDialog, so every opening
            // starts from freshly built state.
            FocusSettingsPanel focusSettingsPanel = new FocusSettingsPanel(com.xk72.charles.gui.GuiContext.getInstance().getHostFocusManager());
            return new SettingsDialog(CharlesFrame.getInstance(), CharlesContext.getInstance().getBundle().getString("settings.focussed.name"), focusSettingsPanel); // i18n
         }
      });

      focusSettingsMenuItem.setMnemonic('f');
      // The menu shortcut key is Command on macOS and Ctrl elsewhere; combined with Shift this
      // gives shortcut+Shift+O, while the mnemonic is 'f'.
      focusSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));

      return focusSettingsMenuItem;
   }

   private JMenuItem createHighlightSettingsMenuItem()
   {
      JMenuItem highlightSettingsMenuItem = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.highlight.name") + "\u2026") { // i18n

         public Window createDialog(ActionEvent e)
         {
            HighlightSettingsPanel highlightSettingsPanel = new HighlightSettingsPanel();
            return new SettingsDialog(CharlesFrame.getInstance(), CharlesContext.getInstance().getBundle().getString("settings.highlight.name"), highlightSettingsPanel); // i18n
         }
      });

      highlightSettingsMenuItem.setMnemonic('h');
      // Shortcut+Shift+H, matching the 'h' mnemonic.
      highlightSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
      return highlightSettingsMenuItem;
   }

   private JCheckBoxMenuItem createViewerSettingsMenuItem()
   {
      // A check box item with an action: choosing it both flips its selected state, which fires
      // the item listener, and runs the action that opens the viewer dialog.
      JCheckBoxMenuItem viewerSettingsMenuItem = new JCheckBoxMenuItem(new CharlesShowDialogAction(TransactionViewerContentTypeManager.getDefaultName() + "\u2026") { // i18n

         public Window createDialog(ActionEvent e)
         {
            TransactionViewerContentTypeManager$SettingsPanel viewerSettingsPanel = new TransactionViewerContentTypeManager$SettingsPanel();
            return new SettingsDialog(CharlesFrame.getInstance(), TransactionViewerContentTypeManager.getDefaultName(), viewerSettingsPanel.getPanel()); // i18n
         }
      });
      com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager$ViewerContentTypeMappingConfiguration configuration = TransactionViewerContentTypeManager.getMappingConfiguration();
      // The check state is read from the configuration only here; after that it is left to the two
      // listeners registered below.
      viewerSettingsMenuItem.setSelected(configuration.isToolEnabled());

      viewerSettingsMenuItem.setMnemonic('v');
      viewerSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
      // One listener is given the configuration and the other the check box, linking the item and
      // the configuration in both directions.
      viewerSettingsMenuItem.addItemListener(new ViewerToggleItemListener(this, viewerSettingsMenuItem, configuration));
      configuration.addPropertyChangeListener(new ViewerToolPropertyListener(this, viewerSettingsMenuItem));
      return viewerSettingsMenuItem;
   }
   
   private JMenuItem createProtobufSettingsMenuItem() {
	      // Unlike the other items, this label and the dialog title are fixed strings and do not
	      // come from the bundle.
	      JMenuItem protobufSettingsMenuItem = new JMenuItem(new CharlesShowDialogAction("描述符设置\u2026") { // i18n

	         public Window createDialog(ActionEvent e)
	         {
	            ProtobufSettingsPanel panel = new ProtobufSettingsPanel();
	            // The dialog receives the component from getPanel, not the settings object itself.
	            return new SettingsDialog(CharlesFrame.getInstance(), "描述符设置", panel.getPanel()); // i18n
	         }
	      });

	      protobufSettingsMenuItem.setMnemonic('p');
	      // Shortcut+Shift+B, although the mnemonic is 'p'.
	      protobufSettingsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
	      return protobufSettingsMenuItem;
   }

}
