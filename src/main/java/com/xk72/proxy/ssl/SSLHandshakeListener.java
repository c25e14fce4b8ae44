/*
 * Records the outcome of the remote TLS handshake and lets another thread block until it ends.
 * handshakeCompleted stores the cipher suite and protocol on the connection info. It copies the
 * peer chain to the remote connection, and to the event if the event has none yet. It then sets
 * handshakeDone under this object's monitor and wakes any thread waiting in waitForHandshake.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;

import java.util.Arrays;
import java.util.logging.Level;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

final class SSLHandshakeListener implements HandshakeCompletedListener {
   private final ProxyEvent event;
   private SSLRemoteConnection remote;
   /**
    * Read and written only while holding this object's monitor; once set it is never cleared.
    */
   private boolean handshakeDone;
   private final com.xk72.proxy.http.ConnectionInfo connection;

   public SSLHandshakeListener(SSLRemoteConnection remote, ProxyEvent event, com.xk72.proxy.http.ConnectionInfo connection) {
      this.remote = remote;
      this.event = event;
      this.connection = connection;
   }

   @Override
   public final void handshakeCompleted(HandshakeCompletedEvent handshakeEvent) {
      this.connection.setNegotiatedCipherSuite(handshakeEvent.getCipherSuite());
      this.connection.setNegotiatedProtocol(handshakeEvent.getSession().getProtocol());

      try {
         this.remote.peerCertificates = handshakeEvent.getPeerCertificates();
         if(this.event.getServerCertificates() == null) {
            this.event.setServerCertificates(Arrays.asList(this.remote.peerCertificates));
         }
      } catch (SSLPeerUnverifiedException e) {
         SSLRemoteConnection.logger.log(Level.WARNING, "获取对等证书时出错: " + e, e);
      }

      synchronized(this) {
         this.handshakeDone = true;
         this.notifyAll();
      }
   }

   public final boolean waitForHandshake() {
      synchronized(this) {
         // The loop rechecks the flag after spurious wakeups, and an interrupt just starts another
         // wait, so the method returns only after handshakeCompleted has run.
         while(!this.handshakeDone) {
            try {
               this.wait();
            } catch (InterruptedException e) {}
         }
         return true;
      }
   }
}
