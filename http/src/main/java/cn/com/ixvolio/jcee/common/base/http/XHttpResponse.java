/*
 * Holds the outcome of one request: success only for status 200, otherwise the status kept as a
 * string error code. The clients fill the text or binary body only on success, so after a failure
 * both body getters return null.
 */
package cn.com.ixvolio.jcee.common.base.http;

import org.apache.http.HttpStatus;

/**
 *  Response返回需要根据发出的Get或Post参数具体类型来决定是否设置为String类型还是二进制类型。
 */
public class XHttpResponse {
    private String errorCode;
    private String response;
    private byte[] binaryResponse;

    private boolean success = false;

    /**
     * A status of 404 gives isFailed true and getErrorCode "404"; a status of 200 leaves errorCode
     * null.
     */
    protected XHttpResponse(int status) {
        if (status == HttpStatus.SC_OK) {
            success = true;
        } else {
            this.errorCode = String.valueOf(status);
        }
    }

    public boolean isFailed() {
        return !success;
    }

    public String getStringResponse() {
        return response;
    }

    public byte[] getBinaryResponse() {
        return binaryResponse;
    }

    public String getErrorCode() {
        return errorCode;
    }

    protected void setBinaryResponse(byte[] binaryResponse) {
        this.binaryResponse = binaryResponse;
    }

    protected void setResponse(String response) {
        this.response = response;
    }
}
