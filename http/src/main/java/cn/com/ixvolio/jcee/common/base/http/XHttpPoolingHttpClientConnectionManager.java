package cn.com.ixvolio.jcee.common.base.http;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates the clients used by XHttpClientV2; every call returns a new client with its own pool of
 * the default sizes.
 */
public class XHttpPoolingHttpClientConnectionManager {

    /**
     * The caller owns the returned client; closing it also shuts down the pool built here, so each
     * client should be closed when done.
     */
    public static CloseableHttpClient getCloseableHttpClient() {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }
}
