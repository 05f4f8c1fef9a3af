package com.zalmefen.wellevex.blehelperlibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

import example.PrintingCallbacks;
import example.UnityExample;
import toydevice.DeviceMpid;
import toydevice.ToyDevice;

/**
 * A UnityBridge on an Activity with the adapter on, as Unity sets it up, and the toy stand-in to
 * meet it. Statics that outlive a test are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected static final String ADDRESS = "C0:FF:EE:00:00:01";
    protected static final String APP_ID = "com.zalmefen.wellevex.blehelperlibrary";
    protected static final int KEY_ID = 7;

    protected Activity activity;
    protected PrintingCallbacks unity;
    protected UnityBridge bridge;
    protected KeyPair manufacturer;

    @Before
    public void setUpBridge() throws Exception {
        UnityBridge.mMpidSessionStatus = null;
        UnityBridge.isDfuMode = false;
        BleManager.allowReconnection = false;
        // FileProvider keeps the files dir of the first test; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        unity = new PrintingCallbacks();
        ToyDevice.setAdapterOn(true);
        manufacturer = newKeyPair();
        bridge = new UnityBridge(activity, unity, APP_ID);
    }

    protected static KeyPair newKeyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** The public key as PEM, the form CreatePublicKey and StartSecureOTA take. */
    protected static String pem(KeyPair keyPair) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----";
    }

    /** The DER ECDSA P-256/SHA-256 signature of payload, the form CreateSignatureBytes takes. */
    protected static byte[] sign(KeyPair keyPair, byte[] payload) throws Exception {
        final Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(payload);
        return signature.sign();
    }

    protected ToyDevice toy(int profile, boolean withMpid) {
        final ToyDevice toy = new ToyDevice(profile, ADDRESS, "Toy", withMpid,
                UnityExample.TX, UnityExample.RX, UnityExample.MFG, UnityExample.SESSION);
        return withMpid ? toy.withToken(manufacturer.getPrivate(), KEY_ID, false) : toy;
    }

    /**
     * Sets the device type and the MPiD characteristics of its profile, gives the manufacturer key
     * and scans until the toy is found.
     */
    protected void scanFor(int deviceType, ToyDevice toy) {
        bridge.SetDeviceType(deviceType);
        if (deviceType == ToyDevice.NORDIC) {
            bridge.SetMPIDCharacteristic(UnityExample.TX, UnityExample.RX, UnityExample.MFG, UnityExample.SESSION);
        } else {
            bridge.SetMPIDCharacteristic(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY, BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY,
                    BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY, BLEConstants.PRIMARY_CHAR_UUID_SESSION_KEY);
        }
        bridge.SetManufacturingPublicKey(KEY_ID, DeviceMpid.rawPublicKey((ECPublicKey) manufacturer.getPublic()));
        bridge.SetScanTimeout(0);
        bridge.Scan();
        toy.advertise(-42);
    }

    protected ToyDevice connect(int deviceType, ToyDevice toy) {
        scanFor(deviceType, toy);
        bridge.ConnectTo(ADDRESS);
        idle();
        return toy;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until Unity got this call, for work that background threads or timers
     * finish.
     */
    protected void waitFor(String call, long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (!unity.calls.contains(call)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + call + " in " + unity.calls);
            }
            Thread.sleep(10);
            idle();
        }
    }
}
