package toydevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the toy: one BLE device played through Robolectric's Bluetooth shadows, for the
 * tests and the example. It is not firmware, only what the library needs to meet: it advertises,
 * answers connect and service discovery, sees every write, holds the device's half of the MPiD
 * session ({@link DeviceMpid}) and of the NXP OTAP transfer ({@link DeviceOtap}).
 * <p>
 * Two profiles: NORDIC, the UART-style service with TX, RX, factory and session characteristics
 * under the UUIDs the app gives to SetMPIDCharacteristic; HWID, the data, factory and session
 * characteristics of BLEConstants plus the OTAP service's control and data characteristics.
 */
public class ToyDevice {
    public static final int NORDIC = 0;
    public static final int HWID = 1;
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final DeviceMpid mpid = new DeviceMpid();
    public final DeviceOtap otap = new DeviceOtap(value -> new Handler(Looper.getMainLooper()).post(() -> indicate(this.otapControl, value)));
    /** Plaintexts the device decrypted from the app's MPiD frames. */
    public final List<byte[]> decrypted = Collections.synchronizedList(new ArrayList<>());
    /** What the app did, in order: "uuid=hex" for a write, "uuid/ccc=hex" for a client configuration, "read uuid". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** How many times the app called connectGatt. */
    public int connectAttempts;
    /** The HWID LED, as the app's one-byte writes on the data characteristic last set it. */
    public boolean ledOn;

