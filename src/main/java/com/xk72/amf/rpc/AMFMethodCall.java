package com.xk72.amf.rpc;

/**
 * 一次远程调用: 请求目标和数据, 以及配对的响应目标和响应数据。
 */
public class AMFMethodCall {

    private String target;
    private Object data;
    private String responseTarget;
    private Object response;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getResponseTarget() {
        return responseTarget;
    }

    public void setResponseTarget(String responseTarget) {
        this.responseTarget = responseTarget;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return target;
    }
}
