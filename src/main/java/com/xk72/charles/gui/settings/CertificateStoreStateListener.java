/*
 * Maps each SSL certificate store state onto the security settings UI. UNINITIALISED and LOCKED
 * show the setup panel with a message and enable only the buttons that state allows. UNLOCKED
 * hides the setup panel and shows the unlocked component. The listener changes only the visibility
 * and enabled flags of components it was given.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.ssl.SSLCertificateStore$State;
import com.xk72.charles.ssl.SSLCertificateStoreStateListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

final class CertificateStoreStateListener implements SSLCertificateStoreStateListener {
   private JTextArea messageArea;
   private JPanel setupPanel;
   private JComponent unlockedComponent;
   private JButton unlockButton;
   private JButton resetButton;
   private JButton createButton;

   CertificateStoreStateListener(JTextArea messageArea, JPanel setupPanel, JComponent unlockedComponent, JButton unlockButton, JButton resetButton, JButton createButton) {
      this.messageArea = messageArea;
      this.setupPanel = setupPanel;
      this.unlockedComponent = unlockedComponent;
      this.unlockButton = unlockButton;
      this.resetButton = resetButton;
      this.createButton = createButton;
   }

   @Override
   public final void stateChanged(SSLCertificateStore$State state) {
      // Any other state reaches the default branch and changes nothing.
      switch(state) {
      case UNINITIALISED:
         this.messageArea.setText("您必须创建Charles安全存储才能将专用SSL证书导入Charles.");
         this.setupPanel.setVisible(true);
         this.unlockedComponent.setVisible(false);
         this.unlockButton.setEnabled(false);
         this.resetButton.setEnabled(false);
         // Before a store exists only create is usable, because unlock and reset need an existing
         // store.
         this.createButton.setEnabled(true);
         break;
      case LOCKED:
         this.messageArea.setText("Charles安全存储已锁定, 你必须解锁它才能让Charles访问你的私有SSL证书.");
         this.setupPanel.setVisible(true);
         this.unlockedComponent.setVisible(false);
         this.unlockButton.setEnabled(true);
         // A locked store can be unlocked or reset but not created again, so create is disabled.
         this.resetButton.setEnabled(true);
         this.createButton.setEnabled(false);
         break;
      case UNLOCKED:
         // UNLOCKED leaves the message text and all three button flags as the previous state left
         // them; only the visibility of the two panels changes.
         this.setupPanel.setVisible(false);
         this.unlockedComponent.setVisible(true);
         break;
      default:
         break;
      }

   }
}
