package com.zalmefen.wellevex.blehelperlibrary.blemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Adds MPiD session and UART data events to the base callbacks. onFactoryKeyReceived carries no
 * device, so implementers that need one must remember it from an earlier connection callback.
 */
public interface MpidStyleBLEManagerCallbacks extends BleManagerCallbacks {

    /**
     * Called when the manufacturing token has been received from the firmware.
     *
     * @param manufacturerTokenBytes - manufacturing token bytes
     */
    void onFactoryKeyReceived(final byte[] manufacturerTokenBytes);

    /**
     * Callback triggered when uart data has been received
     *
     * @param packetBytes received uart bytes
     */
    void onUartDataReceived(final BluetoothDevice device, final byte[] packetBytes);

    /**
     * Called when a new value has been sent to UART characteristic
     *
     * @param packetBytes - the packet that has been sent
     */
    void onUartDataSent(final BluetoothDevice device, final byte[] packetBytes);
    /**
     * Triggered when a data is received (BLE notification)
     *
     * @param success where the receive data is successful or not
     */
    public void onDataReceived(boolean success);
    /**
     * Triggered when a data is sent
     *
     * @param success when the data is sent successfully or not
     */
    public void onDataSent(boolean success);
    /**
     * Called when an MPiD session has been initialized.
     */
    void onSessionInitialized(final BluetoothDevice device);

}
