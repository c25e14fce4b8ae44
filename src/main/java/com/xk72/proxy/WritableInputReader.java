package com.xk72.proxy;

import com.xk72.proxy.io.InputReader;
import com.xk72.proxy.io.OutputWriter;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/**
 * The two directions of one connection: what is read from it and what is written to it, with the
 * socket they run on (and the plain socket under it when TLS is layered on top). The sockets are
 * null for a connection that is no socket, e.g. a recorded stream replayed.
 */
public class WritableInputReader implements Closeable {

    public Socket socket;
    public Socket plainSocket;
    public InputReader input;
    public OutputWriter output;

    public WritableInputReader(Socket socket, Socket plainSocket, InputReader input, OutputWriter output) {
        this.socket = socket;
        this.plainSocket = plainSocket;
        this.input = input;
        this.output = output;
    }

    public InputReader getInput() {
        return input;
    }

    public OutputWriter getOutput() {
        return output;
    }

    @Override
    public void close() throws IOException {
        // Both sockets are null for a connection that is no socket, and close then does nothing.
        if (socket != null) {
            socket.close();
        }
        // The plain socket is closed on its own too, unless it is the very same object, so one
        // socket is not closed twice.
        if (plainSocket != null && plainSocket != socket) {
            plainSocket.close();
        }
    }
}
