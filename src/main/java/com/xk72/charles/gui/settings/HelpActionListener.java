/*
 * Opens a help dialog for the settings panel currently shown, titled with that panel's title
 * followed by " Help".
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.HelpJDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HelpActionListener implements ActionListener {
   private SettingsDialog dialog;

   HelpActionListener(SettingsDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      SettingsPanel panel;
      String help;
      // A null or empty help string is replaced by a fixed no-help message, so the dialog body is
      // never blank.
      if ((help = (panel = this.dialog.getCurrentPanel()).getHelp()) == null || help.length() == 0) {
         help = "没有可用的帮助.";
      }

      HelpJDialog helpDialog;
      (helpDialog = new HelpJDialog(this.dialog, panel.getTitle() + " Help")).setBody(help);
      helpDialog.setVisible(true);
   }
}
