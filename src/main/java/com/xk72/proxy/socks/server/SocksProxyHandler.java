/*
 * Serves the SOCKS4/4a and SOCKS5 CONNECT exchange for one client session. handle reads the
 * version byte and calls the version-specific parser, which turns the request into either an
 * InetAddress or a hostname, plus a port. dispatchConnect then uses isChainedPort to check that
 * port against the server's chaining settings. Chained connections get an immediate success reply
 * and go to an HTTP route connector; the rest go to a SOCKS route connector that is given a
 * SocksReplyStream over the output. writeSocks5Reply and writeRejectReply build the success and
 * rejection replies in whichever layout the version requires.
 */
package com.xk72.proxy.socks.server;

import com.xk72.proxy.ClientSession;
import com.xk72.proxy.Connection;
import com.xk72.proxy.handler.BaseProtocolHandler;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.ProxyException;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public final class SocksProxyHandler extends BaseProtocolHandler {
    private SOCKSProxyServer server;

    public SocksProxyHandler(SOCKSProxyServer server, ProxyContext ctx) {
        super(ctx);
        this.server = server;
    }

    @Override
    public final void handle(ClientSession session) throws ProxyException, IOException {
        // Output is buffered, so each reply must be flushed; both reply writers and the SOCKS5
        // greeting answer do this.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(session.getOutputStream()));
        DataInputStream in = new DataInputStream(session.getInputStream());
        int version;
        // Any version byte of 5 or above takes the SOCKS5 path, 4 takes SOCKS4, and anything lower
        // is rejected.
        if ((version = in.readUnsignedByte()) >= 5) {
            this.handleSocks5(session, in, out);
        } else if (version == 4) {
            this.handleSocks4(session, in, out);
        } else {
            throw new ProxyException("不支持的SOCKS客户端版本: " + version);
        }

    }

    private void handleSocks5(ClientSession session, DataInputStream in, DataOutputStream out) throws ProxyException, IOException {
        InetAddress address = null;
        String hostname = null;
        // The offered methods are read and discarded; the answer 5,0 always selects no
        // authentication.
        int nMethods = in.readUnsignedByte();

        for (int i = 0; i < nMethods; ++i) {
            in.readUnsignedByte();
        }

        out.writeByte(5);
        out.writeByte(0);
        out.flush();
        // The request version byte is skipped, the command must be 1 (CONNECT), and the reserved
        // byte is skipped.
        in.readUnsignedByte();
        if (in.readUnsignedByte() != 1) {
            throw new ProxyException("SOCKS实现只支持CONNECT命令");
        } else {
            in.readUnsignedByte();
            int atype;
            // Type 1 reads 4 bytes and type 4 reads 16; type 3 reads a length and then that many
            // bytes as chars, e.g. 3, 9, "localhost". Type 2 and unknown types throw.
            switch (atype = in.readUnsignedByte()) {
                case 1:
                    byte[] temp4 = new byte[4];

                    for (int i = 0; i < 4; ++i) {
                        temp4[i] = in.readByte();
                    }

                    address = com.xk72.proxy.util.AddressUtils.toInetAddress(temp4);
                    break;
                case 2:
                default:
                    throw new ProxyException("SOCKS 代理;不支持的地址类型: " + atype);
                case 3:
                    int strLen = in.readUnsignedByte();
                    StringBuffer sb = new StringBuffer();

                    for (int i = 0; i < strLen; ++i) {
                        sb.append((char) in.readUnsignedByte());
                    }

                    hostname = sb.toString();
                    break;
                case 4:
                    byte[] temp6 = new byte[16];

                    for (int i = 0; i < 16; ++i) {
                        temp6[i] = in.readByte();
                    }

                    address = com.xk72.proxy.util.AddressUtils.toInetAddress(temp6);
            }

            // The port follows the address as two big-endian bytes.
            int port = in.readUnsignedShort();
            this.dispatchConnect(session, in, out, hostname, address, port, 5);
        }
    }

    private void handleSocks4(ClientSession session, DataInputStream in, DataOutputStream out) throws ProxyException, IOException {
        InetAddress address = null;
        String hostname = null;
        // After the version byte, a SOCKS4 request holds the command, the port, a four-byte IPv4
        // address and a zero-terminated user id.
        int cmd = in.readUnsignedByte();
        if (cmd != 1) {
            throw new ProxyException("SOCKS实现只支持CONNECT命令");
        } else {
            int port = in.readUnsignedShort();
            byte[] addr = new byte[4];

            int i;
            for (i = 0; i < 4; ++i) {
                addr[i] = in.readByte();
            }

            // skip the user id
            while ((i = in.readUnsignedByte()) != 0) {
            }

            // SOCKS4a: an address of 0.0.0.x means a hostname follows
            if (addr[0] == 0 && addr[1] == 0 && addr[2] == 0 && addr[3] != 0) {
                StringBuffer sb = new StringBuffer();

                int tmp;
                while ((tmp = in.readUnsignedByte()) != 0) {
                    sb.append((char) tmp);
                }

                hostname = sb.toString();
            } else {
                address = com.xk72.proxy.util.AddressUtils.toInetAddress(addr);
            }

            this.dispatchConnect(session, in, out, hostname, address, port, 4);

        }
    }

    private void dispatchConnect(ClientSession session, DataInputStream in, DataOutputStream out, String hostname, InetAddress addr, int port, int version) throws ProxyException, IOException {

        // The upstream route is used only when chaining is enabled and the port matches; every
        // other request connects directly.
        if (this.server.chainEnabled && this.isChainedPort(port)) {
            this.connectViaUpstream(session, out, hostname, addr, port, version);
        } else {
            this.connectDirect(session, out, hostname, addr, port, version);
        }

    }

    private boolean isChainedPort(int port) {
        // When the flag is set, ports 80, 8080, 443 and 8443 match at once; otherwise the exact
        // list is checked, then the ranges.
        if (this.server.useChainForWebPorts && (port == 80 || port == 8080 || port == 443 || port == 8443)) {
            return true;
        } else {
            int[] ports;
            int count;
            int j;
            if (this.server.portList != null) {
                count = (ports = this.server.portList).length;

                for (j = 0; j < count; ++j) {
                    int s = ports[j];
                    if (s == port) {
                        return true;
                    }
                }
            }

            // portRanges holds pairs of inclusive lower and upper bounds
            if (this.server.portRanges != null) {
                // Starting at 1 and stepping by 2 checks whole pairs only, so with {8000, 8100,
                // 9000} port 8050 matches but 9000 does not.
                for (int i = 1; i < this.server.portRanges.length; i += 2) {
                    if (this.server.portRanges[i - 1] <= port && this.server.portRanges[i] >= port) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    private void connectViaUpstream(ClientSession session, DataOutputStream out, String hostname, InetAddress addr, int port, int version) throws ProxyException, IOException {
        // The success reply is sent before the upstream route is attempted, and it reports the
        // session's local address and port as the bound address.
        writeSocks5Reply(out, session.getLocalAddress(), session.getLocalPort(), version);
        com.xk72.proxy.route.HttpRouteConnector httpRouteConnector = new com.xk72.proxy.route.HttpRouteConnector(this.context, Connection.Route.SOCKS_HTTP, addr, hostname, port);
        httpRouteConnector.handle(session);
    }

    private void connectDirect(ClientSession session, DataOutputStream out, String hostname, InetAddress addr, int port, int version) {
        // No reply is written here; the SocksReplyStream is given the output and the version for
        // the connector to use.
        com.xk72.proxy.route.SocksRouteConnector connectHandler = new com.xk72.proxy.route.SocksRouteConnector(this.context, Connection.Route.SOCKS, new SocksReplyStream(this, out, version), addr, hostname, port);
        connectHandler.handle(session);
    }

    /**
     * SOCKS5 writes 5, 0, 0, then the address type chosen by address length, the address and the
     * port; an IPv4 reply is 10 bytes. Any other version writes the SOCKS4 form: 0, 90 (granted),
     * the port and the first four address bytes.
     */
    static void writeSocks5Reply(DataOutputStream out, InetAddress localaddr, int localport, int version) throws IOException {
        byte atyp;
        if (version == 5) {
            out.writeByte(5);
            out.writeByte(0);
            out.writeByte(0);
            byte[] addrbytes;
            if ((addrbytes = localaddr.getAddress()).length == 4) {
                atyp = 1;
            } else {
                if (addrbytes.length != 16) {
                    throw new IOException("不支持的本地地址字节长度: " + addrbytes.length);
                }

                atyp = 4;
            }

            out.writeByte(atyp);
            out.write(addrbytes);
            out.writeShort(localport);
        } else {
            out.writeByte(0);
            out.writeByte(90);
            out.writeShort(localport);
            out.write(localaddr.getAddress(), 0, 4);
        }

        out.flush();
    }

    /**
     * SOCKS5 rejects with code 5 (connection refused) and a zero IPv4 address and port; SOCKS4
     * uses code 91 (rejected) with a zero port and address.
     */
    static void writeRejectReply(DataOutputStream out, int version) throws IOException {
        byte atyp;
        if (version == 5) {
            out.writeByte(5);
            out.writeByte(5);
            out.writeByte(0);
            atyp = 1;
            out.writeByte(atyp);
            out.writeInt(0);
            out.writeShort(0);
        } else {
            out.writeByte(0);
            out.writeByte(91);
            out.writeShort(0);
            out.writeInt(0);
        }

        out.flush();
    }
}
