/*
 * Drives UnityBridge on the Robolectric setup of BridgeTestBase and checks its adapter state and
 * its scans. The adapter state can be read and set through the bridge. Later adapter changes reach
 * Unity only between a Scan and Dispose. Name and service filters decide which advertisements are
 * passed on. A scan with a timeout reports error 0 when it ends with no find, but not after a
 * find.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;

import org.junit.Test;

import java.util.Arrays;

import toydevice.ToyDevice;

/**
 * The adapter's state through the bridge, and scanning with its filters and timeout.
 */
public class AdapterAndScanTest extends BridgeTestBase {
    /**
     * A second address, so that a HWID device named Other can advertise beside the toy; it fails
     * the "Toy" name filter but matches the primary service filter.
     */
    private static final String OTHER = "C0:FF:EE:00:00:02";

    @Test
    public void bridgeReportsSetsAndFollowsTheAdapterState() {
        assertEquals(UnityBridge.ManagerState.POWERED_ON, bridge.GetBLEManagerState());
        bridge.SetBLEManagerState(false);
        assertEquals(UnityBridge.ManagerState.POWERED_OFF, bridge.GetBLEManagerState());
        bridge.SetBLEManagerState(true);
        assertEquals(UnityBridge.ManagerState.POWERED_ON, bridge.GetBLEManagerState());

        bridge.SetDeviceType(0);
        bridge.Scan();
        // Unity heard nothing from the SetBLEManagerState calls above, so after the Scan these two
        // toggles are the only entries in the list.
        ToyDevice.setAdapterOn(false);
        ToyDevice.setAdapterOn(true);
        assertEquals(Arrays.asList("DidBLEManagerStateChangeCallback(false)", "DidBLEManagerStateChangeCallback(true)"), unity.calls);

        // After Dispose, an adapter change adds no call, so the count stays at the two from
        // before.
        bridge.Dispose();
        ToyDevice.setAdapterOn(false);
        assertEquals(2, unity.calls.size());
    }

    @Test
    public void scanReportsOnlyTheDevicesItsFiltersLetThrough() {
        final ToyDevice toy = toy(ToyDevice.NORDIC, false);
        final ToyDevice other = new ToyDevice(ToyDevice.HWID, OTHER, "Other", false);
        assertEquals(UnityBridge.ManagerState.POWERED_ON, bridge.GetBleState());
        bridge.SetDeviceType(0);
        bridge.SetScanTimeout(0);

        // With name filter "Toy" and an empty service filter only the toy is reported, with
        // RX_SERVICE_KEY as its service; Other's advertisement adds nothing.
        bridge.Scan(new String[] {"Toy"}, new String[] {""});
        assertEquals(0, bridge.GetBleState());
        toy.advertise(-42);
        other.advertise(-60);
        assertEquals(Arrays.asList("DidDiscoverPeripheralCallback(" + ADDRESS + ", Toy, -42, " + BLEConstants.RX_SERVICE_KEY + ")"), unity.calls);
        bridge.StopScanning();
        bridge.ConnectTo(ADDRESS);
        idle();
        assertEquals(3, bridge.GetBleState());
        bridge.Disconnect();
        idle();
        assertEquals(5, bridge.GetBleState());

        unity.calls.clear();
        // A null name filter with the primary service lets through only Other; its advertisement
        // after StopScanning adds nothing, so the list holds one entry.
        bridge.Scan(null, new String[] {BLEConstants.PRIMARY_BLE_SERVICE_UUID});
        toy.advertise(-42);
        other.advertise(-60);
        bridge.StopScanning();
        other.advertise(-60);
        assertEquals(Arrays.asList("DidDiscoverPeripheralCallback(" + OTHER + ", Other, -60, " + BLEConstants.PRIMARY_BLE_SERVICE_UUID + ")"), unity.calls);
    }

    @Test
    public void scanWithoutADeviceTypeScansForNordicDevices() {
        bridge.SetScanTimeout(0);
        bridge.Scan();
        // No SetDeviceType was called, yet the Nordic toy is found with RX_SERVICE_KEY, as with
        // type 0.
        toy(ToyDevice.NORDIC, false).advertise(-42);
        assertEquals(Arrays.asList("DidDiscoverPeripheralCallback(" + ADDRESS + ", Toy, -42, " + BLEConstants.RX_SERVICE_KEY + ")"), unity.calls);
    }

    @Test
    public void scanThatFindsNothingReportsError0WhenItsTimeoutEnds() throws Exception {
        bridge.SetDeviceType(0);
        // A timeout of one second; this first scan finds the toy, so no error 0 appears after 1.5
        // s.
        bridge.SetScanTimeout(1);
        bridge.Scan();
        toy(ToyDevice.NORDIC, false).advertise(-42);
        Thread.sleep(1500);
        assertFalse(unity.calls.contains("DidReceiveErrorCallback(0)"));

        // The second scan sees no advertisement; waitFor keeps idling the main looper until the
        // timeout's error 0 arrives, failing after 3 s.
        bridge.Scan();
        waitFor("DidReceiveErrorCallback(0)", 3000);
        assertTrue(unity.calls.contains("DidReceiveErrorCallback(0)"));
    }
}
