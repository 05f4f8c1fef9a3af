/*
 * Receives the BLE manager's events and passes them on to the app's McppBleCallbacks, the shared
 * ScanBleUtility and the MPiD service singleton. onDeviceConnecting remembers the device. When the
 * firmware's manufacturing token arrives, onFactoryKeyReceived picks a public key by the token's
 * key ID, sets up encryption, records the status for UnityBridge, reports the session and sends
 * the local public key and salt back over UART. Incoming UART data is either decrypted or treated
 * as plaintext, depending on the manager's MPiD flag. On disconnect the code either rescans or
 * reports the loss to the app.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NRFOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.PublicKeys;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniDelegate;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidToken;

public class GenericBleCallbacksManager implements MpidStyleBLEManagerCallbacks {
    private static final String TAG = GenericBleCallbacksManager.class.getSimpleName();

    private SharedBleManager mBleManager;

    private McppBleCallbacks mMcppBLECallbacks;
    private int deviceType;
    private ScanBleUtility scanBleUtility;
    private Context mContext;
    private BluetoothDevice bluetoothDevice;
    private NRFOTAManager nrfOtaManager;

    public GenericBleCallbacksManager(SharedBleManager pBleManager, McppBleCallbacks pMcppBLECallbacks, int deviceType, ScanBleUtility scanBleUtility, Context context) {
        this.mBleManager = pBleManager;
        this.mMcppBLECallbacks = pMcppBLECallbacks;
        this.deviceType = deviceType;
        this.scanBleUtility = scanBleUtility;
        this.mContext = context;
    }

    /**
     * Both this field and mpidJniDelegate hold the same GenericDeviceService singleton, seen
     * through two different interfaces.
     */
    private MpidService mMpidService = GenericDeviceService.getSingleton();
    private MpidJniDelegate mpidJniDelegate = GenericDeviceService.getSingleton();

    @Override
    public void onBluetoothEnabled() {
        Log.d(TAG, "GenericBleCallbacksManager: onBluetoothEnabled: ");

        if (mMcppBLECallbacks != null) {
            mMcppBLECallbacks.DidBLEManagerStateChangeCallback(true);
        }
    }

    @Override
    public void onBluetoothDisabled() {
        Log.d(TAG, "GenericBleCallbacksManager: onBluetoothDisabled: ");

        if (scanBleUtility != null) {
            // The scanner is disposed before the app is told that Bluetooth is off.
            scanBleUtility.dispose();
           // Only the constructor assigns this field, so after this line the instance never drives
           // a scanner again and disconnects take the non-reconnect branch.
           scanBleUtility=null;
        }
            if (mMcppBLECallbacks != null) {
            mMcppBLECallbacks.DidBLEManagerStateChangeCallback(false);
        }
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        Log.d(TAG, "onDeviceNotSupported: ");

    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        Log.d(TAG, "onServicesDiscovered: ");

    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Log.d(TAG, "onDeviceReady: ");

    }



    /**
     * Returning false declines battery level notifications, which matches the empty
     * onBatteryValueReceived below.
     */
    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        return false;
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        //do nothing
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
        //do nothing
    }

    @Override
    public void onBonded(BluetoothDevice device) {
        //do nothing
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Log.d(TAG, "onError: " +
                "\nDevice = " + device +
                "\nError Message = " + message +
                "\nError Code = " + errorCode);
    }

    @Override
    public void onDataReceived(boolean success) {

    }

    @Override
    public void onDataSent(boolean success) {

    }

    /**
     * @param receivedMfgTokenBytes received fw manufacturing token info
     */
    @Override
    public void onFactoryKeyReceived(byte[] receivedMfgTokenBytes) {

        // The token array must be non-null, since its length is read before any check.
        Log.d(TAG, "onFactoryKeyReceived Bytes: length " + receivedMfgTokenBytes.length);
        Log.d(TAG, "onFactoryKeyReceived Bytes: " + ParserUtils.parse(receivedMfgTokenBytes));
        MpidToken mfgToken = new MpidToken(receivedMfgTokenBytes);
        Log.d(TAG, mfgToken.toString());

        // The key ID inside the token selects the firmware public key. For an ID missing from
        // PublicKeys.mPublicKeyMap the method returns early, so no session status is recorded and
        // no session data is sent.
        int kid = mfgToken.getKeyID();
        byte[] kidPublicKey = PublicKeys.mPublicKeyMap.get(kid);
        if (kidPublicKey == null) {
            Log.d(TAG, String.format("Error: Public Key for KID=%d not found.", kid));
            return;
        }
        // Encryption is set up from the raw token bytes and the chosen key. Any status other than
        // MPID_OKAY returns before the session is reported or any key material goes out.
        MpidService.MpidStatus result = mMpidService.mpidEncrypt(receivedMfgTokenBytes, kidPublicKey);

        if (result != MpidService.MpidStatus.MPID_OKAY) {
            Log.i(TAG, "Could not encrypt with FW Token: " + result.name());
            return;
        } else {
            Log.d(TAG, "onFactoryKeyReceived Result of encrypt(with byte): " + result.name());
        }

        Log.i(TAG, "Encrypt Setup Result: " + result.name());
        if (result != null) {
            // The status is kept in a static UnityBridge field so that code outside this class can
            // read the session state.
            UnityBridge.mMpidSessionStatus = result;

            if (result.equals(MpidService.MpidStatus.MPID_OKAY)) {
                // bluetoothDevice is set only in onDeviceConnecting. Without it the session
                // callback is skipped, but the public key and salt are still sent below.
                if (bluetoothDevice != null){
                    Log.d(TAG, String.format("Device info before session initialization: Name = %s , Address = %s", bluetoothDevice.getName(), bluetoothDevice.getAddress()));
                    onSessionInitialized(bluetoothDevice);
                }
            }
        }

        // The public key and salt are fetched only after encryption setup succeeded, then written
        // to the device through the manager's session-data UART path.
        byte[] sessionData = mMpidService.mpidGetPublicKeyAndSalt();

        mBleManager.send_session_data_uart(sessionData);
    }

    @Override
    public void onSessionInitialized(BluetoothDevice device) {
        Log.d(TAG, "onSessionInitialized: ");
        if (mMcppBLECallbacks != null) {
            mMcppBLECallbacks.DidSetMPIDSessionCallback();

        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        Log.d(TAG, "onDeviceConnecting: ");
        // Keeps the connecting device so that onFactoryKeyReceived can later report the session
        // for it.
        bluetoothDevice = device;
    }

    /**
     * @param device the device that got connected.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Log.d(TAG, "onDeviceConnected: ");
        // The shared static scan state is updated before the scanner and the app are notified.
        ScanBleUtility.bleState = 3;
        if (scanBleUtility != null) {
            scanBleUtility.DeviceConnected();
        }

        if (mMcppBLECallbacks != null) {
            mMcppBLECallbacks.DidConnectToPeripheralCallback();
        }
    }


    public void onDeviceDisconnecting(BluetoothDevice device) {
        Log.d(TAG, "onDeviceDisconnecting: ");

    }

    /**
     * @param device the device that got disconnected.
     */
    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        Log.d(TAG, "onDeviceDisconnected: ");
        // Cleared by onBluetoothDisabled, after which a disconnect still arrives.
        if (scanBleUtility != null) {
            scanBleUtility.DeviceDisconnected();
        }

        if (mMcppBLECallbacks != null) {

            // When reconnection is allowed and the scanner is still there (Bluetooth was not
            // turned off), the app is not told of the disconnect and a new scan starts instead.
            // mContext must be an Activity, or the cast throws. The scan is posted to the UI thread.
            if (BleManager.allowReconnection && scanBleUtility != null) {
                ScanBleUtility.bleState = 2;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The rescan is bounded by UnityBridge.scanTimeout.
                        scanBleUtility.scanLeDevice(true, UnityBridge.scanTimeout);
                    }
                });
            } else {
                // The state value is written even in DFU mode. Only the app notification is
                // suppressed while UnityBridge.isDfuMode is true.
                ScanBleUtility.bleState = 5;
                if (!UnityBridge.isDfuMode) {
                    mMcppBLECallbacks.DidDisconnectFromPeripheralCallback();
                }

            }
        }
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        Log.d(TAG, "onLinklossOccur: ");
    }

    public void setNrfOtaManagerInstance(NRFOTAManager nrfOtaManager) {
        this.nrfOtaManager = nrfOtaManager;
    }

    @Override
    public void onUartDataReceived(BluetoothDevice device, byte[] packetBytes) {

        Log.d(TAG, "onUartDataReceived: \"" + ParserUtils.parse(packetBytes) + "\" received, FW: MPiD Enabled: " + mBleManager.isMpidEnabled());

        // isMPID enabled here for firmware, give to MPiD to decrypt
        if (mBleManager.isMpidEnabled()) {
            Log.d(TAG, "Decrypting MPID encrypted data ...");
            // Encrypted packets are handed to the MPiD service to decrypt.
            mMpidService.mpidDecryptData(packetBytes);
        }

        // isMPID not enabled here for firmware, handle as plaintext data here
        else {
            Log.d(TAG, "Processing Day 0 decrypted data ...");
            // Plaintext packets skip decryption and go straight to the same processDecryptedPacket
            // that forwards data to the app as a ReadData.
            mpidJniDelegate.processDecryptedPacket(packetBytes);
        }


    }

    @Override
    public void onUartDataSent(BluetoothDevice device, byte[] packetBytes) {
        Log.d(TAG, "onUartDataSent: ");
    }

}
