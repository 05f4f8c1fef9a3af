package com.zalmefen.wellevex.blehelperlibrary.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps an MPID to a 64-byte manufacturer public key, the size createPublicKey returns.
 */
public class PublicKeys {
    /**
     * Manufacturer test key, MPID 9999999
     */

    static public byte[] test_mpid_mfg_public_key_bytes = new byte[64];

    /**
     * Manufacturer key, MPID 3
     */

    static public byte[] augmoto_mfg_public_key_bytes = new byte[64];

    /**
     * Manufacturer key, MPID 4
     */

    static public byte[] rocketleague_mfg_public_key_bytes = new byte[64];

    /**
     * Manufacturer key, MPID 6
     */

    static public byte[] techmods_mfg_public_key_bytes = new byte[64];

    /**
     * Manufacturer test key, MPID 2
     */

    static public byte[] nxp_text_mfg_public_key_bytes = new byte[64];

    /**
     * The map holds the field arrays themselves, so writing into a field changes its entry.
     */
    public static Map<Integer, byte[]> mPublicKeyMap = new HashMap<Integer, byte[]>() {{
        put(9999999,test_mpid_mfg_public_key_bytes);    // MPID 9999999 test
        put(2,nxp_text_mfg_public_key_bytes);           // MPID 2 mfg test
        put(3,augmoto_mfg_public_key_bytes);            // MPID 3
        put(4,rocketleague_mfg_public_key_bytes);       // MPID 4
        put(6,techmods_mfg_public_key_bytes);           // MPID 6
    }};

    /**
     * Adds or replaces the key for kid and leaves the static fields unchanged.
     */
    public static void SetPublicKey(int kid,byte[] bytes) {
        mPublicKeyMap.put(kid,bytes);
    }
}
