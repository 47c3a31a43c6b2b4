/*
 * Converts between hex strings, binary strings, ints, byte arrays and ASCII text, mostly through
 * padLeft, which zero-fills a string to a minimum width. The parse methods read through long and
 * cast to int, so 32-bit patterns come back as signed values.
 */
package soda.com.sodasipo.Model.Helpers;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;

/**
 * Hex, binary and ASCII conversions of the plug's text protocol. Hex output is upper case.
 */
public class Helper {

    /**
     * Drops every character outside ASCII from typed text.
     */
    public static final InputFilter ASCIIInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (source.charAt(i) < 128) {
                    kept.append(source.charAt(i));
                }
            }
            // Returning null keeps the typed text as it is; otherwise the kept characters replace
            // it, so typing "aé" enters only "a".
            return kept.length() == end - start ? null : kept.toString();
        }
    };

    private static String padLeft(String s, int length) {
        StringBuilder result = new StringBuilder();
        // Only pads and never cuts: a string already longer than length is returned whole, so
        // padLeft("123", 2) gives "123".
        for (int i = s.length(); i < length; i++) {
            result.append('0');
        }
        return result.append(s).toString();
    }

    /**
     * 4 bits per hex digit, leading zeros kept: "1A" gives "00011010".
     */
    public static String toBinary(String hex) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            result.append(intToBin(Character.digit(hex.charAt(i), 16), 4));
        }
        return result.toString();
    }

    public static int binToInt(String bin) {
        // Parsed as a long first, so a full 32-bit pattern of ones still parses; the cast then
        // turns it into -1.
        return (int) Long.parseLong(bin, 2);
    }

    public static String binToHex(String bin, int digits) {
        return intToHex(binToInt(bin), digits);
    }

    public static String intToBin(int value, int bits) {
        return padLeft(Integer.toBinaryString(value), bits);
    }

    public static String intToHex(int value, int digits) {
        return padLeft(Integer.toHexString(value).toUpperCase(Locale.US), digits);
    }

    /**
     * Up to 8 digits; "FFFFFFFF" gives -1.
     */
    public static int hexToInt(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "FF",
            // not "FFFFFFFF".
            result.append(intToHex(b & 0xFF, 2));
        }
        return result.toString();
    }

    public static byte[] hexToBytes(String hex) {
        // Two digits make one byte, and an odd last digit is dropped, so "ABC" gives one byte,
        // 0xAB. Values above 127 wrap in the cast, so "FF" gives -1.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * Each character as two hex digits of its code: "0A" gives "3041".
     */
    public static String stringToASCIIHexString(String s) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A character code above 0xFF yields more than two digits, since padLeft never cuts.
            result.append(intToHex(s.charAt(i), 2));
        }
        return result.toString();
    }

    public static String stringFromASCIIHexString(String hex) {
        StringBuilder result = new StringBuilder();
        // Stops before a lone last digit, so "304" gives "0".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            result.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return result.toString();
    }
}
