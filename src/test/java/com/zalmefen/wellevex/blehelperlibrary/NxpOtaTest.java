/*
 * Checks firmware updates of a ToyDevice.HWID device over OTAP. Each source (an S-record asset, a
 * .bin file in filesDir, or a signed payload) must arrive whole in the image file that the toy's
 * DeviceOtap collects, with a valid CRC, progress 100 and a disconnect afterwards. On failure, a
 * wrong signature writes no file, and a missing asset or a device error ends in error 3 with
 * isDfuMode false. The last tests parse the file that OtapController writes. Its header holds the
 * header length at offset 6 and is followed by sub-elements: a 2-byte tag, a 4-byte length and the
 * value, all little endian, with a CRC element last.
 */
package com.zalmefen.wellevex.blehelperlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.CRC_16CITT;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.OtapController;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Random;

import toydevice.DeviceOtap;
import toydevice.ToyDevice;

/**
 * NXP OTAP firmware updates of a connected type 1 device through UnityBridge against the
 * stand-in's OTAP half, and the image file that OtapController builds from an S-record file.
 */
public class NxpOtaTest extends BridgeTestBase {

    @Test
    public void s19AssetReachesTheDeviceWhole() throws Exception {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        bridge.StartOTAWithFile("firmware.s19");

        // firmware.s19: 0x00-0x1F (S1), 0x30-0x3F (S2), 0x40-0x4F (S3); 0x20-0x2F is a gap.
        final byte[] image = new byte[0x50];
        for (int i = 0; i < image.length; i++) {
            // Bytes in the gap read as 0xFF; every other byte equals its own address.
            image[i] = (byte) (i >= 0x20 && i < 0x30 ? 0xFF : i);
        }
        assertTransferred(toy, image);
    }

    @Test
    public void binInTheFilesDirectoryReachesTheDeviceWhole() throws Exception {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        final byte[] image = new byte[100];
        new Random(3).nextBytes(image);
        final File bin = new File(activity.getFilesDir(), "fw.bin");
        Files.write(bin.toPath(), image);

        bridge.StartOTAWithFile(bin.getAbsolutePath());
        assertTransferred(toy, image);
    }

    @Test
    public void securePayloadReachesTheDeviceWhole() throws Exception {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        final KeyPair signer = newKeyPair();
        final byte[] payload = new byte[300];
        new Random(5).nextBytes(payload);

        bridge.StartSecureOTA(payload, pem(signer), sign(signer, payload));
        assertTransferred(toy, payload);
    }

    @Test
    public void securePayloadSignedWithAnotherKeyIsNotWrittenOrSent() throws Exception {
        connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        final byte[] payload = new byte[300];
        bridge.StartSecureOTA(payload, pem(newKeyPair()), sign(newKeyPair(), payload));
        assertFalse(new File(activity.getFilesDir(), "mcpp-bin-file").exists());
        assertEquals("DidReceiveErrorCallback(8)", unity.calls.get(unity.calls.size() - 1));
        assertFalse(UnityBridge.isDfuMode);
    }

    @Test
    public void unreadableImageEndsTheUpdateWithAnError() throws Exception {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        // Assets that are not there, the second one without an extension.
        for (String name : new String[] {"missing.s19", "missing"}) {
            unity.calls.clear();
            bridge.StartOTAWithFile(name);
            waitFor("DidReceiveErrorCallback(3)", 2000);
            assertFalse(UnityBridge.isDfuMode);
            // After each error, the last thing the toy saw was a write of 0200 to the CCC of the
            // data characteristic.
            assertEquals(BLEConstants.PRIMARY_CHAR_UUID_DATA_KEY + "/ccc=0200", toy.events.get(toy.events.size() - 1));
        }
    }

    @Test
    public void errorWithoutANewBlockRequestIsReportedAfterTheWait() throws Exception {
        final ToyDevice toy = connect(ToyDevice.HWID, toy(ToyDevice.HWID, true));
        // The toy sends an error after the first block instead of requesting the next one.
        toy.otap.failAfterFirstBlock();
        bridge.StartOTAWithFile("firmware.s19");

        // The ErrorNotification comes as the first block completes.
        final long end = System.currentTimeMillis() + 5000;
        // Polls with idle so that main-looper work keeps running, until one whole block has
        // arrived or 5 s have passed.
        while (toy.otap.receivedImage().length < DeviceOtap.BLOCK_SIZE && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            idle();
        }
        final long failed = System.currentTimeMillis();
        assertEquals(DeviceOtap.BLOCK_SIZE, toy.otap.receivedImage().length);
        waitFor("DidReceiveErrorCallback(3)", 6000);
        // The error is reported only after a wait of about 3 s; 2900 ms leaves room for timer
        // slack.
        assertTrue(System.currentTimeMillis() - failed >= 2900);
        assertFalse(toy.otap.crcOk());
        assertFalse(unity.calls.contains("OTAUpdateDidSucceedCallback()"));
    }

