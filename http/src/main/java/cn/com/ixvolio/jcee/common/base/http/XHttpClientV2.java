/*
 * Offers the same request and response API as XHttpClient, but every request goes through one
 * CloseableHttpClient per instance. That client is injected or fetched from
 * XHttpPoolingHttpClientConnectionManager on first use. Besides form posts and GETs it sends
 * multipart posts with an optional binary part. Cleanup drains the entity and aborts the request
 * rather than closing the client, so the client is reused by later calls.
 */
package cn.com.ixvolio.jcee.common.base.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 基于连接池管理器的HttpClient实现，支持Post与Get两种请求。
 */
public class XHttpClientV2 {
    /**
     * Filled once by getHttpClient and then shared by every request this instance sends.
     */
    CloseableHttpClient httpClient = null;
    /**
     * Only 200 counts: for other codes, including 204, the body is left unread and XHttpResponse
     * marks the call failed.
     */
    final int SUCCESS = HttpStatus.SC_OK;

    public XHttpClientV2() {

    }

    public XHttpClientV2(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * A POST request must be an XHttpRequestPost and any other must be an XHttpRequestGet, or the
     * cast throws ClassCastException.
     */
    public XHttpResponse execute(XHttpRequest request) throws HttpException {
        if (request.getMethod().equals(XHttpRequest.POST)) {
            return post((XHttpRequestPost) request);
        } else {
            return get((XHttpRequestGet) request);
        }
    }

    /**
     * 获得Http客户端
     */
    private CloseableHttpClient getHttpClient() {
        // Fetched lazily, so creating the instance does not touch the pool.
        if (httpClient == null) {
            httpClient = XHttpPoolingHttpClientConnectionManager.getCloseableHttpClient();
        }
        return httpClient;
    }

    /**
     * @param url
     * @param parameters       值为byte[]的参数作为二进制请求体发送
     * @param responseDataType 0 为二进制响应，1 为字符串响应
     * @throws HttpException
     */
    private XHttpResponse doPost(String url, Map parameters, int responseDataType) throws HttpException {
        HttpPost httpPost = new HttpPost(url);
        // This header stays even when a byte[] value becomes the raw body.
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        XHttpResponse xHttpResponse = null;
        HttpResponse httpResponse = null;
        HttpEntity httpResponseEntity = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Map<String, Object> paraMap = parameters;

            // The same map rules as XHttpClient.doPost apply: null becomes an empty field, a
            // String becomes a field, a byte[] becomes the raw body, and other types are dropped.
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
                    HttpEntity byteArrayEntity = new ByteArrayEntity((byte[]) value);
                    httpPost.setEntity(byteArrayEntity);
                }
            }

            // Any String or null field replaces a byte[] body set in the loop, so raw bytes go out
            // only when no such field exists.
            if (params.size() >= 1) {
                HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                httpPost.setEntity(httpEntity);
            }

