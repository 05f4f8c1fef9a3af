package com.zalmefen.wellevex.blehelperlibrary.unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericBleCallbacksManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericNordicBleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NRFOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.NXPOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.OtapController;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.PublicKeys;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniHandler;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Holds MCPP BLE operations to be used by Unity SDK
 */
public class UnityBridge {

    /**
     * Constants for delegating the current state of the BleManager.
     */
    public interface ManagerState {
        int UNKNOWN = 0;
        int RESETTING = 1;
        int UNSUPPORTED = 2;
        int UNAUTHORIZED = 3;
        int POWERED_OFF = 4;
        int POWERED_ON = 5;
    }

    public static Activity unityActivity;
    private static final String TAG = UnityBridge.class.getSimpleName();
    /**
     * Volatile because these statics are read and written from outside the caller's thread.
     */
    public static volatile boolean isDfuMode = false;
    public static volatile MpidService.MpidStatus mMpidSessionStatus;
    public static int scanTimeout;

    private ScanBleUtility mScanUtility = null;
    private Context mContext;
    private BleManager<MpidStyleBLEManagerCallbacks> mBleManager;
    private GenericNordicBleManager mBleManagerNRF = null;
    private GenericHwidBleManager mBleManagerNXP = null;
    private BluetoothAdapter mBluetoothAdapter;
    private GenericBleCallbacksManager mGenericBleCallbacksManager = null;
    private NRFOTAManager nrfOtaManager;
    private NXPOTAManager nxpOtaManager;

    private boolean shouldWriteWithResponse = false;
    private McppBleCallbacks mMcppBLECallbacks;
    private int maxRetryOnConnectFailure = 3;
    private int deviceType;
    private String unityApplicationId;

    /**
     * Sets up the bridge
     *
     * @param c Context of the application
     * @param bleCallbacks The McppBleCallbacks used to communicate with the underlying app
     * @param unityApplicationId to identify the unity application
     */
    public UnityBridge(Context c, McppBleCallbacks bleCallbacks, String unityApplicationId) {
        mContext = c;
        mMcppBLECallbacks = bleCallbacks;
        this.unityApplicationId = unityApplicationId;
        // Runs before initialize(), so the Activity is already stored when later scans hand
        // getActivity() to the callbacks manager.
        getUnityActivityInstance(c);
        initialize();
    }

