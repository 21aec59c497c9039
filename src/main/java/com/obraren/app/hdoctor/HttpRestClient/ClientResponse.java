/*
 * Carries the outcome of a network request: a succeed/failed flag, the server's numeric result
 * code and its description, and the parsed payload.
 */
package com.obraren.app.hdoctor.HttpRestClient;

/**
 * 网络请求的结果：请求是否成功、服务器的结果码与描述，以及解析出的对象
 */
public class ClientResponse {
    public enum ResponseCode {
        Succeed, Failed
    }

    private ResponseCode responseCode;
    private int resultCode;
    private String resultDesc;
    /**
     * Typed as Object, so callers cast it back to whatever type they parsed into it.
     */
    private Object obj;

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