            httpResponse = getHttpClient().execute(httpPost);

            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            // A responseDataType other than BINARY or STRING returns a success with both bodies
            // null.
            if (status == SUCCESS) {
                httpResponseEntity = httpResponse.getEntity();
                if (responseDataType == XHttpRequest.BINARY) {
                    xHttpResponse.setBinaryResponse(EntityUtils.toByteArray(httpResponseEntity));
                } else if (responseDataType == XHttpRequest.STRING) {
                    xHttpResponse.setResponse(EntityUtils.toString(httpResponseEntity));
                }
            }
        } catch (Exception ex) {
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            //针对可能抛出的异常清空连接
            if (null != httpResponse) {
                // For non-200 statuses httpResponseEntity is still null, so nothing is drained and
                // abort drops the connection instead.
                EntityUtils.consumeQuietly(httpResponseEntity);
                httpPost.abort();
            }

        }
        return xHttpResponse;
    }

    public XHttpResponse post(String url, Map parameters) throws HttpException {
        return doPost(url, parameters, XHttpRequest.STRING);
    }

    public XHttpResponse post(String url, Map parameters, int responseDataType) throws HttpException {
        return doPost(url, parameters, responseDataType);
    }

    /**
     * Builds a multipart body in which each non-null String value becomes a UTF-8 text/plain part
     * and other value types, byte[] included, are skipped. A non-null fileParameterBinary is added
     * as a binary part named fileParameterName. The body is built before the try, so a null
     * paraMap throws NullPointerException unwrapped.
     */
    public XHttpResponse post(String url, Map<String, Object> paraMap, String fileParameterName, byte[] fileParameterBinary, int responseDataType) throws HttpException {
        HttpPost httpPost = new HttpPost(url);
        XHttpResponse xHttpResponse = null;
        HttpResponse httpResponse = null;
        HttpEntity httpResponseEntity = null;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Consts.UTF_8);
        // BROWSER_COMPATIBLE mode writes part headers the way browsers do for form uploads.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        StringBody content = null;
        for (String key : paraMap.keySet()) {
            Object value = paraMap.get(key);
            if (null == value) {
                continue;
            }
            if (value instanceof String) {
                content = new StringBody((String) value, ContentType.create("text/plain", Consts.UTF_8));
                builder.addPart(key, content);

            }
        }
        if (null != fileParameterBinary) {
            builder.addBinaryBody(fileParameterName, fileParameterBinary);
        }

        httpPost.setEntity(builder.build());
        try {
            httpResponse = getHttpClient().execute(httpPost);
            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            if (status == SUCCESS) {
                httpResponseEntity = httpResponse.getEntity();
                // Every responseDataType other than BINARY is read as text here, whereas doPost
                // needs exactly STRING.
                if (responseDataType == XHttpRequest.BINARY) {
                    xHttpResponse.setBinaryResponse(EntityUtils.toByteArray(httpResponseEntity));
                } else {
                    xHttpResponse.setResponse(EntityUtils.toString(httpResponseEntity));
                }
            }

        } catch (Exception ex) {
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            //针对可能抛出的异常清空连接
            if (null != httpResponse) {
                EntityUtils.consumeQuietly(httpResponseEntity);
                httpPost.abort();
            }
        }
        return xHttpResponse;
    }

    public XHttpResponse post(XHttpRequestPost postRequest) throws HttpException {

        return doPost(postRequest.getUrl(), postRequest.getParameters(), postRequest.getRequestDataType());

    }

    /**
     * The URL already includes the parameters encoded by XHttpRequestGet.getUrl.
     */
    public XHttpResponse get(XHttpRequestGet getRequest) throws HttpException {
        HttpResponse httpResponse = null;
        HttpGet httpGet = new HttpGet(getRequest.getUrl());
        XHttpResponse xHttpResponse = null;
        HttpEntity httpEntity = null;
        try {
            httpResponse = getHttpClient().execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            if (status == SUCCESS) {
                httpEntity = httpResponse.getEntity();
                xHttpResponse.setResponse(EntityUtils.toString(httpEntity));
            }
        } catch (Exception ex) {
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            //针对可能抛出的异常清空连接
            if (null != httpResponse) {
                EntityUtils.consumeQuietly(httpEntity);
            }
            // Abort also runs when execute threw, so a request that failed partway is torn down
            // too.
            httpGet.abort();
        }
        return xHttpResponse;
    }


    public XHttpResponse get(String url, Map parameters) throws HttpException {
        return doGet(url, parameters);
    }

    /**
     * Unlike XHttpClient.doGet this method is not synchronized and accepts null parameters,
     * sending the bare URL; each map value must still be non-null.
     */
    private XHttpResponse doGet(String url, Map parameters) throws HttpException {
        HttpResponse httpResponse = null;

        XHttpRequestGet requestGet = new XHttpRequestGet(url);
        if (null != parameters) {
            requestGet.setParameters(parameters);
        }
        HttpGet httpGet = new HttpGet(requestGet.getUrl());
        XHttpResponse xHttpResponse = null;
        HttpEntity httpEntity = null;
        try {
            httpResponse = getHttpClient().execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            xHttpResponse = new XHttpResponse(status);
            if (SUCCESS == status) {
                httpEntity = httpResponse.getEntity();
                xHttpResponse.setResponse(EntityUtils.toString(httpEntity));
            }
        } catch (Exception ex) {
            throw new HttpException("Http 请求异常：" + ex.getMessage(), ex);
        } finally {
            //针对可能抛出的异常清空连接
            if (null != httpEntity) {
                EntityUtils.consumeQuietly(httpEntity);
            }
            httpGet.abort();
        }
        return xHttpResponse;
    }
}
