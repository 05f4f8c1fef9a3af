/*
 * Links the MPiD library with the BLE layer through one shared instance that is both an
 * MpidService and its JNI delegate. Outgoing encrypted packets are written over UART through a
 * SharedBleManager held in a static field. Decrypted packets are wrapped in ReadData and passed to
 * the registered McppBleCallbacks. setBleManager must be called before the notification,
 * characteristic or send methods are used, or they only log an error and do nothing.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniDelegate;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;

import java.util.Arrays;

/**
 * MPiD service for generic devices, connecting the MPiD library with the BLE manager
 */

public class GenericDeviceService extends MpidService implements MpidJniDelegate {

    private static final String TAG = GenericDeviceService.class.getSimpleName();

    /**
     * Created on the first getSingleton call and reused afterwards, so every caller shares the
     * same MPiD state.
     */
    private static GenericDeviceService m_instance = null;
    /**
     * Static, so the manager set through setBleManager is seen by the singleton no matter when
     * that instance was created.
     */
    private static SharedBleManager mBleManager;

    public static GenericDeviceService getSingleton() {
        if (m_instance == null) {
            m_instance = new GenericDeviceService();
        }
        return m_instance;
    }

    public static void setBleManager(SharedBleManager bleManager) {
        mBleManager = bleManager;
    }

    public void enableNotifications(boolean enable_notifications) {
        if (mBleManager == null) {
            Log.e(TAG, "enableNotifications() - mBleManager NULL !");
        } else {
            mBleManager.enable_data_notifications(enable_notifications);
        }
    }

    public void readCharacteristic(String service_uuid) {
        if (mBleManager == null) {
            Log.e(TAG, "readCharacteristic() - mBleManager NULL !");
        } else {
            mBleManager.read_characteristic(service_uuid);
        }
    }

    public void writeCharacteristic(byte[] data, String service_uuid) {
        if (mBleManager == null) {
            Log.e(TAG, "writeCharacteristic() - mBleManager NULL !");
        } else {
            mBleManager.write_characteristic(data, service_uuid);
        }
    }

    // -----------------------------------------------------------------------
    // MPiD JNI Delegates that are called when decrypting/encrypting packets
    // -----------------------------------------------------------------------

    @Override
    public void processDecryptedPacket(byte[] output_bytes) {
        Log.d(TAG, "Received MPiD Data");

        // A null packet is ignored. A non-null one needs setMcppBleCallbacks to have been called
        // first, because this field is used without a null check.
        if (output_bytes != null) {
            mMcppBLECallbacks.DidReceiveDataCallback(new ReadData(output_bytes));
            Log.d(TAG, "mMcppBLECallbacks.DidReceiveDataCallback();  is called ");
            Log.d(TAG, "Bytes Received from processDecryptedPacket = " + Arrays.toString(output_bytes) + "\n");
        }
    }

    McppBleCallbacks mMcppBLECallbacks;

    public void setMcppBleCallbacks(McppBleCallbacks pMcppBleCallbacks) {
        mMcppBLECallbacks = pMcppBleCallbacks;
    }

    @Override
    public void sendEncryptedPacket(byte[] encrypted_bytes) {
        // When no manager has been set, the encrypted bytes are dropped after logging.
        if (mBleManager == null) {
            Log.e(TAG, "mBleManager NULL !");
        } else {
            mBleManager.send_uart_data(encrypted_bytes);
        }
    }
}
