/*
 * Parses a manufacturing token byte array into its fields by fixed offsets. The constructor picks
 * a layout from the length alone: 136 bytes for the basic form and 182 for the form with the
 * 46-byte config table, each ending in a 4-byte salt. Any other length leaves every field at its
 * default, null or 0. Both parsers read the same 68-byte header, then the optional table, the
 * 64-byte signature and the salt, and split the 24-byte serial into text fields.
 */
package com.zalmefen.wellevex.mpidlibrary.mpid;

import android.util.Log;

import com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MpidToken {

    /**
     * The accepted input lengths are MFG_TOKEN_LEN + SALT_LEN = 132 + 4 = 136 and
     * MAGIC_BULLET_MFG_TOKEN_LEN + SALT_LEN = 178 + 4 = 182.
     */
    public static final int MAGIC_BULLET_CONFIG_TABLE = 46;
    public static final int SIGNATURE_LEN = 64;
    public static final int BASIC_TOKEN_LEN = 1 + 24 + 33 + 5 + 2 + 3 ;  // 68
    public static final int MFG_TOKEN_LEN = BASIC_TOKEN_LEN + SIGNATURE_LEN;  // 64 bytes of the signature
    public static final int MAGIC_BULLET_MFG_TOKEN_LEN = BASIC_TOKEN_LEN + MAGIC_BULLET_CONFIG_TABLE + SIGNATURE_LEN;
    public static final int SALT_LEN = 4;
    private final static String TAG = MpidToken.class.getSimpleName();
    private int mProtocolVersion; // 1
    public byte[] mSerial; // 24 bytes of the serial number
    public byte[] mPublicKeyCompressed; // 33 Bytes
    public byte[] mBirthTime; // 40 bits = 5 bytes
    public byte[] mMachineBytes; // 2 bytes
    public int mMachineNumber; // 2 bytes (can hold upto a max value of 65535)
    private int mKeyID; // 3 bytes
    public byte[] mMagicBulletConfigTable;
    public byte[] mSignature; // 64 b
    public byte[] mSalt; // 4 bytes
    public String mDay;             // 3 bytes
    public String mYear;            // 1 byte char
    public String mLocation;        // 2 bytes char
    public String mAPNumber;    // 10 bytes char
    public String mRevision;        // 2 bytes char
    public String mItemNumber;  // 6 bytes char
    private boolean mTestFlag = false ;

    public MpidToken( byte [] mfgToken) {
        this( mfgToken, false);
    }

    public MpidToken( byte [] mfgToken, boolean aTest) {
        // The flag is stored before parsing because debug and decomposeSerial read it during init;
        // a null array throws NullPointerException at the length check.
        mTestFlag = aTest;
        if( mfgToken.length == MFG_TOKEN_LEN + SALT_LEN) {
            initFromTokenGenerationOne(mfgToken);
        }   else if( mfgToken.length == MAGIC_BULLET_MFG_TOKEN_LEN + SALT_LEN) {
            initFromTokenMagicBullet(mfgToken);
        }
    }

    /**
     * Get the magicBullet token fields
     * @param mfgToken
     */
    private void initFromTokenMagicBullet(byte[] mfgToken) {
        // Offsets: version byte 0, serial 1-24, compressed key 25-57, birth time 58-62, machine
        // 63-64, key ID 65-67, table 68-113, signature 114-177, salt 178-181.
        mProtocolVersion = mfgToken[0];
        mSerial = Arrays.copyOfRange(mfgToken, 1, 25);
        mPublicKeyCompressed = Arrays.copyOfRange(mfgToken, 25, 58);
        mBirthTime = Arrays.copyOfRange(mfgToken, 58, 63);
        mMachineBytes = Arrays.copyOfRange(mfgToken, 63, 65);
        //combine the high-order and low-order byte into one value
        mMachineNumber = ((mMachineBytes[0] & 0xFF) << 8) | (mMachineBytes[1] & 0xFF);
        byte[] keyBytes = Arrays.copyOfRange(mfgToken, 65, 68);
        debug(keyBytes, "Key Bytes");
        mKeyID = unsignedIntToInt(keyBytes);
        mMagicBulletConfigTable = Arrays.copyOfRange(mfgToken, 68, 114);
        mSignature = Arrays.copyOfRange(mfgToken, 114, 178);
        try {
            decomposeSerial(mSerial);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Exception decomposing Signature: " + e.getMessage());
        }
        mSalt = Arrays.copyOfRange(mfgToken, 178, 182);
    }

    private void initFromTokenGenerationOne(byte[] mfgToken) {
        mProtocolVersion = mfgToken[0];
        mSerial = Arrays.copyOfRange(mfgToken, 1, 25);
        mPublicKeyCompressed = Arrays.copyOfRange(mfgToken, 25, 58);
        mBirthTime = Arrays.copyOfRange(mfgToken, 58, 63);
        mMachineBytes = Arrays.copyOfRange(mfgToken, 63, 65);
        //combine the high-order and low-order byte into one value
        mMachineNumber = ((mMachineBytes[0] & 0xFF) << 8) | (mMachineBytes[1] & 0xFF);
        byte[] keyBytes = Arrays.copyOfRange(mfgToken, 65, 68);
        debug(keyBytes, "Key Bytes");
        mKeyID = unsignedIntToInt(keyBytes);
        // With no table, the signature starts right after the 68-byte header, so the signature and
        // salt sit 46 bytes earlier than in the magic bullet layout.
        mSignature = Arrays.copyOfRange(mfgToken, 68, 132);
        try {
            decomposeSerial(mSerial);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Exception decomposing Signature: " + e.getMessage());
        }
        mSalt = Arrays.copyOfRange(mfgToken, 132, 136);
    }

    private void decomposeSerial(byte[] pSerial) throws UnsupportedEncodingException {
        if (!mTestFlag) {
            Log.i(TAG, String.format("pSerial: %s", ParserUtils.parse(pSerial)));
        }
        // The six slices cover all 24 serial bytes (3+1+2+10+2+6), and each slice is decoded as
        // UTF-8 text.
        mDay = new String(Arrays.copyOfRange(pSerial, 0, 3), "UTF-8");
        mYear = new String(Arrays.copyOfRange(pSerial, 3, 4), "UTF-8");
        mLocation = new String(Arrays.copyOfRange(pSerial, 4, 6), "UTF-8");
        mAPNumber = new String(Arrays.copyOfRange(pSerial, 6, 16), "UTF-8");
        mRevision = new String(Arrays.copyOfRange(pSerial, 16, 18), "UTF-8");
        mItemNumber = new String(Arrays.copyOfRange(pSerial, 18, 24), "UTF-8");
    }

    //converts three unsigned bytes (big-endian) to an integer
    public static final int unsignedIntToInt(byte[] b) {
        // Example: 0x01, 0x02, 0x03 yields 0x010203 = 66051. The result is at most 0xFFFFFF =
        // 16777215, so it is never negative. Only the first three bytes are read, and a shorter
        // array throws ArrayIndexOutOfBoundsException.
        int l = 0;
        l |= b[0] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        return l;
    }

    public String toString() {
        // For a token whose length matched neither layout, the string fields print as "null" and
        // the numbers as 0.
        return String.format("MpidToken - Protocol Version: %d, Key-ID: %d, Machine: %d, AP#: %s, Item#: %s",
                mProtocolVersion, mKeyID, mMachineNumber, mAPNumber, mItemNumber);
    }


    public int getKeyID() {
        return mKeyID;
    }
    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    private void debug(byte[] b, String name) {
        // Logs the label, the length and the ParserUtils form of the bytes, and stays silent when
        // the token was built in test mode.
        if (!mTestFlag) {
            Log.i(TAG, String.format("%s %d: %s", name, b.length, ParserUtils.parse(b)));
        }
    }
}
