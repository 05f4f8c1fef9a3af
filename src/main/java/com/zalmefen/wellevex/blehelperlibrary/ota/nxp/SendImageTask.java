/*
 * Sends image chunks through OtapController off the main thread, using the delay given at
 * construction. The send is skipped only when an activity exists and is finishing. An IOException
 * from the send is logged and the task returns null.
 */
package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

import android.os.AsyncTask;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;

import java.io.IOException;

public class SendImageTask extends AsyncTask<Object, Object, Object> {

    private static final String TAG = SendImageTask.class.getSimpleName();
    private long nTimeDelay;

    public SendImageTask(long timeDelay) {
        nTimeDelay = timeDelay;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {

        try {

            // A missing activity does not stop the send; null is passed on to sendImgImageChunk as
            // the activity.
            if (UnityBridge.getActivity() == null || !UnityBridge.getActivity().isFinishing()) {
                OtapController.getInstance().sendImgImageChunk(UnityBridge.getActivity(), nTimeDelay);
            }

        } catch (IOException ex) {
            Log.e(TAG, "ERROR ", ex);
        }


        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }
}
