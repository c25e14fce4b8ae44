/*
 * Extends the HTTP proxy handler to intercept HTTPS. Each exchange runs inside runWithSslDecision,
 * which either marks the event with the proxied attribute or switches it to tunnel mode with a
 * note. Before that, createConnectionInfo reads the client's ClientHello to record protocol, ALPN,
 * cipher suites and server name. createClientSession builds the client-facing server context,
 * reusing the real server's leaf certificate once the remote handshake has finished. The exception
 * handlers test the same proxied attribute to choose between parent handling and SSL-specific
 * messages and notes.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.ConnectionInfo;
import com.xk72.proxy.http.HttpExchange;
import com.xk72.proxy.http.HttpProxyHandler;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * SSL处理代理处理器
 * <p>
 * 负责处理HTTPS代理请求,包括:
 * <ul>
 *   <li>CONNECT方法处理</li>
 *   <li>SSL/TLS握手拦截</li>
 *   <li>证书动态生成</li>
 *   <li>客户端Hello信息收集</li>
 *   <li>错误处理和异常处理</li>
 * </ul>
 * </p>
 */
public class SSLHttpProxyHandler extends HttpProxyHandler {
   /** 日志记录器 */
   private static final Logger logger = Logger.getLogger("com.xk72.proxy.ssl.SSLHttpProxyHandler");

   /** 测试事件属性键 */
   private static String testEventAttribute = "SSLHttpProxyHandler.TEST_EVENT";

   /** SSL代理标识属性键 */
   private static String sslProxiedAttribute = "SSLHttpProxyHandler.SSLProxied";

   /**
    * 构造函数
    *
    * @param context 代理上下文
    * @param route 连接路由
    */
   public SSLHttpProxyHandler(ProxyContext context, Connection.Route route) {
      super(context, route);
   }

   /**
    * 处理代理请求
    * <p>
    * 在SSL代理决策上下文中交给父类处理
    * </p>
    *
    * @param exchange HTTP交换对象
    * @return 父类的处理结果
    * @throws ProxyException 代理异常
    * @throws IOException IO异常
    */
   @Override
   public final boolean handle(HttpExchange exchange) throws ProxyException, IOException {
      // super.handle is passed as a lambda so the parent logic runs inside the begin/end SSL proxy
      // bracket; the Boolean result is unboxed here.
      return this.runWithSslDecision(exchange, (current) -> super.handle(current)).booleanValue();
   }

   /**
    * 在SSL决策上下文中执行操作
    * <p>
    * 根据代理设置和Java支持情况决定是否启用SSL代理
    * </p>
    *
    * @param exchange HTTP交换对象
    * @param function 执行函数
    * @param <T> 返回类型
    * @return 执行结果
    * @throws ProxyException 代理异常
    * @throws IOException IO异常
    */
   protected final <T> T runWithSslDecision(HttpExchange exchange, ExchangeFunction<T> function) throws ProxyException, IOException {
      // Three outcomes: a HandlerFactory with SSL support decides per event; a HandlerFactory
      // without SSL support, or any other context, falls through to tunnel mode with a note giving
      // the reason.
      if (this.proxyContext instanceof HandlerFactory) {
         if (SSLSupport.isAvailable()) {
            ProxyEvent event = exchange.event;
            // The endSslProxy call in the finally block pairs with this call even when the
            // function throws.
            boolean proxied = ((HandlerFactory)this.proxyContext).beginSslProxy(event, exchange.connection);

            try {
               if (proxied) {
                  // Every exception handler and isSslProxied in this class tests this attribute,
                  // and SSLRemoteConnection.connect reads the same key by its literal string.
                  event.setAttribute(sslProxiedAttribute, Boolean.TRUE);
                  event.addTag("SSL 代理");
               } else {
                  event.addToListAttribute("com.xk72.charles.NOTES", "此主机未启用SSL代理:在代理设置,SSL位置中启用");
                  event.setTunnel(true);
               }

               return function.apply(exchange);
            } finally {
               ((HandlerFactory)this.proxyContext).endSslProxy(event);
            }
         }

      // Reached only when the context is a HandlerFactory but SSL support is not available.
      exchange.event.addToListAttribute("com.xk72.charles.NOTES", "在这个版本的Java中不支持SSL代理");
      exchange.event.setTunnel(true);
      } else {
      exchange.event.addToListAttribute("com.xk72.charles.NOTES", "在代理设置中禁用了SSL代理");
      exchange.event.setTunnel(true);
      }

      // Reached only on the two tunnel paths; the proxied path returns from inside the try.
      return function.apply(exchange);
   }

