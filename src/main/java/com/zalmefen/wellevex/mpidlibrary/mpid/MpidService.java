/*
 * Bridges Java callers to routines in the "native-lib" library, which the static initializer loads
 * the first time the class is used, before any native method can run. The encrypt and decrypt
 * wrappers turn the int that native code returns into an MpidStatus by using it as an ordinal, so
 * the native codes and the enum order must agree. mpidEncrypt draws a fresh salt and filters token
 * lengths before calling native code. The key and signature methods pass through without any
 * mapping.
 */
package com.zalmefen.wellevex.mpidlibrary.mpid;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;


public class MpidService {
    
    private final static String TAG = MpidService.class.getSimpleName();
    
    /**
     * This is the list of the possible errors and return codes from the MPID library
     */
    public enum MpidStatus {
        /**
         * Position matters: native codes index values(), so MPID_OKAY is 0, and entries cannot be
         * reordered or inserted without changing every code's meaning.
         */
        MPID_OKAY,
        MPID_E_CONTROLLER_NOT_INITIALIZED,
        MPID_E_CONTEXT_NOT_INITIALIZED,
        MPID_E_NULL_BUFFER,
        MPID_E_BUFFER_NOT_INITIALIZED,
        MPID_E_BUFFER_FULL,
        MPID_E_BUFFER_IN_USE,
        MPID_E_BUFFER_UNEXPECTED_STATE,
        MPID_E_BUFFER_UNKNOWN,
        MPID_E_HEADER_CRC_INVALID,
        MPID_E_BODY_CRC_INVALID,
        MPID_E_BODY_ENCRYPTION_INVALID,
        MPID_E_COMPAT_LENGTH,
        MPID_E_BODY_LENGTH_EXCEEDED,
        MPID_E_NO_FREE_BUFFERS,
        MPID_E_TX_FAILED,
        MPID_E_UNKNOWN,
        MPID_E_VERIFICATION_FAILED
    }

    
    protected Context mContext;
    public void setContext(Context _context) {
        mContext = _context;
    }

    protected native int mpidDecryptDataInternal(byte[] _encryptedPayload);
    public MpidStatus mpidDecryptData(byte[] _encryptedPayload) {
        // A code outside 0 to 17 makes values()[] throw ArrayIndexOutOfBoundsException instead of
        // returning a status.
        return MpidStatus.values()[ mpidDecryptDataInternal(_encryptedPayload)];
    }

    protected native int mpidEncryptDataInternal(byte[] _payloadInput);
    public MpidStatus mpidEncryptData(byte[] _payloadInput) {
        return MpidStatus.values()[ mpidEncryptDataInternal(_payloadInput)];
    }

    /**
     * Manufacturing Token plus a 4-byte Salt
     * @param manufacturingTokenBytesAndSalt
     * @param mfgPublicKey
     */
    protected native int mpidEncryptInternal(byte[] manufacturingTokenBytesAndSalt, byte[] mfgPublicKey, byte[] salt);
    public MpidStatus mpidEncrypt(byte[] manufacturingTokenBytesAndSalt, byte[] mfgPublicKey) {
        // A new 4-byte salt from SecureRandom is drawn on every call, so two encryptions of the
        // same token pass different salts to native code.
        byte[] salt = new byte[4];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(salt);
        MpidStatus status;
        // Only the two token sizes known to MpidToken reach native code: 136 = 68 + 64 + 4 and 182
        // = 68 + 46 + 64 + 4. Any other length returns MPID_E_VERIFICATION_FAILED; null returns
        // MPID_E_UNKNOWN.
        if (manufacturingTokenBytesAndSalt == null || manufacturingTokenBytesAndSalt.length == 136 || manufacturingTokenBytesAndSalt.length == 182) {
            if (manufacturingTokenBytesAndSalt == null) {
                status = MpidStatus.MPID_E_UNKNOWN;
                Log.d(TAG, "manufacturingTokenBytesAndPeerSalt NULL");
            }
            else if (mfgPublicKey == null) {
                // A token of valid length with a null key is still rejected here with
                // MPID_E_UNKNOWN and never reaches native code.
                status = MpidStatus.MPID_E_UNKNOWN;
                Log.d(TAG, "mfgPublicKey NULL");
            } else if (salt == null) {
                status = MpidStatus.MPID_E_UNKNOWN;
                Log.d(TAG, "salt NULL");
            } else {
                // Ordinal mapping example: a native result of 0 gives MPID_OKAY and 14 gives
                // MPID_E_NO_FREE_BUFFERS.
                status = MpidStatus.values()[mpidEncryptInternal(manufacturingTokenBytesAndSalt, mfgPublicKey, salt)];
            }
        }
        else {
            status = MpidStatus.MPID_E_VERIFICATION_FAILED;
        }
        return status;
    }

    public native byte[] mpidGetPublicKeyAndSalt();

    public native byte[] mpidGetPublicKeyCompressed();

    public native byte[] returnPeerPublicKey();

    protected native boolean verifySignatureInternal(byte[] _payload, byte[] _signingKey, byte[] _signature);
    public boolean verifySignature(byte[] _payload, byte[] _signingKey, byte[] _signature) {
        // Returns the native verdict unchanged, with no status mapping for signature checks.
        return verifySignatureInternal(_payload, _signingKey, _signature);
    }

    public native String stringFromJNI();

    // Used to load the 'native-lib' library on application startup.
    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and later
        // uses of the class fail.
        System.loadLibrary("native-lib");
    }

    private static native void nativeInit();

}
