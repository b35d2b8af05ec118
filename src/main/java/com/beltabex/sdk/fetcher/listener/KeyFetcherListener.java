/*
 * Callback pair for a key fetch: success carries a QRCode, failure a message and code.
 */
package com.beltabex.sdk.fetcher.listener;

import com.beltabex.sdk.domain.pojo.QRCode;

public interface KeyFetcherListener {

    void onSuccess(QRCode code);

    void onError(String message, int code);
}
