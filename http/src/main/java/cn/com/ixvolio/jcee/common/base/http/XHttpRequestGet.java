/*
 * Turns a base URL plus parameters into a GET URL with an encoded query string. Values are stored
 * as strings when added, and getUrl rebuilds the query from the map on every call.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 *  <p>Get的参数在请求阶段已经拼接到Url上
 */
public class XHttpRequestGet extends XHttpRequest {

    public XHttpRequestGet(String url) {
        super(url);
        method = XHttpRequest.GET;
    }

    @Override
    public void setParameters(Map<String, Object> params) {
        // A null value throws NullPointerException on toString, and a repeated key replaces the
        // earlier value.
        for (String key : params.keySet()) {
            parameters.put(key, params.get(key).toString());
        }
    }

    @Override
    public void add(String key, Object value) {
        parameters.put(key, value.toString());
    }

    @Override
    public String getUrl() {
        // Keys and values are appended URL-encoded in UTF-8.
        StringBuilder buff = new StringBuilder(url);
        Map<String, String> paraMap = parameters;
        if (!paraMap.isEmpty()) {
            buff.append("?");
            for (String key : paraMap.keySet()) {
                buff.append(encode(key)).append("=").append(encode(paraMap.get(key))).append("&");
            }
            // Removes the trailing '&' left by the last pair.
            buff.deleteCharAt(buff.length() - 1);
        }
        return buff.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

}
