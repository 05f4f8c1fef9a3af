package com.zalmefen.wellevex.blehelperlibrary;

import android.bluetooth.BluetoothAdapter;

import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;

/**
 * Connects to a device by its address, for ScanBleUtility's legacy scan callback.
 */
public class BluetoothLeService {
    private final BluetoothAdapter mBluetoothAdapter;
    private final BleManager mBleManager;

    public BluetoothLeService(BluetoothAdapter adapter, BleManager bleManager) {
        mBluetoothAdapter = adapter;
        mBleManager = bleManager;
    }

    /**
     * Returns false when there is no adapter or no address; otherwise the connection is started.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        mBleManager.connect(mBluetoothAdapter.getRemoteDevice(address));
        return true;
    }
}
