/*
 * Turns Bluetooth adapter state broadcasts into enable and disable calls on one registered
 * listener. Nothing is reported until setCallbacks has supplied a listener, and an intermediate
 * state that does not match a case produces only a log line.
 */
package com.zalmefen.wellevex.blehelperlibrary.blemanager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothStateReceiver";

    public interface BluetoothReceiverCallbacks {
        void onBluetoothDisabled();
        void onBluetoothEnabled();
    }

    private BluetoothReceiverCallbacks mCallbacks;

    public void setCallbacks(BluetoothReceiverCallbacks pCallbacks) {
        mCallbacks = pCallbacks;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // If the intent carries no state extra, the value falls back to STATE_OFF, so such a
        // broadcast is reported as Bluetooth disabled.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

        Log.d(TAG, "[Broadcast] Action received: " + intent.getAction() + ", state changed to " + state2String(state));

        switch (state) {
          case BluetoothAdapter.STATE_OFF:
          // TURNING_OFF is already treated as disabled, so the listener hears about it before the
          // adapter is fully off.
          case BluetoothAdapter.STATE_TURNING_OFF:
            if (mCallbacks != null) {
                mCallbacks.onBluetoothDisabled();
            }
            break;
          // TURNING_ON has no case, so enabled is reported only once the adapter reaches ON.
          case BluetoothAdapter.STATE_ON:
            if (mCallbacks != null) {
                mCallbacks.onBluetoothEnabled();
            }
            break;
        }
    }

    /**
     * Used only for the log line; any value outside the four known states is shown with its raw
     * number.
     */
    private String state2String(int state) {
        switch (state) {
          case BluetoothAdapter.STATE_OFF:
            return "OFF";
          case BluetoothAdapter.STATE_TURNING_ON:
            return "TURNING ON";
          case BluetoothAdapter.STATE_ON:
            return "ON";
          case BluetoothAdapter.STATE_TURNING_OFF:
            return "TURNING OFF";
          default:
            return "UNKNOWN (" + state + ")";
        }
    }
}
