package toydevice;

import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.CRC_16CITT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The device stand-in's OTAP half: a stand-in for the toy's firmware side of NXP OTAP, used by the
 * tests and the example under Robolectric. It answers NewImageInfoResponse with block requests of
 * BLOCK_SIZE bytes in chunks of CHUNK_SIZE, collects the image chunks, checks the image file CRC
 * sub-element (0xF100, CRC-16 CCITT from 0 over every byte before it) and answers
 * ImageTransferComplete. Little-endian fields. It may be called from any thread.
 */
public class DeviceOtap {

    /**
     * Bytes per requested block, and per chunk inside it.
     */
    public static final int BLOCK_SIZE = 128;
    public static final int CHUNK_SIZE = 16;
    /**
     * Error status in an ErrorNotification: asked by failAfterFirstBlock, or a chunk out of order.
     */
    public static final byte STATUS_FAILED = 1;
    public static final byte STATUS_BAD_CHUNK = 2;

    /**
     * How the stand-in sends an indication on the OTAP control characteristic.
     */
    public interface Link {
        void indicateControl(byte[] value);
    }

    private final Link link;
    private byte[] imageId = new byte[2];
    private byte[] image = new byte[0];
    private int position;
    private int blockEnd;
    private int nextSequence;
    private boolean failAfterFirstBlock;
    private volatile boolean crcOk;

    public DeviceOtap(Link link) {
        this.link = link;
    }

    /**
     * A command from the app. NewImageInfoResponse (3) starts a transfer of the announced image
     * file size; other commands need no answer.
     */
    public void onControlWrite(byte[] value) {
        byte[] answer = null;
        synchronized (this) {
            if (value.length >= 15 && value[0] == 3) {
                ByteBuffer response = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
                imageId = Arrays.copyOfRange(value, 1, 3);
                image = new byte[response.getInt(11)];
                position = 0;
                crcOk = false;
                answer = blockRequest();
            }
        }
        send(answer);
    }

    /**
     * An ImageChunk (5) from the app: sequence number, then image bytes. Chunks without image bytes
     * are ignored. A chunk out of sequence or beyond the block gives an ErrorNotification.
     */
    public void onDataWrite(byte[] value) {
        byte[] answer = null;
        synchronized (this) {
            if (value.length <= 2 || value[0] != 5) {
                return;
            }
            int length = value.length - 2;
            if ((value[1] & 0xFF) != nextSequence || length > CHUNK_SIZE
                    || position + length > blockEnd) {
                answer = new byte[]{7, 5, STATUS_BAD_CHUNK};
            } else {
                System.arraycopy(value, 2, image, position, length);
                position += length;
                nextSequence++;
                if (position < blockEnd) {
                    return;
                }
                if (failAfterFirstBlock) {
                    failAfterFirstBlock = false;
                    blockEnd = position;
                    answer = new byte[]{7, 5, STATUS_FAILED};
                } else if (position < image.length) {
                    answer = blockRequest();
                } else {
                    crcOk = checkCrc();
                    answer = new byte[]{6, imageId[0], imageId[1], (byte) (crcOk ? 0 : 1)};
                }
            }
        }
        send(answer);
    }

    /**
     * The next completed block is answered with an ErrorNotification (7) instead of a request for
     * the next one, and nothing more is asked. Once only: a new NewImageInfoResponse after that
     * transfers normally.
     */
    public synchronized void failAfterFirstBlock() {
        failAfterFirstBlock = true;
    }

    /**
     * The image file bytes received so far.
     */
    public synchronized byte[] receivedImage() {
        return Arrays.copyOf(image, position);
    }

    /**
     * Whether the last complete image file's CRC sub-element matched its bytes.
     */
    public boolean crcOk() {
        return crcOk;
    }

    /**
     * ImageBlockRequest (4): image id, start, block size, chunk size, transfer method 0 (ATT),
     * L2CAP PSM 0.
     */
    private byte[] blockRequest() {
        int blockSize = Math.min(BLOCK_SIZE, image.length - position);
        blockEnd = position + blockSize;
        nextSequence = 0;
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 4).put(imageId)
                .putInt(position).putInt(blockSize).putShort((short) CHUNK_SIZE).put((byte) 0)
                .putShort((short) 0).array();
    }

    /**
     * Walks the sub-elements after the header (its length at offset 6) to the CRC one.
     */
    private boolean checkCrc() {
        ByteBuffer file = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        long offset = image.length >= 8 ? file.getShort(6) & 0xFFFF : image.length;
        while (offset + 6 <= image.length) {
            int at = (int) offset;
            int tag = file.getShort(at) & 0xFFFF;
            long length = file.getInt(at + 2) & 0xFFFFFFFFL;
            if (tag == 0xF100) {
                return length == 2 && at + 8 <= image.length
                        && (file.getShort(at + 6) & 0xFFFF) == (CRC_16CITT.OTA_CrcCompute(Arrays.copyOf(image, at), (short) 0) & 0xFFFF);
            }
            offset += 6 + length;
        }
        return false;
    }

    private void send(byte[] answer) {
        if (answer != null) {
            link.indicateControl(answer);
        }
    }
}
