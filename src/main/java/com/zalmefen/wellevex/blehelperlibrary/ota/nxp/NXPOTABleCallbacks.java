package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

/**
 * Receives what the device sends on the NXP OTAP control characteristic.
 */
public interface NXPOTABleCallbacks {

    /**
     * Called with the value of each OTAP control indication; the first byte is the command id.
     *
     * @param data the indicated value.
     */
    void onOtapControlReceived(byte[] data);
}
