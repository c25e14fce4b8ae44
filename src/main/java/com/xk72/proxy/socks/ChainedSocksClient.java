/*
 * Performs the client side of a SOCKSv5 handshake with an upstream proxy and returns the socket
 * once the proxy has agreed to connect to the target. connect first sends the greeting. It then
 * handles whichever authentication method the proxy picks, running the username/password
 * sub-negotiation when that method is chosen. Next it sends a CONNECT request that names the
 * target by IPv4, IPv6 or hostname, and it reads the whole reply, so the returned streams start at
 * relayed data. The proxy endpoint comes from the constructor, the credentials come from the
 * setters before the call, and openSocket is the protected hook that creates the socket.
 */
package com.xk72.proxy.socks;

import com.xk72.proxy.ProxySocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Opens a connection through an upstream SOCKSv5 proxy, using username/password
 * authentication when both are set and no authentication otherwise.
 */
public class ChainedSocksClient {

    /**
     * SOCKSv5 byte values: version 5, method 0 for no authentication and 2 for username/password,
     * command 1 for CONNECT, and reply code 0 for success.
     */
    private static int SOCKS_VERSION = 5;
    private static int AUTH_NONE = 0;
    private static int AUTH_USERNAME_PASSWORD = 2;
    private static int CMD_CONNECT = 1;
    private static int REPLY_SUCCEEDED = 0;
    /**
     * Username/password is offered in the greeting only when both password and username are
     * non-null.
     */
    private String password;
    private String username;
    private InetAddress proxyAddress;
    private int proxyPort;

    /**
     * Leaves proxyAddress null and proxyPort zero; their setters are private, so within this class
     * only the two-argument constructor sets them.
     */
    public ChainedSocksClient() {}

    public ChainedSocksClient(InetAddress proxyAddress, int proxyPort) {
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
    }

