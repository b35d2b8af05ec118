/*
 * Contract for a view that toggles a loading state and reports errors with a message and code.
 */
package com.beltabex.sdk.view;

public interface LoadingView {

    void showLoading();

    void hideLoading();

    void showError(String message, int code);
}
