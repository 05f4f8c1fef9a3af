package com.zalmefen.wellevex.blehelperlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import example.UnityExample;
import toydevice.ToyDevice;

/**
 * Connect, discovery and the GATT request queue, disconnect, retries and reconnection, for both
 * device types, through UnityBridge against the toy stand-in.
 */
public class ConnectionTest extends BridgeTestBase {
    /**
     * A characteristic only the plaintext toy has, so the bridge reports it as unknown and reads
     * and writes it by UUID.
     */
    private static final String EXTRA = "0000abcd-0000-1000-8000-00805f9b34fb";
    private static final String DATA = BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY;
    private static final String OTAP_CONTROL = BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY;

    @Test
    public void nordicDeviceRunsItsInitRequestsInOrderAndDisconnects() {
        // The toy carries a token signed with the manufacturer key that scanFor passes to the
        // bridge, so the MPiD session is set up during connect.
        final ToyDevice toy = connect(ToyDevice.NORDIC, toy(ToyDevice.NORDIC, true));

        assertTrue(unity.calls.contains("DidConnectToPeripheralCallback()"));
        assertTrue(bridge.IsDeviceMpidEnabled());
        // initGatt pushes the session indications before the RX notifications and factory read it added.
        assertEquals(Arrays.asList(UnityExample.SESSION + "/ccc=0200", UnityExample.RX + "/ccc=0100", "read " + UnityExample.MFG),
                toy.events.subList(0, 3));
        // The 37 bytes of session data go out as 20 + 17, the second write enqueued from the first one's callback.
        assertEquals(2, toy.events.stream().filter(e -> e.startsWith(UnityExample.SESSION + "=")).count());
        // Checks the handshake from the device's side as well.
        assertTrue(toy.mpid.hasSession());

        // Disconnect only takes effect once the main looper runs, hence the idle before the
        // checks.
        bridge.Disconnect();
        idle();
        assertTrue(unity.calls.contains("DidDisconnectFromPeripheralCallback()"));
        assertFalse(bridge.getBleManager().isConnected());
        assertFalse(toy.isConnected());
    }

