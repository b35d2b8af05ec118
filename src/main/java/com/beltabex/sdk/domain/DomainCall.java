package com.beltabex.sdk.domain;

/**
 * <p>活动请求的抽象类
 * <p>对retrofit2.Call进行的封装
 * @see DomainCallAdapter 该 Call 通过 DomainCallAdapter 回调进网络请求流程
 * @see retrofit2.Callback 这是标准回调
 */
public interface DomainCall<T> {

  /**
   * Asynchronously send the request and notify {@code callback} of its response or failure with
   * additional functionality.
   */
  void enqueue(DomainCallback<T> callback);

  /** Cancels the request, if possible. */
  void cancel();

  /**
   * Mirrors retrofit2.Call. An executed call cannot be reused, so send a clone instead.
   */
  DomainCall<T> clone();


}
