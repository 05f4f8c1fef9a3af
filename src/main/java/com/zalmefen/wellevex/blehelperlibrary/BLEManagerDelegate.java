/*
 * Callbacks a BLE manager uses to report received bytes, disconnects and connects with metadata.
 */
package com.zalmefen.wellevex.blehelperlibrary;

public interface BLEManagerDelegate {
    void peripheralReceivedData(byte[] data);
    void peripheralDisconnected();
    void peripheralConnected(String metadata);
}
