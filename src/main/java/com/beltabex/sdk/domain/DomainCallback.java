package com.beltabex.sdk.domain;

import java.io.IOException;

import retrofit2.Response;

/**
 * 扩展的回调类，将网络请求进一步划分
 */
public interface DomainCallback<T> {

  /**
   * 成功
   */
  void success(Response<T> response);

  /**
   * 用户未授权
   */
  void unauthenticated(Response<?> response);

  /**
   * 客户端错误
   */
  void clientError(Response<?> response);

  /**
   * 服务端错误
   */
  void serverError(Response<?> response);

  /**
   * 传输错误，网络连接失败
   */
  void networkError(IOException e);

  /**
   * 未知的错误
   */
  void unexpectedError(Throwable t);
}
