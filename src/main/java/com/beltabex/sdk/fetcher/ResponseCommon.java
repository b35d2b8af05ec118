/*
 * Maps each failure outcome of a DomainCall to a message and numeric code and passes them to
 * triggerListenerError. Subclasses handle success themselves and route errors to their own
 * listener.
 */
package com.beltabex.sdk.fetcher;

import com.beltabex.sdk.domain.DomainCallback;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Retrofit网络请求适配器监听器
 */
public abstract class ResponseCommon implements DomainCallback<ResponseBody> {
    /**
     * 子类必须实现的成功时的回调函数
     */
    @Override
    public abstract void success(retrofit2.Response<ResponseBody> response);

    /**
     * 子类必须实现的事件触发错误回调方法
     */
    public abstract void triggerListenerError(String msg, int statusCode);

    /**
     * 请求验证出错回调
     */
    @Override
    public void unauthenticated(retrofit2.Response<?> response) {
        // Codes used: 401 here, 400 for client and unexpected errors, 500 for server errors, 403
        // for network errors.
        triggerListenerError("请求验证出错", 401);
    }

    /**
     * 请求错误回调
     */
    @Override
    public void clientError(retrofit2.Response<?> response) {
        triggerListenerError("请求错误", 400);
    }

    /**
     * 服务器内部错误回调
     */
    @Override
    public void serverError(retrofit2.Response<?> response) {
        triggerListenerError("服务器内部错误", 500);
    }

    /**
     * 网络连接不可用回调
     */
    @Override
    public void networkError(IOException e) {
        // 403 is also what the fetchers report when reading a response body fails.
        triggerListenerError("网络连接不可用", 403);
    }

    /**
     * 未知错误回调
     */
    @Override
    public void unexpectedError(Throwable t) {
        triggerListenerError("未知错误", 400);
    }
}
