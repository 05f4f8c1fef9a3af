/*
 * Checks library pieces outside UnityBridge. ScanBleUtility is wired to a GenericNordicBleManager
 * and GenericBleCallbacksManager as a caller would wire it, then used to scan and to connect to a
 * device by name. Also covered are IntentHelper's one-time hand-out and expiry, MpidToken key id
 * parsing for two token lengths, the CRC_16CITT value, and FileUtils extension rules. Recorder
 * appends the scanner's connect and disconnect callbacks to one list so that their order can be
 * asserted.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;

import com.zalmefen.wellevex.blehelperlibrary.generic.GenericBleCallbacksManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericNordicBleManager;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.CRC_16CITT;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.IntentHelper;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidToken;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import toydevice.ToyDevice;

/**
 * ScanBleUtility as a caller uses it, IntentHelper, and the rules the jobs rest on.
 */
public class UtilsTest extends BridgeTestBase {

    @Test
    public void connectToScannedDeviceConnectsTheDeviceOfThatName() {
        final ToyDevice toy = toy(ToyDevice.NORDIC, false);
        final GenericNordicBleManager manager = new GenericNordicBleManager(activity);
        // The scanner needs the manager, and the callbacks manager needs both, so the scanner is
        // built first and the callbacks are set on the manager afterwards.
        final ScanBleUtility scanner = new ScanBleUtility(activity.getSystemService(BluetoothManager.class).getAdapter(), manager);
        manager.setGattCallbacks(new GenericBleCallbacksManager(manager, unity, 0, scanner, activity));
        manager.setMcppBleCallbacks(unity);
        scanner.setupScanFilter(null, null);
        scanner.scanLeDevice(true, 0);
        toy.advertise(-42);
        // A new scan forgets the devices the last one found.
        scanner.scanLeDevice(true, 0);
        // The second scan dropped what the first had found, so "Toy" cannot be connected until it
        // advertises again.
        assertFalse(scanner.connectToScannedDevice("Toy", 1));
        toy.advertise(-42);
        final List<String> events = new ArrayList<>();
        scanner.setDidConnectToPeripheralCallback(new Recorder("connected", events));
        scanner.setDidDisconnectFromPeripheralCallback(new Recorder("disconnected", events));

        // A name that no scanned device has returns false, and this call leaves the connect and
        // disconnect lists untouched.
        assertFalse(scanner.connectToScannedDevice("Nobody", 2));
        assertTrue(scanner.connectToScannedDevice("Toy", 2));
        idle();
        assertTrue(toy.isConnected());
        assertEquals(ADDRESS, scanner.getDeviceAddress());
        // Connecting fires only the connect callback; the disconnect callback is added by
        // manager.disconnect followed by idle.
        assertEquals(List.of("connected"), events);

        manager.disconnect();
        idle();
        assertEquals(List.of("connected", "disconnected"), events);
    }

    @Test
    public void intentHelperHandsAnIntentOutOnceAndNoneAfterItsTimeToLive() throws Exception {
        // Robolectric's SystemClock.sleep only moves its clock, so the expiry thread runs the clock
        // fast: a time to live of 100 ms is over at once, one of Long.MAX_VALUE never.
        final IntentHelper helper = IntentHelper.getInstance();
        final Intent kept = new Intent("kept");
        helper.add(new Intent("other"), Long.MAX_VALUE);
        helper.add(kept, Long.MAX_VALUE);
        helper.add(new Intent("expiring"), 100);
        Thread.sleep(200);

        // The first wait returns the very instance that was added, and the second returns null
        // because that intent was already handed out.
        assertSame(kept, helper.waitForIntentType("kept", 500));
        assertNull(helper.waitForIntentType("kept", 500));
        // The intent with a 100 ms time to live has expired, so the wait ends with null.
        assertNull(helper.waitForIntentType("expiring", 500));
        // The helper is a shared singleton, so it is cleaned up before the next test uses it.
        helper.cleanUp();
    }

    @Test
    public void mpidTokenReadsKeyIdFromBothLayouts() {
        // For both lengths, bytes 65 and 67 set to 1 and 2 read as 0x010002 = 65538, so the key id
        // is read big endian there. Byte 0 is read as the protocol version.
        for (int length : new int[] {136, 182}) {
            final byte[] token = new byte[length];
            token[0] = 1;
            token[65] = 0x01;
            token[67] = 0x02;
            final MpidToken parsed = new MpidToken(token, true);
            assertEquals(65538, parsed.getKeyID());
            assertEquals(1, parsed.getProtocolVersion());
        }
        // A 132-byte token gives key id 0.
        assertEquals(0, new MpidToken(new byte[132], true).getKeyID());
    }

    @Test
    public void crcAndFileExtensionRules() {
        // 0x31C3 for the ASCII digits 123456789 with seed 0 is the standard CRC-16 CCITT check
        // value for an initial value of 0.
        assertEquals((short) 0x31C3, CRC_16CITT.OTA_CrcCompute("123456789".getBytes(StandardCharsets.US_ASCII), (short) 0));
        // The extension is the text after the last dot. A trailing dot gives an empty string,
        // while a name whose only dot comes first, or a name with no dot, gives null.
        assertEquals("bin", FileUtils.getFileExtensionOfURI(Uri.parse("content://a/files/fw.v2.bin")));
        assertEquals("", FileUtils.getFileExtensionOfURI(Uri.parse("content://a/files/fw.")));
        assertNull(FileUtils.getFileExtensionOfURI(Uri.parse("content://a/files/.bin")));
        assertNull(FileUtils.getFileExtensionOfURI(Uri.parse("content://a/files/firmware")));
    }

    /**
     * Appends name to the shared list on success, and name followed by " error" on failure,
     * ignoring the message.
     */
    private static final class Recorder implements BlePluginCallback {
        private final String name;
        private final List<String> events;

        Recorder(String name, List<String> events) {
            this.name = name;
            this.events = events;
        }

        @Override
        public void onSuccess() {
            events.add(name);
        }

        @Override
        public void onError(String errorMessage) {
            events.add(name + " error");
        }
    }
}
