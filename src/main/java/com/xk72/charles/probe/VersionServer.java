/*
 * Serves the version name once, as an HTTP response on the loopback interface. Constructing the
 * object binds a server socket to a system-chosen free port, and getPort reports that port. run
 * accepts one connection, writes a 200 text/plain response holding the version string, and closes
 * the server socket either way.
 */
package com.xk72.charles.probe;

import com.xk72.charles.CharlesContext;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpWriter;
import com.xk72.proxy.io.InputReader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

final class VersionServer implements Runnable {
    /**
     * Port 0 asks the system for a free port, with a backlog of 10; getByName(null) gives the
     * loopback address. Binding happens in this initializer, so the constructor throws IOException
     * if it fails.
     */
    private final ServerSocket serverSocket = new ServerSocket(0, 10, InetAddress.getByName(null));

    // Answers a single local connection with the version name, then closes the server socket
    @Override public final void run() {
        try {
            try (Socket socket = serverSocket.accept();
                 InputReader in = new InputReader(socket.getInputStream());
                 HttpWriter out = new HttpWriter(socket.getOutputStream())) {
                // Nothing is read from the request; the same response is sent to whatever
                // connects.
                HttpFields responseHeaders = new HttpFields();
                responseHeaders.setResponseStatus(200, "OK");
                responseHeaders.addField("Content-Type", "text/plain");
                responseHeaders.addField("Connection", "close");
                out.writeHeaders(responseHeaders, true);
                out.writeString(CharlesContext.getInstance().getVersionName());
                out.flush();
            } catch (IOException e) {
                Log.logger.log(Level.WARNING, e.toString(), e);
            }
        } finally {
            // Closing in finally ensures that a failed accept or write still releases the port.
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.logger.log(Level.WARNING, e.toString(), e);
            }
        }
    }

    public final int getPort() {
        return serverSocket.getLocalPort();
    }

    public VersionServer() throws IOException {
        super();
    }
}
