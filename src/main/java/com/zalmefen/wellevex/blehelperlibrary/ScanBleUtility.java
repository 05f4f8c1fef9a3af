/*
 * Finds BLE peripherals with the Android LE scanner, records each result, reports it to an
 * McppBleCallbacks listener, and hands a chosen device to BleManager to connect. setupScanFilter
 * must run first with a non-null adapter, since startScanning reads the filter list it builds.
 * scanLeDevice(true) clears the device caches and calls startScanning, which starts the scan and
 * an optional Timer that later stops it. Results flow through mScanCallback into mDeviceMap and
 * mDeviceList, where connect(address) and connectToScannedDevice look them up. The static bleState
 * is shared by every instance and gates both starting a scan and accepting results.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanBleUtility {
	private static final String TAG = ScanBleUtility.class.getSimpleName();
    /**
     * This class writes 5 at construction and dispose, 0 when a scan starts, and 1 when connect
     * hands off a device. startScanning does nothing while the value is 3, and onScanResult keeps
     * results only at 0 or 5.
     */
    public static int bleState = 5;     //<0-4><BLE State Code><5>
	/**
	 * Only connect(BluetoothDevice) checks this flag. connectToScannedDevice sets it false and
	 * nothing in this class sets it true again, so connect returns false from then on.
	 */
	public boolean autoConnect = true;
    private BlePluginCallback mDidConnectCallback = null;
    private BlePluginCallback mDidDisconnectCallback = null;
    private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Must be non-null, because the scan timer, connect and connectToScannedDevice all call it
	 * without a check.
	 */
	BleManager mBleManager = null;
	
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mDevice;
	
	// connectToScannedDevice walks this list on a caller's thread while scan results add to it.
	private List<BluetoothDevice> mDeviceList = new CopyOnWriteArrayList<BluetoothDevice>();
	/**
	 * Keyed by address, so a repeated result replaces the earlier entry; connect(String) resolves
	 * addresses here.
	 */
	private Map<String, BluetoothDevice> mDeviceMap = new HashMap<String, BluetoothDevice>();

	/**
	 * At most one stop timer is pending: startScanning cancels the old one before scheduling
	 * another, and stopScanning nulls it.
	 */
	private Timer scanTimer = null;
	
	private List<ScanFilter> filters;
	private ScanSettings settings;
	private BluetoothLeScanner mLEScanner;

	private McppBleCallbacks mMcppBLECallbacks;
	
	
	/**
	 * Stores only the adapter and manager; no scanner, settings or filters exist until
	 * setupScanFilter runs.
	 */
	public ScanBleUtility(BluetoothAdapter adapter, BleManager bleMngr) {
		
		this.mBluetoothAdapter = adapter;
		this.mBleManager = bleMngr;
        
        //Initialize the  scanning state
        bleState = 5;
	}

    @SuppressLint("NewApi")
    public void setupScanFilter(String[] serviceUuids, String[] deviceNames) {

        // With a null adapter nothing is built, and filters stays null.
        if(mBluetoothAdapter != null) {

            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // Builds one filter per non-empty UUID and one per non-empty name, and Android reports
            // a result that matches any one of them. For example, one UUID plus the name HWi gives
            // two filters, and a device matching either passes. If both arrays are null or hold
            // only empty strings, the list is empty, which Android treats as no filtering.
            filters = new ArrayList<ScanFilter>();
            if (serviceUuids != null) {
                for (String uuid : serviceUuids) {
                    if (!Objects.equals(uuid, "")) {
                        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
                        // ParcelUuid.fromString throws IllegalArgumentException on a malformed
                        // UUID string, which aborts the rest of this setup.
                        scanFilter.setServiceUuid(ParcelUuid.fromString(uuid));
                        filters.add(scanFilter.build());
                    }
                }
            }
            if (deviceNames != null) {
                for (String name : deviceNames) {
                    if (!Objects.equals(name, "")) {
                        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
                        scanFilter.setDeviceName(name);
                        filters.add(scanFilter.build());
                    }
                }
            }
        }
    }
	
	/**
	 * Stops the scan, resets the shared state, and drops the scan callback and listener
	 * references.
	 */
	public void dispose()
	{
		stopScanning(false);
        bleState = 5;
		
		mScanCallback = null;
		mMcppBLECallbacks = null;
	}

    public void setDidConnectToPeripheralCallback(BlePluginCallback callback)
    {
        mDidConnectCallback = callback;
    }

    public void setDidDisconnectFromPeripheralCallback(BlePluginCallback callback)
    {
        mDidDisconnectCallback = callback;
    }

    /**
     * Forwards to the registered callback's onSuccess; it does nothing when no callback is
     * registered.
     */
    public void DeviceConnected()
    {
        if (mDidConnectCallback != null)
        {
            mDidConnectCallback.onSuccess();
        }
    }

    /**
     * A disconnect is also reported through onSuccess, on the separate disconnect callback.
     */
    public void DeviceDisconnected()
    {
        if (mDidDisconnectCallback != null)
        {
            mDidDisconnectCallback.onSuccess();
        }
    }

	/**
	 * Requires mDevice to be set, which only connect(BluetoothDevice) and connectToScannedDevice
	 * do.
	 */
	public String getDeviceAddress() {
		return mDevice.getAddress();
    }
	
	public String getDeviceName() {
		return mDevice.getName();
    }
	
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	
	public void setMcppBleCallbacks(McppBleCallbacks mMcppBleCallback) {
		this.mMcppBLECallbacks = mMcppBleCallback;
	}
	
	@SuppressLint("NewApi")
	public void startScanning(long durationMillis)
	{
        if(bleState != 3) {
            if (mBluetoothAdapter != null) {
                Log.d(TAG, "Started Scanning");

                // Only service-UUID filters are listed; name filters have a null service UUID and
                // are left out of this log line.
                if (filters.size() > 0) {
                    StringBuilder UUIDs = new StringBuilder();
                    for (ScanFilter f : filters) {
                        if (f.getServiceUuid() != null)
                            UUIDs.append(" ").append(f.getServiceUuid().toString());
                    }
                    Log.d(TAG, "Filtering for UUID(s):" + UUIDs);
                }

                // Set before startScan so that results arriving at once pass the state check in
                // onScanResult.
                bleState = 0;

                // Fetched again because getBluetoothLeScanner returns null while Bluetooth is off.
                // In that case no scan starts, but the state is still 0 and the timer is still
                // scheduled.
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (mLEScanner != null) {
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }

                if (scanTimer != null) {
                    Log.i(TAG, "scanTimer was already active -- canceling");
                    scanTimer.cancel();
                }

                // With a zero or negative duration no timer is created, and the scan runs until
                // stopScanning or scanLeDevice(false).
                if (durationMillis > 0) //if >0, start the scan timer
                {
                    scanTimer = new Timer();
                    scanTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread. Error code 0 is reported only when
                            // there is no connection and no device has been recorded since the
                            // last clear; either way, the scan then stops.
                            if (!mBleManager.isConnected()) {
                                if(mDeviceList.isEmpty()) {
                                    if (mMcppBLECallbacks != null) {
                                        mMcppBLECallbacks.DidReceiveErrorCallback(0);
                                    }
                                    Log.e(TAG, "mBleManager is not connected and mDeviceList is empty");
                                }
                            }

                            Log.i(TAG, "Scanning timer expired");
                            stopScanning(true);
                        }
                    }, durationMillis);
                }
            }
        }
	}

	public int getBleState() {
    	return bleState;
    }
    
    //Connects to the BTLE device if it has been scanned already
    public boolean connect(final String address) {
    	BluetoothDevice btDevice = mDeviceMap.get(address);
    	if (btDevice != null) {
    		return connect(btDevice);
    	}
    	return false;
    }
    
    /**
     * Returns true when the request went to BleManager, not when a link exists. Returns false when
     * autoConnect is off or the adapter or device is null.
     */
    public boolean connect(final BluetoothDevice btDevice) {
	    
    if(autoConnect) {
        if (mBluetoothAdapter == null || btDevice == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        mDevice = btDevice;

        //update state
        bleState = 1;
        mBleManager.connect(btDevice);
        return true;
    }
        return false;
    }

	
	//Stops the BTLE scan and cancels the scan timer
	@SuppressLint("NewApi")
    public void stopScanning(boolean stopFromTimer) {
		
		// The timer is cancelled and cleared first so it cannot fire after a manual stop; the
		// scanner is stopped only while the adapter is enabled.
		if (scanTimer != null)
		{
            scanTimer.cancel();
			scanTimer = null;
		}
		
        if(mLEScanner != null && mBluetoothAdapter.isEnabled()) {
            mLEScanner.stopScan(mScanCallback);

        }
        Log.d(TAG,"Scanning stopped");
	}
	
    public void scanLeDevice(final boolean enable, long scanTimeoutSeconds) {
		
    	// The timeout is given in seconds, not milliseconds: 30 becomes a 30000 ms timer, and 0
    	// means no timer.
    	final long TIMEOUT_MILLIS = scanTimeoutSeconds * 1000; // In milli seconds
    	
    	if (enable) {
    		Log.d(TAG, "scanLeDevice CALLED");

            // Clear the maps to let scanning device again
            mDeviceMap.clear();
            // The caches are cleared even when startScanning then returns early because bleState
            // is 3.
            mDeviceList.clear();
             
			Log.d(TAG, "call startScanning()");
			startScanning(TIMEOUT_MILLIS);
		}
		else
		{
            // Stops only the scanner and leaves any timer running, so the timer still fires later,
            // calls stopScanning, and may report error 0.
            if(mLEScanner != null) mLEScanner.stopScan(mScanCallback);
		}
	}
    
	/**
	 * Main method used to query for devices for a specified number of attempts. If
	 * any device matches the passed deviceName, then this method will attempt to connect
	 * to the device.
	 */
	public boolean connectToScannedDevice(String deviceName, int attempts) {
		// Blocks the calling thread. Each pass looks through the list for an exact name match and
		// then sleeps 1 s, even after a match. With attempts 3 and the device first listed after
		// pass 1, it connects on pass 2 and returns true after about 2 s. An attempts value of 0
		// or less returns false at once.
		autoConnect = false;
        int numAttempts = 0;
		boolean foundDevice = false;
		BluetoothDevice bleDevice = null;
		
		while (numAttempts < attempts && !foundDevice) {
            numAttempts++;
			System.out.println(String.format(Locale.ENGLISH, "Searching for device %s.. Attempt: [%d/%d]", 
					deviceName, numAttempts, attempts));
			
			for (BluetoothDevice device: mDeviceList) {
				// Compares the device's own name, not the scan-record name passed to the listener;
				// a null name never matches.
				if (device.getName() != null && device.getName().equals(deviceName)) { 
					bleDevice = device;
					// Calls BleManager directly, so the autoConnect flag cleared above does not
					// block it, and bleState is left unchanged.
					mBleManager.connect(bleDevice);
		            
		            mDevice = bleDevice;
		            foundDevice = true;
		            break;
				}
			}
			
			SystemClock.sleep(1000);
		}

		if (foundDevice) {
			// Only the list is cleared; mDeviceMap keeps its entries, so connect(address) can
			// still resolve them.
			mDeviceList.clear();
		}
		
		return foundDevice;
	}

    // Device connect call back
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            mDeviceList.add(device);
            if(mDeviceList.size() == 1)
            {
                String deviceAddress = mDeviceList.get(0).getAddress();
                boolean res = mBluetoothLeService.connect(deviceAddress);
                Log.d(TAG, "Connect request result=" + res);
            }

        }
    };

	@SuppressLint("NewApi")
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                // Only states 0 and 5 are accepted, so once connect sets 1, single results are
                // ignored.
                if (bleState == 0 || bleState == 5){
                    String address = result.getDevice().getAddress();
                    BluetoothDevice device = result.getDevice();
                    Log.d(TAG, String.format("Found BLE Device: %s: [%s]", device.getName(), address));
                    addScanResult(result);
                }
            }
        }

        // Appends one list entry per result, so a device seen repeatedly appears that many times,
        // while the map holds one entry per address. Service UUIDs are joined with ~, giving "a~b"
        // for two and an empty string for none. A missing advertised name is sent as an empty
        // string.
        void addScanResult(ScanResult result)
        {
            Log.i("result", result.toString());
            BluetoothDevice bleDevice = result.getDevice();
            if (bleDevice != null) {
                ScanRecord scanRecord;
                if((scanRecord = result.getScanRecord()) != null) {
                    String address = bleDevice.getAddress();
                    mDeviceMap.put(address, bleDevice);
                    mDeviceList.add(bleDevice);

                    Log.d(TAG, "Adding scan result: " + bleDevice.getName());
                    StringBuilder uuidBuilder = new StringBuilder();

                    if(scanRecord.getServiceUuids() != null) {
                        for (ParcelUuid pp : scanRecord.getServiceUuids()) {
                            uuidBuilder.append(pp.toString() + "~");
                        }

                        if (uuidBuilder.length() > 0) {
                            uuidBuilder.deleteCharAt(uuidBuilder.length() - 1);
                        }
                    }

                    String deviceName = "";
                    if(scanRecord.getDeviceName() != null)
                        deviceName = scanRecord.getDeviceName();

                    if (mMcppBLECallbacks != null) {
                        mMcppBLECallbacks.DidDiscoverPeripheralCallback(bleDevice.getAddress(), deviceName, result.getRssi(), uuidBuilder.toString());
                    }
                }
            } else {
                Log.e(TAG, "Called addScanResult() on null bleDevice!!");
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                addScanResult(sr);
            }
        }


        @Override
        public void onScanFailed(int errorCode) {
            // The failure is only logged: bleState stays 0 and the listener is not told.
            Log.i(TAG, "Bluetooth LE scan failed. Error code:" + errorCode);
        }
    };

}
