package com.xk72.proxy;

import com.xk72.proxy.io.InputReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The client side of one proxied connection: its socket, and the streams read and written.
 */
public class ClientSession {
    private final Socket socket;
    private final InputReader input;
    private final OutputStream output;
    /**
     * Null until setConnection is called, since it is not set by either constructor.
     */
    private Connection connection;

    public ClientSession(Socket socket) throws IOException {
        this(socket, socket.getInputStream(), socket.getOutputStream());
    }

    public ClientSession(Socket socket, InputStream in, OutputStream out) {
        this.socket = socket;
        // A stream that is already an InputReader is used directly, so reads go through that one
        // reader instead of a second wrapper around it.
        this.input = in instanceof InputReader ? (InputReader) in : new InputReader(in);
        this.output = out;
    }

    public final Socket getSocket() {
        return socket;
    }

    public final Connection getConnection() {
        return connection;
    }

    public final void setConnection(Connection connection) {
        this.connection = connection;
    }

    public final InputReader getInput() {
        return input;
    }

    /**
     * Returns the same object as getInput, typed as a plain InputStream.
     */
    public final InputStream getInputStream() {
        return input;
    }

    public final OutputStream getOutputStream() {
        return output;
    }

    public final InetAddress getClientAddress() {
        return socket.getInetAddress();
    }

    public final int getClientPort() {
        return socket.getPort();
    }

    public final InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public final int getLocalPort() {
        return socket.getLocalPort();
    }
}
