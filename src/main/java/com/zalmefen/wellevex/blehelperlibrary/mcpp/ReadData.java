package com.zalmefen.wellevex.blehelperlibrary.mcpp;

/**
 * Class used to set read data from remote characteristic
 */
public class ReadData {
    /**
     * Stores the caller's array reference as given; the constructor makes no copy.
     */
    public byte[] Buffer;

    /**
     * Constructor for ReadData() instance.
     *
     * @param buffer the buffer for the instance.
     */
    public ReadData(byte[] buffer) {
        Buffer = buffer;
    }
}
