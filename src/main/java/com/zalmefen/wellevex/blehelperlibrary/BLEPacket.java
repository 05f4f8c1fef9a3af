/*
 * Pairs raw bytes with a UUID; the references are final, but the array is stored as passed, not
 * copied.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import java.util.UUID;

public class BLEPacket {
    public final byte[] data;
    public final UUID uuid;

    public BLEPacket(byte[] data, UUID uuid) {
        this.data = data;
        this.uuid = uuid;
    }
}
