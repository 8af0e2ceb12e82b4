/*
 * Wraps the platform's default TLS socket factory so that every socket it returns, from any of the
 * six createSocket overloads, has its enabled protocols narrowed to TLSv1.1 and TLSv1.2 before the
 * caller gets it. Cipher-suite queries pass straight through to the wrapped factory, and
 * getInstance keeps one shared factory for reuse.
 */
package com.raltalin.music;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that enables TLSv1.1 and TLSv1.2 on every socket it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Set by the first getInstance call and returned unchanged on every later call.
     */
    private static TlsSocketFactory instance;
    private final SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Passing null key managers, trust managers and random source to init makes the context
        // use the platform defaults for each.
        final SSLContext context = SSLContext.getInstance("TLS");
        // Use the system default trust store; no custom keys, no custom TrustManager.
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    /**
     * Sockets that are not SSLSocket pass through untouched. setEnabledProtocols throws
     * IllegalArgumentException if the provider does not support either of the two names.
     */
    private Socket enableTls(final Socket socket) {
        if (socket instanceof SSLSocket) {
            // Enable only TLSv1.1 and TLSv1.2.
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    public static TlsSocketFactory getInstance() throws KeyManagementException, NoSuchAlgorithmException {
        if (instance != null) {
            return instance;
        }
        instance = new TlsSocketFactory();
        return instance;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port,
                               final boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s, and autoClose decides whether closing
        // the returned socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port,
                               final InetAddress localHost, final int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
                               final InetAddress localAddress, final int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, so its protocols are narrowed before any handshake can
        // begin.
        return enableTls(delegate.createSocket());
    }
}
