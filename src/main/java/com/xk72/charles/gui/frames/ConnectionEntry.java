package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One client connection in the Active Connections table (a linked list of the open ones). */
final class ConnectionEntry {
    final Connection connection;
    int index;
    ConnectionEntry next;
    ConnectionEntry previous;
    boolean active = true;
    final List<RemoteEndpoint> endpoints = new ArrayList<>();
    final Date startTime = new Date();
    Date endTime;
    int processedCount;
    int activeCount;
    final String origin;

    ConnectionEntry(Connection connection, int index) {
        this.connection = connection;
        this.index = index;
        Socket socket = connection.getSocket();
        this.origin = socket != null && socket.getInetAddress() != null ? socket.getInetAddress().getHostAddress() + ":" + socket.getPort() : null;
    }
}
