/*
 * Keeps POST parameters with their original value types, so the clients can tell text fields from
 * byte[] bodies. The URL is returned unchanged.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class XHttpRequestPost extends XHttpRequest {

    public XHttpRequestPost(String url) {
        super(url);
        method=XHttpRequest.POST;
    }

    @Override
    public void setParameters(Map params) {
        Set keySet = params.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            Object key = it.next();
            // Keys are converted with toString, but values are kept as they are, including null
            // and byte[], which doPost turns into an empty field and a raw body.
            parameters.put(key.toString(), params.get(key));
        }
    }

    @Override
    public void add(String key, Object value) {
        parameters.put(key, value);
    }

    @Override
    public String getUrl() {
        return url;
    }
}
