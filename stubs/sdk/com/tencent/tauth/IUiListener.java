/*
 * Stand-in for the QQ open SDK's IUiListener: hears how a QQ screen ended.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** response: the JSONObject the QQ screen answered. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