   /**
    * 读取客户端连接信息
    * <p>
    * 从客户端的TLS ClientHello中收集协议、ALPN、密码套件等信息
    * </p>
    *
    * @param event HTTP事件
    * @param session 客户端会话
    * @return 连接信息
    * @throws EOFException 文件结束异常
    * @throws SocketException 套接字异常
    */
   @Override
   public ConnectionInfo createConnectionInfo(ProxyEvent event, ClientSession session) throws EOFException, SocketException {
      // The parent builds the base info; the ClientHello fields are then layered onto it and onto
      // the event.
      ConnectionInfo info = super.createConnectionInfo(event, session);

      try {
         ClientHello hello = SSLSnooper.parseClientHello(session.getInput());

         info.setClientProtocol(hello.getProtocolVersion());
         info.setAlpnProtocols(hello.getAlpnProtocols());
         info.setCipherSuites(hello.getCipherSuites());
         info.setServerName(hello.getServerName());
         event.setClientProposedSslProtocol(hello.getProtocolVersion().getName());
         event.setClientProposedSslSessionID(hello.getSessionId());
         // The ALPN list is copied into a new ArrayList for the event; a null list from the hello
         // stays null.
         event.setClientProposedAlpnProtocols(hello.getAlpnProtocols() == null ? null : new ArrayList(hello.getAlpnProtocols()));
         // The event keeps cipher suites by name only, while the connection info keeps the suite
         // objects.
         event.setClientProposedCipherSuites(Stream.of(hello.getCipherSuites()).map((suite) -> {
            return suite.getName();
         }).collect(Collectors.toList()));
         event.setClientProposedExtensions(hello.getExtensions());
      } catch (Exception e) {
         // A parse failure with no bytes read means the client sent nothing, so it becomes an
         // EOFException. Otherwise the connection may not be TLS, and the info is returned with
         // whatever fields were set before the failure.
         if (!session.getInput().hasReadData()) {
            throw new EOFException();
         }

         logger.log(Level.FINE, "监听TLS客户端时遇到错误 hello,这可能不是TLS连接", e);
      }

      return info;
   }

