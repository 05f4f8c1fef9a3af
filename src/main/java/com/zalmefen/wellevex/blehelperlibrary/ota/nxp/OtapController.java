package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NXP OTAP client side. It builds the OTAP image file from an S-record or binary file, answers the
 * device's OTAP commands on the control characteristic and sends the requested blocks as image
 * chunks on the data characteristic. All fields are little-endian.
 * <p>
 * Neither an S-record nor a binary file carries an OTAP image id or version, so every image file
 * gets image id {@link #IMAGE_ID} (1) and an all-zero image version; the device decides whether to
 * take it. The whole image file (header, upgrade image, sector bitmap and CRC) is what is
 * transferred.
 */
public class OtapController {

    private static final String TAG = OtapController.class.getSimpleName();

    private static final byte CMD_ID_NEW_IMAGE_INFO_RESPONSE = 3;
    private static final byte CMD_ID_IMAGE_CHUNK = 5;

    private static final int FILE_IDENTIFIER = 0x0B1EF11E;
    private static final short HEADER_VERSION = 0x0100;
    /**
     * Identifier 4, header version 2, header length 2, field control 2, company id 2, image id 2,
     * image version 8, header string 32, total image file size 4.
     */
    private static final int HEADER_LENGTH = 58;
    private static final int IMAGE_VERSION_LENGTH = 8;
    private static final int HEADER_STRING_LENGTH = 32;
    private static final short IMAGE_ID = 1;
    /**
     * Tag 2 and length 4 in front of each sub-element's value.
     */
    private static final int SUB_ELEMENT_HEADER_LENGTH = 6;
    private static final short TAG_UPGRADE_IMAGE = 0x0000;
    private static final short TAG_SECTOR_BITMAP = (short) 0xF000;
    private static final short TAG_IMAGE_FILE_CRC = (short) 0xF100;
    private static final int SECTOR_BITMAP_LENGTH = 32;
    private static final String IMAGE_FILE_NAME = "nxp_otap_image.img";

    private static final OtapController m_instance = new OtapController();

    /**
     * Cleared by an error, a stop or a disconnect, which ends the chunk loop of the block being
     * sent.
     */
    private static volatile boolean isSendingBlock = false;

    private volatile GenericHwidBleManager mBleManager;
    /**
     * The host's callbacks. The controller reports through SendChunkCallback; NXPOTAManager turns
     * that into host calls. InitializeFileTask reports through them an image file it cannot build.
     */
    private volatile McppBleCallbacks mMcppBleCallbacks;
    private volatile ImageInfo mNewImageInfo;
    private volatile SendChunkCallback mSendChunkCallback;
    private volatile long mStartPosition;
    private volatile long mBlockSize;
    private volatile int mChunkSize;
    private volatile boolean mHasAnError = false;

    private OtapController() {
    }

    public static OtapController getInstance() {
        return m_instance;
    }

    public static void setIsSendingBlock(boolean sending) {
        isSendingBlock = sending;
    }

    public void setBleManager(GenericHwidBleManager bleManager) {
        mBleManager = bleManager;
    }

    public void setMcppBleCallbacks(McppBleCallbacks callbacks) {
        mMcppBleCallbacks = callbacks;
    }

    public GenericHwidBleManager getBleManager() {
        return mBleManager;
    }

    public McppBleCallbacks getMcppBleCallbacks() {
        return mMcppBleCallbacks;
    }

    public void setSendChunkCallback(SendChunkCallback callback) {
        mSendChunkCallback = callback;
    }

    public void setNewImageInfo(ImageInfo imageInfo) {
        mNewImageInfo = imageInfo;
    }

    public ImageInfo getNewImageInfo() {
        return mNewImageInfo;
    }

    /**
     * True after the device reported a failed transfer, an error or a stop, until it asks for a
     * block again.
     */
    public boolean hasAnError() {
        return mHasAnError;
    }

    /**
     * Clears the transfer and the image, before a new update starts.
     */
    public void reset() {
        Log.d(TAG, "reset");
        DidDisconnect();
        mNewImageInfo = null;
        mHasAnError = false;
    }

    /**
     * Clears the block being transferred and stops its sending. The image and a reported error
     * stay, so a pending error wait still reports.
     */
    public void DidDisconnect() {
        Log.d(TAG, "DidDisconnect");
        isSendingBlock = false;
        mStartPosition = 0;
        mBlockSize = 0;
        mChunkSize = 0;
    }

    /**
     * Reads an S-record file (S1, S2 and S3 data records; other records are skipped) into one image
     * from its lowest to its highest address, gaps filled with 0xFF, and writes its image file.
     *
     * @throws IOException when a record is malformed or its checksum is wrong, or there is no data.
     */
    public File readSrecToCreateImg(Context context, Uri fileUri) throws IOException {
        List<Long> addresses = new ArrayList<>();
        List<byte[]> records = new ArrayList<>();
        long low = Long.MAX_VALUE;
        long high = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getContentResolver().openInputStream(fileUri), StandardCharsets.US_ASCII))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.length() < 4 || line.charAt(0) != 'S') {
                    throw new IOException("Line " + lineNumber + " is not an S-record");
                }
                // Byte count, address, data and checksum.
                byte[] bytes = hexToBytes(line.substring(2), lineNumber);
                if ((bytes[0] & 0xFF) != bytes.length - 1) {
                    throw new IOException("Line " + lineNumber + ": wrong byte count");
                }
                // The checksum is the ones' complement of the low byte of the sum of the others.
                int sum = 0;
                for (byte b : bytes) {
                    sum += b & 0xFF;
                }
                if ((sum & 0xFF) != 0xFF) {
                    throw new IOException("Line " + lineNumber + ": wrong checksum");
                }
                char type = line.charAt(1);
                int addressLength = type == '1' ? 2 : type == '2' ? 3 : type == '3' ? 4 : 0;
                if (addressLength == 0) {
                    continue;
                }
                if (bytes.length < addressLength + 2) {
                    throw new IOException("Line " + lineNumber + ": record too short");
                }
                long address = 0;
                for (int i = 1; i <= addressLength; i++) {
                    address = (address << 8) | (bytes[i] & 0xFF);
                }
                byte[] data = Arrays.copyOfRange(bytes, 1 + addressLength, bytes.length - 1);
                addresses.add(address);
                records.add(data);
                low = Math.min(low, address);
                high = Math.max(high, address + data.length);
            }
        }
        if (records.isEmpty()) {
            throw new IOException("No data records in " + fileUri);
        }
        byte[] image = new byte[(int) (high - low)];
        Arrays.fill(image, (byte) 0xFF);
        for (int i = 0; i < records.size(); i++) {
            byte[] data = records.get(i);
            System.arraycopy(data, 0, image, (int) (addresses.get(i) - low), data.length);
        }
        Log.d(TAG, String.format("readSrecToCreateImg: %d bytes from 0x%X", image.length, low));
        return createImageFile(context, fileUri.getLastPathSegment(), image);
    }

    /**
     * Takes the file's bytes as the image and writes its image file.
     */
    public File readBinToCreateImg(Context context, Uri fileUri) throws IOException {
        byte[] image;
        try (InputStream in = context.getContentResolver().openInputStream(fileUri)) {
            image = readAll(in);
        }
        Log.d(TAG, "readBinToCreateImg: " + image.length + " bytes");
        return createImageFile(context, fileUri.getLastPathSegment(), image);
    }

    /**
     * Reads an image file and its header.
     *
     * @throws IOException when the file does not start with the OTAP file identifier.
     */
    public ImageInfo getNewImgImageInfo(Context context, Uri imgUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(imgUri)) {
            return new ImageInfo(readAll(in));
        }
    }

    /**
     * Sends NewImageInfoResponse (3) for the new image: image id, image version, image file size.
     */
    public void sendNewImageInfoResponse() {
        ImageInfo imageInfo = mNewImageInfo;
        if (imageInfo == null) {
            Log.e(TAG, "sendNewImageInfoResponse: no image");
            return;
        }
        ByteBuffer command = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        command.put(CMD_ID_NEW_IMAGE_INFO_RESPONSE).putShort((short) imageInfo.mImageId)
                .put(imageInfo.mImageVersion).putInt((int) imageInfo.mFileSize);
        Log.d(TAG, "sendNewImageInfoResponse");
        mBleManager.writeData(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY,
                BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY,
                GenericHwidBleManager.RequestType.WRITE, command.array());
    }

    /**
     * Sends one ImageChunk (5) with sequence number 0 and no image bytes.
     */
    public void sendDummyImageChunk() {
        Log.d(TAG, "sendDummyImageChunk");
        writeChunk(new byte[]{CMD_ID_IMAGE_CHUNK, 0});
    }

    /**
     * Answers NewImageInfoRequest (2) with the new image's info.
     */
    public void handleNewImageInfoRequest(byte[] data) {
        Log.d(TAG, "handleNewImageInfoRequest");
        sendNewImageInfoResponse();
    }

    /**
     * Takes ImageBlockRequest (4): image id 2, start position 4, block size 4, chunk size 2 (the
     * transfer method and L2CAP channel that follow are not used).
     *
     * @return true when the image id is the new image's, the block lies inside the image file and
     * the chunk size is not zero; the block is then kept for sendImgImageChunk.
     */
    public boolean handleImageBlockRequest(byte[] data) {
        ImageInfo imageInfo = mNewImageInfo;
        if (imageInfo == null || data.length < 13) {
            Log.e(TAG, "handleImageBlockRequest: no image or short request");
            return false;
        }
        ByteBuffer request = ByteBuffer.wrap(data, 1, 12).order(ByteOrder.LITTLE_ENDIAN);
        int imageId = request.getShort() & 0xFFFF;
        long start = request.getInt() & 0xFFFFFFFFL;
        long blockSize = request.getInt() & 0xFFFFFFFFL;
        int chunkSize = request.getShort() & 0xFFFF;
        Log.d(TAG, String.format("handleImageBlockRequest: id %d, start %d, block %d, chunk %d",
                imageId, start, blockSize, chunkSize));
        if (imageId != imageInfo.mImageId || chunkSize == 0
                || start + blockSize > imageInfo.mFileSize) {
            Log.e(TAG, "handleImageBlockRequest: rejected");
            return false;
        }
        mStartPosition = start;
        mBlockSize = blockSize;
        mChunkSize = chunkSize;
        mHasAnError = false;
        return true;
    }

    /**
     * Sends the requested block as ImageChunk commands (5, sequence number, at most chunk size
     * bytes), waiting timeDelay ms between chunks, and calls onSentChunk after each. The block is
     * read once at the start, so a request for the next block that arrives meanwhile does not
     * change it.
     *
     * @param activity the Unity activity; not used, the callback posts to the UI thread itself.
     * @throws IOException when there is no image or a chunk cannot be written.
     */
    public void sendImgImageChunk(Activity activity, long timeDelay) throws IOException {
        final ImageInfo imageInfo = mNewImageInfo;
        final long start = mStartPosition;
        final long end = start + mBlockSize;
        final int chunkSize = mChunkSize;
        if (imageInfo == null || chunkSize == 0) {
            throw new IOException("No image block to send");
        }
        isSendingBlock = true;
        int frame = 0;
        for (long position = start; position < end && isSendingBlock; position += chunkSize) {
            if (frame > 0) {
                try {
                    Thread.sleep(timeDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted", e);
                }
            }
            int length = (int) Math.min(chunkSize, end - position);
            byte[] chunk = new byte[2 + length];
            chunk[0] = CMD_ID_IMAGE_CHUNK;
            chunk[1] = (byte) frame;
            System.arraycopy(imageInfo.mFile, (int) position, chunk, 2, length);
            if (!writeChunk(chunk)) {
                throw new IOException("Image chunk not written");
            }
            SendChunkCallback callback = mSendChunkCallback;
            if (callback != null) {
                callback.onSentChunk(position, position + length, frame, (int) (end - start));
            }
            frame++;
        }
        isSendingBlock = false;
    }

    /**
     * ImageTransferComplete (6): image id 2, status 1. Status 0 ends in onStopSending(true), any
     * other in an error.
     */
    public void handleImageTransferComplete(byte[] data) {
        boolean isSuccess = data.length >= 4 && data[3] == 0;
        Log.d(TAG, "handleImageTransferComplete: success " + isSuccess);
        stopSending(isSuccess);
    }

    /**
     * ErrorNotification (7): command id 1, error status 1.
     */
    public void handleErrorNotification(byte[] data) {
        Log.e(TAG, "handleErrorNotification: " + Arrays.toString(data));
        stopSending(false);
    }

    /**
     * StopImageTransfer (8): image id 2.
     */
    public void handleStopImageTransfer(byte[] data) {
        Log.e(TAG, "handleStopImageTransfer: " + Arrays.toString(data));
        stopSending(false);
    }

    private void stopSending(boolean isSuccess) {
        isSendingBlock = false;
        if (!isSuccess) {
            mHasAnError = true;
        }
        SendChunkCallback callback = mSendChunkCallback;
        if (callback != null) {
            callback.onStopSending(isSuccess);
        }
    }

    private boolean writeChunk(byte[] chunk) {
        return mBleManager.writeData(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY,
                BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY,
                GenericHwidBleManager.RequestType.WRITE_NO_RESPONSE, chunk);
    }

    /**
     * Writes the image file: header, upgrade image (0x0000), sector bitmap (0xF000, every sector
     * set) and image file CRC (0xF100, CRC_16CITT from 0 over every byte before that
     * sub-element), into the app's files dir.
     */
    private File createImageFile(Context context, String name, byte[] image) throws IOException {
        int total = HEADER_LENGTH + SUB_ELEMENT_HEADER_LENGTH + image.length
                + SUB_ELEMENT_HEADER_LENGTH + SECTOR_BITMAP_LENGTH + SUB_ELEMENT_HEADER_LENGTH + 2;
        ByteBuffer file = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        byte[] headerString = (name == null ? "" : name).getBytes(StandardCharsets.US_ASCII);
        // Field control and company id are 0.
        file.putInt(FILE_IDENTIFIER).putShort(HEADER_VERSION).putShort((short) HEADER_LENGTH)
                .putShort((short) 0).putShort((short) 0).putShort(IMAGE_ID)
                .put(new byte[IMAGE_VERSION_LENGTH])
                .put(Arrays.copyOf(headerString, HEADER_STRING_LENGTH)).putInt(total);
        file.putShort(TAG_UPGRADE_IMAGE).putInt(image.length).put(image);
        byte[] sectorBitmap = new byte[SECTOR_BITMAP_LENGTH];
        Arrays.fill(sectorBitmap, (byte) 0xFF);
        file.putShort(TAG_SECTOR_BITMAP).putInt(SECTOR_BITMAP_LENGTH).put(sectorBitmap);
        short crc = CRC_16CITT.OTA_CrcCompute(Arrays.copyOf(file.array(), file.position()), (short) 0);
        file.putShort(TAG_IMAGE_FILE_CRC).putInt(2).putShort(crc);

        File imgFile = new File(context.getFilesDir(), IMAGE_FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(imgFile)) {
            out.write(file.array());
        }
        Log.d(TAG, String.format("createImageFile: %s, %d bytes, CRC 0x%04X", imgFile, total,
                crc & 0xFFFF));
        return imgFile;
    }

    private static byte[] hexToBytes(String hex, int lineNumber) throws IOException {
        if (hex.length() % 2 != 0) {
            throw new IOException("Line " + lineNumber + ": odd number of hex digits");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IOException("Line " + lineNumber + ": not hex");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * An image file and what its header says.
     */
    public static class ImageInfo {
        private final byte[] mFile;
        private final int mImageId;
        private final byte[] mImageVersion;
        private final String mImageName;
        private final long mFileSize;

        private ImageInfo(byte[] file) throws IOException {
            ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            if (file.length < HEADER_LENGTH || header.getInt() != FILE_IDENTIFIER) {
                throw new IOException("Not an OTAP image file");
            }
            mFile = file;
            mImageId = header.getShort(12) & 0xFFFF;
            mImageVersion = Arrays.copyOfRange(file, 14, 14 + IMAGE_VERSION_LENGTH);
            String name = new String(file, 22, HEADER_STRING_LENGTH, StandardCharsets.US_ASCII);
            int nul = name.indexOf('\0');
            mImageName = nul < 0 ? name : name.substring(0, nul);
            mFileSize = header.getInt(54) & 0xFFFFFFFFL;
        }

        /**
         * The header string.
         */
        public String getImageName() {
            return mImageName;
        }

        /**
         * The 8 image version bytes in file order, as hex.
         */
        public String getImageVersionHex() {
            StringBuilder hex = new StringBuilder();
            for (byte b : mImageVersion) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }

        /**
         * The total image file size from the header, in kb (1024 bytes).
         */
        public double getFileSizeInKb() {
            return mFileSize / 1024.0;
        }
    }

    /**
     * Reports the chunks sent and the end of a transfer.
     */
    public interface SendChunkCallback {
        /**
         * After each chunk: its start and end position in the image file, its number in the block
         * and the block size.
         */
        void onSentChunk(long startPosition, long endPosition, int frameNoInBlock, int blockSize);

        /**
         * The transfer ended, successfully or not.
         */
        void onStopSending(boolean isSuccess);
    }
}