    public void Dispose()
    {
        Log.d(TAG, "Dispose()");
        // Only the manager from the most recent scan is disposed. Before any scan this does
        // nothing.
        if(mBleManager != null)
        {
            mBleManager.dispose();
        }
    }
    /**
     * Sets up callbacks and handles adapter setup.
     */
    private void initialize() {
        // Registers the callbacks on the shared service singleton, which notification, send, read
        // and signature calls use directly without needing a scan.
        GenericDeviceService.getSingleton().setMcppBleCallbacks(mMcppBLECallbacks);

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /**
     * Gets the state of the BLE
     *
     * @return  0 or ManagerState.UNKNOWN : state unknown
     *          1 or ManagerState.RESETTING : ble resetting
     *          2 or ManagerState.UNSUPPORTED : ble unsupported
     *          3 or ManagerState.UNAUTHORIZED : ble unauthorized
     *          4 or ManagerState.POWERED_OFF : ble powered off
     *          5 or ManagerState.POWERED_ON : ble powered on
     */
    public int GetBLEManagerState() {
        // A missing Bluetooth service or adapter is reported as UNSUPPORTED. This method only ever
        // returns UNSUPPORTED, POWERED_ON or POWERED_OFF.
        if (mBluetoothAdapter == null) {
            return ManagerState.UNSUPPORTED;
        } else if (mBluetoothAdapter.isEnabled()) {
            return ManagerState.POWERED_ON;
        }
        return ManagerState.POWERED_OFF;
    }

    /**
     * Sets the state of the BLE
     *
     * @param onState   true : power on
     *                  false : power off
     */
    public void SetBLEManagerState(boolean onState) {

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "SetBLEManagerState: mBluetoothAdapter is null");
        } else {
            if (onState) {
                Log.i(TAG, "Activating Bluetooth...");
                // enable() and disable() only start the state change; their boolean results are
                // not checked here.
                mBluetoothAdapter.enable();
            } else {
                Log.i(TAG, "Deactivating Bluetooth...");
                mBluetoothAdapter.disable();
            }
        }
    }

    /**
     * Sets Device Type and initializes OTA Manager according to device Type
     *
     * @param type  0 : NRF 1 : NXP
     */
    public void SetDeviceType(int type) {
        Log.i(TAG, "Setting Device Type in SDK ...");
        deviceType = type;
        // Any type other than 0 or 1 is still stored, but creates no OTA manager. In that case
        // Scan also does nothing.
        switch (type) {
            case 0:
                nrfOtaManager = new NRFOTAManager(mContext, mMcppBLECallbacks);
                Log.d(TAG, "Unity Application ID : " + unityApplicationId);
                nrfOtaManager.setUnityApplicationId(unityApplicationId);
                break;
            case 1:
                nxpOtaManager = new NXPOTAManager(mMcppBLECallbacks, unityApplicationId);
                break;
        }
    }

    /**
     * BLE writes to the TX are performed *with response*.
     *
     * @param withResponse If true, writes TX with response.
     */
    public void SetShouldWriteToTXWithResponse(boolean withResponse) {
        // Stored so that the next scan applies it to the new manager. The current manager, if any,
        // is updated immediately.
        shouldWriteWithResponse = withResponse;

        switch (deviceType) {
            case 0:
                if (mBleManagerNRF != null) {
                    mBleManagerNRF.setWriteWithResponse(withResponse);
                }
                break;
            case 1:
                if (mBleManagerNXP != null) {
                    mBleManagerNXP.setWriteWithResponse(withResponse);
                }
                break;
        }

    }

    /**
     * This sets the Characteristic Key and UUID value needed by MPID
     *
     * @param tx Transmit Characteristic Key and UUID
     * @param rx Receive Characteristic Key and UUID
     * @param mfg Manufacture Characteristic Key and UUID
     * @param session Session Characteristic Key and UUID
     */
    public void SetMPIDCharacteristic(String tx, String rx, String mfg, String session) {

        BLEConstants.TX_CHAR_KEY = tx;
        BLEConstants.RX_CHAR_KEY = rx;
        BLEConstants.MFG_CHAR_KEY = mfg;
        BLEConstants.SESSION_CHAR_KEY = session;

        // The string keys are assigned before parsing. If UUID.fromString throws
        // IllegalArgumentException on a malformed value, the keys are already updated while the
        // UUIDs are only partly replaced.
        BLEConstants.TX_CHAR_UUID = UUID.fromString(tx);
        BLEConstants.RX_CHAR_UUID = UUID.fromString(rx);
        BLEConstants.MFG_CHAR_UUID = UUID.fromString(mfg);
        BLEConstants.SESSION_CHAR_UUID = UUID.fromString(session);
    }

    /**
     * Sets the following public key in the SDK
     *
     * @param index Index
     * @param publicKey PublicKey
     */
    public void SetManufacturingPublicKey(int index, final byte [] publicKey) {
        PublicKeys.SetPublicKey(index, publicKey);
    }

    /**
     * Sets maximum times to retry connection when a "Connect Failure" event occurs
     *
     * @param maxRetryCount RetryCount
     */
    public void SetMaxRetryOnConnectFailure(int maxRetryCount){
        // Stored for the next scan, and pushed into the current manager if one exists. The default
        // is 3.
        maxRetryOnConnectFailure = maxRetryCount;

        switch (deviceType) {
            case 0:
                if (mBleManagerNRF != null) {
                    mBleManagerNRF.setMaxRetryOnConnectFailure(maxRetryCount);
                }
                break;
            case 1:
                if (mBleManagerNXP != null) {
                    mBleManagerNXP.setMaxRetryOnConnectFailure(maxRetryCount);
                }
                break;
        }
    }

    /**
     * Start scanning for remote BLE devices
     */
    public void Scan() {
        Scan(null, null);
    }

    /**
     * Filter to use when scanning for remote devices
     */
    public void Scan(String[] deviceNames, String[] serviceUuids) {
        Log.i(TAG, "Shared Scan() called...");
        // Starting a scan always leaves DFU mode.
        isDfuMode = false;

        // Scanning branches on deviceType. It defaults to 0, so NRF is scanned if SetDeviceType
        // was never called.
        switch (deviceType){
            case 0:
                ScanNRF(deviceNames, serviceUuids);
                break;
            case 1:
                ScanNXP(deviceNames, serviceUuids);
                break;
        }
    }

    /**
     * to scan for  NRF devices
     * @param deviceNames DeviceName of Interest
     * @param serviceUuids serviceUUID of Interest
     */
    private void ScanNRF(String[] deviceNames, String[] serviceUuids)
    {
        Log.d(TAG, String.format("ScanNRF from UnityBridge: %s, %s", Arrays.toString(serviceUuids), Arrays.toString(deviceNames)));

        // Every scan builds a new manager, scan utility and callbacks manager, replacing those
        // from the previous scan. Anything configured on the old instances is not carried over
        // except through the fields applied below.
        mBleManagerNRF = new GenericNordicBleManager(mContext);
        mScanUtility = new ScanBleUtility(mBluetoothAdapter, mBleManagerNRF);
        mScanUtility.setMcppBleCallbacks(mMcppBLECallbacks);
        mGenericBleCallbacksManager = new GenericBleCallbacksManager(mBleManagerNRF, mMcppBLECallbacks, deviceType, mScanUtility, getActivity());
        mBleManagerNRF.setGattCallbacks(mGenericBleCallbacksManager);
        mBleManagerNRF.setMcppBleCallbacks(mMcppBLECallbacks);
        // The TX write mode and retry count are taken from the stored fields, because the setters
        // only reach a manager that already exists. Values set before the first scan therefore
        // still take effect.
        mBleManagerNRF.setWriteWithResponse(shouldWriteWithResponse);
        mBleManagerNRF.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);

        mBleManager = mBleManagerNRF;
        // The service is pointed at the new manager before it becomes the MPID JNI delegate, so
        // native callbacks reach the current connection.
        GenericDeviceService.setBleManager(mBleManagerNRF);
        MpidJniHandler.setMpidJniDelegate(GenericDeviceService.getSingleton());
        mScanUtility.setupScanFilter(serviceUuids, deviceNames);
        // nrfOtaManager is only created by SetDeviceType(0); without it the scan still runs.
        if (nrfOtaManager != null) {
            nrfOtaManager.setScanBleUtility(mScanUtility);
        }

        mScanUtility.scanLeDevice(true, scanTimeout);
    }

    /**
     * to scan for  NXP devices
     * @param deviceNames DeviceName of Interest
     * @param serviceUuids serviceUUID of Interest
     */
    private void ScanNXP(String[] deviceNames, String[] serviceUuids)
    {
        Log.d(TAG, String.format("ScanNXP from UnityBridge: %s, %s", Arrays.toString(serviceUuids), Arrays.toString(deviceNames)));

        mBleManagerNXP = new GenericHwidBleManager(mContext);
        mScanUtility = new ScanBleUtility(mBluetoothAdapter, mBleManagerNXP);
        mScanUtility.setMcppBleCallbacks(mMcppBLECallbacks);
        mGenericBleCallbacksManager = new GenericBleCallbacksManager(mBleManagerNXP, mMcppBLECallbacks, deviceType, mScanUtility, getActivity());
        mBleManagerNXP.setGattCallbacks(mGenericBleCallbacksManager);
        mBleManagerNXP.setNXPOTACallbacks(NXPOTAManager.nxpotaBleCallbacks);
        mBleManagerNXP.setMcppBleCallbacks(mMcppBLECallbacks);
        mBleManagerNXP.setWriteWithResponse(shouldWriteWithResponse);
        mBleManagerNXP.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);

        mBleManager = mBleManagerNXP;
        GenericDeviceService.setBleManager(mBleManagerNXP);
        MpidJniHandler.setMpidJniDelegate(GenericDeviceService.getSingleton());

        // The OTAP controller singleton is re-pointed at each new NXP manager.
        OtapController.getInstance().setBleManager(mBleManagerNXP);
        OtapController.getInstance().setMcppBleCallbacks(mMcppBLECallbacks);
        mScanUtility.setupScanFilter(serviceUuids, deviceNames);
        // Requires SetDeviceType(1) to have run first, since nxpOtaManager is only created there.
        nxpOtaManager.setScanBleUtility(mScanUtility);
        nxpOtaManager.setBleManager(mBleManagerNXP);
        mScanUtility.scanLeDevice(true, scanTimeout);
    }

    /**
     * Stops scanning for remote devices
     */
    public void StopScanning() {
        if (mScanUtility != null) {
            mScanUtility.stopScanning(false);
        }
    }

    /**
     * Connect to GATT BLE
     *
     * @param address Address of the device to connect to
     */
    public void ConnectTo(String address) {
        // Connecting needs a prior Scan, which is what creates both the manager and the scan
        // utility.
        if (getBleManager() == null || mScanUtility == null) {
            return;
        }
        if (getBleManager().isConnected()) {
            Log.w(TAG, "Cannot connect. Already a have a connection!");
        } else {
            if (mScanUtility.connect(address)) {
                Log.d(TAG, String.format("Connecting to address %s... ", address));
            } else {
                Log.e(TAG, String.format("Could not find device to connect to: %s", address));
            }
        }
    }

    /**
     * Disconnect from GATT BLE
     */
    public void Disconnect() {
        if (getBleManager() == null) {
            return;
        }

        if (getBleManager().isConnected()) {
            Log.d(TAG, "Disconnecting... BLE from UnityBridge");
            getBleManager().disconnect();
        } else {
            // When there is no connection, this stops any running scan instead. mScanUtility is
            // set here, because a non-null manager only comes from a scan.
            mScanUtility.stopScanning(false);
        }
    }

    /**
     * Enable/Disable Notifications
     *
     * @param enable set notification enable/disable
     */
    public void EnableNotifications(boolean enable) {

        GenericDeviceService.getSingleton().enableNotifications(enable);
    }

    /**
     * Send data through MPID or through indicated characteristic
     *
     * @param data Data to send
     * @param characteristicUuidString UUID of the characteristic, send through MPID when null
     */
    public void SendData(byte [] data, String characteristicUuidString) {

        // The bytes are decoded with the platform default charset for logging only.
        Log.d(TAG, String.format("SendData: data = %s , characteristicUUID = %s", null != data ? new String(data) : "null", characteristicUuidString));

        final GenericDeviceService mpidService = GenericDeviceService.getSingleton();

        // A null characteristic sends the data encrypted through MPID; otherwise it is written raw
        // to the named characteristic.
        if (null == characteristicUuidString ) {
            mpidService.mpidEncryptData(data);
        } else {
            mpidService.writeCharacteristic(data, characteristicUuidString);
        }
    }

    /**
     * Read data and send through MPID decryption or through indicated characteristic
     *
     * @param characteristicUuidString  UUID of the characteristic, read MPID decryption when null
     */
    public void ReadData(String characteristicUuidString) {

        GenericDeviceService.getSingleton().readCharacteristic(characteristicUuidString);
    }

    /**
     * Queries device for its Received Signal Strength Indicator. This call is asynchronous and its result is delegated to the interface
     */
    public void ReadRssi() {
        if (getBleManager() != null) {
            getBleManager().readRssiLevel();
        }
    }

    /**
     * Start OTA, and reboot device
     * @param firmware path of the firmware file
     */
    public void StartOTAWithFile(String firmware) {

        Log.d(TAG, "StartOTAWithFile: File == " + firmware + "\n Files Directory = " + mContext.getFilesDir());
        if (getBleManager() != null) {
            Log.d(TAG, "BLE Connection state before starting OTA = " + getBleManager().isConnected());
        }

        // A null or empty path returns without notifying the callbacks.
        if (firmware == null || firmware.isEmpty() || firmware.length() <= 0) {
            Log.d(TAG, "StartOTAWithFile: File path is EMPTY or NULL");
            return;
        }

        switch (deviceType){
            case 0:
                // mGenericBleCallbacksManager exists only after a scan, so NRF OTA must follow
                // a Scan call.
                if(mMcppBLECallbacks == null || null == nrfOtaManager || mGenericBleCallbacksManager == null)
                {
                    return;
                }
                else {
                    // The target device is whichever one the most recent scan utility selected.
                    if (mScanUtility != null) {
                        Log.d(TAG, "Setting selected device: Name = " + mScanUtility.getDeviceName() + ", Address = " + mScanUtility.getDeviceAddress());
                        nrfOtaManager.setSelectedDevice(mScanUtility.getDevice());
                    }
                    mGenericBleCallbacksManager.setNrfOtaManagerInstance(nrfOtaManager);
                    nrfOtaManager.startDayZeroOTA(firmware);
                }
                break;
            case 1:
                if(mMcppBLECallbacks == null || null == nxpOtaManager)
                {
                    return;
                }
                else {
                    nxpOtaManager.startNXPOTAwithFile(firmware);
                }
                break;
        }
    }

    /**
     * Start Secure OTA for NRF or NXP device
     *
     * @param payload       binary file
     * @param signingKey    signing key
     * @param signature     signature of the payload
     */
    public void StartSecureOTA(byte[] payload, String signingKey, byte[] signature) {
        Log.d(TAG, "StartSecureOTA: called ...");

        // Missing or empty payload or signature, or a null signing key, is reported through the
        // error callback with code 8 before any device-specific work. An empty signing key passes
        // this check.
        if (payload == null || payload.length == 0 || signature == null || signature.length == 0 || signingKey == null){
            if(mMcppBLECallbacks != null)
            {
                mMcppBLECallbacks.DidReceiveErrorCallback(8);
            }
            return;
        }
        Log.d(TAG, "\n Payload = " + Arrays.toString(payload) + "\nSigning Key = " + signingKey + "\nSignature = " + Arrays.toString(signature));
        switch (deviceType){
            case 0:
                if(mMcppBLECallbacks == null || null == nrfOtaManager || mGenericBleCallbacksManager == null)
                {
                    return;
                }
                else {
                    if (mScanUtility != null) {
                        Log.d(TAG, "Setting selected device: Name = " + mScanUtility.getDeviceName() + ", Address = " + mScanUtility.getDeviceAddress());
                        nrfOtaManager.setSelectedDevice(mScanUtility.getDevice());
                    }
                    mGenericBleCallbacksManager.setNrfOtaManagerInstance(nrfOtaManager);
                    nrfOtaManager.startSecureOTAService(payload, signingKey, signature);
                }
                break;

            case 1:
                Log.d(TAG, "StartSecureOTA for NXP: from UnityBridge ");
                if(mMcppBLECallbacks == null || null == nxpOtaManager)
                {
                    return;
                }
                else {
                    nxpOtaManager.startSecureNXPOTA(payload, signingKey, signature);
                }
                break;
        }
    }

    /**
     * Create Public Key
     *
     * @param signingPublicKey Signing Public Key in PEM format
     */
    public ReadData CreatePublicKey(String signingPublicKey) {
        return new ReadData(FileUtils.createPublicKey(signingPublicKey));
    }

    /**
     * Create signature bytes
     *
     * @param signature Signature for verification
     */
    public ReadData CreateSignatureBytes(byte[] signature) {
        return new ReadData(FileUtils.createSignatureBytes(signature));
    }

    /**
     * Verify Signature
     *
     * @param payload (compressed/zipped firmware image)
     * @param publicKeyBytes (signing public key)
     * @param signatureBytes (signature verification)
     * @return true if the signature is verified
     */
    public boolean VerifySignature(byte[] payload, byte[] publicKeyBytes, byte[] signatureBytes){
        return GenericDeviceService.getSingleton().verifySignature(payload, publicKeyBytes, signatureBytes);
    }

    /**
     * Returns the BleManager for the current device type
     *
     * @return BleManager, or null for an unknown device type
     */
    public BleManager getBleManager() throws NullPointerException {
        // The result depends only on deviceType. After switching type, the manager built for the
        // other type is no longer returned, even though it is still referenced. Any type other
        // than 0 or 1 returns null.
        return deviceType == 0 ? mBleManagerNRF : deviceType == 1 ? mBleManagerNXP  : null;
    }

    /**
     * Returns the Current state of the BLE
     *
     * @return  0 or ManagerState.UNKNOWN : state unknown
     *          1 or ManagerState.RESETTING : ble resetting
     *          2 or ManagerState.UNSUPPORTED : ble unsupported
     *          3 or ManagerState.UNAUTHORIZED : ble unauthorized
     *          4 or ManagerState.POWERED_OFF : ble powered off
     *          5 or ManagerState.POWERED_ON : ble powered on
     */
    public int GetBleState(){
        // Before any scan this reports POWERED_ON without checking the adapter. Unlike
        // GetBLEManagerState, it does not return UNSUPPORTED when there is no adapter.
        return mScanUtility != null ? mScanUtility.getBleState() : ManagerState.POWERED_ON;
    }

    /**
     * IsDeviceMpidEnabled
     *
     * @return true if device supports MPID
     */
    public boolean IsDeviceMpidEnabled() {
        return getBleManager() != null &&  getBleManager().isMpidAvailable();
    }

    /**
     * Returns the MPID session state
     *
     * @return 1 if the session is okay, 0 if not, 2 if there is no BleManager
     */
    public int GetMpidSessionState() {
        // Returns 2 when there is no manager for the current type. Otherwise it returns 1 only
        // when the last recorded status is MPID_OKAY, and 0 when the status is null or anything
        // else.
        return getBleManager() != null
                ? mMpidSessionStatus == MpidService.MpidStatus.MPID_OKAY ? 1 : 0
                : 2;
    }

    /**
     * SetScanTimeout to scan for remote BLE devices
     *
     * @param timeout scan timeout
     */
    public void SetScanTimeout(int timeout) {
        // The value is static and shared by all bridges. It is read when a scan starts, so a
        // change affects only the next scan.
        UnityBridge.scanTimeout = timeout;
    }

    /**
     * Helper method to allow disabling ble reconnection
     *
     * @param allow true if BleManager should reconnect
     */
    public void AllowReconnection(boolean allow) {
        // This is a static flag on BleManager, so it applies to every manager instance, including
        // ones created by later scans.
        BleManager.allowReconnection = allow;
    }

    /**
     * Helper method to handle Unity Lifecycle
     *
     */
    public static void getUnityActivityInstance(Context context) {

        // The context passed to the constructor must be an Activity, or this cast throws
        // ClassCastException. The field is static, so the most recently constructed bridge decides
        // which Activity every caller sees.
        unityActivity = (Activity) context;
        Log.d(TAG, "receive Unity Activity Instance");
    }

    /**
     * Method to handle activity state by calling OTAManager
     *
     */
    public void IsUnityActivityPaused(boolean state){
        // true means paused. The call is forwarded to the NRF OTA manager whatever the device
        // type.
        if(state)
            NRFOTAManager.onPauseCalled();
        else
            NRFOTAManager.onResumeCalled();
    }

    /**
     * Return Activity from Unity
     *
     */
    public static Activity getActivity(){
        return unityActivity;
    }

    /**
     * Return Application Context from Unity
     *
     */
    public static Context getApplicationContext(){

        // Returns null until an Activity has been stored by a constructor.
        return getActivity() != null ? getActivity().getApplicationContext() : null;
    }
}
