package com.zalmefen.wellevex.mpidlibrary.utils;

/**
 * Bytes as readable hex for the logs.
 */
public class ParserUtils {

    /**
     * For example {0x01, 0xAB} gives "(0x) 01-AB". Null gives "".
     */
    public static String parse(final byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        final StringBuilder out = new StringBuilder("(0x) ");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                out.append('-');
            }
            out.append(String.format("%02X", data[i]));
        }
        return out.toString();
    }
}
