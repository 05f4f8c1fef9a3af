package com.zalmefen.wellevex.mpidlibrary.mpid;

/**
 * Receives the output of the native MPiD library: frames to send to the device, and plaintext
 * decrypted from the device's frames.
 */
public interface MpidJniDelegate {

    /**
     * Called with the plaintext of a frame received from the device.
     *
     * @param output_bytes decrypted bytes
     */
    void processDecryptedPacket(byte[] output_bytes);

    /**
     * Called with one encrypted frame to be written to the device.
     *
     * @param encrypted_bytes encrypted frame
     */
    void sendEncryptedPacket(byte[] encrypted_bytes);
}
