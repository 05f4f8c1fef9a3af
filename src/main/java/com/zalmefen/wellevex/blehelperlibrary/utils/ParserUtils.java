package com.zalmefen.wellevex.blehelperlibrary.utils;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Bytes and characteristic values as readable hex for the logs.
 */
public class ParserUtils {

    public static String parse(final byte[] data) {
        return com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils.parse(data);
    }

    public static String parse(final BluetoothGattCharacteristic characteristic) {
        return parse(characteristic.getValue());
    }
}
