/*
 * Drives UnityBridge the way the game would, under Robolectric, against a ToyDevice. It sets up
 * the bridge, scans, connects, sends and receives one encrypted message, reads the RSSI and
 * disconnects. Each step's callbacks are printed by PrintingCallbacks. Work that is posted to the
 * main looper only runs when idle() is called, so each idle() marks the point where the preceding
 * steps take effect.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import toydevice.DeviceMpid;
import toydevice.ToyDevice;

/**
 * Plays Unity's part under Robolectric: an Activity for Unity's, PrintingCallbacks for its
 * McppBleCallbacks, and UnityBridge driven as the game drives it, against the toy device
 * stand-in. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    public static final String TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String MFG = "6e400004-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String SESSION = "6e400005-b5a3-f393-e0a9-e50e24dcca9e";

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through its create, start and resume lifecycle, so the bridge
        // gets a running Activity.
        final Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        final PrintingCallbacks unity = new PrintingCallbacks();
        // The adapter is switched on before the bridge is built, so it starts with Bluetooth
        // available.
        ToyDevice.setAdapterOn(true);

        // The manufacturer's key pair: the device's token is signed with it, the app gets its public half.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // The device signs its token with the P-256 private key. The bridge checks that token with
        // the public half given at SetManufacturingPublicKey.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        final KeyPair manufacturer = generator.generateKeyPair();
        // The toy device uses the same four characteristic UUIDs that SetMPIDCharacteristic is
        // given. The 7 in withToken matches the 7 passed to SetManufacturingPublicKey.
        final ToyDevice toy = new ToyDevice(ToyDevice.NORDIC, "C0:FF:EE:00:00:01", "Toy", true, TX, RX, MFG, SESSION)
                .withToken(manufacturer.getPrivate(), 7, false);

        final UnityBridge bridge = new UnityBridge(unityActivity, unity, "com.zalmefen.wellevex.blehelperlibrary");
        bridge.SetDeviceType(0);
        bridge.SetMPIDCharacteristic(TX, RX, MFG, SESSION);
        bridge.SetManufacturingPublicKey(7, DeviceMpid.rawPublicKey((ECPublicKey) manufacturer.getPublic()));
        bridge.SetScanTimeout(0);
        bridge.Scan();
        // Advertising comes after Scan, so the running scan can report the device before ConnectTo
        // is called.
        toy.advertise(-60);
        bridge.ConnectTo("C0:FF:EE:00:00:01");
        // Lets the connection, service discovery and session setup run before the session state is
        // read.
        idle();
        System.out.println("[Unity] GetMpidSessionState() = " + bridge.GetMpidSessionState());

        bridge.SendData("Hello, toy!".getBytes(StandardCharsets.UTF_8), null);
        idle();
        // The toy device keeps each message it decrypted. Printing them shows what arrived after
        // encryption.
        for (byte[] plaintext : toy.decrypted) {
            System.out.println("[Toy]   decrypted: " + new String(plaintext, StandardCharsets.UTF_8));
        }
        toy.sendEncrypted("Hello, game!".getBytes(StandardCharsets.UTF_8));
        bridge.ReadRssi();
        bridge.Disconnect();
        idle();
        // Dispose comes after the final idle(), so the disconnect callbacks run before teardown.
        bridge.Dispose();
    }

    /**
     * Runs every task that is due on the paused main looper. This is where posted BLE callbacks
     * reach PrintingCallbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
