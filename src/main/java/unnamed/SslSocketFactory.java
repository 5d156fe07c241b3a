/*
 * Plugs TLS into an HttpClient scheme: plain connects go through connectSocket, sockets over an
 * existing connection through the four-argument createSocket, and both end in verify, which
 * completes the handshake and then checks the certificate's host name.
 */
package unnamed;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The https socket factory that the app registers for its server: the server's certificate is
 * checked against the system's trust store, and its name against the host.
 */
public class SslSocketFactory implements LayeredSocketFactory
{
    private final SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket() throws IOException
    {
        return mFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException
    {
        Socket socket = sock != null ? sock : createSocket();
        // Binds only when a local address or port is requested; a negative port becomes 0, meaning
        // any free port.
        if (localAddress != null || localPort > 0)
        {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // The read timeout is set before connecting so the handshake in verify is bounded by it
        // too.
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        try
        {
            socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        }
        catch (SocketTimeoutException e)
        {
            // HttpClient treats ConnectTimeoutException as a connect timeout, distinct from a read
            // timeout.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        // The cast holds for sockets from this factory; a plain socket passed in as sock would
        // throw ClassCastException.
        return verify((SSLSocket) socket, host);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return verify((SSLSocket) mFactory.createSocket(socket, host, port, autoClose), host);
    }

    @Override
    public boolean isSecure(Socket sock)
    {
        return sock instanceof SSLSocket;
    }

    private static Socket verify(SSLSocket socket, String host) throws IOException
    {
        // SSLSocket checks the certificate chain during the handshake but not the host name, so
        // the handshake must finish before the session can be checked.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
        {
            socket.close();
            throw new SSLPeerUnverifiedException("The certificate is not for " + host);
        }
        return socket;
    }
}
