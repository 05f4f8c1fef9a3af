/*
 * Keeps one GATT connection to one device and runs its reads, writes, descriptor writes and RSSI
 * reads one at a time. Each operation waits for its GATT answer before the next one starts.
 * connect opens the GATT through connectGatt. onConnectionStateChange then does one of three
 * things: it starts service discovery, retries a failed attempt, or tears everything down and
 * reports to mCallbacks. After discovery, the subclass's initGatt deque drains through nextRequest
 * before the task queue, and onDeviceReady fires once it is empty. Each answer callback ends in
 * operationCompleted, which frees the single in-progress slot and resumes the queue.
 */
package com.zalmefen.wellevex.blehelperlibrary.blemanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Connects to one device and runs its GATT operations one at a time. After service discovery the
 * requests of {@link BleManagerGattCallback#initGatt} run first, then those given to
 * {@link #enqueue}. A callback may enqueue while a request is running: the request is queued and
 * runs when its turn comes.
 *
 * @param <E> the callbacks this manager reports to
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = BleManager.class.getSimpleName();

    /**
     * When set, a disconnect starts a new scan instead of being reported (see
     * GenericBleCallbacksManager.onDeviceDisconnected).
     */
    public static boolean allowReconnection = false;

    protected final Context mContext;
    /**
     * connect, disconnect and the GATT callbacks use this without a null check, so
     * setGattCallbacks must be called before connect.
     */
    protected E mCallbacks;
    /**
     * Only RSSI results reach it in this class. When it is null, they are dropped.
     */
    protected McppBleCallbacks mMcppBLECallbacks;
    protected boolean isMpidAvailable;
    /**
     * How many times a failed connect is tried again before it is reported.
     */
    protected int mConnectionMaxRetries;
    /**
     * Replaced on each connect attempt. It is null after a teardown or dispose.
     */
    protected BluetoothGatt mBluetoothGatt;

    private BluetoothDevice mBluetoothDevice;
    /**
     * True only from STATE_CONNECTED until the disconnect teardown or dispose. execute refuses to
     * run requests while it is false.
     */
    private boolean mConnected;
    /**
     * Set by disconnect. It stops retries, and it turns a later loss of a working link into a
     * plain disconnect instead of a link loss.
     */
    private boolean mUserDisconnected;
    private int mConnectionRetries;

    private final Queue<Request> mTaskQueue = new LinkedList<>();
    /**
     * Non-null only between service discovery and the point where its last request has been taken.
     * While it is set, the task queue waits.
     */
    private Deque<Request> mInitQueue;
    /**
     * True while one GATT operation awaits its answer. The answer callbacks clear it through
     * operationCompleted.
     */
    private boolean mOperationInProgress;
    /**
     * Guards nextRequest against re-entry from a GATT callback that fires synchronously inside
     * execute.
     */
    private boolean mProcessingQueue;

    private final BluetoothStateBroadcastReceiver mBluetoothStateBroadcastReceiver = new BluetoothStateBroadcastReceiver();

    public BleManager(final Context context) {
        mContext = context;
        // Adapter events may arrive before setGattCallbacks, so both forwards check mCallbacks for
        // null.
        mBluetoothStateBroadcastReceiver.setCallbacks(new BluetoothStateBroadcastReceiver.BluetoothReceiverCallbacks() {
            @Override
            public void onBluetoothDisabled() {
                if (mCallbacks != null) {
                    mCallbacks.onBluetoothDisabled();
                }
            }

            @Override
            public void onBluetoothEnabled() {
                if (mCallbacks != null) {
                    mCallbacks.onBluetoothEnabled();
                }
            }
        });
        // The receiver is registered here and unregistered only in dispose, so each manager must
        // be disposed once.
        context.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    public void setMcppBleCallbacks(final McppBleCallbacks callbacks) {
        mMcppBLECallbacks = callbacks;
    }

    /**
     * @return the GATT callback the manager connects with
     */
    protected abstract BleManagerGattCallback getGattCallback();

    /**
     * The autoConnect flag of connectGatt.
     */
    protected boolean shouldAutoConnect() {
        return false;
    }

    public boolean isMpidAvailable() {
        return isMpidAvailable;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Connects to the device. A connect that fails is tried again mConnectionMaxRetries times.
     */
    public void connect(final BluetoothDevice device) {
        // Only an established connection blocks this. A call made while an earlier attempt is
        // still pending resets the retry count and opens a new GATT.
        if (mConnected) {
            Log.w(TAG, "connect: already connected");
            return;
        }
        mBluetoothDevice = device;
        mUserDisconnected = false;
        mConnectionRetries = 0;
        mCallbacks.onDeviceConnecting(device);
        connectGatt();
    }

    private void connectGatt() {
        // A retry closes the previous client first, so only one GATT client per manager is open at
        // a time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        Log.d(TAG, "connectGatt: " + mBluetoothDevice.getAddress());
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, shouldAutoConnect(), getGattCallback());
    }

    /**
     * Disconnects from the device. The result arrives in onDeviceDisconnected.
     */
    public void disconnect() {
        // This is set even when not connected. A pending attempt that then fails is reported as an
        // error instead of being retried.
        mUserDisconnected = true;
        // Before the link is up, nothing is sent, so this call brings no disconnect event.
        if (mConnected && mBluetoothGatt != null) {
            mCallbacks.onDeviceDisconnecting(mBluetoothGatt.getDevice());
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Stops listening to the adapter state and closes the connection.
     */
    public void dispose() {
        mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Cleared without any callback. The queues keep what they held.
        mConnected = false;
    }

    /**
     * Reads the remote RSSI; the value goes to McppBleCallbacks.DidReadRssiCallback.
     */
    public void readRssiLevel() {
        // This request has no characteristic. execute handles READ_RSSI before it checks for one.
        enqueue(new Request(Request.Type.READ_RSSI, null, null, 0));
    }

    /**
     * Asks for a larger MTU. It counts as a GATT operation, so queued requests wait for its answer.
     */
    protected void requestMtu(final int mtu) {
        synchronized (this) {
            // It takes the in-progress slot directly instead of going through the queue. If an
            // operation is already running, this request is dropped.
            if (mBluetoothGatt == null || mOperationInProgress) {
                return;
            }
            mOperationInProgress = true;
            // When the stack refuses the request, the slot is freed at once, because onMtuChanged
            // will not come.
            if (!mBluetoothGatt.requestMtu(mtu)) {
                mOperationInProgress = false;
            }
        }
    }

    /**
     * Returns the characteristic with this UUID in any service of the connected device, or null.
     */
    protected BluetoothGattCharacteristic findCharacteristic(final String uuid) {
        if (mBluetoothGatt == null) {
            return null;
        }
        // A malformed UUID string throws IllegalArgumentException.
        final UUID characteristicUuid = UUID.fromString(uuid);
        // If several services hold a characteristic with this UUID, the one in the first service
        // listed wins.
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Writes the characteristic's current value with its own write type.
     */
    protected void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // The value is copied and the write type read now, so later changes to the characteristic
        // do not alter this queued write.
        enqueue(Request.newWriteRequest(characteristic, characteristic.getValue(), characteristic.getWriteType()));
    }

    public synchronized void enqueue(final Request request) {
        mTaskQueue.add(request);
        nextRequest();
    }

    /**
     * Runs requests until one is waiting for its answer or none is left. A request that can't be
     * started (no characteristic, no connection) is skipped. When called again from inside a
     * callback of the request it started, it returns and the outer loop goes on.
     */
    private synchronized void nextRequest() {
        // Example: execute starts a read, and its answer arrives synchronously, calling
        // operationCompleted and then nextRequest. That inner call returns here. The outer loop
        // then sees mOperationInProgress false and takes the next request.
        if (mProcessingQueue) {
            return;
        }
        mProcessingQueue = true;
        try {
            while (!mOperationInProgress) {
                Request request = mInitQueue != null ? mInitQueue.poll() : null;
                // When the init queue runs dry, it is dropped and onDeviceReady fires once. The
                // loop then moves on to the task queue.
                if (request == null && mInitQueue != null) {
                    mInitQueue = null;
                    getGattCallback().onDeviceReady();
                    continue;
                }
                if (request == null) {
                    request = mTaskQueue.poll();
                }
                if (request == null) {
                    break;
                }
                // The slot is taken before execute, so an answer that arrives during the call
                // finds the operation marked as running.
                mOperationInProgress = true;
                // A request that cannot start is dropped and the loop takes the next one. No
                // answer will ever come for it.
                if (!execute(request)) {
                    Log.w(TAG, "nextRequest: skipped " + request.type);
                    mOperationInProgress = false;
                }
            }
        } finally {
            // The guard is reset even if a callback throws, so later enqueues can still drive the
            // queue.
            mProcessingQueue = false;
        }
    }

    private boolean execute(final Request request) {
        // A local copy, so a teardown that nulls the field mid-call cannot leave a half-used
        // reference.
        final BluetoothGatt gatt = mBluetoothGatt;
        // Requests taken before the link is up, or after it is down, are dropped here.
        if (gatt == null || !mConnected) {
            return false;
        }
        if (request.type == Request.Type.READ_RSSI) {
            return gatt.readRemoteRssi();
        }
        final BluetoothGattCharacteristic characteristic = request.characteristic;
        if (characteristic == null) {
            return false;
        }
        switch (request.type) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                // Value and write type are set at execution time, because the same characteristic
                // object may have been changed by an earlier request.
                characteristic.setValue(request.value);
                characteristic.setWriteType(request.writeType);
                return gatt.writeCharacteristic(characteristic);
            default:
                // Example: ENABLE_INDICATIONS gives true, DISABLE_NOTIFICATIONS gives false. The
                // CCCD value written comes from the request.
                final boolean enable = request.type != Request.Type.DISABLE_NOTIFICATIONS && request.type != Request.Type.DISABLE_INDICATIONS;
                // Local delivery is switched first. The CCCD write then tells the device.
                gatt.setCharacteristicNotification(characteristic, enable);
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLEConstants.UUID_CLIENT_CONFIGURATION);
                // Without a client configuration descriptor, nothing is written and the request is
                // skipped.
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(request.value);
                return gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Runs on every answer, success or not, so one failed operation never stalls the queue.
     */
    private synchronized void operationCompleted() {
        mOperationInProgress = false;
        nextRequest();
    }

    /**
     * The GATT callback of the manager: connection, discovery and the answers to the queued
     * requests. The device managers say which characteristics they need and what to do with
     * their values.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * The requests to run once the services are discovered, in the deque's order.
         */
        protected abstract Deque<Request> initGatt(final BluetoothGatt gatt);

        /**
         * Looks up the characteristics the manager needs.
         *
         * @return false if the device lacks them; the connection stays all the same
         */
        protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

        /**
         * Called when the device got disconnected, before the callbacks hear of it.
         */
        protected abstract void onDeviceDisconnected();

        /**
         * Called when every initGatt request has run.
         */
        protected void onDeviceReady() {
            mCallbacks.onDeviceReady(mBluetoothGatt.getDevice());
        }

        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Log.d(TAG, "onConnectionStateChange: status " + status + ", state " + newState);
            final BluetoothDevice device = gatt.getDevice();
            // Only a successful connect counts. A connected state reported with an error status
            // falls through and is ignored, because it is not STATE_DISCONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                mConnected = true;
                mCallbacks.onDeviceConnected(device);
                // The result arrives in onServicesDiscovered, which loads the init queue.
                gatt.discoverServices();
                return;
            }
            // Intermediate states, such as connecting or disconnecting, change nothing.
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
            final boolean wasConnected = mConnected;
            // Example: with mConnectionMaxRetries 2, the first two failed attempts reconnect and
            // the third failure is reported. A link that was once connected is never retried.
            if (!wasConnected && !mUserDisconnected && mConnectionRetries < mConnectionMaxRetries) {
                mConnectionRetries++;
                Log.w(TAG, "Connection failed with status " + status + ", retry " + mConnectionRetries + "/" + mConnectionMaxRetries);
                connectGatt();
                return;
            }
            // The queues and the slot are cleared under the manager's lock, so a concurrent
            // enqueue cannot slip between the steps. A running operation's answer is no longer
            // awaited.
            synchronized (BleManager.this) {
                mConnected = false;
                mOperationInProgress = false;
                mInitQueue = null;
                mTaskQueue.clear();
            }
            gatt.close();
            mBluetoothGatt = null;
            // The subclass hears of the disconnect first. The callbacks then get onError for a
            // failed attempt, onLinklossOccur for an unrequested loss, and always
            // onDeviceDisconnected.
            onDeviceDisconnected();
            if (!wasConnected) {
                mCallbacks.onError(device, "Connection failed", status);
            } else if (!mUserDisconnected) {
                mCallbacks.onLinklossOccur(device);
            }
            mCallbacks.onDeviceDisconnected(device);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            final BluetoothDevice device = gatt.getDevice();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(device, "Error on discovering services", status);
                return;
            }
            // A device lacking required characteristics is reported, but discovery and initGatt
            // still go on.
            if (!isRequiredServiceSupported(gatt)) {
                Log.w(TAG, "onServicesDiscovered: the device lacks required characteristics");
                mCallbacks.onDeviceNotSupported(device);
            }
            mCallbacks.onServicesDiscovered(device, false);
            synchronized (BleManager.this) {
                // Loading the init queue and starting it happen under the lock, so an enqueue from
                // another thread cannot run ahead of initGatt's requests.
                mInitQueue = initGatt(gatt);
                nextRequest();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            } else {
                mCallbacks.onError(gatt.getDevice(), "Error on reading characteristic", status);
            }
            // Called after the subclass hook or the error report, so the next request starts only
            // once this answer is handled.
            operationCompleted();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
            } else {
                mCallbacks.onError(gatt.getDevice(), "Error on writing characteristic", status);
            }
            operationCompleted();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), "Error on writing descriptor", status);
            }
            operationCompleted();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The CCCD value last written decides the hook. Any value other than
            // ENABLE_INDICATION_VALUE, or no descriptor at all, counts as a notification.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BLEConstants.UUID_CLIENT_CONFIGURATION);
            if (descriptor != null && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            Log.d(TAG, "onMtuChanged: " + mtu + ", status " + status);
            // Called whatever the status, which frees the slot that requestMtu took.
            operationCompleted();
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            // A failed read only frees the slot. The host hears nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && mMcppBLECallbacks != null) {
                mMcppBLECallbacks.DidReadRssiCallback(rssi);
            }
            operationCompleted();
        }
    }

    /**
     * One GATT operation for the queue.
     */
    public static final class Request {
        private enum Type {
            READ,
            WRITE,
            ENABLE_NOTIFICATIONS,
            ENABLE_INDICATIONS,
            DISABLE_NOTIFICATIONS,
            DISABLE_INDICATIONS,
            READ_RSSI
        }

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;
        /**
         * Used only by WRITE requests. For the notification types, value holds the CCCD bytes.
         */
        private final int writeType;

        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value, final int writeType) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
            this.writeType = writeType;
        }

        public static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null, 0);
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value, final int writeType) {
            // value must not be null. Its full length is copied.
            return newWriteRequest(characteristic, value, 0, value.length, writeType);
        }

        /**
         * Writes value[offset, offset + length) with the characteristic's own write type.
         */
        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value, final int offset, final int length) {
            // With a null characteristic, the default write type is taken. The request is later
            // skipped by execute.
            return newWriteRequest(characteristic, value, offset, length,
                    characteristic != null ? characteristic.getWriteType() : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        public static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value, final int offset, final int length, final int writeType) {
            // The range is copied, so the caller may reuse its array. A range that runs past the
            // end is padded with zeros.
            return new Request(Type.WRITE, characteristic, Arrays.copyOfRange(value, offset, offset + length), writeType);
        }

        public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, 0);
        }

        public static Request newDisableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.DISABLE_NOTIFICATIONS, characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, 0);
        }

        public static Request newEnableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, 0);
        }

        public static Request newDisableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
            // DISABLE_NOTIFICATION_VALUE is the all-zero CCCD value, which turns off notifications
            // and indications alike.
            return new Request(Type.DISABLE_INDICATIONS, characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, 0);
        }
    }
}
