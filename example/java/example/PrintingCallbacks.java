/*
 * Records every host callback as one text line, prints it with a "[Unity] " prefix and appends it
 * to calls, so a run can be read on the console or checked afterwards. All thirteen
 * McppBleCallbacks methods pass their name and arguments to call(). call() builds the line and
 * turns a ReadData argument into text by decoding its Buffer as UTF-8.
 */
package example;

import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays Unity's part of McppBleCallbacks: prints each call with its arguments and keeps it, as
 * "Name(arg, arg)", in calls. Data is shown as text.
 */
public class PrintingCallbacks implements McppBleCallbacks {
    /**
     * The list is synchronized, so adds from more than one thread do not corrupt it. Iterating it
     * still needs a lock on the list itself.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Builds "Name(a, b)". For example, call("DidReadRssiCallback", -60) prints and stores
     * "DidReadRssiCallback(-60)", and a call with no arguments gives "Name()".
     */
    private void call(String name, Object... args) {
        final StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            // Only the first argument has no ", " before it. A ReadData is shown as its Buffer
            // decoded as UTF-8. Any other argument goes through StringBuilder.append(Object), so
            // null shows as "null".
            line.append(i > 0 ? ", " : "").append(args[i] instanceof ReadData
                    ? new String(((ReadData) args[i]).Buffer, StandardCharsets.UTF_8) : args[i]);
        }
        final String text = line.append(')').toString();
        System.out.println("[Unity] " + text);
        calls.add(text);
    }

    @Override public void DidBLEManagerStateChangeCallback(boolean isOn) { call("DidBLEManagerStateChangeCallback", isOn); }
    @Override public void DidDiscoverPeripheralCallback(String address, String name, int rssi, String serviceUuids) { call("DidDiscoverPeripheralCallback", address, name, rssi, serviceUuids); }
    @Override public void DidConnectToPeripheralCallback() { call("DidConnectToPeripheralCallback"); }
    @Override public void DidConnectToNonMpidPeripheralCallback() { call("DidConnectToNonMpidPeripheralCallback"); }
    @Override public void DidDisconnectFromPeripheralCallback() { call("DidDisconnectFromPeripheralCallback"); }
    @Override public void DidDiscoverUnknownCharacteristicCallback(String uuid) { call("DidDiscoverUnknownCharacteristicCallback", uuid); }
    @Override public void DidReadValueFromUnknownCharacteristicCallback(String uuid, ReadData data) { call("DidReadValueFromUnknownCharacteristicCallback", uuid, data); }
    @Override public void DidSetMPIDSessionCallback() { call("DidSetMPIDSessionCallback"); }
    @Override public void DidReceiveDataCallback(ReadData data) { call("DidReceiveDataCallback", data); }
    @Override public void DidReadRssiCallback(int rssi) { call("DidReadRssiCallback", rssi); }
    @Override public void DidReceiveErrorCallback(int errorCode) { call("DidReceiveErrorCallback", errorCode); }
    @Override public void OTAUpdateProgressCallback(int percent) { call("OTAUpdateProgressCallback", percent); }
    @Override public void OTAUpdateDidSucceedCallback() { call("OTAUpdateDidSucceedCallback"); }
}
