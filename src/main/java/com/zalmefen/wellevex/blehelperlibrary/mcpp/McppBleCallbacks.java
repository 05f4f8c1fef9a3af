package com.zalmefen.wellevex.blehelperlibrary.mcpp;

/**
 * Callbacks to the host application (Unity), which implements this interface and hands it to
 * UnityBridge.
 */
public interface McppBleCallbacks {

    void DidBLEManagerStateChangeCallback(boolean isOn);

    void DidDiscoverPeripheralCallback(String address, String name, int rssi, String serviceUuids);

    void DidConnectToPeripheralCallback();

    void DidConnectToNonMpidPeripheralCallback();

    void DidDisconnectFromPeripheralCallback();

    void DidDiscoverUnknownCharacteristicCallback(String characteristicUuid);

    void DidReadValueFromUnknownCharacteristicCallback(String characteristicUuid, ReadData data);

    void DidSetMPIDSessionCallback();

    void DidReceiveDataCallback(ReadData data);

    /**
     * The result of UnityBridge.ReadRssi.
     *
     * @param rssi the remote device's signal strength in dBm
     */
    void DidReadRssiCallback(int rssi);

    void DidReceiveErrorCallback(int errorCode);

    void OTAUpdateProgressCallback(int percent);

    void OTAUpdateDidSucceedCallback();
}