    @Test
    public void srecordChecksumsAreCheckedAndGapsFilledWithFF() throws Exception {
        final OtapController otap = OtapController.getInstance();
        final String record = srec(1, 0x1000, 1, 2, 3, 4);
        // Changes the last hex digit so the checksum no longer matches, and reading the file must
        // then throw IOException.
        final String badChecksum = record.substring(0, record.length() - 1) + (record.endsWith("0") ? "1" : "0");
        assertThrows(IOException.class, () -> otap.readSrecToCreateImg(activity, Uri.fromFile(write("bad.s19", badChecksum))));

        // Records out of address order, with a 4-byte gap between them.
        final File img = otap.readSrecToCreateImg(activity, Uri.fromFile(write("gap.s19", srec(3, 0x1008, 5, 6), record)));
        final byte[] file = Files.readAllBytes(img.toPath());
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1, -1, -1, -1, 5, 6}, value(file, find(file, 0x0000)));
    }

    @Test
    public void imageFileHasItsHeaderAndACrcOverTheBytesBeforeIt() throws Exception {
        final OtapController otap = OtapController.getInstance();
        final File img = otap.readSrecToCreateImg(activity, Uri.fromFile(write("img.s19", srec(2, 0x2000, 9, 8, 7))));
        final byte[] file = Files.readAllBytes(img.toPath());
        final ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // In the header, an int sits at 0, a short at 4, the header length 58 at 6, and the length
        // of the whole file at 54.
        assertEquals(0x0B1EF11E, header.getInt(0));
        assertEquals(0x0100, header.getShort(4));
        assertEquals(58, header.getShort(6));
        assertEquals(file.length, header.getInt(54));

        // The size in KB is bytes divided by 1024, the version is bytes 14 to 21 as upper-case
        // hex, and the name is the 32 ASCII bytes from 22 with NULs removed.
        final OtapController.ImageInfo info = otap.getNewImgImageInfo(activity, Uri.fromFile(img));
        assertEquals(file.length / 1024.0, info.getFileSizeInKb(), 1e-9);
        assertEquals(ToyDevice.hex(Arrays.copyOfRange(file, 14, 22)).toUpperCase(), info.getImageVersionHex());
        assertEquals(new String(file, 22, 32, StandardCharsets.US_ASCII).replace("\0", ""), info.getImageName());

        assertArrayEquals(new byte[] {9, 8, 7}, value(file, find(file, 0x0000)));
        assertEquals(32, value(file, find(file, 0xF000)).length);
        final int crc = find(file, 0xF100);
        // The CRC element is last and takes 8 bytes: a 2-byte tag, a length of 2 and a 2-byte CRC
        // computed with seed 0 over every byte before the element.
        assertEquals(file.length - 8, crc);
        assertEquals(2, header.getInt(crc + 2));
        assertEquals(CRC_16CITT.OTA_CrcCompute(Arrays.copyOf(file, crc), (short) 0), header.getShort(crc + 6));
    }

    /**
     * The device got the whole image file with this upgrade image; progress 100; disconnected.
     */
    private void assertTransferred(ToyDevice toy, byte[] image) throws InterruptedException {
        // Waits first for success, then for progress 100 within a further 2 s.
        waitFor("OTAUpdateDidSucceedCallback()", 10000);
        waitFor("OTAUpdateProgressCallback(100)", 2000);
        assertTrue(toy.otap.crcOk());
        final byte[] file = toy.otap.receivedImage();
        assertArrayEquals(image, value(file, find(file, 0x0000)));
        assertFalse(toy.isConnected());
    }

    /**
     * An S-record of type 1, 2 or 3: byte count, address, data, checksum.
     */
    private static String srec(int type, int address, int... data) {
        // The address takes 2 * (type + 1) hex digits: 4 for S1, 6 for S2 and 8 for S3. The count
        // covers the address bytes, the data and the checksum. For example, srec(1, 0x1000, 1, 2,
        // 3, 4) gives the body 07100001020304, which sums to 33, so the checksum is ~33 & 0xFF =
        // 0xDE and the result is S107100001020304DE.
        String body = String.format("%02X%0" + 2 * (type + 1) + "X", type + data.length + 2, address);
        for (int b : data) {
            body += String.format("%02X", b);
        }
        int sum = 0;
        for (int i = 0; i < body.length(); i += 2) {
            sum += Integer.parseInt(body.substring(i, i + 2), 16);
        }
        return "S" + type + body + String.format("%02X", ~sum & 0xFF);
    }

    private File write(String name, String... lines) throws IOException {
        final File file = new File(activity.getFilesDir(), name);
        // Wraps the records between a fixed S0 line and a fixed S9 line, one record per line.
        Files.write(file.toPath(), ("S0030000FC\n" + String.join("\n", lines) + "\nS9030000FC\n").getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /**
     * The offset of the sub-element with this tag, walking from the end of the header.
     */
    private static int find(byte[] file, int tag) {
        final ByteBuffer buffer = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Starts at the header length stored at offset 6 and moves past each element by 6 plus its
        // length. The mask makes tags such as 0xF000 compare as unsigned, and a tag that is absent
        // runs past the end and throws IndexOutOfBoundsException.
        int at = buffer.getShort(6);
        while ((buffer.getShort(at) & 0xFFFF) != tag) {
            at += 6 + buffer.getInt(at + 2);
        }
        return at;
    }

    private static byte[] value(byte[] file, int at) {
        // The value starts 6 bytes after the tag, past the 2-byte tag and the 4-byte little-endian
        // length.
        final int length = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(at + 2);
        return Arrays.copyOfRange(file, at + 6, at + 6 + length);
    }
}
