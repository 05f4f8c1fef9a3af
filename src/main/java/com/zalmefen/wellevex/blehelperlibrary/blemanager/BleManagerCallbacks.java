package com.zalmefen.wellevex.blehelperlibrary.blemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks for {@link BleManager} class.
 */
public interface BleManagerCallbacks {

    /**
     * Called when user turned Bluetooth on.
     */
    void onBluetoothEnabled();

    /**
     * Called when user turned Bluetooth off.
     */
    void onBluetoothDisabled();

    /**
     * Callback reporting that a connection to the device is being established.
     *
     * @param device the device that is connecting.
     */
    void onDeviceConnecting(final BluetoothDevice device);

    /**
     * Callback reporting a connection to the device.
     *
     * @param device the device that got connected.
     */
    void onDeviceConnected(final BluetoothDevice device);

    /**
     * Called when the device is being disconnected.
     *
     * @param device the device that's being disconnecting.
     */
    void onDeviceDisconnecting(final BluetoothDevice device);

    /**
     * Callback reporting a disconnection from device.
     *
     * @param device the device that got disconnected.
     */
    void onDeviceDisconnected(final BluetoothDevice device);

    /**
     * Callback reporting a linkloss alert from device.
     *
     * @param device the device that got which link is loss.
     */
    void onLinklossOccur(final BluetoothDevice device);

    /**
     * Callback called whenever the given device does not have the required services.
     *
     * @param device the device to be checked.
     */
    void onDeviceNotSupported(final BluetoothDevice device);

    /**
     * Callback called whenever the services were discovered on a given device.
     *
     * @param device               the device which class was created for.
     * @param optionalServicesFound <code>true</code> is any of the optional services UUIDs have been found.
     */
    void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound);

    /**
     * Callback called when the services and UUIDs were successfully discovered.
     *
     * @param device the device which class was created for.
     */
    void onDeviceReady(final BluetoothDevice device);

    /**
     * Called when a new value of battery level has been received.
     *
     * @param device the target device used with the manager instance
     * @param value  the battery level [%].
     */
    void onBatteryValueReceived(final BluetoothDevice device, final int value);

    /**
     * Callback indicating the bond state has changed to {@link BluetoothDevice#BOND_BONDING}.
     *
     * @param device the target device used with the manager instance.
     */
    void onBondingRequired(final BluetoothDevice device);

    /**
     * Callback indicating the bond state has changed to {@link BluetoothDevice#BOND_BONDED}.
     *
     * @param device the target device used with the manager instance.
     */
    void onBonded(final BluetoothDevice device);

    /**
     * Callback reporting an error received by the manager.
     *
     * @param device    the target device used with the manager instance.
     * @param message   the error message.
     * @param errorCode the status code.
     */
    void onError(final BluetoothDevice device, final String message, final int errorCode);


    /**
     * Indicates whether the battery level notifications should be enabled.
     *
     * @param device the target device used with the manager instance.
     * @return true if you want to enable battery level notifications.
     */
    boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device);
}
