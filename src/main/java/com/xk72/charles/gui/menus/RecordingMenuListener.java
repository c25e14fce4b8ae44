/*
 * Keeps the start/stop recording menu item in step with property changes. A "recordingSession"
 * change relabels the item and enables or disables it. While a session records, the same listener
 * also subscribes to that session frame's "name" changes, so the stop label follows renames. On
 * each switch it unsubscribes from the previous session's frame first.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class RecordingMenuListener implements PropertyChangeListener
{
   private JMenuItem menuItem;

   private CharlesFrame frame;

   private ProxyMenu proxyMenu;

   RecordingMenuListener(ProxyMenu proxyMenu, JMenuItem menuItem, CharlesFrame frame)
   {
      this.menuItem = menuItem;
      this.frame = frame;
   }

   public final void propertyChange(PropertyChangeEvent e)
   {
      if (e.getPropertyName().equals("recordingSession"))
      {
         if (e.getNewValue() != null) // started
         {
            // Detach from the previous session's frame before attaching to the new one, so
            // renaming the old session no longer rewrites the label of the current recording.
            Session oldSession = (Session) e.getOldValue();
            if (oldSession != null) {
               SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(oldSession);
               if (sessionFrame != null) {
                  sessionFrame.removePropertyChangeListener("name", this);
               }
            }
            menuItem.setEnabled(true);
            Session recordingSession = (Session) e.getNewValue();
            SessionFrame sessionFrame = CharlesFrame.getInstance().findSessionFrame(recordingSession);
            // When no frame is found for the new session, the label keeps its previous text and no
            // name listener is attached.
            if (sessionFrame != null) {
               menuItem.setText("停止记录 (" + sessionFrame.getName() + ")");
               sessionFrame.addPropertyChangeListener("name", this);
            }
         }
         else // stopped
         {
            Session oldSession = (Session) e.getOldValue();
            if (oldSession != null) {
               SessionFrame oldFrame = CharlesFrame.getInstance().findSessionFrame(oldSession);
               if (oldFrame != null) {
                  oldFrame.removePropertyChangeListener("name", this);
               }
            }
            // After stopping, the item stays enabled only while a session frame is selected; with
            // nothing or another kind of panel selected it is disabled.
            SavableJPanel currentFrame = frame.getSelectedFrame();
            if (currentFrame != null
                  && currentFrame instanceof SessionFrame)
            {
               menuItem.setEnabled(true);
            } else
            {
               menuItem.setEnabled(false);
            }
            menuItem.setText("开始记录");
         }
      } else if (e.getPropertyName().equals("name"))
      {
         menuItem.setText("停止记录 (" + e.getNewValue() + ")");
      }
   }
}
