/*
 * Supplies TLS sockets to Apache HttpClient from an SSLContext built with the platform's default
 * key and trust managers. Both socket-creating methods take their sockets from this context.
 */
package sw.videob.data.db;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * This class makes SSL connections whose server certificate is verified by the platform's default trust managers.
 */
public final class PlatformTrustSSLSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public PlatformTrustSSLSocketFactory(KeyStore truststore) throws UnrecoverableKeyException, KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException {
        super(truststore);

        // Null arguments select the default key managers, trust managers and random source. This
        // must run before getSocketFactory, which throws IllegalStateException on an uninitialized
        // context.
        sslContext.init(null, null, null);
    }

    @Override
    public final Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * Layers TLS over an already connected socket to host and port. When autoClose is true,
     * closing the TLS socket also closes the underlying one.
     */
    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
