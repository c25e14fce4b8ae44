package com.xk72.charles.tools;

import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/** A FileDataSource for https requests: the proxy speaks TLS to it, with a certificate of the root CA. */
public class SecureFileDataSource extends FileDataSource {

    public SecureFileDataSource(File file) throws IOException {
        super(file);
    }

    @Override
    protected ServerSocket createServerSocket() throws IOException {
        // Called from the FileDataSource constructor, so it must not use fields of this subclass.
        // The returned socket is unbound; the superclass binds it to loopback.
        return SSLContextFactory.createServerContext("localhost").getServerSocketFactory().createServerSocket();
    }
}
