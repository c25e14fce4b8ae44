package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.util.Objects;

/**
 * Names one TCP connection by its client and server ends.
 */
final class ConnectionKey {
    /**
     * Direction matters: a key with client and server swapped is a different connection.
     */
    final InetAddress clientAddress;
    final InetAddress serverAddress;
    final int clientPort;
    final int serverPort;

    ConnectionKey(InetAddress clientAddress, InetAddress serverAddress, int clientPort, int serverPort) {
        this.clientAddress = clientAddress;
        this.serverAddress = serverAddress;
        this.clientPort = clientPort;
        this.serverPort = serverPort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectionKey)) {
            return false;
        }
        ConnectionKey k = (ConnectionKey) o;
        // Ports are compared first. This key's addresses must not be null, or equals throws; a
        // null address in the other key only gives false.
        return clientPort == k.clientPort && serverPort == k.serverPort
                && clientAddress.equals(k.clientAddress) && serverAddress.equals(k.serverAddress);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal keys hash alike.
        return Objects.hash(clientAddress, serverAddress, clientPort, serverPort);
    }

    @Override
    public String toString() {
        return clientAddress.getHostAddress() + ":" + clientPort + " -> " + serverAddress.getHostAddress() + ":" + serverPort;
    }
}
