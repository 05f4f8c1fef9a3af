/*
 * Drives the firmware update path for a ToyDevice.NORDIC device. StartOTAWithFile and
 * StartSecureOTA must start DfuService with the connected address and a file, the secure form
 * adding an init file of key and signature. DFU broadcasts sent through LocalBroadcastManager must
 * become Unity callbacks only while the Unity activity is marked not paused. Broadcasts and
 * delayed work run on Robolectric's main looper, so each step is followed by idle or idleFor;
 * idleFor also advances the clock, for example for the BLE state reset after a successful update.
 * The last test has NotificationActivity relaunch the Unity activity with its extras and finish.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.DfuService;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NotificationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import no.nordicsemi.android.dfu.DfuBaseService;
import toydevice.DeviceMpid;
import toydevice.ToyDevice;

/**
 * Nordic firmware update (device type 0): DfuService started for the connected toy, the DFU
 * library's broadcasts reaching the app while it is resumed, and NotificationActivity.
 */
public class NordicOtaTest extends BridgeTestBase {

    private ToyDevice connectNordic() {
        final ToyDevice toy = connect(ToyDevice.NORDIC, toy(ToyDevice.NORDIC, false));
        // Marks the Unity activity resumed, because DFU events sent while it is paused do not
        // reach Unity callbacks.
        bridge.IsUnityActivityPaused(false);
        return toy;
    }

