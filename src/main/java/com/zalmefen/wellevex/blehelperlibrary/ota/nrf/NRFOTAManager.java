/*
 * Starts firmware updates over Bluetooth through the DFU library's DfuServiceInitiator, either
 * from a zip package on disk (copied from the app's assets if the path is missing) or from raw
 * binary bytes plus a signing key and signature, which are written to files and passed as
 * FileProvider URIs. A device must first be given through setSelectedDevice, or
 * initializeDfuService returns null and neither start method does anything. Progress and outcome
 * come back through one static listener registered on the Unity activity, which forwards events to
 * the static McppBleCallbacks, clears the DFU notification and resets UnityBridge.isDfuMode. That
 * flag is set to true just before each start.
 */
package com.zalmefen.wellevex.blehelperlibrary.ota.nrf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Nordic ota manager functions
 */
public class NRFOTAManager {

    public static final String TAG = NRFOTAManager.class.getSimpleName();
    /**
     * Static so the static listener can reach it; each constructor call replaces the callbacks
     * used by all instances.
     */
    private static McppBleCallbacks mMcppBLECallbacks;
    /**
     * Read only by the listener after a completed update, to restart scanning.
     */
    private static ScanBleUtility scanBleUtility;


    /**
     * Null until setSelectedDevice is called; while null, initializeDfuService returns null and
     * both start methods return without an error callback.
     */
    private BluetoothDevice mSelectedDevice;
    private Context mContext;
    /**
     * Shared by all instances and cleared by both lifecycle methods, so the start methods register
     * the progress listener themselves only if neither lifecycle method has run yet.
     */
    private static boolean appInit = true;

    /**
     * Prefix of the FileProvider authority, so it must be set before startSecureOTAService; for
     * example, "com.foo.app" gives "com.foo.app.fileprovider".
     */
    private String mUnityApplicationId;

    /**
     * These three hold the values from the most recent secure start.
     */
    private Uri mFileStreamUri;
    private Uri mInitFileStreamUri;
    private String mFilePath;

    /**
     * Constructor for NRFOTAManager.
     *
     * @param context              which will be passed from Unity.
     * @param mMcppBLECallbacks    which will receive all callbacks from SDK.
     */
    public NRFOTAManager(Context context, McppBleCallbacks mMcppBLECallbacks) {
        mContext = context;
        NRFOTAManager.mMcppBLECallbacks = mMcppBLECallbacks;
    }

    /**
     * Assigns scan utility to ota manager.
     *
     * @param inScanBleUtility which will be passed from Unity.
     */
    public void setScanBleUtility(ScanBleUtility inScanBleUtility) {
        scanBleUtility = inScanBleUtility;
    }

    public void setUnityApplicationId(String currentUnityApplicationId) {
        mUnityApplicationId = currentUnityApplicationId;
    }

    /**
     * Initiate the start for nordic ota(day zero)
     *
     * @param fileAbsolutePath the file path which will be passed from Unity.
     */
    public void startDayZeroOTA(String fileAbsolutePath) {

        Log.d(TAG, "startDayZeroOTA: initiating ... ");
        DfuServiceInitiator starter = null;
        // Both checks depend on UnityBridge.unityActivity; if it is null the call does nothing at
        // all.
        if (getApplicationContext() != null && getActivity() != null) {

            /* Initiating activity lifecycles */
            if (appInit) {
                // Registers the listener before the service starts, so early progress events are
                // not lost.
                onResumeCalled();
            }


            // A second start while DfuService is running is only logged, with no callback to the
            // caller.
            if (isDfuServiceRunning()) {
                Log.d(TAG, "startDayZeroOTA: DfuService is already running.");

            } else {
                starter = initializeDfuService();

                if (starter != null && getActivity() != null) {

                    /* Check if the zip File exists with absolute path from UNITY */
                    File zipFile = new File(fileAbsolutePath);

                    if (zipFile.exists()) {
                        Log.i(TAG, "ZIP FILE EXISTS");
                    } else {
                        Log.i(TAG, "ZIP FILE not found in " + fileAbsolutePath);

                        /* If the zip File is not found - copy file from assets */
                        String fileName = fileAbsolutePath.substring(fileAbsolutePath.lastIndexOf("/") + 1);
                        zipFile = FileUtils.copyFileAssetsToStorage(getApplicationContext(), fileName);
                        if (zipFile.exists()) {
                            Log.i(TAG, "ZIP FILE EXISTS");
                            fileAbsolutePath = zipFile.getAbsolutePath();
                        } else {
                            // Error code 3 is the same code the listener reports on abort and on
                            // error.
                            mMcppBLECallbacks.DidReceiveErrorCallback(3);
                            return;
                        }
                    }

                    /* Set ZIP file Path and start DFU Service */
                    Log.i(TAG, "Path to zip file: " + fileAbsolutePath);
                    // Lets the library use the experimental buttonless service to switch the
                    // device into DFU mode during secure DFU.
                    starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                    starter.setZip(fileAbsolutePath);
                    Log.d(TAG, "Zip file is set. starting DfuService ...");
                    // Cleared again by onDfuCompleted, onDfuAborted and onError.
                    UnityBridge.isDfuMode = true;
                    starter.start(getActivity(), DfuService.class);
                }
            }
        }

    }

