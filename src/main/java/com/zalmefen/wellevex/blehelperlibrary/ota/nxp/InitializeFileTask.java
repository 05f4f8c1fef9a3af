/*
 * Turns the chosen firmware file into an image file off the main thread and hands it to
 * OtapController. doInBackground builds the image file with the S-record or binary reader, reads
 * its image info and stores it in the controller. onPostExecute then runs on the main thread and
 * checks that info. If it is present, the chunk callbacks are installed and the new image info
 * response is sent.
 */
package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;

import java.io.File;

public class InitializeFileTask extends AsyncTask<Object, Object, String> {

    final Uri fileUri;
    private static final String TAG = InitializeFileTask.class.getSimpleName();
    private Context context;
    /**
     * Selects the reader: true uses readSrecToCreateImg, false uses readBinToCreateImg.
     */
    boolean isSrecFile = false;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * main thread; it stays null when any step fails.
     */
    OtapController.ImageInfo imageInfo;
    OtapController.SendChunkCallback sendChunkCallbacks;

    // constructor
    InitializeFileTask(Uri fileUri, boolean pIsSrecFile, Context context, OtapController.SendChunkCallback pSendChunkCallbacks){
        this.fileUri= fileUri;
        this.context= context;
        this.isSrecFile = pIsSrecFile;
        this.sendChunkCallbacks = pSendChunkCallbacks;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object[] objects) {

        try{

            File newImgFile;
            if (isSrecFile) {
                Log.d(TAG, "OTA s19 file");
                newImgFile = OtapController.getInstance().readSrecToCreateImg(context, fileUri);
            }
            else {
                Log.d(TAG, "OTA bin file");
                newImgFile= OtapController.getInstance().readBinToCreateImg(context, fileUri);
            }

            // The info is read from the converted image file, not from the URI the task was given.
            Uri imgUri = Uri.fromFile(newImgFile);
            //get Imageinfo for the selected file
            imageInfo = OtapController.getInstance().getNewImgImageInfo(context, imgUri);
            OtapController.getInstance().setNewImageInfo(imageInfo);

            return "File Image Set to OtapController";

        } catch (Exception ex) {
            // Any failure is logged. The result is then null and onPostExecute ends the update.
            Log.e(TAG, "exception" ,ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result){
        super.onPostExecute(result);
        Log.d(TAG, "InitializeFileTask Status " + result);
        // With no image info, no response goes to the device and the transfer does not start: data
        // messages are enabled again, DFU mode is left and the error is reported.
        if (imageInfo == null) {
            OtapController.getInstance().getBleManager().enableDataMessages();
            UnityBridge.isDfuMode = false;
            OtapController.getInstance().getMcppBleCallbacks().DidReceiveErrorCallback(3);
            return;
        }

        Log.d(TAG, "\nImage Name : " + imageInfo.getImageName());
        Log.d(TAG, "\nImage Version Hex :  0x" + imageInfo.getImageVersionHex());
        Log.d(TAG, "\nImage File Size : " + imageInfo.getFileSizeInKb() + " kb");

        // The callbacks are installed before the response goes out, so they are in place for the
        // transfer that may follow it.
        OtapController.getInstance().setSendChunkCallback(sendChunkCallbacks);
        OtapController.getInstance().sendNewImageInfoResponse();
    }
}
