package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

/**
 * Class to calculate the checksum of one data
 */

public class CRC_16CITT {

    /**
     * Compute CRC of Firmware Image for OTA
     *
     * @param  data          data of a frame read from the firmware file.
     * @param crcValueOld Is value CRC passed by application (at the start, this value is initialised to zero)
     * @return  the New value of CRC
     */
    public static short OTA_CrcCompute(byte[] data, short crcValueOld) {
        // Chain frames by passing each returned value back as crcValueOld, starting from zero.
        // Polynomial 0x1021, most significant bit first. An empty array returns crcValueOld
        // unchanged.
        for (int index = 0; index < data.length; ++ index) {
            // A negative byte sign-extends, but the short cast drops every bit above 15.
            crcValueOld = (short)(crcValueOld ^ (data[index] << 8));
            for (byte i = 0; i < 8; ++ i)
                if ((crcValueOld & 0x8000) != 0)
                    crcValueOld = (short)((crcValueOld << 1) ^ 0x1021);
                else
                    crcValueOld = (short)(crcValueOld << 1);
        }
        return crcValueOld;
    }

    /**
     * Byte-swap form over the whole buffer.
     */
    public static int crc16(byte[] buffer, int  crcOldValue) {

        int crc = crcOldValue;

        for (int j = 0; j < buffer.length ; j++) {
            crc = ((crc  >>> 8) | (crc  << 8) )& 0xffff;
            // The 0xff mask keeps a negative byte from setting high bits.
            crc ^= (buffer[j] & 0xff);        // byte to int, trunc sign
            crc ^= ((crc & 0xff) >> 4);
            // The 0xffff masks drop bits shifted past 16.
            crc ^= (crc << 12) & 0xffff;
            crc ^= ((crc & 0xff) << 5) & 0xffff;
        }
        crc &= 0xffff;
        return crc;
    }

    /**
     * Only the first lenData bytes are used. lenData must not exceed pData.length, or the index
     * runs past the array and throws.
     */
    public static short OTA_CrcCompute_Java(byte[] pData, short lenData, short crcValueOld)
    {
        int index = 0;
        while (lenData-- != 0) {
            crcValueOld = (short)(crcValueOld ^ (pData[index] << 8));
            ++index;
            for (int i = 0; i < 8; ++i)
                if ((crcValueOld & 0x8000) != 0)
                    crcValueOld = (short)((crcValueOld << 1) ^ 0x1021);
                else
                    crcValueOld = (short)(crcValueOld << 1);
        }
        return crcValueOld;
    }
}
