/*
 * Wraps the socket factory of a TLS context so that every SSL socket it hands out has a fixed list
 * of enabled protocols. Cipher suite queries pass straight to the wrapped factory. Each of the
 * five createSocket overloads delegates and then applies the same protocol restriction, so callers
 * get the delegate's sockets with only the protocol list changed.
 */
package nl.galtatia.iddoc.connector.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This SSLSocketFactory delegates socket creation to the socket factory of a TLS context and
 * restricts the enabled protocols of every created SSL socket to TLSv1.1 and TLSv1.2.
 */
class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    /**
     * Null key managers, trust managers and random source give the platform's default trust store,
     * which is used when no pinning is set up.
     */
    TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    /**
     * Uses whatever trust managers the context was initialised with, such as the pinned ones from
     * HttpRequest.setupPinning.
     */
    TlsSocketFactory(SSLContext context) {
        this.delegate = context.getSocketFactory();
    }

    /**
     * Non-SSL sockets pass through unchanged. For SSL sockets the list replaces the enabled
     * protocols, so TLSv1.0 and TLSv1.3 stay off even when supported.
     */
    private Socket enableModernTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }

        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return this.enableModernTls(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return this.enableModernTls(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return this.enableModernTls(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return this.enableModernTls(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return this.enableModernTls(this.delegate.createSocket(address, port, localAddress, localPort));
    }
}
