/*
 * Sends form-encoded POST, JSON POST and GET requests through Apache HttpClient and wraps each
 * outcome in an XHttpResponse. execute dispatches on the request's method string to post or get.
 * The post overloads route into doPost, and get(String, Map) routes into doGet, which builds the
 * query string through XHttpRequestGet. Form posts and GETs ask XHttpClientManager for a client on
 * each call, while jsonPost stores one in the httpClient field and reuses it on later calls. The
 * body is read only for status 200, and failures during sending or reading become an
 * HttpException.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class XHttpClient {
    /**
     * Set by the one-argument constructor or on the first jsonPost call. Only jsonPost reads it;
     * the other request methods use local clients from XHttpClientManager.
     */
    HttpClient httpClient = null;

    public XHttpClient() {

    }

    public XHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * A request whose method is POST must be an XHttpRequestPost and any other must be an
     * XHttpRequestGet, otherwise the cast throws ClassCastException outside any HttpException
     * wrapping.
     */
    public XHttpResponse execute(XHttpRequest request) throws HttpException {
        if (request.getMethod().equals(XHttpRequest.POST)) {
            return post((XHttpRequestPost) request);
        } else {
            return get((XHttpRequestGet) request);
        }
    }

    /**
     * The cast means the manager's default client must be a DefaultHttpClient, since
     * setCookieStore is reached only through that type.
     */
    private XHttpResponse doPost(String url, Map parameters, int responseDataType) throws HttpException {
        DefaultHttpClient httpClient = (DefaultHttpClient) XHttpClientManager.getDefaultHttpClient();
        httpClient.getParams().
                setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        // Replacing the cookie store per call means cookies received by earlier requests on this
        // client are not sent.
        httpClient.setCookieStore(new BasicCookieStore());
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        XHttpResponse xHttpResponse = null;
        HttpResponse httpResponse = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Map<String, Object> paraMap = parameters;
            // A null value becomes an empty field, a String becomes a field, a byte[] becomes the
            // raw body, and other types are skipped; for example {a:null, b:"x"} is sent as
            // a=&b=x.
            for (String key : paraMap.keySet()) {
                Object value = paraMap.get(key);
                if (null == value) {
                    params.add(new BasicNameValuePair(key, ""));
                    continue;
                }
                if (value instanceof String) {
                    params.add(new BasicNameValuePair(key, (String) value));
                    continue;
                } else if (value instanceof byte[]) {
                    // With several byte[] values, the last one iterated replaces the earlier ones.
                    HttpEntity byteArrayEntity = new ByteArrayEntity((byte[]) value);
                    httpPost.setEntity(byteArrayEntity);
                }
            }
            // The form entity is set after the loop, so any String or null field replaces a byte[]
            // body; {file: bytes, id: "7"} sends only id=7.
            if (params.size() >= 1) {
                HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                httpPost.setEntity(httpEntity);
            }
            httpResponse = httpClient.execute(httpPost);
            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            // Other statuses return a response holding only the error code. A responseDataType
            // other than BINARY or STRING leaves both bodies unset.
            if (status == HttpStatus.SC_OK) {
                HttpEntity responseEntity = httpResponse.getEntity();
                if (responseDataType == XHttpRequest.BINARY) {
                    xHttpResponse.setBinaryResponse(EntityUtils.toByteArray(responseEntity));
                    responseEntity = null;
                } else if (responseDataType == XHttpRequest.STRING) {
                    xHttpResponse.setResponse(EntityUtils.toString(responseEntity));
                }
            }
        } catch (Exception ex) {
            // Encoding, execution and reading errors all arrive here and keep the original
            // exception as the cause.
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            // Cleanup runs only when a response arrived: it drains the entity, aborts the request
            // and then closes the client fetched at the top of this method.
            if (null != httpResponse) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                httpPost.abort();
                httpClient.close();

            }
        }
        return xHttpResponse;
    }

    /**
     * Posts jsonParam as a UTF-8 body and returns the text body on 200. Without an injected
     * client, the first call chooses one from this URL: https gets an SSL client for the URL's
     * port (443 when absent), and anything else gets the default client. Later calls reuse the
     * stored client even for a different URL.
     */
    public XHttpResponse jsonPost(String url, String jsonParam) throws HttpException {
        HttpResponse httpResponse = null;
        if (httpClient == null) {
            URLParser parser = new URLParser(url);
            int port = parser.getPort();
            // getScheme returns null for a URL without a scheme, which makes this line throw
            // NullPointerException outside the try, unwrapped.
            if (parser.getScheme().equalsIgnoreCase("https")) {

                httpClient = XHttpClientManager.getSSLHttpClient(port);
            } else {
                httpClient = XHttpClientManager.getDefaultHttpClient();
            }

        }
        httpClient.getParams().
                setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");

        HttpPost httpPost = new HttpPost(url);

        XHttpResponse xHttpResponse = null;
        try {
            // The charset argument decides how the JSON text becomes bytes. setContentType below
            // replaces the entity's text/plain content type with application/json.
            StringEntity entity = new StringEntity(jsonParam, "utf-8");//解决中文乱码问题
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            httpResponse = httpClient.execute(httpPost);
            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            if (status == HttpStatus.SC_OK) {
                HttpEntity responseEntity = httpResponse.getEntity();
                xHttpResponse.setResponse(EntityUtils.toString(responseEntity));
            }
        } catch (Exception ex) {
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            // Only the entity is drained here; the stored client is neither aborted nor closed, so
            // it stays usable for the next jsonPost.
            if (null != httpResponse) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
        return xHttpResponse;
    }

    /**
     * Reads the reply as text.
     */
    public XHttpResponse post(String url, Map parameters) throws HttpException {
        return doPost(url, parameters, XHttpRequest.STRING);
    }

    public XHttpResponse post(String url, Map parameters, int responseDataType) throws HttpException {
        return doPost(url, parameters, responseDataType);
    }

    /**
     * The request's requestDataType is passed as the response data type, so it decides whether the
     * reply is read as bytes or text.
     */
    public XHttpResponse post(XHttpRequestPost postRequest) throws HttpException {

        return doPost(postRequest.getUrl(), postRequest.getParameters(), postRequest.getRequestDataType());

    }

    /**
     * The URL already carries the query string built by XHttpRequestGet.getUrl, and a 200 body is
     * always read as text.
     */
    public XHttpResponse get(XHttpRequestGet getRequest) throws HttpException {
        HttpResponse httpResponse = null;
        HttpClient httpClient = XHttpClientManager.getDefaultHttpClient();
        HttpGet httpGet = new HttpGet(getRequest.getUrl());
        XHttpResponse xHttpResponse = null;
        try {
            httpResponse = httpClient.execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            if (status == HttpStatus.SC_OK) {
                HttpEntity responseEntity = httpResponse.getEntity();
                xHttpResponse.setResponse(EntityUtils.toString(responseEntity));
                responseEntity = null;
            }
        } catch (Exception ex) {
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            if (null != httpResponse) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
        return xHttpResponse;
    }


    public XHttpResponse get(String url, Map parameters) throws HttpException {
        return doGet(url, parameters);
    }

    /**
     * Synchronized on this instance, so concurrent doGet calls through one XHttpClient run one at
     * a time. parameters and each of its values must be non-null, because setParameters iterates
     * the map and calls toString outside the try.
     */
    private synchronized XHttpResponse doGet(String url, Map parameters) throws HttpException {
        HttpResponse httpResponse = null;
        HttpClient httpClient = XHttpClientManager.getDefaultHttpClient();
        XHttpRequestGet requestGet = new XHttpRequestGet(url);
        requestGet.setParameters(parameters);

        HttpGet httpGet = new HttpGet(requestGet.getUrl());

        XHttpResponse xHttpResponse = null;
        HttpEntity httpEntity = null;
        try {
            httpResponse = httpClient.execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            if (status == HttpStatus.SC_OK) {
                httpEntity = httpResponse.getEntity();
                xHttpResponse.setResponse(EntityUtils.toString(httpEntity));
            }
        } catch (Exception ex) {
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            // The entity is consumed whatever the status, which releases the connection.
            if (null != httpResponse) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
        return xHttpResponse;
    }
}
