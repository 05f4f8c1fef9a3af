package com.zalmefen.wellevex.blehelperlibrary.generic;

/**
 * What the MPiD service and the callbacks manager need of a device manager, whatever the device
 * type.
 */
public interface SharedBleManager {

    /**
     * Sends (encrypted) data to the device's data or TX characteristic.
     */
    void send_uart_data(byte[] data);

    /**
     * Sends the app's public key and salt to the session characteristic.
     */
    void send_session_data_uart(byte[] data);

    void read_characteristic(String uuid);

    void write_characteristic(byte[] data, String uuid);

    void enable_data_notifications(boolean enable);

    /**
     * @return true if the connected device has the MPiD characteristics
     */
    boolean isMpidEnabled();
}
