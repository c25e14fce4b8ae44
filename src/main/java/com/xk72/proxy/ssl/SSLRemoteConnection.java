/*
 * Opens the upstream connection for a proxied event and, when the event is to be decrypted, layers
 * a client-mode TLS socket over the plain socket. connect decides sslProxied, lets the parent open
 * the plain connection, then tries configurations from SSLSocketConfigurationGenerator one at a
 * time, reopening the plain connection between attempts. Each attempt wraps the plain streams with
 * record parsers, registers handshake listeners and, on success, replaces socket, input and
 * output. The handler later calls waitForHandshake and getPeerCertificates to build a matching
 * client-facing certificate.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SSLRemoteConnection extends ConnectRemoteConnection {
   static final Logger logger = Logger.getLogger("com.xk72.proxy.ssl.SSLRemoteConnection");
   private boolean sslProxied;
   private SSLHandshakeListener handshakeListener;
   /**
    * Package-private so SSLHandshakeListener can fill it in; it stays null until a handshake
    * completes and the peer chain can be read.
    */
   Certificate[] peerCertificates;

   public SSLRemoteConnection(com.xk72.proxy.context.ProxyContext context) {
      super(context);
   }

   public final Certificate[] getPeerCertificates() {
      return this.peerCertificates;
   }

   public final boolean waitForHandshake() {
      // With no listener, meaning no TLS attempt was started, this returns true at once instead of
      // blocking.
      return this.handshakeListener != null?this.handshakeListener.waitForHandshake():true;
   }

   public final boolean isSslProxied() {
      return this.sslProxied;
   }

   @Override
   public final boolean isSslConnection() {
      return true;
   }

   @Override
   public final boolean needsReconnect(ProxyEvent event) {
      // A change between https and plain for this connection forces a reconnect; otherwise the
      // parent decides. For example, sslProxied true with an http event gives true.
      return HttpUtils.isHttps(event.getProtocol()) == this.sslProxied?super.needsReconnect(event):true;
   }

   @Override
   public final void openConnection(ProxyEvent event) {
      super.openConnection(event);
   }

   @Override
   protected final boolean isSecureEvent(ProxyEvent event) {
      // Secure when either the parent says so or the event protocol is https.
      return !super.isSecureEvent(event) && !HttpUtils.isHttps(event.getProtocol())?false:true;
   }

   private static boolean shouldProxySsl(ProxyEvent event) {
      if(!event.isMapped() && event.getMethod().equalsIgnoreCase("CONNECT")) {
         return event.getAttribute("SSLHttpProxyHandler.SSLProxied") == null?false:true;
      } else {
         return HttpUtils.isHttps(event.getProtocol());
      }
   }

   @Override
   public final void connect(ProxyEvent event, com.xk72.proxy.http.ConnectionInfo info) {
      try {
         // For an unmapped CONNECT this follows the proxied attribute set by SSLHttpProxyHandler;
         // for any other event it follows whether the protocol is https.
         this.sslProxied = !event.isMapped() && event.getMethod().equalsIgnoreCase("CONNECT")?event.getAttribute("SSLHttpProxyHandler.SSLProxied") != null:HttpUtils.isHttps(event.getProtocol());
         super.connect(event, info);
         // TLS is skipped when the parent connect left the connection closed.
         if (this.sslProxied && !this.closed) {
            IOException firstFailure = null;
            SSLSocketConfigurationGenerator generator = new SSLSocketConfigurationGenerator(info);

            // Try each generated socket configuration until a handshake succeeds
            for(SSLSnooper snooper = generator.next(event); snooper != null; snooper = generator.next(event)) {
               try {
                  this.connectWithSnooper(event, snooper);
                  generator.markSucceeded(event);
                  return;
               } catch (SSLException sslException) {
                  // Only the first failure is kept, so when every configuration fails the error
                  // thrown is the one from the initial attempt.
                  if(firstFailure == null) {
                     firstFailure = sslException;
                  }

                  this.retryHandshake(generator, event, snooper, sslException);
               } catch (SocketException socketException) {
                  // Only reset or broken pipe is treated as a configuration problem worth
                  // retrying; any other socket error ends connect at once.
                  if (!"Connection reset".equals(socketException.getMessage()) && !"Broken pipe".equals(socketException.getMessage())) {
                     throw socketException;
                  }

                  if(firstFailure == null) {
                     firstFailure = socketException;
                  }

                  this.retryHandshake(generator, event, snooper, socketException);
               }
            }

            if(firstFailure != null) {
               throw firstFailure;
            } else {
               // Reached only when the generator produced no configuration at all.
               throw new IOException("无法为连接生成SSL配置");
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private void retryHandshake(SSLSocketConfigurationGenerator generator, ProxyEvent event, SSLSnooper snooper, IOException failure) throws IOException {
      // An unrecognized_name alert is thrown straight away instead of moving on to another
      // configuration.
      if (isUnrecognizedNameAlert(failure)) {
         throw failure;
      }

      generator.markFailed(event, snooper);
      logger.info("握手异常 " + event.getHost() + ", 尝试使用不同的配置: " + failure);
      // The plain connection is closed and reopened so the next configuration starts its handshake
      // on a fresh socket.
      this.closeConnection();
      super.openConnection(event);
   }

   private static boolean isUnrecognizedNameAlert(IOException failure) {
      return failure instanceof SSLProtocolException?"handshake alert:  unrecognized_name".equals(failure.getMessage()):false;
   }

   private void connectWithSnooper(ProxyEvent event, SSLSnooper snooper) throws IOException {
      OutboundRecordListener outboundListener = new OutboundRecordListener(this, event);
      InboundRecordListener inboundListener = new InboundRecordListener(this, event);
      // Each direction passes through its own SSLRecordParser, so the inbound and outbound
      // listeners see the TLS records as they flow.
      com.xk72.proxy.io.WrappedSocket wrapper =
         new com.xk72.proxy.io.WrappedSocket(
            this.plainSocket,
            new RecordSniffingInputStream(this.plainInput, new SSLRecordParser(inboundListener)),
            new RecordSniffingOutputStream(this.plainOutput, new SSLRecordParser(outboundListener))
         );

      // A single trailing dot is dropped, so "example.com." is used as "example.com" for the
      // client context and the socket host.
      String hostName = stripTrailingDot(event.getHost());
      int port = event.getPortOrDefault();
      SSLContext sslContext = SSLContextFactory.createClientContext(hostName, port);
      SSLSocketFactory factory = sslContext.getSocketFactory();
      // With autoClose false, closing the TLS socket leaves the wrapped plain socket open.
      SSLSocket socket = (SSLSocket)factory.createSocket(wrapper, hostName, port, false);
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("连接到 " + hostName + " 带配置: " + snooper);
      }

      // A null protocol or cipher list leaves the socket's default setting in place.
      if (snooper.getProtocols() != null) {
         socket.setEnabledProtocols(snooper.getProtocols());
      }

      if (snooper.getCipherSuites() != null) {
         socket.setEnabledCipherSuites(snooper.getCipherSuites());
      } else if (logger.isLoggable(Level.FINE)) {
         String[] defaultCiphers = socket.getEnabledCipherSuites();
         logger.fine("默认启用的协议是: " + Arrays.toString(defaultCiphers));
      }

      socket.setUseClientMode(true);
      // A new listener is made for each attempt, so waitForHandshake always waits on the latest
      // one.
      this.handshakeListener = new SSLHandshakeListener(this, event, this.getConnectionInfo());
      socket.addHandshakeCompletedListener(this.handshakeListener);
      List<String> alpnProtocols = this.getConnectionInfo().getAlpnProtocols();
      // The client's own ALPN offer is forwarded upstream, and a second listener records the
      // protocol the server picked.
      if (alpnProtocols != null && !alpnProtocols.isEmpty()) {
         SSLParameters parameters = socket.getSSLParameters();
         parameters.setApplicationProtocols(alpnProtocols.toArray(new String[alpnProtocols.size()]));
         socket.setSSLParameters(parameters);
         socket.addHandshakeCompletedListener((handshakeEvent) -> {
            String protocol = handshakeEvent.getSocket().getApplicationProtocol();
            this.getConnectionInfo().setNegotiatedAlpnProtocol(protocol);
         });
      }

      // If the handshake throws, socket, input and output are not replaced, so a failed attempt
      // leaves the earlier fields untouched.
      socket.startHandshake();
      this.socket = socket;
      this.output = new com.xk72.proxy.io.OutputWriter(new BufferedOutputStream(socket.getOutputStream()));
      this.input = new com.xk72.proxy.io.InputReader(new RemoteInputStream(this, socket.getInputStream()));
   }

   // Reflective access to the JDK's internal session cache lookup
   private static Method sessionGetMethod = null;

   private static byte[] getSessionId(SSLSessionContext context, String host, int port) {
      if(sessionGetMethod == null) {
         return null;
      } else {
         try {
            SSLSession session = (SSLSession)sessionGetMethod.invoke(context, new Object[]{host, Integer.valueOf(port)});
            return session == null?null:session.getId();
         } catch (Exception e) {
            return null;
         }
      }
   }

   static {
      // Looks up the session-cache method of a JDK internal class; if the lookup fails the method
      // stays null and getSessionId returns null.
      try {
         Class contextClass = Class.forName("sun.security.ssl.SSLSessionContextImpl");
         sessionGetMethod = contextClass.getDeclaredMethod("get", String.class, Integer.TYPE);
         sessionGetMethod.setAccessible(true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static String stripTrailingDot(String host) {
      return host.endsWith(".")?host.substring(0, host.length() - 1):host;
   }

   // Rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
