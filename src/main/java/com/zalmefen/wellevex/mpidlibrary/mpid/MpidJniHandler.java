package com.zalmefen.wellevex.mpidlibrary.mpid;

/**
 * Static entry points that native-lib calls; each passes its bytes on to the current delegate.
 */
public class MpidJniHandler {

    private static MpidJniDelegate mDelegate;

    /**
     * Sets the delegate that receives everything native-lib hands on from now.
     */
    public static void setMpidJniDelegate(MpidJniDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Called by native-lib with a frame built by mpidEncryptDataInternal.
     */
    public static void sendEncryptedPacket(byte[] encrypted_bytes) {
        mDelegate.sendEncryptedPacket(encrypted_bytes);
    }

    /**
     * Called by native-lib with the plaintext of a frame accepted by mpidDecryptDataInternal.
     */
    public static void processDecryptedPacket(byte[] output_bytes) {
        mDelegate.processDecryptedPacket(output_bytes);
    }
}
