/*
 * Socket factory for an HTTPS connection to the payment servers: it validates the server's
 * certificate chain with the platform's default trust (TrustManagerFactory default algorithm and
 * default trust store) and hands out the sockets of that TLS context.
 */
package es.lorlavan.paysys.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Wraps one TLS socket factory that is built once in the constructor. Every override hands its
 * call to that factory unchanged, so the cipher suites and sockets it gives are exactly those of
 * the context set up below.
 */
public class SSLSocketFactoryValidate extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    public SSLSocketFactoryValidate(HttpsURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {
        // The trust managers come from the platform's default TrustManagerFactory algorithm. The
        // connection argument is read only to name its host in the error message below.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            // null selects the platform's default trust store
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            // KeyStoreException is not in the constructor's throws clause, so it is rethrown as
            // KeyManagementException with the cause kept.
            throw new KeyManagementException("Trust store not available for " + connection.getURL().getHost(), e);
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source leave both to the installed providers'
        // defaults; only the trust managers are chosen here.
        context.init(null, tmf.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // The returned socket is not connected yet; the caller must connect it.
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
