/*
 * Two-outcome callback: onSuccess, or onError with a message text.
 */
package com.zalmefen.wellevex.blehelperlibrary;

public interface BlePluginCallback {
    void onSuccess();
    void onError(String errorMessage);
}
