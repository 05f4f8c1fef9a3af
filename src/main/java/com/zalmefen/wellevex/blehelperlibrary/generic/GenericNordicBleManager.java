/*
 * Runs a UART-style BLE link. During service discovery it picks out the TX, RX, factory and
 * session characteristics by UUID, then sets up notifications, indications and a factory key read.
 * Outgoing byte arrays are split into 20-byte writes: a send method enqueues the first chunk, and
 * onCharacteristicWrite enqueues each later chunk, with mOutgoingBuffer and mBufferOffset as the
 * shared state. Only one chunked send can run at a time, whether it goes to TX or to session.
 * Notifications, reads and unrecognised characteristics are passed on to the callback objects held
 * by the base class.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class GenericNordicBleManager extends BleManager<MpidStyleBLEManagerCallbacks> implements SharedBleManager {
    private static final String TAG = GenericNordicBleManager.class.getSimpleName();

    // Maximum packet size
    private static final int MAX_PACKET_SIZE = 20;

    /**
     * Each is found by UUID in isRequiredServiceSupported and cleared on disconnect;
     * isMpidAvailable is true only when all four are non-null.
     */
    private BluetoothGattCharacteristic mFactoryCharacteristic, mSessionCharacteristic, mRXCharacteristic, mTXCharacteristic;
    /**
     * False by default, so TX chunks and single writes go without response until
     * setWriteWithResponse(true) is called.
     */
    private boolean mShouldWriteWithResponse = false;
    /**
     * Index of the next unsent byte of mOutgoingBuffer. It already counts the chunk just enqueued,
     * so it equals the buffer length once the last chunk is queued.
     */
    private int mBufferOffset;
    /**
     * Holds the in-progress send by reference, not a copy. While it is non-null, new sends are
     * refused.
     */
    private byte[] mOutgoingBuffer;

    public GenericNordicBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    @Override
    protected boolean shouldAutoConnect() {
        // If you want to connect to the device using autoConnect flag = true, return true.
        return super.shouldAutoConnect();
    }

    /**
     * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // On a LinkedList, add appends and push inserts at the head. With MPID the list
            // therefore reads: session indications, RX notifications, factory read.
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(mRXCharacteristic));

            // This flag is set by isRequiredServiceSupported from the characteristics found on
            // this connection.
            if (isMpidAvailable) {
                //Read the Auth Key
                requests.add(Request.newReadRequest(mFactoryCharacteristic));
                requests.push(Request.newEnableIndicationsRequest(mSessionCharacteristic));
            }
            return requests;
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();
            // Runs after super.onDeviceReady() returns. Peripherals missing any of the four
            // characteristics are reported through the non-MPID callback.
            if (!isMpidEnabled()) {
                mMcppBLECallbacks.DidConnectToNonMpidPeripheralCallback();
            }
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            boolean writeRequest = false;
            boolean writeCommand = false;

            // Log every characteristic and pick out the known ones
            List<BluetoothGattService> services = gatt.getServices();
            // Every characteristic of every service is scanned. If a known UUID appears more than
            // once, the last one found replaces the earlier field.
            for (BluetoothGattService bgatt_service : services) {
                List<BluetoothGattCharacteristic> characteristics = bgatt_service.getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    Log.d(TAG, "isRequiredServiceSupported: Found Char, " + characteristic.getUuid().toString());

                    if (characteristic.getUuid().equals(BLEConstants.TX_CHAR_UUID)) {
                        Log.i(TAG, "isRequiredServiceSupported: Found TX Characteristic!");
                        mTXCharacteristic = characteristic;
                        final int rxProperties = mTXCharacteristic.getProperties();
                        // writeRequest and writeCommand are taken only from the TX properties, and
                        // they alone decide the write part of the return value.
                        writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

                        // With plain write support, TX is set to acknowledged writes; otherwise
                        // its write type is left unchanged. Chunked TX sends still pass
                        // getConfiguredWriteType() explicitly.
                        if (writeRequest)
                            mTXCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else if (characteristic.getUuid().equals(BLEConstants.RX_CHAR_UUID)) {
                        Log.i(TAG, "isRequiredServiceSupported: Found RX Characteristic!");
                        mRXCharacteristic = characteristic;
                    } else if (characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID)) {
                        Log.i(TAG, "isRequiredServiceSupported: Found Factory Characteristic!");
                        mFactoryCharacteristic = characteristic;
                    } else if (characteristic.getUuid().equals(BLEConstants.SESSION_CHAR_UUID)) {
                        Log.i(TAG, "isRequiredServiceSupported: Found Session Characteristic!");
                        mSessionCharacteristic = characteristic;
                        final int rxProperties = mSessionCharacteristic.getProperties();
                        boolean writeRequestSession = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        boolean writeCommandSession = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

                        // Both checks run in turn, so a session characteristic that allows both
                        // kinds of write ends up with no-response writes.
                        if (writeRequestSession)
                            mSessionCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        if (writeCommandSession)
                            mSessionCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    } else {
                        // Any characteristic outside the four known UUIDs, in any service, is
                        // reported by its UUID string.
                        mMcppBLECallbacks.DidDiscoverUnknownCharacteristicCallback(characteristic.getUuid().toString());
                    }
                }
            }

            // A device with TX and RX but no session or factory characteristic still passes the
            // return check below, but runs as non-MPID.
            isMpidAvailable = mSessionCharacteristic != null && mFactoryCharacteristic != null && mTXCharacteristic != null && mRXCharacteristic != null;
            Log.d(TAG, "isRequiredServiceSupported: isMpidAvailable = " + isMpidEnabled());

            // An MTU of 100 is requested whatever the outcome, but outgoing chunks stay capped at
            // MAX_PACKET_SIZE.
            requestMtu(100);
            return mTXCharacteristic != null && mRXCharacteristic != null && (writeRequest || writeCommand);
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so that nothing is sent to a characteristic from a previous connection; the
            // send methods check TX and session for null. A send cut off by the disconnect is
            // dropped, so sends after a reconnect go out.
            mOutgoingBuffer = null;
            // mBufferOffset is not cleared here; each send sets it to zero before its first chunk.
            mTXCharacteristic = null;
            mRXCharacteristic = null;
            mFactoryCharacteristic   = null;
            mSessionCharacteristic   = null;
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Compared by reference to the stored object, not by UUID. The factory value is passed
            // on as the key.
            if (characteristic == mFactoryCharacteristic) {
                Log.i(TAG, "onCharacteristicRead: mFactoryCharacteristic: " + characteristic.getUuid().toString());
                Log.i(TAG, "onCharacteristicRead: mFactoryCharacteristic (Value): " + ParserUtils.parse(characteristic));
                mCallbacks.onFactoryKeyReceived(characteristic.getValue());
            } else if (characteristic != mRXCharacteristic) {
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(), new ReadData(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Write callbacks for characteristics other than TX and session never advance or
            // finish a pending chunked send.
            Log.i(TAG, "[uart_profile] onCharacteristicWrite: " + characteristic.getUuid().toString());
            // A single write from write_characteristic, with no chunked send in flight.
            if (mOutgoingBuffer == null) {
                return;
            }

            // Example for a 45-byte send: the send method writes bytes 0-19 and sets the offset to
            // 20. The next two callbacks enqueue bytes 20-39 (offset 40), then bytes 40-44 (offset
            // 45). The third callback finds the offset equal to the length, reports the buffer and
            // clears it.
            if (characteristic.getUuid().equals(BLEConstants.TX_CHAR_UUID)) {
                Log.i(TAG, "onCharacteristicWrite: TX_CHAR_KEY");
                final byte[] buffer = mOutgoingBuffer;
                // An empty array ends here on its first callback, since the send wrote zero bytes
                // and left the offset at 0.
                if (mBufferOffset == buffer.length) {
                    Log.d(TAG, "[uart_profile] buffer sent: " + ParserUtils.parse(buffer));
                    mCallbacks.onUartDataSent(gatt.getDevice(), buffer);
                    mOutgoingBuffer = null;
                } else {
                    final int length = Math.min(buffer.length - mBufferOffset, MAX_PACKET_SIZE);
                    enqueue(Request.newWriteRequest(characteristic, buffer, mBufferOffset, length, getConfiguredWriteType()));
                    mBufferOffset += length;
                }
            } else if (characteristic.getUuid().equals(BLEConstants.SESSION_CHAR_UUID)) {
                Log.i(TAG, "onCharacteristicWrite: SESSION_CHAR_KEY");
                final byte[] buffer = mOutgoingBuffer;
                if (mBufferOffset == buffer.length) {
                    Log.d(TAG, "[uart_profile] buffer sent: " + ParserUtils.parse(buffer));
                    mCallbacks.onUartDataSent(gatt.getDevice(), buffer);
                    mOutgoingBuffer = null;
                } else {
                    final int length = Math.min(buffer.length - mBufferOffset, MAX_PACKET_SIZE);
                    // Same chunking as TX, but it uses the overload that takes no write type.
                    enqueue(Request.newWriteRequest(characteristic, buffer, mBufferOffset, length));
                    mBufferOffset += length;
                }
            }
        }

        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicNotified: " + characteristic.getUuid().toString());
            Log.i(TAG, "\"" + ParserUtils.parse(characteristic.getValue()) + "\" received");
            // Every notification or indication reaches onUartDataReceived first, whatever its
            // UUID.
            mCallbacks.onUartDataReceived(gatt.getDevice(), characteristic.getValue());
            if (characteristic.getUuid().equals(BLEConstants.TX_CHAR_UUID)) {
                Log.i(TAG, "onCharacteristicNotified: TX_CHAR_UUID");
            } else if (characteristic.getUuid().equals(BLEConstants.RX_CHAR_UUID)) {
                Log.i(TAG, "onCharacteristicNotified: RX_CHAR_UUID");
            } else if (characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID)) {
                Log.i(TAG, "onCharacteristicNotified: MFG_CHAR_UUID");
            } else {
                // Session indications land here too, because session is not among the UUIDs
                // checked above, so they reach both callbacks.
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(), new ReadData(characteristic.getValue()));
            }
        }
    };

    @Override
    public void send_uart_data(final byte[] data) {
        Log.i(TAG, "send_uart_data: " + ParserUtils.parse(data));
        // If TX was not found, or was cleared on disconnect, the general method logs and drops the
        // data.
        send_uart_data_general(mTXCharacteristic, data);
    }

    @Override
    public void read_characteristic(final String uuid) {
        // findCharacteristic resolves the UUID string; a miss only logs, and the caller gets no
        // callback.
        final BluetoothGattCharacteristic readCharacteristic = findCharacteristic(uuid);
        if(readCharacteristic != null){
            enqueue(Request.newReadRequest(readCharacteristic));
        }
        else {
            Log.e(TAG, String.format("read_characteristic: Unable to find characteristic with uuid '%s'", uuid));
        }
    }

    @Override
    public void write_characteristic(byte[] buffer, final String uuid) {
        final BluetoothGattCharacteristic writeCharacteristic = findCharacteristic(uuid);
        if(writeCharacteristic != null){
            // A single write of the whole buffer with no chunking. It leaves mOutgoingBuffer
            // untouched, so its write callback returns early.
            enqueue(Request.newWriteRequest(writeCharacteristic, buffer, getConfiguredWriteType()));
        }
        else {
            Log.e(TAG, String.format("write_characteristic: Unable to find characteristic with uuid '%s'", uuid));
        }
    }

    @Override
    public boolean isMpidEnabled() {
        return isMpidAvailable;
    }

    public void setWriteWithResponse(final boolean state) {
        // Takes effect on the next write enqueued, including the remaining chunks of a send
        // already under way.
        mShouldWriteWithResponse = state;
    }

    @Override
    public void enable_data_notifications(final boolean flag) {
        if(flag){
            enqueue(Request.newEnableNotificationsRequest(mRXCharacteristic));
        }
        else {
            enqueue(Request.newDisableNotificationsRequest(mRXCharacteristic));
        }
    }

    /**
     * Starts a chunked send to the given characteristic. The first chunk uses the configured write
     * type, and so do later chunks when the target is TX.
     */
    public void send_uart_data_general(BluetoothGattCharacteristic characteristic, final byte[] data) {
        {
            Log.i(TAG, "send_uart_data_general: data_length: " + data.length + ",  data: " + ParserUtils.parse(data));
            if(characteristic == null){
                Log.i(TAG, "send_uart_data_general: characteristic is NULL");
                return;
            }
            final UUID characteristicUUID = characteristic.getUuid();
            Log.i(TAG, String.format("send_uart_data_general: characteristic: %s", characteristicUUID.toString()));

            // A second send while one is in progress is dropped with only a log entry. Callers
            // learn of completion through onUartDataSent.
            if (mOutgoingBuffer == null) {
                mBufferOffset = 0;
                mOutgoingBuffer = data;

                Log.i(TAG, String.format("send_uart_data_general: data_length: %s,  characteristic: %s", String.valueOf(mOutgoingBuffer.length), characteristicUUID.toString()));

                final int length = Math.min(data.length, MAX_PACKET_SIZE);
                // The offset moves past the first chunk before that write completes, so
                // onCharacteristicWrite continues from the next chunk.
                mBufferOffset += length;
                enqueue(Request.newWriteRequest(characteristic, data, 0, length, getConfiguredWriteType()));
            } else {
                Log.i(TAG, "send_uart_data_general: mOutgoingBuffer is NOT NULL");
            }
        }
    }

    @Override
    public void send_session_data_uart(final byte[] data) {
        // Unlike the TX path, a missing session characteristic or a busy buffer drops the data
        // without a log entry, and the first chunk uses the overload without a write type.
        if(mSessionCharacteristic != null){
            Log.i(TAG, "send_session_data_uart: " + ParserUtils.parse(data));
        if (mOutgoingBuffer == null) {
            mBufferOffset = 0;
            mOutgoingBuffer = data;

            final int length = Math.min(data.length, MAX_PACKET_SIZE);
            mBufferOffset += length;
            enqueue(Request.newWriteRequest(mSessionCharacteristic, data, 0, length));
            }
        }
    }

    private int getConfiguredWriteType(){
        // Used for TX chunks and single writes, but session chunks never call it.
        return mShouldWriteWithResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    }

    public void setMaxRetryOnConnectFailure(int maxRetryOnConnectFailure) {
        // Sets the inherited retry field; nothing in this class reads it.
        mConnectionMaxRetries = maxRetryOnConnectFailure;
    }

}
