/*
 * Keeps intents in a shared concurrent queue, each with a time-to-live, as a single instance per
 * process. The constructor starts a background thread that drops expired entries every 100 ms
 * until cleanUp clears its flag. Producers call add, and consumers call waitForIntentType, which
 * polls the queue and takes out the oldest intent whose action matches. clearIntents empties the
 * queue without stopping the thread.
 */
package com.zalmefen.wellevex.blehelperlibrary.utils;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IntentHelper {

    private static IntentHelper mInstance;
    private volatile boolean mUpdateThreadRunning;
    private ConcurrentLinkedQueue<IntentData> mIntentQueue;

    public static IntentHelper getInstance() {
        if (mInstance == null) {
            synchronized (IntentHelper.class) {
                if (mInstance == null)
                    mInstance = new IntentHelper();
            }
        }
        return mInstance;
    }

    private IntentHelper() {
        mIntentQueue = new ConcurrentLinkedQueue<>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mUpdateThreadRunning = true;

                // Each pass checks every entry and then sleeps 100 ms, so an entry can stay up to
                // about that long past its time-to-live.
                while (mUpdateThreadRunning) {
                    RemoveExpiredIntents();
                    SystemClock.sleep(100);
                }
            }

            private void RemoveExpiredIntents() {
                // The queue's iterator tolerates removal during the loop without throwing.
                // remove(d) matches by identity because IntentData does not override equals.
                for (IntentData d: mIntentQueue) {
                    if (d.hasExpired()) {
                        Log.d("IntentHelper", String.format("intent data expired.. removing [%s]", d.getIntent().getAction()));
                        mIntentQueue.remove(d);
                    }
                }
            }
        }).start();
    }

    public void add (Intent intent, long timeToLive) {
        IntentData i = new IntentData(intent, timeToLive);
        mIntentQueue.add(i);
        Log.d("IntentHelper","*********** I GOT AN INTENT");
        if(intent.hasExtra("MAC_ADDRESS"))
            Log.d("IntentHelper","********** THE INTENT HAS THIS DATA:"+intent.getStringExtra("MAC_ADDRESS"));
    }

    public Intent waitForIntentType(String type, long waitTime) {

        Intent out = null;
        long interval = 250 ;
        // The wait is counted in 250 ms steps. With waitTime 1000, i takes 0, 250, 500 and 750,
        // giving four checks. With waitTime 0 or less, nothing is checked and null is returned.
        for (int i = 0; i < waitTime; i+=interval) {
            Log.d("IntentHelper","*********** I'M WAITING FOR INTENT TYPE "+type);
            out = typeInQueue(type, true);
            if (out != null) {
                break;
            }
            SystemClock.sleep(interval);
        }
        return out;
    }

    /**
     * The queue is scanned in insertion order, so the oldest matching intent is returned first.
     */
    private Intent typeInQueue(String type, boolean removeIfFound) {
        Intent out = null;
        Iterator<IntentData> iter = mIntentQueue.iterator();
        while (iter.hasNext()) {
            IntentData check = iter.next();
            Log.d("IntentHelper","*********** INTENT QUEUE: "+check.getIntent().getAction());
            if (check.getIntent().getAction().equals(type)) {
                out = check.getIntent();
                if (removeIfFound) {
                    iter.remove();
                }
                break;
            }
        }
        return out;
    }

    public void cleanUp() {
        mUpdateThreadRunning = false;
    }

    public void clearIntents() {
        if (mIntentQueue != null) {
            mIntentQueue.clear();
        }
    }

    private class IntentData {
        private Intent mIntent;
        private long mTimeOfCreation;
        private long mTimeToLive;

        IntentData(Intent intent, long timeToLive) {
            mIntent = intent;
            mTimeOfCreation = SystemClock.uptimeMillis();
            mTimeToLive = timeToLive;
        }

        boolean hasExpired() {
            // The time-to-live is measured in uptime milliseconds. With a TTL of 500, an entry
            // created at 10,000 expires once uptime passes 10,500.
            return (SystemClock.uptimeMillis() - mTimeOfCreation) > mTimeToLive;
        }

        Intent getIntent() {
            return mIntent;
        }
    }

}
