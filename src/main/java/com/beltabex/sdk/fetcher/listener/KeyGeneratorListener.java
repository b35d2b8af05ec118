/*
 * Callback pair for key generation: success delivers the key as a string, failure a message and
 * code.
 */
package com.beltabex.sdk.fetcher.listener;

public interface KeyGeneratorListener {

    void onSuccess(String key);

    void onError(String message, int code);
}