   /**
    * 处理远程连接错误
    * <p>
    * 处理SSL握手异常和连接重置,其他异常重新抛出
    * </p>
    *
    * @param event HTTP事件
    * @param exception IO异常
    */
   @Override
   public final void handleRemoteException(ProxyEvent event, IOException exception) {
      try {
         // Without the proxied attribute the parent handles the error and the SSL-specific
         // handling below is skipped.
         if (event.getAttribute(sslProxiedAttribute) == null) {
            super.handleRemoteException(event, exception);
            return;
         }

         // Rethrowing inside the inner try dispatches on the exception type. Any other type, or a
         // SocketException with another message, reaches the outer catch and is rethrown.
         try {
            throw exception;
         } catch (SSLHandshakeException handshakeException) {
            event.setException(buildHandshakeException(event, handshakeException, false));
            addRemoteRejectedNote(event);
            this.proxyContext.eventFailed(event);
         } catch (SocketException socketException) {
            // Only the exact message "Connection reset" is turned into the cipher hint; the
            // literal is the receiver, so a null message simply fails the test.
            if ("Connection reset".equals(socketException.getMessage())) {
               event.setException(new ProxyException("远程SSL服务器重置连接, 可能是由于不支持的密码."));
               addRemoteRejectedNote(event);
               this.proxyContext.eventFailed(event);
            } else {
               throw socketException;
            }
         }
      } catch (Throwable thrown) {
         // sneakyThrow lets the checked IOException leave this method even though it declares no
         // throws clause.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * 添加远程拒绝连接的提示
    *
    * @param event 代理事件
    */
   private static void addRemoteRejectedNote(ProxyEvent event) {
      event.addToListAttribute("com.xk72.charles.NOTES", "远程SSL服务器拒绝了连接.服务器可能需要Charles不支持的特定证书或密码.");
   }

   /**
    * 判断是否是SSL代理
    *
    * @param connection 远程连接
    * @param event 代理事件
    * @return 判断是否是SSL代理后的结果
    */
   private static boolean isSslProxied(ConnectRemoteConnection connection, ProxyEvent event) {
      // True when the CONNECT path marked the event, or for a mapped event whose connection info
      // recorded a client protocol from the ClientHello.
      return event.getAttribute(sslProxiedAttribute) != null || event.isMapped() && connection.getConnectionInfo().getClientProtocol() != null;
   }

   /**
    * 创建客户端会话
    * <p>
    * 为SSL连接创建新的客户端会话,配置SSL上下文
    * </p>
    *
    * @param connection 远程连接
    * @param event 代理事件
    * @param session 客户端会话
    * @param clientConnection 客户端连接
    * @return 客户端会话
    * @throws IOException IO异常
    */
   @Override
   public final ClientSession createClientSession(ConnectRemoteConnection connection, ProxyEvent event, ClientSession session, Connection clientConnection) throws IOException {
      if (!isSslProxied(connection, event)) {
         return super.createClientSession(connection, event, session, clientConnection);
      } else {
         boolean sslProxied = false;
         Certificate[] peerCertificates = null;
         // Only an SSLRemoteConnection that connected over TLS can supply the real server chain;
         // waitForHandshake blocks until its listener fires, so the certificates are filled in
         // before they are read.
         if (connection instanceof SSLRemoteConnection) {
            sslProxied = ((SSLRemoteConnection)connection).isSslProxied();
            if (sslProxied) {
               ((SSLRemoteConnection)connection).waitForHandshake();
               peerCertificates = ((SSLRemoteConnection)connection).getPeerCertificates();
            }
         }

         // Host name choice: the original host if one is recorded. Otherwise, when the remote side
         // is not TLS, the ClientHello server name if the raw-host attribute is set, else the
         // event host. Otherwise null.
         String hostName;
         if (event.getOriginalHost() != null) {
            hostName = event.getOriginalHost();
         } else if (!sslProxied) {
            if (event.getAttribute("HttpProxyHandler.HOST_NAME_IS_RAW") != null) {
               hostName = connection.getConnectionInfo().getServerName();
            } else {
               hostName = event.getHost();
            }
         } else {
            hostName = null;
         }

         SSLContext sslContext = null;
         // The server's first certificate is used only when it is an X509Certificate; a null or
         // empty chain, or another certificate type, falls back to a context built from hostName
         // alone.
         if ((peerCertificates == null || peerCertificates.length <= 0 || !(peerCertificates[0] instanceof X509Certificate))) {
            sslContext = SSLContextFactory.createServerContext(hostName);
         } else {
            sslContext = SSLContextFactory.createServerContextFromCertificate((X509Certificate)peerCertificates[0], hostName);
         }

         return new SSLClientSession(sslContext, session, connection.getConnectionInfo(), event);
      }
   }

   /**
    * 处理客户端断开连接
    * <p>
    * 处理SocketException、EOFException和SSL握手异常,其他异常重新抛出
    * </p>
    *
    * @param event 代理事件
    * @param exception IO异常
    */
   @Override
   public final void handleClientConnectException(ProxyEvent event, IOException exception) {
      try {
         if(event.getAttribute(sslProxiedAttribute) == null) {
            super.handleClientConnectException(event, exception);
         } else {
            // A SocketException counts as an abort, not a failure. EOF before the request and
            // handshake failures count as failures and get the root-certificate trust note. The
            // three caught types are unrelated, so the catch order does not matter.
            try {
               throw exception;
            } catch (SocketException socketException) {
               this.proxyContext.eventAborted(event);
            } catch (EOFException e) {
               event.setException(new ProxyException("客户端在发出请求之前关闭了连接.可能SSL证书被拒绝."));
               addBrowserTrustNote(event);
               this.proxyContext.eventFailed(event);
            } catch (SSLHandshakeException handshakeException) {
               event.setException(buildHandshakeException(event, handshakeException, true));
               addBrowserTrustNote(event);
               this.proxyContext.eventFailed(event);
            }

         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * 构建握手异常信息
    * <p>
    * 解析SSL Alert代码,提供更友好的错误信息
    * </p>
    *
    * @param event 代理事件
    * @param exception SSL握手异常
    * @param fromClient 是否来自客户端
    * @return 格式化后的异常信息
    */
   private static Exception buildHandshakeException(ProxyEvent event, SSLHandshakeException exception, boolean fromClient) {
      // Example: the message "Received fatal alert: handshake_failure" gives alertCode
      // "handshake_failure". If TlsAlert knows that name, the event's SSL alert is set to its code
      // and the detail becomes prefix, description and the name in brackets; an unknown name gives
      // "Unknown alert code". Any other message is appended after " - ", and a null message yields
      // just the prefix.
      String prefix = fromClient?"与客户端的SSL握手失败":"与服务器的SSL握手失败";
      String message = exception.getMessage();
      if (message == null) {
         return new ProxyException(prefix);
      } else {
         String detail;
         if (message.startsWith("Received fatal alert: ")) {
            String alertCode = message.substring("Received fatal alert: ".length());
            TlsAlertDescription alert = TlsAlert.findByName(alertCode);
            if (alert == null) {
               detail = prefix + ": Unknown alert code (" + alertCode + ")";
            } else {
               event.setSslAlert(alert.code);
               detail = prefix + ": " + alert.description + " (" + alertCode + ")";
            }

            return new ProxyException(detail);
         } else {
            detail = prefix + " - " + message;
            return new ProxyException(detail);
         }
      }
   }

   /**
    * 处理客户端错误
    * <p>
    * 处理SocketException和SSLException,其他异常重新抛出
    * </p>
    *
    * @param event 代理事件
    * @param exception IO异常
    */
   @Override
   public final void handleClientReadException(ProxyEvent event, IOException exception) {
      try {
         if (event.getAttribute(sslProxiedAttribute) == null) {
            super.handleClientReadException(event, exception);
         } else {
            try {
               // A SocketException is wrapped with a closed-before-request message, while any
               // SSLException is attached unchanged; other IOExceptions are rethrown through the
               // outer catch.
               throw exception;
            } catch (SocketException socketException) {
               event.setException(new ProxyException("客户端在发出请求之前关闭了连接.", socketException));
               this.proxyContext.eventFailed(event);
            } catch (SSLException sslException) {
               event.setException(sslException);
               this.proxyContext.eventFailed(event);
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * 添加浏览器信任证书提示
    *
    * @param event 代理事件
    */
   private static void addBrowserTrustNote(ProxyEvent event) {
      event.addToListAttribute("com.xk72.charles.NOTES", "您可能需要配置浏览器或应用程序以信任Charles根证书.请查看帮助菜单中的SSL代理.");
   }

   /**
    * 创建SSL上下文
    * <p>
    * 根据证书创建SSL上下文,如果没有证书则动态生成
    * </p>
    *
    * @param certificates 证书链
    * @param hostName 主机名
    * @return SSL上下文
    */
   private static SSLContext createSslContext(Certificate[] certificates, String hostName) {
      return certificates != null && certificates.length > 0 && certificates[0] instanceof X509Certificate?SSLContextFactory.createServerContextFromCertificate((X509Certificate)certificates[0], hostName):SSLContextFactory.createServerContext(hostName);
   }

   /**
    * 不声明地重新抛出受检异常
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so the original throwable is thrown unchanged; the
      // RuntimeException return type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
