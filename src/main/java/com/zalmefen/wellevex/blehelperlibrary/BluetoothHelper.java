package com.zalmefen.wellevex.blehelperlibrary;

import java.util.UUID;

/**
 * Bluetooth UUID helpers.
 */
public class BluetoothHelper {

    /**
     * Puts a 16-bit assigned number on the Bluetooth base UUID, so 0x2902 gives
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static UUID sixteenBitUuid(int shortUuid) {
        return new UUID(((long) (shortUuid & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
