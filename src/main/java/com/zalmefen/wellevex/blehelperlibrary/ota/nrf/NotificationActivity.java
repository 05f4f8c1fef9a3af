/*
 * A pass-through activity that always finishes at once. If it is the root of its task, with no
 * other activity of its task beneath it, it first starts the Unity activity's class in a new task,
 * carrying over this intent's extras.
 */
package com.zalmefen.wellevex.blehelperlibrary.ota.nrf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;

import java.util.Objects;

/**
 * called by nordic and initializes unity activity
 */
public class NotificationActivity extends Activity {
    private static final String TAG = NotificationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: isTaskRoot = " + isTaskRoot());
        if(isTaskRoot()) {
                final Intent parentIntent = new Intent(this, UnityBridge.unityActivity.getClass());
                Log.d(TAG, "onCreate: Got Past the Unity activity");
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // requireNonNull throws if the intent that opened this activity carried no extras.
                parentIntent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
                startActivity(parentIntent);
                Log.d(TAG, "onCreate: starting unity activity intent ...");
            }
        finish();
    }
}
