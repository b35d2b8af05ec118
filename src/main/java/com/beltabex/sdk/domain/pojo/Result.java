/*
 * The server's own status, separate from the HTTP status, along with its message and a payload
 * that may be null, as in a cancel reply.
 */
package com.beltabex.sdk.domain.pojo;

/**
 * 服务端返回的数据包：{"status":..,"info":..,"data":..}
 */
public class Result<T> {
    private int status;
    private String info;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public T getData() {
        return data;
    }
}