    private final String address;
    private final String name;
    private final int profile;
    private final BluetoothDevice device;
    private final UUID serviceUuid;
    private final BluetoothGattService service;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGattCharacteristic data, notifyTarget, factory, session, otapControl, otapData;
    private final ByteArrayOutputStream sessionBuffer = new ByteArrayOutputStream();
    private int connectsToRefuse;
    private boolean loseLinkOnWrite;
    private int rssi;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    /**
     * @param uuids NORDIC: TX, RX, factory and session characteristic UUIDs; HWID: none
     */
    public ToyDevice(int profile, String address, String name, boolean withMpid, String... uuids) {
        this.address = address;
        this.name = name;
        this.profile = profile;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        final int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        if (profile == NORDIC) {
            serviceUuid = BLEConstants.RX_SERVICE_UUID;
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            data = add(service, UUID.fromString(uuids[0]), write | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            notifyTarget = add(service, UUID.fromString(uuids[1]), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            if (withMpid) {
                factory = add(service, UUID.fromString(uuids[2]), BluetoothGattCharacteristic.PROPERTY_READ);
                session = add(service, UUID.fromString(uuids[3]), write | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            }
        } else {
            serviceUuid = BLEConstants.UUID_SERVICE;
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            data = add(service, BLEConstants.UUID_DATA_CHAR, write | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            notifyTarget = data;
            if (withMpid) {
                factory = add(service, BLEConstants.UUID_FACTORY_CHAR, BluetoothGattCharacteristic.PROPERTY_READ);
                session = add(service, BLEConstants.UUID_SESSION_CHAR, write | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            }
            final BluetoothGattService otapService = new BluetoothGattService(BLEConstants.UUID_NXP_OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            otapControl = add(otapService, BLEConstants.UUID_NXP_OTAP_CONTROL, write | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            otapData = add(otapService, UUID.fromString(BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            services.add(otapService);
        }
        services.add(0, service);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Gives the factory characteristic a token signed by this manufacturer key. */
    public ToyDevice withToken(PrivateKey manufacturerKey, int keyId, boolean magicBullet) {
        factory.setValue(mpid.token(manufacturerKey, keyId, magicBullet));
        return this;
    }

    /** Adds a readable and writable characteristic the library does not know. */
    public ToyDevice withExtraCharacteristic(UUID uuid, byte[] value) {
        add(service, uuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE).setValue(value);
        return this;
    }

    /** HWID: the data characteristic takes writes without response only. */
    public ToyDevice withDataWrittenWithoutResponse() {
        service.getCharacteristics().remove(data);
        data = notifyTarget = add(service, BLEConstants.UUID_DATA_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        return this;
    }

    /** The link drops while the app's next write is out, so that write is never answered. */
    public void loseLinkOnNextWrite() {
        loseLinkOnWrite = true;
    }

    /** The next count connects fail, as a device out of reach would. */
    public void refuseConnects(int count) {
        connectsToRefuse = count;
    }

    /** Advertises once, with its name and service UUID, to the running scans whose filters it passes. */
    public void advertise(int rssi) {
        this.rssi = rssi;
        final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer adv = ByteBuffer.allocate(3 + 2 + nameBytes.length + 18).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] {2, 0x01, 0x06});
        adv.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        adv.put((byte) 17).put((byte) 0x07)
                .putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        final ScanRecord record = ScanRecord.parseFromBytes(adv.array());
        final ScanResult result = new ScanResult(device, record, rssi, System.nanoTime());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter().getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sends an MPiD frame with this plaintext to the app, as the device's firmware would. */
    public void sendEncrypted(byte[] plaintext) {
        indicate(notifyTarget, mpid.encrypt(plaintext));
    }

    /** Sends a value to the app as it is, on the RX (NORDIC) or data (HWID) characteristic. */
    public void send(byte[] value) {
        indicate(notifyTarget, value);
    }

    /** The link drops without the app asking for it. */
    public void loseLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Turns the adapter on or off and sends the broadcast as the system does. */
    public static void setAdapterOn(boolean on) {
        final BluetoothAdapter adapter = adapter();
        final int previous = adapter.getState();
        final int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setState(state);
        shadowOf(adapter).setEnabled(on);
        final Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void indicate(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        appCallback.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The connection answer comes later on the main looper, as it does from the radio. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        connectAttempts++;
        gatt = newGatt;
        appCallback = shadowOf(newGatt).getGattCallback();
        final boolean refuse = connectsToRefuse > 0;
        if (refuse) {
            connectsToRefuse--;
        } else {
            for (BluetoothGattService s : services) {
                shadowOf(newGatt).addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    shadowOf(newGatt).allowCharacteristicNotification(c);
                }
            }
            shadowOf(newGatt).setGattCallback(new Listener(appCallback));
            shadowOf(newGatt).setRssi(rssi);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (refuse) {
                appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowOf(newGatt).notifyConnection(address);
            }
        });
    }

    /**
     * What the device does with a value the app wrote: on HWID a single byte on the data
     * characteristic is the LED command, not part of an MPiD frame. Its OTAP answers come later,
     * on the main looper.
     */
    private void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        events.add(characteristic.getUuid() + "=" + hex(value));
        if (characteristic == session) {
            sessionBuffer.write(value, 0, value.length);
            if (sessionBuffer.size() >= 37) {
                mpid.onSessionData(sessionBuffer.toByteArray());
                sessionBuffer.reset();
            }
        } else if (characteristic == data && profile == HWID && value.length == 1) {
            ledOn = value[0] != 0;
        } else if (characteristic == data && mpid.hasSession()) {
            final byte[] plaintext = mpid.receive(value);
            if (plaintext != null) {
                decrypted.add(plaintext);
            }
        } else if (characteristic == otapControl) {
            otap.onControlWrite(value);
        } else if (characteristic == otapData) {
            otap.onDataWrite(value);
        }
    }

    public static String hex(byte[] value) {
        final StringBuilder out = new StringBuilder();
        for (byte b : value) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** Hands every GATT event on to the app and lets the device see each write after the app. */
    private class Listener extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Listener(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            events.add("read " + c.getUuid());
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = Arrays.copyOf(c.getValue(), c.getValue().length);
            if (loseLinkOnWrite) {
                loseLinkOnWrite = false;
                new Handler(Looper.getMainLooper()).post(ToyDevice.this::loseLink);
                return;
            }
            app.onCharacteristicWrite(g, c, status);
            onWrite(c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            events.add(d.getCharacteristic().getUuid() + "/ccc=" + hex(d.getValue()));
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
