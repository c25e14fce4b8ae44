/*
 * Labels proxied requests with the name of the local process that opened the client connection.
 * When a connection is set up, the process is looked up at once if the tool is enabled and not
 * limited to selected locations. Otherwise the lookup waits until receivedRequestURL sees a
 * request the tool matches. The name comes from a system command run through ClientProcessTool
 * (netstat on Windows, lsof elsewhere), and a failed lookup is stored as a sentinel. Matching
 * events then get a note and the tool's tag, at most once per event.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.nativesupport.PlatformDetector;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

public final class ClientProcessFilter extends ProxyAdapter implements CharlesToolFilter {

   /**
    * Stored on the connection when no process is found; because it is non-null, later requests on
    * that connection do not repeat the lookup.
    */
   private static final String UNAVAILABLE = "**Unavailable**";
   private static final String MATCHED_ATTRIBUTE = "ClientProcessFilter.MATCHED";

   /**
    * True only on Windows, where lookupProcess matches both ends of the socket with netstat;
    * elsewhere it queries lsof by client address alone.
    */
   private final boolean nativeLookupEnabled;
   private ClientProcessTool tool;

   public ClientProcessFilter(ClientProcessTool tool) {
      this.nativeLookupEnabled = PlatformDetector.isWindows();
      this.tool = tool;
   }

   @Override
   public final void update(Configuration configuration) {
   }

   @Override
   public final void connectionEstablished(Connection connection) {
      SelectedHostsToolConfiguration toolConfiguration = (SelectedHostsToolConfiguration)tool.getConfiguration();
      if(toolConfiguration.isToolEnabled() && !toolConfiguration.isUseSelectedLocations()) {
         assignProcess(connection);
      }
   }

   @Override
   public final void receivedRequestURL(ProxyEvent event) {
      if(tool.matches(event)) {
         tagEvent(event);
      }
   }

   /**
    * Looks up the process lazily when the connection has none yet, so this filter runs the
    * external command at most once per connection.
    */
   private void tagEvent(ProxyEvent event) {
      Connection connection = event.getConnection();
      if(connection != null) {
         if(connection.getProcessName() == null) {
            assignProcess(connection);
         }
         String processName = connection.getProcessName();
         addProcessNote(event, processName);
      }
   }

   private void assignProcess(Connection connection) {
      connection.setProcessName(lookupProcess(connection.getSession()));
   }

   private String lookupProcess(ClientSession clientSessionInfo) {
      String processName;
      String clientAddress = clientSessionInfo.getClientAddress().getHostAddress() + ":" + clientSessionInfo.getClientPort();
      if(nativeLookupEnabled) {
         String serverAddress = clientSessionInfo.getLocalAddress().getHostAddress() + ":" + clientSessionInfo.getLocalPort();
         processName = ClientProcessTool.findProcessForConnection(clientAddress, serverAddress);
      }
      else {
         processName = ClientProcessTool.findProcessForAddress(clientAddress);
      }
      if(processName == null) {
         processName = UNAVAILABLE;
      }
      return processName;
   }

   private void addProcessNote(ProxyEvent event, String processName) {
      // identity check against the sentinel returned by lookupProcess
      if(processName != UNAVAILABLE && event.getAttribute(MATCHED_ATTRIBUTE) == null) {
         event.setAttribute(MATCHED_ATTRIBUTE, Boolean.TRUE);
         event.addToListAttribute("com.xk72.charles.NOTES", "客户端进程: " + processName);
         event.addTag(tool.getName());
      }
   }

   @Override
   public final int getOrder() {
      return 100;
   }
}
