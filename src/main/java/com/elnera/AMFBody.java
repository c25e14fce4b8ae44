package com.elnera;

/**
 * 消息体: 目标(方法或响应路径如 "/1/onResult")、响应索引(如 "/1")和数据。
 */
public final class AMFBody {

    private String target;
    private String response;
    private Object data;

    /**
     * A null target or response is written as the text "null". toString returns the target as it
     * is, which may be null.
     */
    public AMFBody(String target, String response, Object data) {
        this.target = target;
        this.response = response;
        this.data = data;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return target;
    }
}