    /**
     * Initiate the start nordic ota(secure)
     *
     * @param binBytes            the binBytes file which will be passed from Unity.
     * @param signingPublicKey    the signingPublicKey which will be passed from Unity.
     * @param signingSignatureHex the signingSignatureHex which will be passed from Unity.
     */
    public void startSecureOTAService(byte[] binBytes, String signingPublicKey, byte[] signingSignatureHex) {

        if (getApplicationContext() != null && getActivity() != null) {

            /* Initiating activity lifecycles */

            if (appInit) {
                onResumeCalled();
            }

            // All files are written before the running-service check, so they are rewritten even
            // when the start is then skipped.
            File binFile = FileUtils.generateOtaBinFile(getApplicationContext(), "mcpp-bin-file", binBytes);
            byte[] decodePubKey = FileUtils.createPublicKey(signingPublicKey);
            byte[] signatureBytes = FileUtils.createSignatureBytes(signingSignatureHex);
            File initFile = FileUtils.generateInitFile(getApplicationContext(), "init_file", decodePubKey, signatureBytes);

            if (isDfuServiceRunning()) {
                Log.d(TAG, "startSecureOTAService: DfuService is already running.");
            } else {

                /* setting the initiator for DfuService */
                DfuServiceInitiator starter = initializeDfuService();

                if (starter != null) {

                    // The bin file's name, not its full path, is passed next to the URI as the
                    // file path argument.
                    mFileStreamUri = FileProvider.getUriForFile(getApplicationContext(), mUnityApplicationId + ".fileprovider", binFile);
                    Log.i(TAG, "URI: mFileStreamUri : " + mFileStreamUri);
                    mFilePath = binFile.getName();

                    // The init file carries the key and signature. It is paired below with the bin
                    // file, which is sent as an application image (TYPE_APPLICATION).
                    String initFilePath = initFile.getName();
                    mInitFileStreamUri = FileProvider.getUriForFile(getApplicationContext(), mUnityApplicationId + ".fileprovider", initFile);
                    Log.i(TAG, "URI: mInitFileStreamUri : " + mInitFileStreamUri);

                    /* Setting BIN file and INIT file Path and start DFU Service */
                    starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, mFileStreamUri, mFilePath)
                            .setInitFile(mInitFileStreamUri, initFilePath);
                    Log.d(TAG, "Bin file and Init file is set. starting DfuService ...");

                    UnityBridge.isDfuMode = true;
                    starter.start(getActivity(), DfuService.class);
                }
            }
        }
    }

    /**
     * this function checks if the DfuService is running
     */
    private boolean isDfuServiceRunning() {
        // Compares every running service's class name with DfuService. Integer.MAX_VALUE means no
        // limit on the list, and with no activity the result is false.
        if (getActivity() != null) {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DfuService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * this function sets the initiator for DFU Service
     */
    public DfuServiceInitiator initializeDfuService() {
        DfuServiceInitiator starter;
        Log.d(TAG, "initializing DfuService:");
        // Both start methods stop at a null result, so a missing device ends the update silently.
        if (mSelectedDevice == null) {
            Log.d(TAG, "Selected Device = NULL");
            return null;
        } else {
            Log.d(TAG, "Selected Device = NOT NULL - " + mSelectedDevice.getName());
            // The device name is passed to the library for display, and setKeepBond(false) tells
            // it not to keep the bond after the update.
            starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
                    .setDeviceName(mSelectedDevice.getName())
                    .setKeepBond(false);
        }

        // Android O and later need a notification channel before the service can post its progress
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(getApplicationContext());
        }
        Log.d(TAG, "completing DfuService: ");
        return starter;
    }

    /**
     * registers the DFU progress listener
     */
    public static void onResumeCalled() {
        Log.d(TAG, "ACTIVITY LIFECYCLE - onResumeCalled: SDK");
        appInit = false;
        // Registration is tied to the Unity activity; onPauseCalled unregisters against the same
        // object, UnityBridge.unityActivity.
        DfuServiceListenerHelper.registerProgressListener(getActivity(), mDfuProgressListener);
    }

    /**
     * unregisters the DFU progress listener
     */
    public static void onPauseCalled() {
        Log.d(TAG, "ACTIVITY LIFECYCLE - onPauseCalled: SDK");
        // Clearing appInit here also stops a later start from re-registering, so after a pause
        // registration depends on onResumeCalled.
        appInit = false;
        DfuServiceListenerHelper.unregisterProgressListener(UnityBridge.unityActivity, mDfuProgressListener);
    }

    /**
     * Every context in this class comes from this static field; it is null until the Unity side
     * sets it.
     */
    private static Activity getActivity() {
        return UnityBridge.unityActivity;
    }

    private static Context getApplicationContext() {
        return getActivity() != null ? getActivity().getApplicationContext() : null;
    }

    /**
     * Assigns the device to ota manager to initiate connection.
     *
     * @param device which will be passed from unity.
     */
    public void setSelectedDevice(BluetoothDevice device) {
        // Must be called before either start method; it is read only when initializeDfuService
        // builds the initiator.
        mSelectedDevice = device;
    }

    /**
     * Overrides Dfu Progress Listeners.
     */
    private final static DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d(TAG, "onDeviceConnecting: NRFOTAManager");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d(TAG, "onDfuProcessStarting: NRFOTAManager");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d(TAG, "onEnablingDfuMode: NRFOTAManager");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d(TAG, "onFirmwareValidating: NRFOTAManager");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d(TAG, "onDeviceDisconnecting: NRFOTAManager");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.d(TAG, "onDfuCompleted: called");
            // new Handler() binds to the calling thread's looper. The success callback and the
            // notification cancel run after 100 ms, before the rescan at 200 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMcppBLECallbacks != null) {
                        mMcppBLECallbacks.OTAUpdateDidSucceedCallback();
                    }
                    if (getActivity() != null) {
                        final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }

            }, 100);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The rescan runs only when ScanBleUtility.bleState equals 5, using
                    // UnityBridge.scanTimeout.
                    if (ScanBleUtility.bleState == 5) {
                        Log.d(TAG, "Reconnecting after NRFOTAManager Completed...");
                        scanBleUtility.scanLeDevice(true, UnityBridge.scanTimeout);
                    }
                }

            }, 200);
            // Cleared at once, before either delayed task runs.
            UnityBridge.isDfuMode = false;
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // After 200 ms it reports error code 3, then a disconnect if bleState is 5, then
            // cancels the DFU notification.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMcppBLECallbacks != null) {
                        mMcppBLECallbacks.DidReceiveErrorCallback(3);
                        if (ScanBleUtility.bleState == 5) {
                            mMcppBLECallbacks.DidDisconnectFromPeripheralCallback();
                        }
                    }
                    if (getActivity() != null) {
                        final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }
            }, 200);
            UnityBridge.isDfuMode = false;
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed,
                                      final int currentPart, final int partsTotal) {
            Log.d(TAG, "onProgressChanged: \n" +
                    "deviceAddress = " + deviceAddress + "\n" +
                    "percent = " + percent + "% \n" +
                    "speed = " + speed + "\n" +
                    "avgSpeed = " + avgSpeed + "\n" +
                    "currentPart = " + currentPart + "\n" +
                    "partsTotal = " + partsTotal);
            // Forwards every percent change. With two parts, the logs read "1 / 2" and then "2 /
            // 2".
            mMcppBLECallbacks.OTAUpdateProgressCallback(percent);
            if (partsTotal > 1) {
                Log.d(TAG, " >>> Uploading parts =  " + currentPart + " / " + partsTotal);
            } else {
                Log.d(TAG, "Uploading ...");
            }
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Unlike completion and abort, the error callback is sent at once; only the
            // notification cancel waits 200 ms.
            mMcppBLECallbacks.DidReceiveErrorCallback(3);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    assert getActivity() != null;
                    final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
            UnityBridge.isDfuMode = false;
        }

    };


}
