/*
 * Drives a firmware update over BLE and reports its progress and result through McppBleCallbacks.
 * Both start methods end in startOTA. One takes a bundled asset, whose "s19" extension selects the
 * S-record reader. The other writes a signature-checked payload to a binary file. startOTA enters
 * DFU mode, resets OtapController, pauses data messages and runs InitializeFileTask with this
 * instance's chunk callbacks. Control messages from the device arrive through the static
 * nxpotaBleCallbacks, which dispatches on the first byte. Block requests start a SendImageTask,
 * and a failed send starts a timer that reports an error if no new request cancels it first.
 * setBleManager must be called before startOTA, and setScanBleUtility before a transfer succeeds.
 */
package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class NXPOTAManager {
    private static final String TAG = NXPOTAManager.class.getSimpleName();
    /**
     * Milliseconds to wait after a failed send before reporting the error.
     */
    private static final long WAITING_NEW_REQUEST_TIME = 3000;
    /**
     * Static so that the static message handler can cancel a wait that an instance started.
     */
    private static Timer m_waitNewRequestTimer;
    private static TimerTask m_waitNewRequestTimerTask;
    /**
     * Delay value passed to each SendImageTask and on to sendImgImageChunk.
     */
    private static long nTimeDelay = 50;
    private GenericHwidBleManager mBleManager;
    private ScanBleUtility mScanBleUtility;
    private McppBleCallbacks mMcppBleCallbacks;
    OtapController.SendChunkCallback sendChunkCallbacks;
    private String mUnityApplicationId;

    public NXPOTAManager(McppBleCallbacks callback, String unityApplicationId) {
        // The anonymous callbacks read mBleManager, mScanBleUtility and mMcppBleCallbacks when
        // they run, so values set after construction are the ones used.
        sendChunkCallbacks = new OtapController.SendChunkCallback() {
            @Override
            public void onSentChunk(long startPosition, long endPosition,
                                    int frameNoInBlock, int blockSize) {
                OtapController.ImageInfo imageInfo = OtapController.getInstance().getNewImageInfo();
                if (imageInfo != null && mBleManager.isConnected()) {
                    double fileSize = imageInfo.getFileSizeInKb();
                    // Byte position over file size in bytes; with endPosition 51200 and a 100 kb
                    // file, 100*51200 / (1024*100) = 50.0.
                    double percent = (100 * endPosition) / (1024 * fileSize);
                    Log.d(TAG, "percent = " + percent);
                    // Rounds to the nearest whole percent, so 49.6 becomes 50.
                    int nPercent = (int) Math.round(percent);
                    // Progress is only reported when there is an activity, and it is posted to its
                    // UI thread.
                    if (UnityBridge.getActivity() != null) {
                        UnityBridge.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d(TAG,  "OTA Update Progress:\t" + nPercent + "%");
                                mMcppBleCallbacks.OTAUpdateProgressCallback(nPercent);
                            }
                        });
                    }
                }
            }

            @Override
            public void onStopSending(boolean isSuccess) {
                // On success, data messages are re-enabled right away. The success callback,
                // disconnect and DFU exit are then queued on the UI thread, followed by the scan,
                // so scanning starts after the disconnect.
                if (isSuccess) {
                    mBleManager.enableDataMessages();
                    if (UnityBridge.getActivity() != null) {
                        UnityBridge.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d(TAG, "Sending Done - OTA transfer successful");
                                mMcppBleCallbacks.OTAUpdateDidSucceedCallback();
                                mBleManager.disconnect();
                                UnityBridge.isDfuMode = false;
                            }
                        });
                    }

                    if (UnityBridge.getActivity() != null) {
                        UnityBridge.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d(TAG, "Reconnecting after NXP OTA Completed...");
                                mScanBleUtility.scanLeDevice(true, UnityBridge.scanTimeout);
                            }
                        });
                    }

                } else {
                    // A failed send is not reported at once; the timer gives the device time to
                    // send a new request.
                    waitingNewRequestAfterError();
                }
            }
        };
        mMcppBleCallbacks = callback;
        mUnityApplicationId = unityApplicationId;
    }

    public void setScanBleUtility(ScanBleUtility bleUtility) {
        mScanBleUtility = bleUtility;
    }

    /**
     * Only the part after the last "/" names the asset, so "ota/fw.s19" copies "fw.s19" and picks
     * the S-record path; any other extension is treated as binary.
     */
    public void startNXPOTAwithFile(String path) {
        Uri otaURI = getOTAFileURI(path);
        String extension = FileUtils.getFileExtensionOfURI(otaURI);
        boolean isSrecFile = "s19".equalsIgnoreCase(extension);
        startOTA(otaURI, isSrecFile);
    }

    public void startSecureNXPOTA(byte[] payload, String puK, byte[] signature) {
        // The key string and signature are converted into the byte forms that verifySignature
        // takes.
        byte[] public_key_bytes = FileUtils.createPublicKey(puK);
        byte[] signature_bytes = FileUtils.createSignatureBytes(signature);
        Log.d(TAG, "sig: " + ParserUtils.parse(signature_bytes));
        Log.d(TAG, "pk: " + ParserUtils.parse (public_key_bytes));
        // A payload whose signature does not verify with the key is rejected as a bad input, like
        // StartSecureOTA's own input check, before any file is written or the update starts.
        if (!GenericDeviceService.getSingleton().verifySignature(payload, public_key_bytes, signature_bytes)) {
            mMcppBleCallbacks.DidReceiveErrorCallback(8);
            return;
        }

        Log.d(TAG, "Unity Application ID : " + mUnityApplicationId);
        // The verified payload is written under the fixed name "mcpp-bin-file". It is shared
        // through the FileProvider authority "<application id>.fileprovider", which the app's
        // manifest must declare. It always takes the binary path.
        File binFile = FileUtils.generateOtaBinFile(UnityBridge.getApplicationContext(),
                "mcpp-bin-file", payload);
        Uri binURI = FileProvider.getUriForFile(UnityBridge.getApplicationContext(),
                mUnityApplicationId + ".fileprovider", binFile);
        Log.i(TAG, "URI: mFileStreamUri : " + binURI);
        Log.d(TAG, "startSecureNXPOTA: Start OTA from channel bin");
        startOTA(binURI, false);
    }

    /**
     * The controller is reset before the task stores new image info in it. Data messages stay
     * disabled until success or a failed file setup re-enables them.
     */
    public void startOTA(Uri fileUri, boolean isSrecFile) {
        UnityBridge.isDfuMode = true;
        OtapController.getInstance().reset();
        mBleManager.disableDataMessages();
        InitializeFileTask validatingFileTask = new InitializeFileTask(fileUri, isSrecFile,
                UnityBridge.getApplicationContext(), sendChunkCallbacks);
        validatingFileTask.execute();
    }

    /**
     * Copies the named asset to storage and returns a content URI for it, or null when there is no
     * application context.
     */
    public Uri getOTAFileURI(String path) {
        int indexOfLastSlash = path.lastIndexOf("/");
        String fileName = path.substring(indexOfLastSlash + 1);
        File destFile = FileUtils.copyFileAssetsToStorage(UnityBridge.getApplicationContext(), fileName);
        Log.d(TAG, "NXP FILE OTA : s19 File Path = " + destFile.getPath());
        Log.d(TAG, "PACKAGE NAME : " + UnityBridge.getActivity().getPackageName());
        Uri mFileStreamUri = null;
        if (UnityBridge.getApplicationContext() != null) {
            mFileStreamUri = FileProvider.getUriForFile(UnityBridge.getApplicationContext(),
                    mUnityApplicationId  + ".fileprovider", destFile);
            Log.d(TAG, "NXP FILE OTA : mFileStreamUri  path = " + mFileStreamUri.getPath());
            Log.i(TAG, "NXP FILE OTA : URI: " + mFileStreamUri);
        }
        return mFileStreamUri;
    }

    /**
     * Shared by all instances; null or empty messages are ignored.
     */
    public static NXPOTABleCallbacks nxpotaBleCallbacks = new NXPOTABleCallbacks() {
        @Override
        public void onOtapControlReceived(byte[] data) {
            Log.d(TAG, "onOtapControlReceived - 1");
            if (data == null || data.length <= 0) {
                return;
            }
            // Hex dump for the log, e.g. {0x03, 0x01} gives "03 01 ".
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            Log.d(TAG, "hang ve " + stringBuilder.toString());
            // the first byte is the command id
            switch (data[0]) {
                // The device's answer to the new image info starts the transfer with a dummy
                // chunk.
                case 3:
                    Log.d(TAG, "received NEW_IMAGE_INFO_RESPONSE " + stringBuilder.toString());
                    OtapController.getInstance().sendDummyImageChunk();
                    break;

                case 2:
                    OtapController.getInstance().handleNewImageInfoRequest(data);
                    break;

                // When the controller accepts a block request, any pending error wait is
                // cancelled, because a new request came in time, and a new SendImageTask sends the
                // block.
                case 4:
                    boolean request = OtapController.getInstance().handleImageBlockRequest(data);
                    if (request) {
                        if (m_waitNewRequestTimerTask != null) {
                            m_waitNewRequestTimerTask.cancel();
                        }
                        if (m_waitNewRequestTimer != null) {
                            m_waitNewRequestTimer.cancel();
                        }
                        Log.d(TAG, "CMD_ID_IMAGE_BLOCK_REQUEST - SendImageTask");
                        final SendImageTask sendImageTask = new SendImageTask(nTimeDelay);
                        sendImageTask.execute();
                    }

                    break;
                // Chunk data echoed by the device is only logged.
                case 5:
                    Log.d(TAG, "received chunk data " + stringBuilder.toString());
                    break;

                case 6:
                    OtapController.getInstance().handleImageTransferComplete(data);
                    break;

                case 7:
                    OtapController.getInstance().handleErrorNotification(data);
                    break;

                case 8:
                    OtapController.getInstance().handleStopImageTransfer(data);
                    break;

                default:
                    break;
            }
        }
    };

    public void setBleManager(GenericHwidBleManager mBleManagerNXP) {
        mBleManager = mBleManagerNXP;
    }

    /**
     * Cancels any earlier wait and starts a fresh non-daemon timer, so at most one error wait is
     * pending.
     */
    private void waitingNewRequestAfterError() {
        if (m_waitNewRequestTimerTask != null) {
            m_waitNewRequestTimerTask.cancel();
        }
        if (m_waitNewRequestTimer != null) {
            m_waitNewRequestTimer.cancel();
        }
        m_waitNewRequestTimer = new Timer("WaitNewRequestTimerTask", false);
        // Captured locally so each task cancels its own timer even if the field has since been
        // replaced.
        final Timer timer = m_waitNewRequestTimer;
        m_waitNewRequestTimerTask = new TimerTask() {

            @Override
            public void run() {
                // One-shot: this timer's thread ends after this run.
                timer.cancel();
                // The error is reported only if there is an activity, it is not finishing and the
                // controller still holds an error after the wait.
                if (UnityBridge.getActivity() != null && !UnityBridge.getActivity().isFinishing() &&
                        OtapController.getInstance().hasAnError()) {
                    UnityBridge.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "Has an ERROR without a new request");
                            // Clears the sending flag before reporting error 3 to the caller.
                            OtapController.setIsSendingBlock(false);
                            mMcppBleCallbacks.DidReceiveErrorCallback(3);
                        }
                    });
                }
            }
        };
        // Runs once, WAITING_NEW_REQUEST_TIME (3000 ms) later.
        m_waitNewRequestTimer.schedule(m_waitNewRequestTimerTask, WAITING_NEW_REQUEST_TIME);
    }
}
