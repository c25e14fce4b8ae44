package com.xk72.charles.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves one file to one HTTP request on a loopback port: Map Local points the request's remote
 * address here, so the proxy receives the file as the response.
 */
public class FileDataSource implements Runnable {
    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.FileDataSource");
    private static final int TIMEOUT = 60000;

    private final File file;
    private final ServerSocket serverSocket;

    public FileDataSource(File file) throws IOException {
        this.file = file;
        this.serverSocket = createServerSocket();
        // Port 0 lets the system choose a free port, which getPort reports. A backlog of 1 is
        // enough, since only one connection is served.
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        // accept gives up after 60 seconds (60000 ms) if no connection arrives. That failure is
        // logged in run.
        serverSocket.setSoTimeout(TIMEOUT);
    }

    protected ServerSocket createServerSocket() throws IOException {
        return new ServerSocket();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        // Both sockets close once the single request is answered, so each instance serves exactly
        // once.
        try (ServerSocket ss = serverSocket; Socket socket = ss.accept()) {
            socket.setSoTimeout(TIMEOUT);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            long contentLength = 0;
            String line;
            // Headers end at the first empty line or at end of stream. Only Content-Length is
            // read, and a later one overrides an earlier one.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                    contentLength = Long.parseLong(line.substring(15).trim());
                }
            }
            // The request body is consumed before replying. If the body is shorter than declared,
            // an EOFException is thrown and logged below.
            in.skipNBytes(contentLength);

            String type = URLConnection.guessContentTypeFromName(file.getName());
            // Content-Length is the file's size read before the copy starts.
            String head = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            // A HEAD request gets headers only. A missing request line is answered with the body,
            // as for GET.
            if (requestLine == null || !requestLine.startsWith("HEAD ")) {
                Files.copy(file.toPath(), out);
            }
            out.flush();
        } catch (IOException | NumberFormatException e) {
            // A malformed Content-Length or any I/O failure is only logged. Nothing is reported
            // back to the caller of run.
            LOGGER.log(Level.WARNING, "本地映射: 无法送达 " + file + ": " + e, e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // Returns null only at end of stream with nothing read, so a last line without a newline
        // is still returned. Carriage returns are dropped wherever they appear.
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }
}
