/*
 * Manages one BLE connection to a device with data, factory and session characteristics and an
 * optional NXP OTAP control characteristic, built on the BleManager request queue. Discovery in
 * isRequiredServiceSupported stores the characteristic references. initGatt then queues the
 * factory read and the indication enables, and onDeviceReady reports devices that lack the
 * required set. send_uart_data_general and send_session_data_uart share mOutgoingBuffer and
 * mBufferOffset: a non-null buffer blocks new sends, and onCharacteristicWrite writes the
 * remaining chunks and then clears it. Reads, notifications and indications are routed to
 * mCallbacks, mMcppBLECallbacks or the NXP OTAP callbacks, and a disconnect nulls every stored
 * reference.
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
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.NXPOTABleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.OtapController;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

public class GenericHwidBleManager extends BleManager<MpidStyleBLEManagerCallbacks> implements SharedBleManager
{
    private final static String TAG = GenericHwidBleManager.class.getSimpleName();

    /**
     * Set during discovery and reset to null on disconnect; the send methods check these for null
     * to tell whether a usable connection exists.
     */
    private BluetoothGattCharacteristic mDataCharacteristic, mFactoryCharacteristic, mSessionCharacteristic, mOTAPControl;
    /**
     * Chooses the write type for write_characteristic only; false by default, which selects
     * no-response writes.
     */
    private boolean mShouldWriteWithResponse = false;
    /**
     * Payload of the send in progress; while it is non-null, new sends through the two gated send
     * methods are dropped.
     */
    private byte[] mOutgoingBuffer;
    /**
     * Index in mOutgoingBuffer of the first byte not yet enqueued; it equals the buffer length
     * once every chunk is queued.
     */
    private int mBufferOffset;

    /**
     * Largest chunk per write request in the chunked send paths, so a 120-byte payload goes out as
     * 50, 50 and 20 bytes.
     */
    private static final int MAX_PACKET_SIZE = 50;

    /**
     * Write kinds accepted by writeData; only WRITE, WRITE_NO_RESPONSE and WRITE_WITH_AUTHEN are
     * tested there, and any other value gives a default write.
     */
    public interface RequestType {
        int READ = 0;
        int WRITE = 1;
        int NOTIFY = 2;
        int INDICATE = 3;
        int WRITE_NO_RESPONSE = 4;
        int WRITE_WITH_AUTHEN = 5;
        int DISABLE_NOTIFY_INDICATE = 6;
    }

    // NXP HWID Callbacks
    private NXPOTABleCallbacks mNXPOTACallbacks;


    public GenericHwidBleManager(final Context context) {
        super(context);

    }

    // NXP HWID
    public void setNXPOTACallbacks(NXPOTABleCallbacks aCallback) { this.mNXPOTACallbacks = aCallback; }


    @Override
    protected boolean shouldAutoConnect() {
        // If you want to connect to the device using autoConnect flag = true, return true here.
        // Read the documentation of this method.
        return super.shouldAutoConnect();
    }

    /**
     * Hands the base class the callback object below, through which the discovery, ready,
     * disconnect and characteristic events handled here arrive.
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            // Requests run in list order. push puts the session indication enable at the head, so
            // the order is session enable, factory read, data enable, OTAP enable.
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newReadRequest(mFactoryCharacteristic));
            requests.add(Request.newEnableIndicationsRequest(mDataCharacteristic));
            requests.add(Request.newEnableIndicationsRequest(mOTAPControl));
            requests.push(Request.newEnableIndicationsRequest(mSessionCharacteristic));
            return requests;
        }

        @Override
        protected void onDeviceReady() {
            super.onDeviceReady();

            // When isRequiredServiceSupported found the data, factory or session characteristic
            // missing, isMpidAvailable is false and the non-MPID callback fires here.
            if (!isMpidEnabled())
            {
                mMcppBLECallbacks.DidConnectToNonMpidPeripheralCallback();
            }
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {

            // Reflects only the session characteristic's write property and is used only in the
            // summary log line below.
            boolean hasWriteRequest = false;

            // Walks every characteristic of every discovered service; if a UUID appears twice, the
            // later one overwrites the stored reference.
            for (final BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Log.d(TAG, "isRequiredServiceSupported: Found Char, " + characteristic.getUuid().toString());
                    if (characteristic.getUuid().equals(BLEConstants.UUID_DATA_CHAR)) {

                        mDataCharacteristic = characteristic;
                        Log.i(TAG, "isRequiredServiceSupported: Found Data Characteristic!");

                        int rxProperties = mDataCharacteristic.getProperties();

                        boolean writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        boolean writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

                        Log.i(TAG, "isRequiredServiceSupported: mDataCharacteristic: writeRequest " + writeRequest + ", writeCommand " + writeCommand);

                        // When both write properties are present the second call wins, so the data
                        // characteristic then uses no-response writes.
                        if (writeRequest) mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        if (writeCommand) mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    else if (characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID)) {
                        Log.i(TAG, "isRequiredServiceSupported: Found Factory Characteristic!");
                        mFactoryCharacteristic = characteristic;
                    } else if (characteristic.getUuid().equals(BLEConstants.SESSION_CHAR_UUID)) {
                        Log.i(TAG, "isRequiredServiceSupported: Found Session Characteristic!");
                        mSessionCharacteristic = characteristic;

                        int rxProperties = mSessionCharacteristic.getProperties();
                        hasWriteRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                        boolean writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

                        // Only the default write type is set here; a session characteristic with
                        // just no-response writes keeps whatever write type it already had.
                        if (hasWriteRequest) mSessionCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        Log.i(TAG, "isRequiredServiceSupported: mSessionCharacteristic: writeRequest " + hasWriteRequest + ", writeCommand " + writeCommand);
                    }
                    // Test for NXP OTAP Control
                    else if (characteristic.getUuid().equals(BLEConstants.UUID_NXP_OTAP_CONTROL))
                    {
                        Log.i(TAG, "isRequiredServiceSupported: Found OTAP Control Characteristic!");
                        mOTAPControl = characteristic;
                    }
                    else
                    {
                        // Characteristics outside the four known UUIDs are reported one by one as
                        // they are found.
                        mMcppBLECallbacks.DidDiscoverUnknownCharacteristicCallback(characteristic.getUuid().toString());
                    }

                }
            }

            Log.i(TAG, String.format("datChar / factory / session / write Request (%s / %s / %s / %s)", mDataCharacteristic!=null ? "true":"false", mFactoryCharacteristic!=null ? "true":"false", mSessionCharacteristic!=null ? "true":"false", hasWriteRequest ? "true":"false"));

            // Asks for an MTU of 100 on every discovery, whether or not the required
            // characteristics exist.
            requestMtu(100);

            // The OTAP control characteristic is optional; only data, factory and session decide
            // the result, which isMpidEnabled and onDeviceReady also read.
            isMpidAvailable = (mDataCharacteristic != null && mFactoryCharacteristic != null && mSessionCharacteristic != null);

            return isMpidAvailable;
        }

        @Override
        protected void onDeviceDisconnected() {
            // With the references null, send, send_uart_data_general and send_session_data_uart
            // return without writing until the next discovery sets them again.
            mDataCharacteristic = null;
            mFactoryCharacteristic = null;
            mSessionCharacteristic = null;
            mOTAPControl = null;
            // A send cut off by the disconnect is dropped, so sends after a reconnect go out.
            mOutgoingBuffer = null;

            // NXP HWID
            OtapController.getInstance().DidDisconnect();
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Matches by object identity against the references stored at discovery; the factory
            // read queued in initGatt ends in onFactoryKeyReceived.
            if (characteristic == mDataCharacteristic) {
                Log.i(TAG, "onCharacteristicRead: mDataCharacteristic: " + characteristic.getUuid().toString());
                Log.i(TAG, "onCharacteristicRead: mDataCharacteristic (Value): " + ParserUtils.parse(characteristic));
                mCallbacks.onUartDataReceived(gatt.getDevice(), characteristic.getValue());

            } else if (characteristic == mFactoryCharacteristic) {
                Log.i(TAG, "onCharacteristicRead: mFactoryCharacteristic: " + characteristic.getUuid().toString());
                Log.i(TAG, "onCharacteristicRead: mFactoryCharacteristic (Value): " + ParserUtils.parse(characteristic));

                mCallbacks.onFactoryKeyReceived(characteristic.getValue());
            }
            else
            {
                Log.i(TAG, "onCharacteristicRead: UNRECOGNIZED: " + characteristic.getUuid().toString());
                Log.i(TAG, "onCharacteristicRead: UNRECOGNIZED (Value): " + ParserUtils.parse(characteristic));

                // Any other read, such as one queued by read_characteristic, goes to the MPID
                // callbacks with its UUID and value.
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(), new ReadData(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A send longer than one write goes on from where the last write ended. Clearing
            // mOutgoingBuffer once it is all written reopens the single-send gate used by
            // send_uart_data_general and send_session_data_uart.
            final byte[] buffer = mOutgoingBuffer;
            // Worked case: a 120-byte send has offset 50 after its first write. This enqueues
            // bytes 50 to 99 (min(70, 50) = 50), then bytes 100 to 119 (min(20, 50) = 20). The
            // callback after that finds the offset equal to the length and falls through. Each
            // continuation goes to the characteristic whose write just completed, with its current
            // write type.
            if (buffer != null && mBufferOffset < buffer.length) {
                final int length = Math.min(buffer.length - mBufferOffset, MAX_PACKET_SIZE);
                enqueue(Request.newWriteRequest(characteristic, buffer, mBufferOffset, length, characteristic.getWriteType()));
                mBufferOffset += length;
                return;
            }
            mOutgoingBuffer = null;

            // For a chunked send this is reached only after the final chunk, so onUartDataSent
            // fires once per send rather than once per chunk.
            if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY)) {
                Log.i(TAG, "onCharacteristicWrite: Data");
                mCallbacks.onUartDataSent(gatt.getDevice(), characteristic.getValue());
                mOutgoingBuffer = null;
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY)) {
                Log.i(TAG, "onCharacteristicWrite: Factory");
                mOutgoingBuffer = null;
            }
        }

        @Override
        public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicNotified: " + characteristic.getUuid().toString());
            // Notifications from the data and factory characteristics are only logged; any other
            // UUID is forwarded to the MPID callbacks.
            if (characteristic.getUuid().equals(BLEConstants.UUID_DATA_CHAR)) {
                Log.i(TAG, "onCharacteristicNotified: Data");
            } else if (characteristic.getUuid().equals(BLEConstants.MFG_CHAR_UUID)) {
                Log.i(TAG, "onCharacteristicNotified: Factory");
            }
            else
            {
                mMcppBLECallbacks.DidReadValueFromUnknownCharacteristicCallback(characteristic.getUuid().toString(), new ReadData(characteristic.getValue()));
            }
        }

        @Override
        public void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicIndicated: " + characteristic.getUuid().toString());
            // Compares UUID strings ignoring case, unlike the OTAP branch below, which needs an
            // exact string match; indications from unlisted UUIDs are ignored.
            if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY)) {
                Log.i(TAG, "onCharacteristicIndicated: Data");
                // When handleDataMessages is false, data indications still arrive but are not
                // passed to mCallbacks.
                if (handleDataMessages) {
                    mCallbacks.onUartDataReceived(gatt.getDevice(), characteristic.getValue());
                }
            } else if (characteristic.getUuid().toString().equalsIgnoreCase(BLEConstants.PRIMARY_CHAR_UUID_FACTORY_KEY)) {
                Log.i(TAG, "onCharacteristicIndicated: Factory");
            }
            else if(BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY.equals(characteristic.getUuid().toString()))
            {
                Log.i(TAG, "onCharacteristicIndicated: mOTAP Control: " + characteristic.getUuid().toString());
                Log.i(TAG, "onCharacteristicIndicated: mOTAP Control (Value): " + ParserUtils.parse(characteristic));


                // setNXPOTACallbacks must have been called before an OTAP control indication
                // arrives, because the callback is used here without a null check.
                mNXPOTACallbacks.onOtapControlReceived(characteristic.getValue());
            }

        }
    };
    /**
     * Defaults to true and is read only in onCharacteristicIndicated; the indication enable and
     * disable methods below leave it unchanged.
     */
    boolean handleDataMessages = true;

    /**
     * Writes a single byte, 1 for on and 0 for off, straight to the data characteristic, outside
     * the mOutgoingBuffer gate and chunking.
     */
    public void send(boolean on) {
        // Are we connected?
        if (mDataCharacteristic == null)
            return;

        // A request to turn the LED on the device on or off.
        final byte[] buffer = new byte[1];
        buffer[0] = (byte) (on ? 1 : 0);

        Log.w(TAG, "Turning LED " + (on ? "ON" : "OFF") + "...");

        mDataCharacteristic.setValue(buffer);
        writeCharacteristic(mDataCharacteristic);
    }

    @Override
    public void send_uart_data(byte[] aData) {
        Log.i(TAG, "send_uart_data: " + ParserUtils.parse(aData));

        // This function sends data to 'CLIENT' Data Characteristic
        this.send_uart_data_general(mDataCharacteristic, aData);
    }

    @Override
    public void read_characteristic(String uuid) {
        // Looks up the characteristic by UUID string; when none is found the call only logs and
        // enqueues nothing.
        final BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic == null) {
            Log.e(TAG, String.format("read_characteristic: Unable to find characteristic with uuid '%s'", uuid));
        } else {
            final Request request = Request.newReadRequest(characteristic);
            enqueue(request);
        }
    }

    @Override
    public void write_characteristic(byte[] aData, String uuid) {
        final BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic == null) {
            Log.e(TAG, String.format("write_characteristic: Unable to find characteristic with uuid '%s'", uuid));
        } else {
            // The write type comes from setWriteWithResponse rather than from the characteristic,
            // and the whole payload goes out as one request outside the send gate.
            final Request request = Request.newWriteRequest(characteristic, aData, getConfiguredWriteType());
            enqueue(request);
        }
    }

    @Override
    public boolean isMpidEnabled() {
        return isMpidAvailable;
    }

    public void setWriteWithResponse(boolean aState) {
        mShouldWriteWithResponse = aState;
    }

    /**
     * Enables or disables indications, not notifications, on the data characteristic; these are
     * the same requests that enableDataMessages and disableDataMessages queue.
     */
    @Override
    public void enable_data_notifications(boolean aEnable) {
        if (aEnable)
            enqueue(Request.newEnableIndicationsRequest(mDataCharacteristic));
        else
            enqueue(Request.newDisableIndicationsRequest(mDataCharacteristic));
    }

    /**
     * Gated send to any characteristic: if another send is still pending, the new data is dropped
     * after a log line rather than queued.
     */
    public void send_uart_data_general(BluetoothGattCharacteristic aCharacteristic, byte[] aData) {

        Log.i(TAG, "send_uart_data_general: data_length: " + aData.length + ",  data: " + ParserUtils.parse(aData));

        if (aCharacteristic == null)
        {
            Log.i(TAG, "send_uart_data_general: characteristic is NULL");
            return;
        }
        else
        {
            Log.i(TAG, String.format("send_uart_data_general: characteristic: %s", aCharacteristic.getUuid().toString()));
        }

        // Wait for previous send to complete
        if (mOutgoingBuffer == null)
        {
            mBufferOffset = 0;

            mOutgoingBuffer = aData;

            int data_length = mOutgoingBuffer.length;

            Log.i(TAG, String.format("send_uart_data_general: data_length: %s,  characteristic: %s", String.valueOf(data_length), aCharacteristic.getUuid().toString()));

            int charaProp = aCharacteristic.getProperties();
                // If the characteristic doesn't support write requests, send at most one packet
            boolean supportsWriteRequest = (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;

            if (!supportsWriteRequest)
            {
                // Without PROPERTY_WRITE at most MAX_PACKET_SIZE bytes go out in each write. A
                // 120-byte payload sends bytes 0 to 49 here; onCharacteristicWrite sends the rest.
                int length = Math.min(aData.length, MAX_PACKET_SIZE);
                mBufferOffset = mBufferOffset + length;

                enqueue(Request.newWriteRequest(aCharacteristic, aData, 0, length, aCharacteristic.getWriteType()));

            }
            else
            {  // Send into one large write request
                // Setting the offset to the full length makes the next onCharacteristicWrite clear
                // mOutgoingBuffer and reopen the gate without writing again.
                mBufferOffset = aData.length;
                enqueue(Request.newWriteRequest(aCharacteristic, aData, 0, aData.length, aCharacteristic.getWriteType()));

            }


        }
        else
        {
            Log.i(TAG, "send_uart_data_general: mOutgoingBuffer is NOT NULL");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////


    private int getConfiguredWriteType() {
        return mShouldWriteWithResponse ?
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT :
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    }

    @Override
    public void send_session_data_uart(byte[] aData) {

        // This is the (MPID) method used for sending session data to the Session Characteristic
        if(mSessionCharacteristic != null)
        {
            Log.i(TAG, "send_session_data_uart: " + ParserUtils.parse(aData));

            // A send made while another is pending is dropped without a log line, and nothing is
            // sent when the session characteristic is missing.
            if (mOutgoingBuffer == null)
            {
                mBufferOffset = 0;

                mOutgoingBuffer = aData;

                // Session data goes out MAX_PACKET_SIZE bytes per write whatever the write
                // properties are. A 70-byte payload sends its first 50 bytes here;
                // onCharacteristicWrite sends the rest.
                int length = Math.min(aData.length, MAX_PACKET_SIZE);
                mBufferOffset = mBufferOffset + length;

                // No write type is passed here, unlike the other write requests built in this
                // class.
                enqueue(Request.newWriteRequest(mSessionCharacteristic, aData, 0, length));
            }
        }
    }

    public void disableDataMessages() {
        Log.d(TAG, "Disable Data Char Indications");
        enqueue(Request.newDisableIndicationsRequest(mDataCharacteristic));
    }

    public void enableDataMessages() {
        Log.d(TAG, "Enable Data Char Indications");
        enqueue(Request.newEnableIndicationsRequest(mDataCharacteristic));
    }

    /**
     * Sets the base class field mConnectionMaxRetries.
     */
    public void setMaxRetryOnConnectFailure(int max) {

        mConnectionMaxRetries = max;

    }

    public BluetoothGattService getService(String aUUID) {
        // Returns null before a GATT connection exists; UUID.fromString throws
        // IllegalArgumentException for a malformed string.
        return mBluetoothGatt == null ? null :mBluetoothGatt.getService(UUID.fromString(aUUID));
    }

    /**
     * Writes the whole payload as one request, outside the mOutgoingBuffer gate and chunking.
     * Returns true once the request is enqueued, and false when there is no GATT connection or the
     * service or characteristic is missing.
     */
    public boolean writeData(String serviceUUID, String characteristicUUID, int pWriteType, byte[] data) {
        if(mBluetoothGatt != null) {
            BluetoothGattService mService = getService(serviceUUID);
            if( mService != null) {

                BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(UUID.fromString(characteristicUUID));
                if( mCharacteristic != null ) {

                    // The request types map to signed, no-response and default writes where the
                    // characteristic has that property. Otherwise the write is a default write.
                    int mWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                    int charaProp = mCharacteristic.getProperties();
                    // Example: WRITE_NO_RESPONSE (4) on a characteristic without
                    // PROPERTY_WRITE_NO_RESPONSE keeps WRITE_TYPE_DEFAULT, and READ (0) or NOTIFY
                    // (2) also give WRITE_TYPE_DEFAULT because no branch matches them.
                    if( RequestType.WRITE_WITH_AUTHEN == pWriteType ) {
                        if (( charaProp & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE ) > 0 ) {
                            mWriteType = BluetoothGattCharacteristic.WRITE_TYPE_SIGNED;
                        }
                    } else if( RequestType.WRITE_NO_RESPONSE == pWriteType ) {
                        if (( charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) > 0 ) {
                            mWriteType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                        }
                    } else if( RequestType.WRITE == pWriteType ) {
                        if (( charaProp | BluetoothGattCharacteristic.PROPERTY_READ ) > 0 ) {
                            mWriteType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                        }
                    }

                    enqueue(Request.newWriteRequest(mCharacteristic, data,0, data.length, mWriteType));
                    return true;
                }
            }
        }

        return false;
    }

}
