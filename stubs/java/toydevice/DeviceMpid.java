package toydevice;

import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.CRC_16CITT;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.math.ec.ECCurve;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device stand-in's MPiD half: a stand-in for the toy's firmware, used by the tests and the
 * example under Robolectric. It makes the factory token, agrees the session key from the app's
 * session data, and reads and writes frames as native-lib (src/main/cpp/native-lib.c, whose
 * header comment gives the frame layout and key derivation) does on the app's side.
 */
public class DeviceMpid {

    private static final int HDR = 4;
    private static final int NONCE = 12;
    private static final int TAG = 16;
    private static final byte[] KDF_INFO = "MPiD session key".getBytes(StandardCharsets.US_ASCII);
    private static final ECCurve CURVE = SECNamedCurves.getByName("secp256r1").getCurve();

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    private final byte[] salt = new byte[4];
    private byte[] sessionKey;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    /**
     * Generates the device's P-256 key pair and a random 4-byte salt.
     */
    public DeviceMpid() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        random.nextBytes(salt);
    }

    /**
     * @return the key's point as X||Y, 64 bytes
     */
    public static byte[] rawPublicKey(ECPublicKey k) {
        return concat(fixed32(k.getW().getAffineX()), fixed32(k.getW().getAffineY()));
    }

    /**
     * The factory characteristic's value: version 1, serial 24, compressed device key 33, birth
     * time 5, machine 2, key id 3, [46-byte table], the r||s signature by mfgKey over all of those,
     * then the device salt: 136 or 182 bytes.
     */
    public byte[] token(PrivateKey mfgKey, int keyId, boolean magicBullet) {
        ECPublicKey pub = (ECPublicKey) keyPair.getPublic();
        long birth = System.currentTimeMillis() / 1000;
        byte[] table = new byte[magicBullet ? 46 : 0];
        random.nextBytes(table);
        byte[] body = concat(new byte[] {1},
                "0427LA0123456789R1000042".getBytes(StandardCharsets.US_ASCII),
                CURVE.createPoint(pub.getW().getAffineX(), pub.getW().getAffineY()).getEncoded(true),
                new byte[] {(byte) (birth >> 32), (byte) (birth >> 24), (byte) (birth >> 16), (byte) (birth >> 8), (byte) birth},
                new byte[] {0, 7},
                new byte[] {(byte) (keyId >> 16), (byte) (keyId >> 8), (byte) keyId},
                table);
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(mfgKey);
            signer.update(body);
            return concat(body, FileUtils.createSignatureBytes(signer.sign()), salt);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Agrees the session key from the app's compressed public key (33) and salt (4).
     */
    public void onSessionData(byte[] appPublicKeyAndSalt) {
        try {
            org.spongycastle.math.ec.ECPoint p = CURVE.decodePoint(Arrays.copyOf(appPublicKeyAndSalt, 33)).normalize();
            ECPublicKey pub = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                    new ECPoint(p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger()),
                    ((ECPublicKey) keyPair.getPublic()).getParams()));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(pub, true);
            byte[] secret = agreement.generateSecret();
            // HKDF-SHA256, one 32-byte block: extract with both salts, then expand with the info.
            byte[] prk = hmac(concat(salt, Arrays.copyOfRange(appPublicKeyAndSalt, 33, 37)), secret);
            sessionKey = hmac(prk, concat(KDF_INFO, new byte[] {1}));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            sessionKey = null;
        }
        incoming.reset();
    }

    public boolean hasSession() {
        return sessionKey != null;
    }

    /**
     * Adds one written chunk.
     *
     * @return the plaintext once a whole frame is in; null while incomplete or if the frame fails
     * a check (the buffer is then emptied)
     */
    public byte[] receive(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] buf = incoming.toByteArray();
        if (buf.length < HDR) {
            return null;
        }
        int body = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
        if (crc16(buf, 0, 2) != (((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF))) {
            incoming.reset();
            return null;
        }
        if (buf.length < HDR + body + 2) {
            return null;
        }
        incoming.reset();
        if (sessionKey == null || body < NONCE + TAG
                || crc16(buf, HDR, body) != (((buf[HDR + body] & 0xFF) << 8) | (buf[HDR + body + 1] & 0xFF))) {
            return null;
        }
        try {
            Cipher cipher = gcm(Cipher.DECRYPT_MODE, Arrays.copyOfRange(buf, HDR, HDR + NONCE));
            cipher.updateAAD(buf, 0, HDR);
            return cipher.doFinal(buf, HDR + NONCE, body - NONCE);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * @return one frame carrying the plaintext, for the app's mpidDecryptDataInternal
     */
    public byte[] encrypt(byte[] plaintext) {
        int body = NONCE + plaintext.length + TAG;
        byte[] frame = new byte[HDR + body + 2];
        put16(frame, 0, body);
        put16(frame, 2, crc16(frame, 0, 2));
        byte[] nonce = new byte[NONCE];
        random.nextBytes(nonce);
        System.arraycopy(nonce, 0, frame, HDR, NONCE);
        try {
            Cipher cipher = gcm(Cipher.ENCRYPT_MODE, nonce);
            cipher.updateAAD(frame, 0, HDR);
            cipher.doFinal(plaintext, 0, plaintext.length, frame, HDR + NONCE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        put16(frame, HDR + body, crc16(frame, HDR, body));
        return frame;
    }

    private Cipher gcm(int mode, byte[] nonce) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(TAG * 8, nonce));
        return cipher;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** CRC-16/CCITT-FALSE: the project's CRC (poly 0x1021) from 0xFFFF. */
    private static int crc16(byte[] b, int off, int len) {
        return CRC_16CITT.OTA_CrcCompute(Arrays.copyOfRange(b, off, off + len), (short) 0xFFFF) & 0xFFFF;
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static byte[] fixed32(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
