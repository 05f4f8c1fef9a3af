/*
 * Checks the MPiD session the bridge sets up when it connects to a ToyDevice, and the key and
 * signature conversions the bridge offers. Each session test calls connect from BridgeTestBase,
 * then reads the events the toy recorded and the calls in unity.calls. Data sent through the
 * bridge must decrypt on the toy, and data the toy encrypts must reach DidReceiveDataCallback.
 * Frames with any changed byte must not be delivered, and a token with a wrong signature or key id
 * must leave no session on either side. CreatePublicKey turns a PEM key into raw key bytes, and
 * CreateSignatureBytes turns a DER signature into 64 bytes that VerifySignature accepts.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;

import org.junit.Test;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERSequence;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.stream.Collectors;

import example.UnityExample;
import toydevice.DeviceMpid;
import toydevice.ToyDevice;

/**
 * The MPiD session with the toy (native-lib against the stand-in's half), and the key and
 * signature helpers.
 */
public class MpidSessionTest extends BridgeTestBase {

    @Test
    public void sessionCarriesDataBothWays() {
        final ToyDevice toy = connect(ToyDevice.NORDIC, toy(ToyDevice.NORDIC, true));
        assertTrue(unity.calls.contains("DidSetMPIDSessionCallback()"));
        // A value of 1 means a session is up; badSignatureOrUnknownKeyIdGivesNoSession expects 0
        // when the session is refused.
        assertEquals(1, bridge.GetMpidSessionState());

        bridge.SendData("a message for the toy".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(1, toy.decrypted.size());
        assertEquals("a message for the toy", new String(toy.decrypted.get(0), StandardCharsets.UTF_8));
        // This single message leaves three TX-tagged events on the toy.
        assertEquals(3, toy.events.stream().filter(e -> e.startsWith(example.UnityExample.TX + "=")).count());

        toy.sendEncrypted("a message for the game".getBytes(StandardCharsets.UTF_8));
        assertTrue(unity.calls.contains("DidReceiveDataCallback(a message for the game)"));
    }

    @Test
    public void sessionKeysAndNativeStringComeFromTheNativeLibrary() {
        final ToyDevice toy = connect(ToyDevice.NORDIC, toy(ToyDevice.NORDIC, true));
        final GenericDeviceService mpid = GenericDeviceService.getSingleton();
        // Joins the values of every SESSION event in order, so a value written in several parts
        // reads as one hex string.
        final String sent = toy.events.stream().filter(e -> e.startsWith(UnityExample.SESSION + "="))
                .map(e -> e.substring(e.indexOf('=') + 1)).collect(Collectors.joining());

        // The first 66 hex characters are 33 bytes, the length of a compressed EC public key.
        assertEquals(sent.substring(0, 66), ToyDevice.hex(mpid.mpidGetPublicKeyCompressed()));
        // Bytes 25 to 57 of the token the toy builds, 33 bytes, must equal the peer key the native
        // side kept.
        assertArrayEquals(Arrays.copyOfRange(toy.mpid.token(manufacturer.getPrivate(), KEY_ID, false), 25, 58),
                mpid.returnPeerPublicKey());
        assertFalse(mpid.stringFromJNI().isEmpty());
    }

    @Test
    public void frameWithOneByteChangedReachesNothing() {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        final byte[] frame = toy.mpid.encrypt("secret".getBytes(StandardCharsets.UTF_8));
        // Flips the low bit of one byte per copy, for every position in turn, so each changed
        // frame differs from the original in exactly one bit.
        for (int i = 0; i < frame.length; i++) {
            final byte[] changed = frame.clone();
            changed[i] ^= 0x01;
            toy.send(changed);
        }
        // None of the changed frames may be delivered, while the untouched frame sent afterwards
        // must be.
        assertFalse(unity.calls.stream().anyMatch(c -> c.startsWith("DidReceiveDataCallback")));
        toy.send(frame);
        assertTrue(unity.calls.contains("DidReceiveDataCallback(secret)"));
    }

    @Test
    public void magicBulletTokenGivesASession() {
        final ToyDevice toy = toy(ToyDevice.HWID, true).withToken(manufacturer.getPrivate(), KEY_ID, true);
        connect(ToyDevice.HWID, toy);
        assertEquals(1, bridge.GetMpidSessionState());
        assertTrue(toy.mpid.hasSession());
    }

    @Test
    public void badSignatureOrUnknownKeyIdGivesNoSession() throws Exception {
        // The first connect uses a token signed by a fresh key pair rather than the manufacturer's
        // key.
        final ToyDevice toy = toy(ToyDevice.NORDIC, true).withToken(newKeyPair().getPrivate(), KEY_ID, false);
        connect(ToyDevice.NORDIC, toy);
        bridge.Disconnect();
        idle();
        // The second connect uses the manufacturer's key but key id 8, over a new ConnectTo to the
        // same address.
        toy.withToken(manufacturer.getPrivate(), 8, false);
        bridge.ConnectTo(ADDRESS);
        idle();

        // The device still reports MPiD as enabled; only the session is refused, and no session
        // callback fires.
        assertTrue(bridge.IsDeviceMpidEnabled());
        assertEquals(0, bridge.GetMpidSessionState());
        assertFalse(unity.calls.contains("DidSetMPIDSessionCallback()"));
        assertFalse(toy.mpid.hasSession());
    }

    @Test
    public void verifySignatureTakesTheKeyAndSignatureThatTheBridgeMakes() throws Exception {
        final KeyPair signer = newKeyPair();
        final byte[] payload = "firmware image".getBytes(StandardCharsets.UTF_8);

        // Buffer holds the converted bytes, which must match the raw key that DeviceMpid builds
        // from the same public key.
        final byte[] key = bridge.CreatePublicKey(pem(signer)).Buffer;
        final byte[] rs = bridge.CreateSignatureBytes(sign(signer, payload)).Buffer;
        assertArrayEquals(DeviceMpid.rawPublicKey((ECPublicKey) signer.getPublic()), key);
        // The 64 bytes are r and then s, 32 bytes each, as the next test lays out.
        assertEquals(64, rs.length);
        assertTrue(bridge.VerifySignature(payload, key, rs));
        // Changing one bit of the payload must make the same key and signature fail to verify.
        payload[0] ^= 1;
        assertFalse(bridge.VerifySignature(payload, key, rs));
    }

    @Test
    public void createSignatureBytesRightAlignsROrSOfAnyLength() throws Exception {
        final byte[] r = new byte[32];
        Arrays.fill(r, (byte) 0xA5);
        // r is 32 bytes of 0xA5, so its top bit is set and DER encodes it with a leading zero as
        // 33 bytes; s is 0x0102, which encodes as 2 bytes.
        final byte[] der = new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, r)), new ASN1Integer(BigInteger.valueOf(0x0102))}).getEncoded();

        // Each half is right-aligned in 32 bytes: r fills bytes 0 to 31, and s lands in bytes 62
        // and 63 with zeros in bytes 32 to 61.
        final byte[] expected = new byte[64];
        System.arraycopy(r, 0, expected, 0, 32);
        expected[62] = 0x01;
        expected[63] = 0x02;
        assertArrayEquals(expected, bridge.CreateSignatureBytes(der).Buffer);
    }
}
