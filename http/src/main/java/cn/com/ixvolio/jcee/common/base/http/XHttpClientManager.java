package cn.com.ixvolio.jcee.common.base.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Creates the clients used by XHttpClient; every call returns a new client.
 */
public class XHttpClientManager {

    /**
     * Each DefaultHttpClient has its own connection manager, so no connections are shared between
     * calls.
     */
    public static HttpClient getDefaultHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * The https scheme uses the given port as its default and the JVM's default SSL socket
     * factory, so the normal trust store and hostname verification apply.
     */
    public static HttpClient getSSLHttpClient(int port) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        Scheme https = new Scheme("https", port, SSLSocketFactory.getSystemSocketFactory());
        // Registering under "https" replaces the client's built-in https scheme.
        httpClient.getConnectionManager().getSchemeRegistry().register(https);
        return httpClient;
    }
}
