/*
 * Pulls the scheme, port and decoded query out of a URL string with java.net.URI. jsonPost uses
 * the scheme and port to choose between an SSL client and the default client.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.net.URI;

public class URLParser {
    private String scheme;
    private int port;
    private String query;

    public URLParser(String url) {
        // URI.create throws IllegalArgumentException for a malformed string.
        URI uri = URI.create(url);
        this.scheme = uri.getScheme();
        port = uri.getPort();
        port = port == -1 ? 443 : port;
        query = uri.getQuery();
    }

    public String getScheme() {
        return scheme;
    }

    public int getPort() {
        return port;
    }
    public String getQuery() {
        return query;
    }
}
