package com.xk72.charles.tools;

import com.xk72.proxy.ssl.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The local file server over TLS, with a certificate for localhost from the program's own CA.
 */
public class LocalFileSecureServer extends LocalFileServer {

    public LocalFileSecureServer(File file) throws IOException {
        super(file);
    }

    @Override
    protected ServerSocket createServerSocket() throws IOException {
        return SSLContextFactory.createForHost("localhost").getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(null));
    }
}
