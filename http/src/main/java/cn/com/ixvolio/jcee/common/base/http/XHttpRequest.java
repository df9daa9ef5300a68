/*
 * Base of the request objects that XHttpClient and XHttpClientV2 consume. It holds the target URL,
 * a parameter map, the method string and a data-type flag. Subclasses fix the method in their
 * constructors and decide how parameters are stored and how the final URL is built.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.util.HashMap;
import java.util.Map;

/**
 *  Http 请求
 */
public abstract class XHttpRequest {
    public static final String POST = "post";
    public static final String GET = "get";
    /**
     * The clients pass these as responseDataType to decide how a 200 body is read.
     */
    public static final int BINARY = 0;
    public static final int STRING = 1;
    protected String url;
    protected Map parameters;
    protected String method;
    /**
     * Defaults to STRING; post(XHttpRequestPost) hands it to doPost as the response type.
     */
    private int requestDataType = STRING;

    /**
     * Being private, it forces subclasses through the URL constructor, so parameters always starts
     * as an empty map.
     */
    private XHttpRequest() {

    }

    public XHttpRequest(String url) {
        this.url = url;
        this.parameters = new HashMap();
    }

    public abstract String getUrl();

    public abstract void setParameters(Map<String, Object> params);

    /**
     * 添加一个参数
     *
     * @param key
     * @param value
     */
    public abstract void add(String key, Object value);

    public Map getParameters() {
        return parameters;
    }

    public String getMethod() {
        return method;
    }

    public int getRequestDataType() {
        return requestDataType;
    }

    public void setRequestDataType(int requestDataType) {
        this.requestDataType = requestDataType;
    }
}