    private static Intent nextDfuStart() {
        // Takes the next service start that Robolectric recorded; if the bridge started none,
        // intent is null and the next line throws, so a missing start fails the test here.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), intent.getComponent().getClassName());
        assertEquals(ADDRESS, intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        return intent;
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the stream after it has been read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static byte[] read(Intent intent, String uriExtra) throws Exception {
        // The extra holds a content Uri, and its bytes are read back through the app's
        // ContentResolver.
        final Uri uri = intent.getParcelableExtra(uriExtra);
        return read(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri));
    }

    /** Sends a DFU broadcast as DfuBaseService does, and lets the main looper deliver it. */
    private void dfu(String action, int data, String extra, int value) {
        // data goes into EXTRA_DATA, which carries the progress value for progress broadcasts and
        // the error code for error broadcasts; extra and value add one more field, such as
        // EXTRA_PARTS_TOTAL or EXTRA_ERROR_TYPE.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DATA, data).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(extra, value));
        idle();
    }

    private static void idleFor(long millis) {
        // Unlike idle, this moves the looper clock forward and also runs tasks scheduled to fall
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void otaWithAnAssetNameStartsDfuServiceWithTheCopiedZip() throws Exception {
        connectNordic();
        // firmware.zip is an asset; the bridge copies it into filesDir under the same name and
        // passes that path to the service.
        bridge.StartOTAWithFile("firmware.zip");

        final Intent intent = nextDfuStart();
        final File zip = new File(activity.getFilesDir(), "firmware.zip");
        assertEquals(zip.getAbsolutePath(), intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertArrayEquals(read(activity.getAssets().open("firmware.zip")), Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void secureOtaStartsDfuServiceWithThePayloadAndAKeyAndSignatureInitFile() throws Exception {
        connectNordic();
        final KeyPair signer = newKeyPair();
        final String pem = pem(signer);
        final byte[] payload = "application image".getBytes(StandardCharsets.UTF_8);
        final byte[] der = sign(signer, payload);

        // The payload must be behind EXTRA_FILE_URI, and an init file of the raw public key
        // followed by the 64-byte signature from CreateSignatureBytes must be behind
        // EXTRA_INIT_FILE_URI.
        bridge.StartSecureOTA(payload, pem, der);
        final Intent intent = nextDfuStart();
        assertEquals(DfuBaseService.TYPE_APPLICATION, intent.getIntExtra(DfuBaseService.EXTRA_FILE_TYPE, 0));
        assertArrayEquals(payload, read(intent, DfuBaseService.EXTRA_FILE_URI));
        final ByteArrayOutputStream init = new ByteArrayOutputStream();
        init.write(DeviceMpid.rawPublicKey((ECPublicKey) signer.getPublic()));
        init.write(bridge.CreateSignatureBytes(der).Buffer);
        assertArrayEquals(init.toByteArray(), read(intent, DfuBaseService.EXTRA_INIT_FILE_URI));

        // An empty payload is refused: error 8 is the last callback, and no further service is
        // started.
        bridge.StartSecureOTA(new byte[0], pem, der);
        assertEquals("DidReceiveErrorCallback(8)", unity.calls.get(unity.calls.size() - 1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void dfuServiceRunOnAToyWithoutNordicDfuReportsAnError() throws Exception {
        connectNordic();
        final KeyPair signer = newKeyPair();
        final byte[] payload = new byte[16]; // the DFU library takes only word-aligned images
        bridge.StartSecureOTA(payload, pem(signer), sign(signer, payload));
        // Clears the calls so that only callbacks caused by the service run are counted below.
        unity.calls.clear();

        // Time passes as on a device, so the DFU library builds its progress notification (none
        // in its first 250 ms). IntentService runs onHandleIntent on its own worker thread.
        idleFor(300);
        // Runs the recorded start intent in a real DfuService instance; the run must end in
        // exactly one callback, error 3, which waitFor polls for up to 5 s.
        Robolectric.buildService(DfuService.class, nextDfuStart()).create().startCommand(0, 1);
        waitFor("DidReceiveErrorCallback(3)", 5000);
        assertEquals(Collections.singletonList("DidReceiveErrorCallback(3)"), unity.calls);
    }

    @Test
    public void dfuEventsReachTheAppWhileItIsResumed() {
        final ToyDevice toy = connectNordic();
        bridge.StartOTAWithFile("firmware.zip");
        // The toy reboots into its bootloader: during the update the drop is not reported.
        toy.loseLink();
        idle();
        assertFalse(unity.calls.contains("DidDisconnectFromPeripheralCallback()"));
        unity.calls.clear();

        // Progress 42 arrives while the activity is resumed. Progress 50 and the error arrive
        // while it is paused and are dropped, not queued, because after resuming only 100 follows
        // 42.
        dfu(DfuBaseService.BROADCAST_PROGRESS, 42, DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        bridge.IsUnityActivityPaused(true);
        dfu(DfuBaseService.BROADCAST_PROGRESS, 50, DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        dfu(DfuBaseService.BROADCAST_ERROR, 133, DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);
        // Gives any delayed work started by the dropped error time to run before the activity is
        // resumed.
        idleFor(300);
        bridge.IsUnityActivityPaused(false);
        dfu(DfuBaseService.BROADCAST_PROGRESS, 100, DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        assertEquals(Arrays.asList("OTAUpdateProgressCallback(42)", "OTAUpdateProgressCallback(100)"), unity.calls);

        unity.calls.clear();
        // PROGRESS_COMPLETED gives the success callback and BLE state 5, and the state falls back
        // to 0 between 100 and 200 ms later.
        dfu(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED, DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        idleFor(100);
        assertEquals(Collections.singletonList("OTAUpdateDidSucceedCallback()"), unity.calls);
        assertEquals(5, bridge.GetBleState());
        idleFor(100);
        assertEquals(0, bridge.GetBleState());

        unity.calls.clear();
        // After completion, a communication error still reports error 3, and PROGRESS_ABORTED adds
        // a second error 3 within 200 ms.
        dfu(DfuBaseService.BROADCAST_ERROR, 133, DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);
        assertEquals(Collections.singletonList("DidReceiveErrorCallback(3)"), unity.calls);
        dfu(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_ABORTED, DfuBaseService.EXTRA_PARTS_TOTAL, 1);
        idleFor(200);
        assertEquals(Arrays.asList("DidReceiveErrorCallback(3)", "DidReceiveErrorCallback(3)"), unity.calls);
    }

    @Test
    public void notificationActivityAsTaskRootRelaunchesTheUnityActivityWithItsExtras() {
        // Built as the root of its own task, NotificationActivity must start the test's Unity
        // activity class, pass the extra on, and finish itself.
        final Intent intent = new Intent(activity, NotificationActivity.class).putExtra("from", "dfu");
        final NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, intent).create().get();

        final Intent started = shadowOf(notification).getNextStartedActivity();
        assertEquals(activity.getClass().getName(), started.getComponent().getClassName());
        assertEquals("dfu", started.getStringExtra("from"));
        assertTrue(notification.isFinishing());
    }
}
