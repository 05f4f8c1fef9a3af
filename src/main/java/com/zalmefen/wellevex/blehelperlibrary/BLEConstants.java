/*
 * Holds the shared identifiers and timings for the BLE helper library. These are a mode enum,
 * service, characteristic and descriptor UUIDs (as UUID objects and as lowercase strings),
 * advertised device names, and timeouts in milliseconds. Every member is static. The string forms
 * can be compared directly with UUID.toString(), which always yields lowercase text.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import java.util.UUID;

public class BLEConstants {
    /**
     * Four modes that pair UART or HWID with and without MPID; nothing in this class reads them.
     */
    public enum BLEMode {
        UART_NO_MPID,
        UART_MPID,
        HWID_NO_MPID,
        HWID_MPID
    }

    // UUIDs
    public final static UUID UUID_CLIENT_CONFIGURATION = BluetoothHelper.sixteenBitUuid(0x2902);
    /**
     * The custom UUIDs share every group except two. The second group numbers the service and its
     * characteristics 0001 to 0004. The third group is 000a for this family and 000b for the OTA
     * family below.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("AF0A6EC7-0001-000A-84A0-91559FC6F0DE");
    public static final UUID UUID_DATA_CHAR = UUID.fromString("AF0A6EC7-0002-000A-84A0-91559FC6F0DE");
    public static final UUID UUID_FACTORY_CHAR = UUID.fromString("AF0A6EC7-0003-000A-84A0-91559FC6F0DE");
    public static final UUID UUID_SESSION_CHAR = UUID.fromString("AF0A6EC7-0004-000A-84A0-91559FC6F0DE");
    public static final UUID UUID_NXP_OTA_SERVICE = UUID.fromString("af0a6ec7-0001-000b-84a0-91559fc6f0de");
    public static final UUID UUID_NXP_OTAP_CONTROL = UUID.fromString("af0a6ec7-0002-000b-84a0-91559fc6f0de");
    /**
     * These are standard 16-bit Bluetooth identifiers written out on the Bluetooth base UUID
     * 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_CHANGED_CHARACTERISTIC = UUID.fromString("00002A05-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");

    // UUID strings
    public static final String PRIMARY_BLE_SERVICE_UUID =     "af0a6ec7-0001-000a-84a0-91559fc6f0de";
    /**
     * Each string equals the toString() of a UUID constant above; for example,
     * PRIMARY_BLE_SERVICE_UUID equals UUID_SERVICE.toString().
     */
    public static final String PRIMARY_CHAR_UUID_DATA_KEY = "af0a6ec7-0002-000a-84a0-91559fc6f0de"; // Char #2
    public static final String PRIMARY_CHAR_UUID_SESSION_KEY = "af0a6ec7-0004-000a-84a0-91559fc6f0de"; // Char #4

    public static final String PRIMARY_CHAR_UUID_FACTORY_KEY = "af0a6ec7-0003-000a-84a0-91559fc6f0de"; // Char #3
    /**
     * The OTA service and command strings match the two 000b UUID objects above, but the 0003-000b
     * data characteristic exists only in string form.
     */
    public static final String PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY = "af0a6ec7-0001-000b-84a0-91559fc6f0de"; // NXP DFU service
    public static final String PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY = "af0a6ec7-0002-000b-84a0-91559fc6f0de"; // NXP DFU command characteristic
    public static final String PRIMARY_CHAR_UUID_OTAP_DATA_KEY = "af0a6ec7-0003-000b-84a0-91559fc6f0de"; // NXP DFU data characteristic

    // Radio service & characteristic UUIDs
    public static final String RX_SERVICE_KEY = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * These are not final and nothing in this class assigns them, so each holds null unless it is
     * set at run time.
     */
    public static UUID RX_CHAR_UUID;
    public static UUID TX_CHAR_UUID;
    public static UUID SESSION_CHAR_UUID;
    public static UUID MFG_CHAR_UUID;

    public static String SESSION_CHAR_KEY;
    public static String RX_CHAR_KEY;
    public static String TX_CHAR_KEY;
    public static String MFG_CHAR_KEY;

    // Bluetooth Device Names
    public static final String AUGMOTO_DEVICE_NAME = "HW AUGMOTO";
    public static final String NXP_HW_NAME = "HWi";


    // Session Timings
    public static final long CONNECT_TIMEOUT = 50000; //50 seconds
    public static final long PAUSE_TIMEOUT_ACTIVE = 1000; //1 seconds
    public static final long PAUSE_TIMEOUT_INACTIVE = 5000; //5 seconds

}
