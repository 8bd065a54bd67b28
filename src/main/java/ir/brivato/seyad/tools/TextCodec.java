package ir.brivato.seyad.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class TextCodec {

    // base block
    private static final String[] parts = {
            "", "",
            "", "", "",
            "", "", "",
            ""
    };

    // real token positions
    private static final int[] indexes = {1, 2, 3, 5, 6, 7, 8};

    // xor-base64 encoder (private use only)
    private static String encode(String text) {
        byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ 0x3A);
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // xor-base64 decoder (private use only)
    private static String decode(String encoded) {
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ 0x3A);
        }
        return new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }

    // joins parts from indexes
    private static String assemble() {
        StringBuilder sb = new StringBuilder();
        for (int idx : indexes) {
            sb.append(parts[idx]);
        }
        return sb.toString();
    }

    // public method to return decoded empty string
    public static String decodedEmpty() {
        return decode("");
    }

    // public method to return assembled fixed text
    public static String assembledText() {
        return assemble();
    }
}