    /**
     * A resolved endHost takes precedence over endHostname. Any IOException closes the socket
     * before it is rethrown, and a failure while closing is attached as a suppressed exception.
     */
    public final ProxySocket connect(String bindAddress, InetAddress endHost, String endHostname, int endPort)
            throws IOException {
        // bindAddress arrives as the host argument and proxyAddress as localaddr; the default
        // openSocket uses only proxyAddress and proxyPort.
        ProxySocket proxySock = openSocket(bindAddress, proxyAddress, endHostname, proxyPort);
        try {
        DataOutputStream out = new DataOutputStream(proxySock.getOutputStream());
        DataInputStream in = new DataInputStream(proxySock.getInputStream());
        out.writeByte(SOCKS_VERSION);

        // The greeting is the version, a method count and the method codes, for example 5,2,0,2
        // when credentials are set and 5,1,0 otherwise.
        if (username != null && password != null) {
            out.writeByte(2);
            out.writeByte(AUTH_NONE);
            out.writeByte(AUTH_USERNAME_PASSWORD);
        } else {
            out.writeByte(1);
            out.writeByte(AUTH_NONE);
        }
        out.flush();

        int version;
        // The proxy answers with its version and the chosen method; any method other than 0 or 2,
        // such as 255 for "none acceptable", ends in an IOException.
        if ((version = in.readUnsignedByte()) != SOCKS_VERSION) {
            throw new IOException("外部SOCKS代理版本不兼容: " + version);
        } else {
            int authenticateMethod;
            if ((authenticateMethod = in.readUnsignedByte()) != AUTH_NONE && authenticateMethod != AUTH_USERNAME_PASSWORD) {
                throw new IOException("外部SOCKS代理所需的身份验证: " + authenticateMethod);
            }
            if (authenticateMethod == AUTH_USERNAME_PASSWORD) {
                // The sub-negotiation is version 1, then a one-byte length and the username, then
                // a one-byte length and the password; writeBytes sends the low byte of each char.
                out.writeByte(1);
                out.writeByte(username.length());
                out.writeBytes(username);
                out.writeByte(password.length());
                out.writeBytes(password);
                out.flush();

                // The first reply byte is the sub-negotiation version and is skipped; any non-zero
                // status byte means the credentials were refused.
                in.readUnsignedByte();
                if (in.readUnsignedByte() != 0) {
                    throw new IOException("外部SOCKS代理的身份验证失败");
                }
            }

            // The request header is the version, CONNECT and a reserved zero byte, followed by the
            // address type and the address.
            out.writeByte(SOCKS_VERSION);
            out.writeByte(CMD_CONNECT);
            out.writeByte(0);
            byte[] hostBytes = null;
            // IPv4 is sent as type 1 plus 4 bytes and IPv6 as type 4 plus 16 bytes; with no
            // endHost, type 3 lets the proxy resolve the name, e.g. "example.com" goes out as 3,
            // 11 and then 11 bytes.
            if (endHost != null) {
                if (endHost instanceof Inet4Address) {
                    out.writeByte(1);
                    hostBytes = endHost.getAddress();
                    out.write(hostBytes);
                } else {
                    if (!(endHost instanceof Inet6Address)) {
                        throw new IllegalArgumentException("提供给SocksProxy客户端的主机地址类无效: " + endHost.getClass().getName());
                    }
                    out.writeByte(4);
                    hostBytes = endHost.getAddress();
                    out.write(hostBytes);
                }
            } else {
                if (endHostname == null) {
                    throw new IllegalArgumentException("未向socksproxy客户端提供主机地址或名称");
                }
                out.writeByte(3);
                out.writeByte(endHostname.length());
                out.writeBytes(endHostname);
            }
            // The port goes out as two big-endian bytes, e.g. 443 becomes 0x01, 0xBB.
            out.writeShort(endPort);
            out.flush();

            // The version byte of the reply is skipped; a non-zero status is mapped to a message
            // for codes 1 to 9, and any other code gets the generic message.
            in.readUnsignedByte();
            int res2;
            if ((res2 = in.readUnsignedByte()) != REPLY_SUCCEEDED) {
                switch (res2) {
                    case 1:
                        throw new IOException("外部SOCKS代理报告: 常规SOCKS服务器故障");
                    case 2:
                        throw new IOException("外部SOCKS代理报告: 规则集不允许连接");
                    case 3:
                        throw new IOException("外部SOCKS代理报告: 网络无法访问");
                    case 4:
                        throw new IOException("外部SOCKS代理报告: 主机无法访问");
                    case 5:
                        throw new IOException("外部SOCKS代理报告: 拒绝连接");
                    case 6:
                        throw new IOException("外部SOCKS代理报告: TTL 已过期");
                    case 7:
                        throw new IOException("外部SOCKS代理报告: 不支持命令");
                    case 8:
                        throw new IOException("外部SOCKS代理报告: 不支持地址类型");
                    case 9:
                        throw new IOException("外部SOCKS代理报告: 未知错误: " + res2);
                    default:
                        throw new IOException("外部SOCKS代理拒绝具有状态的连接: " + res2);
                }
            } else {
                // The reserved byte is skipped, and the address type then decides how many
                // bound-address bytes to consume: 4, a length byte plus that many, or 16.
                in.readUnsignedByte();
                int type;
                // skip the bound address of the reply
                switch (type = in.readUnsignedByte()) {
                    case 1:
                        byte[] temp = new byte[4];
                        temp[0] = (byte) in.readUnsignedByte();
                        temp[1] = (byte) in.readUnsignedByte();
                        temp[2] = (byte) in.readUnsignedByte();
                        temp[3] = (byte) in.readUnsignedByte();
                        break;
                    case 3:
                        int strLen = in.readUnsignedByte();
                        for (int i = 0; i < strLen; ++i) {
                            in.readUnsignedByte();
                        }
                        break;
                    case 4:
                        byte[] temp6 = new byte[16];
                        for (int i = 0; i < 16; ++i) {
                            temp6[i] = (byte) in.readUnsignedByte();
                        }
                        break;
                    default:
                        throw new IOException("连接回复中不支持的地址类型: " + type);
                }
                // The bound port is discarded; after it the stream carries only traffic relayed to
                // the target.
                in.readUnsignedShort();

                return proxySock;
            }
        }
        } catch (IOException e) {
            try {
                proxySock.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    /**
     * The parameter named localaddr receives the proxy address from connect; host and hostname are
     * not used by this default.
     */
    protected ProxySocket openSocket(String host, InetAddress localaddr, String hostname, int port)
            throws IOException {
        return new ProxySocket(localaddr, port);
    }

    private String getPassword() {
        return password;
    }

    /**
     * Credentials are read only inside connect, so a change applies from the next call.
     */
    public final void setPassword(String password) {
        this.password = password;
    }

    private String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    private InetAddress getProxyAddress() {
        return proxyAddress;
    }

    private void setProxyAddress(InetAddress proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    private int getProxyPort() {
        return proxyPort;
    }

    private void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
}
