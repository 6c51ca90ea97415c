/*
 * Stand-in for the QQ open SDK's UiError: why a QQ screen failed.
 */
package com.tencent.tauth;

public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
