/*
 * Callbacks a screen implements so a presenter can show or hide loading and report connection
 * state.
 */
package com.prideza.sdk2;

public interface ConnectionView {

    void showLoading();

    void hideLoading();

    void onConnectionStateChanged(boolean connected);
}
