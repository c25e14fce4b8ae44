package com.xk72.proxy.transparent;

import com.xk72.proxy.Connection.Route;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.ErrorResponse;
import com.xk72.proxy.ProxySocket;
import com.xk72.proxy.ConnectionHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 透明代理服务器。拒绝来自本代理自身打开的出站连接的重入连接。
 */
public class TransparentProxyServer extends ProxyContext
{
	/**
	 * Every outbound socket this proxy opens, used by isAllowed to spot connections that loop back
	 * into the proxy. Both paths lock the list because accepting and connecting can run on
	 * different threads.
	 */
	private final List<Socket> connections = new ArrayList<Socket>();

	/** 设置透明代理并通过指定的端口启动代理访问. 程序参数是端口号*/
	public static void main(String[] pArgs) throws IOException
	{
		// Exactly one argument, the port. A non-numeric value makes parseInt throw
		// NumberFormatException.
		if (pArgs.length!=1)
		{
			System.err.println("Usage: java TransparentProxyServer <port>");
			System.exit(1);
		}

		int port = Integer.parseInt(pArgs[0]);
		TransparentProxyServer proxy = new TransparentProxyServer();
		proxy.start(port);

		System.out.println("启动透明代理在 "+port);
	}

	public TransparentProxyServer()
	{
		configure(true);
	}

	@Override
	protected ConnectionHandler createHandler()
	{
		// Every accepted connection is handled as plain HTTP.
		return new com.xk72.proxy.http.HttpProxyHandler(this, Route.HTTP);
	}

	@Override
	protected final boolean isAllowed(Socket pSocket)
	{
		synchronized(this.connections)
		{
			for (Socket s : this.connections)
			{
				// An incoming socket whose remote address and port equal the local end of one of
				// our own outbound sockets is the proxy connecting to itself.
				if (pSocket.getPort()==s.getLocalPort() && pSocket.getInetAddress().equals(s.getLocalAddress()))
				{
					// 连接来自本代理自身打开的套接字,以 403 拒绝
					try
					{
						// Write failures are ignored because the connection is refused either way.
						ErrorResponse.write(HttpURLConnection.HTTP_FORBIDDEN, null, new ReentrantSocketException(), pSocket.getOutputStream());
					}
					catch (IOException e)
					{
					}
					return false;
				}
			}
		}

		return super.isAllowed(pSocket);
	}

	@Override
	public final ProxySocket createSocket(String pProtocol, InetAddress pAddress, String pHost, int pPort) throws IOException
	{
		// Registered before it is returned, so a looped-back connection is already recognisable
		// when it is accepted.
		ProxySocket ps = super.createSocket(pProtocol, pAddress, pHost, pPort);

		synchronized(this.connections)
		{
			this.connections.removeIf(Socket::isClosed);
			this.connections.add(ps);
		}

		return ps;
	}

	/**
	 * 检测到对透明代理服务器的重入连接时报告的异常。
	 */
	static class ReentrantSocketException extends Exception
	{
		private static final long serialVersionUID = -3249463263749225450L;

		public ReentrantSocketException()
		{
			super("检测到与透明代理服务器的可重入连接");
		}
	}
}