    @Test
    public void hwidDeviceRunsItsInitRequestsInOrderAndDisconnects() {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));

        assertTrue(unity.calls.contains("DidConnectToPeripheralCallback()"));
        // The HWID order differs from Nordic: session indications and the factory read come first,
        // then indications on data and OTAP control.
        assertEquals(Arrays.asList(BLEConstants.PRIMARY_CHAR_UUID_SESSION_KEY + "/ccc=0200", "read " + BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY,
                DATA + "/ccc=0200", OTAP_CONTROL + "/ccc=0200"), toy.events.subList(0, 4));
        // The bridge's session state after the HWID handshake.
        assertEquals(1, bridge.GetMpidSessionState());

        bridge.Disconnect();
        idle();
        assertTrue(unity.calls.contains("DidDisconnectFromPeripheralCallback()"));
        assertFalse(toy.isConnected());
    }

    @Test
    public void deviceWithoutMpidStaysConnectedAndTalksPlaintext() {
        // A toy without a token, with the extra characteristic holding "extra".
        final ToyDevice toy = toy(ToyDevice.HWID, false).withExtraCharacteristic(UUID.fromString(EXTRA), "extra".getBytes(StandardCharsets.UTF_8));
        connect(ToyDevice.HWID, toy);

        assertTrue(unity.calls.contains("DidDiscoverUnknownCharacteristicCallback(" + EXTRA + ")"));
        assertTrue(unity.calls.contains("DidConnectToNonMpidPeripheralCallback()"));
        assertFalse(bridge.IsDeviceMpidEnabled());
        // The factory read and session request have no characteristic and are skipped.
        assertEquals(Arrays.asList(DATA + "/ccc=0200", OTAP_CONTROL + "/ccc=0200"), toy.events);

        // With no session, the toy's bytes reach Unity unchanged.
        toy.send("plain".getBytes(StandardCharsets.UTF_8));
        assertTrue(unity.calls.contains("DidReceiveDataCallback(plain)"));

        bridge.ReadData(EXTRA);
        assertTrue(unity.calls.contains("DidReadValueFromUnknownCharacteristicCallback(" + EXTRA + ", extra)"));
        toy.send("again".getBytes(StandardCharsets.UTF_8));
        unity.calls.clear();
        // Reading the data characteristic returns the toy's last sent value as a receive callback;
        // calls were cleared first, so it is the only entry.
        bridge.ReadData(DATA);
        assertEquals(Arrays.asList("DidReceiveDataCallback(again)"), unity.calls);

        // A raw write by UUID goes out as the plain bytes of "raw", logged by the toy as 726177.
        bridge.SendData("raw".getBytes(StandardCharsets.UTF_8), EXTRA);
        assertEquals(EXTRA + "=726177", toy.events.get(toy.events.size() - 1));
    }

    @Test
    public void enableNotificationsDecidesWhetherDataReachesTheApp() {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, false));

        // False writes 0000 to the data CCC and true writes 0200 back; "off", sent in between,
        // never reaches Unity.
        bridge.EnableNotifications(false);
        assertEquals(DATA + "/ccc=0000", toy.events.get(toy.events.size() - 1));
        toy.send("off".getBytes(StandardCharsets.UTF_8));
        bridge.EnableNotifications(true);
        assertEquals(DATA + "/ccc=0200", toy.events.get(toy.events.size() - 1));
        toy.send("on".getBytes(StandardCharsets.UTF_8));

        assertFalse(unity.calls.contains("DidReceiveDataCallback(off)"));
        assertTrue(unity.calls.contains("DidReceiveDataCallback(on)"));
    }

    @Test
    public void readRssiReachesTheAppAsTheToyLastAdvertisedIt() {
        final ToyDevice toy = connect(ToyDevice.NORDIC, toy(ToyDevice.NORDIC, false));
        // The RSSI read gives -42, the value last advertised before this connection.
        bridge.ReadRssi();
        assertTrue(unity.calls.contains("DidReadRssiCallback(-42)"));

        bridge.Disconnect();
        idle();
        // Advertising -67 before reconnecting makes the next read report -67.
        toy.advertise(-67);
        bridge.ConnectTo(ADDRESS);
        idle();
        bridge.ReadRssi();
        assertTrue(unity.calls.contains("DidReadRssiCallback(-67)"));
    }

    @Test
    public void linkLossRescansWhenReconnectionIsAllowedAndIsReportedOtherwise() {
        final ToyDevice toy = connect(ToyDevice.NORDIC, toy(ToyDevice.NORDIC, false));
        // With reconnection allowed, a link loss is not reported; the bridge goes back to state 0,
        // the state it shows while scanning.
        bridge.AllowReconnection(true);
        toy.loseLink();
        idle();
        assertFalse(unity.calls.contains("DidDisconnectFromPeripheralCallback()"));
        assertEquals(0, bridge.GetBleState());

        // With reconnection off again, the same loss is reported to Unity.
        bridge.AllowReconnection(false);
        toy.advertise(-42);
        bridge.ConnectTo(ADDRESS);
        idle();
        assertTrue(toy.isConnected());
        toy.loseLink();
        idle();
        assertTrue(unity.calls.contains("DidDisconnectFromPeripheralCallback()"));

        // Turning the adapter off takes the scanner away, so a link loss is reported, not rescanned.
        toy.advertise(-42);
        bridge.ConnectTo(ADDRESS);
        idle();
        bridge.AllowReconnection(true);
        unity.calls.clear();
        ToyDevice.setAdapterOn(false);
        toy.loseLink();
        idle();
        assertTrue(unity.calls.contains("DidDisconnectFromPeripheralCallback()"));
    }

    @Test
    public void aSendCutOffByALinkLossLeavesTheNextConnectionsSendsWhole() {
        final String message = "longer than one write of fifty bytes once encrypted";
        for (int type : new int[] {ToyDevice.NORDIC, ToyDevice.HWID}) {
            // The HWID toy writes data without response, so the cut-off send is covered for both
            // write kinds.
            final ToyDevice toy = connect(type, type == ToyDevice.HWID ? toy(type, true).withDataWrittenWithoutResponse() : toy(type, true));
            // The link drops on the write of "lost", leaving that send unfinished.
            toy.loseLinkOnNextWrite();
            bridge.SendData("lost".getBytes(StandardCharsets.UTF_8), null);
            idle();
            assertFalse(toy.isConnected());

            toy.advertise(-42);
            bridge.ConnectTo(ADDRESS);
            idle();
            bridge.SendData(message.getBytes(StandardCharsets.UTF_8), null);
            // The first plaintext the toy decrypts after reconnecting is the whole long message;
            // nothing of "lost" precedes it.
            assertEquals(message, new String(toy.decrypted.get(0), StandardCharsets.UTF_8));
            // A single raw write, with no send in flight, to the characteristic sends use.
            final String tx = type == ToyDevice.HWID ? DATA : UnityExample.TX;
            bridge.SendData("raw".getBytes(StandardCharsets.UTF_8), tx);
            assertEquals(tx + "=726177", toy.events.get(toy.events.size() - 1));
            // Disconnect so that the next type's connect starts with no link.
            bridge.Disconnect();
            idle();
        }
    }

    @Test
    public void failedConnectsAreRetriedTheSetNumberOfTimes() {
        final ToyDevice toy = toy(ToyDevice.NORDIC, false);
        // Two retries allow three attempts, so a toy refusing two connects is reached on the
        // third.
        bridge.SetMaxRetryOnConnectFailure(2);
        toy.refuseConnects(2);
        connect(ToyDevice.NORDIC, toy);
        assertEquals(3, toy.connectAttempts);
        assertTrue(toy.isConnected());

        bridge.Disconnect();
        idle();
        unity.calls.clear();
        // Refusing three exceeds the three attempts: the count goes from 3 to 6, the bridge gives
        // up, and Unity gets one disconnect callback.
        toy.refuseConnects(3);
        bridge.ConnectTo(ADDRESS);
        idle();
        assertEquals(6, toy.connectAttempts);
        assertFalse(bridge.getBleManager().isConnected());
        assertEquals(Arrays.asList("DidDisconnectFromPeripheralCallback()"), unity.calls);
    }

    @Test
    public void ledByteSwitchesTheToysLedAndLeavesTheSessionWorking() {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        // The HWID device type leaves the bridge with a GenericHwidBleManager, whose send(boolean)
        // drives the LED.
        final GenericHwidBleManager manager = (GenericHwidBleManager) bridge.getBleManager();

        manager.send(true);
        assertTrue(toy.ledOn);
        manager.send(false);
        assertFalse(toy.ledOn);

        // The LED writes added nothing to the toy's decrypted list, and the session still carries
        // the next message.
        bridge.SendData("after".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(1, toy.decrypted.size());
        assertEquals("after", new String(toy.decrypted.get(0), StandardCharsets.UTF_8));
    }
}
