/*
 * verify returns true only when the candidate's UTF-8 bytes equal those of
 * TextCodec.assembledText().
 */
package ir.brivato.seyad.tools;

import java.nio.charset.StandardCharsets;

public final class M3 {
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] x = a.getBytes(StandardCharsets.UTF_8);
        byte[] y = b.getBytes(StandardCharsets.UTF_8);
        if (x.length != y.length) return false;
        int diff = 0;
        // Each byte pair's XOR is OR-ed into diff instead of returning early, so inputs of equal
        // length always have every byte scanned.
        for (int i = 0; i < x.length; i++) diff |= x[i] ^ y[i];
        return diff == 0;
    }

    public static boolean verify(String candidate) {
        return constantTimeEquals(TextCodec.assembledText(), candidate);
    }
}
