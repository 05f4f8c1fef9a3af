package com.zalmefen.wellevex.blehelperlibrary.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERBitString;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Copies the asset of the same name into the app's private files directory and overwrites any
     * earlier copy. The File is returned even if the copy failed, so only exists() on the result
     * shows the outcome. A copy that fails once its output is open is removed; a missing asset
     * leaves any file of that name as it is.
     */
    public static File copyFileAssetsToStorage(Context ctx, String filename) {

        File destfile = new File(ctx.getFilesDir(), filename);
        Log.d(TAG, "copyFileAssetsToStorage: destfile path = " + destfile.getAbsolutePath());

        AssetManager assetManager = ctx.getAssets();

        boolean opened = false;
        try (InputStream in = assetManager.open(filename);
             OutputStream out = new FileOutputStream(destfile)) {
            opened = true;
            copyFile(in, out);
        } catch (Exception e) {
            e.getMessage();
            if (opened)
                destfile.delete();
        }

        if(destfile.exists())
		{
			Log.i(TAG,"FILE EXISTS");
		}else Log.i(TAG,"FILE (ASSETS) NO NO EXISTS");
        
        return destfile;
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read() returns -1 at end of stream, and only the bytes just read are written because the
        // last chunk is usually short. For example, a 2500-byte asset is written as 1024, 1024 and
        // then 452 bytes.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns the text after the last dot, so "fw.v2.bin" gives "bin" and "a." gives "". It
     * returns null when there is no path segment, no dot, or the first dot is the first character,
     * as in ".bin".
     */
    public static String getFileExtensionOfURI(Uri uri) {

        String filename = uri.getLastPathSegment();

        if (filename == null || filename.indexOf(".") <= 0) {
            return null;
        }

        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    /**
     * Truncates and rewrites the file with exactly these bytes. A failed write removes the file,
     * so exists() on the result shows the outcome.
     */
    public static File generateOtaBinFile(Context ctx, String filename, byte[] bytes) {
        Log.i(TAG, String.format("\tgenerateOtaBinFile (length: %d)", bytes.length));
        File destfile = new File(ctx.getFilesDir(), filename);
        try {
            if (!destfile.exists())
                destfile.createNewFile();
            try (FileOutputStream out = new FileOutputStream (destfile)) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.getMessage();
            destfile.delete();
        }
        if (destfile.exists())
        {
			Log.i(TAG,"FILE EXISTS");
		}else Log.i(TAG,"FILE OTA BIN NO NO NO EXISTS");
        
        return destfile;
    }

    /**
     * The file is the key bytes followed directly by the signature bytes, with no separator or
     * length field. With the 64-byte outputs of createPublicKey and createSignatureBytes, it is
     * 128 bytes. A failed write removes the file, so exists() on the result shows the outcome.
     */
    public static File generateInitFile(Context ctx, String filename, byte[] pubKeyBytes, byte[] sigBytes) {
        File destfile = new File(ctx.getFilesDir(), filename);
        try {
            if (!destfile.exists())
                destfile.createNewFile();
            try (FileOutputStream out = new FileOutputStream (destfile)) {
                out.write(pubKeyBytes);
                out.write(sigBytes);
            }
        } catch (Exception e) {
            e.getMessage();
            destfile.delete();
        }

        Log.i(TAG, String.format("generateInitFile (PK)(%d): %s", pubKeyBytes.length, ParserUtils.parse(pubKeyBytes)));
        Log.i(TAG, String.format("generateInitFile (SIG)(%d): %s", sigBytes.length, ParserUtils.parse(sigBytes)));


        return destfile;
    }

    public static byte[] createPublicKey(String publicKeyPEM) {
        // The header is stripped only when followed by "\n".
        String pubKeyPEM = publicKeyPEM
                .replace("-----BEGIN PUBLIC KEY-----\n", "")
                .replace("-----END PUBLIC KEY-----", "");
        byte[] output = null;
        ASN1InputStream key_stream = new ASN1InputStream(Base64.decode(pubKeyPEM, Base64.DEFAULT));
        Log.i(TAG, "createPublicKey: Parsing public key as ASN1...");
        try {
            ASN1Primitive p = key_stream.readObject();
            // An X.509 SubjectPublicKeyInfo is SEQUENCE { algorithm, BIT STRING key }, and element
            // 1 holds the encoded point.
            DERBitString der = DERBitString.getInstance(ASN1Sequence.getInstance(
                    p).getObjectAt(1));
            byte[] pubkey_enc = der.getOctets();
            // 65 bytes is the 0x04 prefix plus a 32-byte X and a 32-byte Y. AssertionError is not
            // an IOException, so it escapes this method, whereas an IOException makes it return
            // null.
            if (pubkey_enc.length != 65) {
                // DER pubkey is actually 65 bytes!!
                throw new AssertionError("DER pubkey should be 65 bytes.");
            }
            // Strip preceding 0x04 marker, which denotes the key is uncompressed
            output = Arrays.copyOfRange(pubkey_enc, 1, 65);
            if (output.length != 64) {
                // Stripping the preceding 0x04 left us 64 bytes
                throw new AssertionError("Output length is incorrect.");
            }
            Log.i(TAG, "createPublicKey: " + ParserUtils.parse(output));
        } catch (IOException e) {
            Log.i(TAG, "createPublicKey: Caught exception: " + e.toString());
        }
        return output;
    }

    /**
     * Width of each of r and s; 2 × 32 gives the 64-byte raw signature.
     */
    private static int sig_r_or_s_size = 32;

    /**
     * Turns a DER signature SEQUENCE { INTEGER r, INTEGER s } into a fixed 64-byte r||s. It
     * returns null on IOException, and an AssertionError propagates to the caller.
     */
    public static byte[] createSignatureBytes(byte[] signatureBytes) {

        byte[] output = null;
        ASN1InputStream sig_stream = new ASN1InputStream(signatureBytes);
        Log.i(TAG, "createSignatureBytes: Parsing signature as ASN1...");
        try {
            ASN1Primitive p = sig_stream.readObject();
            ASN1Sequence seq = ASN1Sequence.getInstance(p);
            ASN1Integer sig_r = ASN1Integer.getInstance(seq.getObjectAt(0));
            ASN1Integer sig_s = ASN1Integer.getInstance(seq.getObjectAt(1));
            // BigInteger.toByteArray is two's complement, so r may come back as 33 bytes with a
            // leading 0x00 or as fewer than 32 bytes. It is resized to 32 here.
            byte[] sig_r_bytes = copyRorSSignatureBytes(sig_r.getValue().toByteArray());
            if (sig_r_bytes.length != sig_r_or_s_size) {
                throw new AssertionError("Sig R length is incorrect");
            }
            byte[] sig_s_bytes = copyRorSSignatureBytes(sig_s.getValue().toByteArray());
            if (sig_s_bytes.length != sig_r_or_s_size) {
                throw new AssertionError("Sig S length is incorrect");
            }
            // Concatenate two 32-byte r+s components
            output = org.spongycastle.util.Arrays.concatenate(sig_r_bytes, sig_s_bytes);

            if (output.length != 64) {
                throw new AssertionError("Output length is incorrect");
            }

            Log.i(TAG, "createSignatureBytes: " + ParserUtils.parse(output));

        } catch (IOException e) {
            Log.i(TAG, "createSignatureBytes: Caught exception: " + e.toString());
        }

        return output;
    }

    /**
     * Right-aligns the value in 32 bytes. A 33-byte input gives srcPos 1, destPos 0 and length 32,
     * which drops the leading byte. A 31-byte input gives srcPos 0, destPos 1 and length 31, which
     * leaves one leading zero.
     */
    private static byte[] copyRorSSignatureBytes(byte[] sig_enc) {
        byte[] returnBytes = new byte[sig_r_or_s_size];
        int srcPos = sig_enc.length > sig_r_or_s_size ? sig_enc.length - sig_r_or_s_size : 0;
        int destPos = sig_enc.length < sig_r_or_s_size ? sig_r_or_s_size - sig_enc.length : 0;
        int length = sig_enc.length > sig_r_or_s_size ? sig_r_or_s_size : sig_enc.length;

        System.arraycopy(sig_enc, srcPos, returnBytes, destPos, length);
        return returnBytes;
    }
}
