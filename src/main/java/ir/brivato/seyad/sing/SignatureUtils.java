/*
 * Checks a remote config response by computing an HMAC-SHA256 over its data and comparing it with
 * the signature it carries. isSignatureValid turns the data into a JSON tree, canonicalize
 * rebuilds it with keys in sorted order, and hmacSha256 signs the compact string. The sorted order
 * lets the same content give the same bytes, and so the same signature, whatever field order the
 * data had.
 */
package ir.brivato.seyad.sing;

import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.brivato.seyad.model.RemoteConfigResponse;

import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtils {

    private static String getSecret() {
        return "YOUR_HMAC_SECRET";
    }

    /**
     * Keys a Mac with the UTF-8 bytes of getSecret() and signs the UTF-8 bytes of data. The
     * 32-byte digest encodes to 44 Base64 characters; Base64.DEFAULT adds a trailing newline,
     * which trim() removes before the comparison.
     */
    public static String hmacSha256(String data) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(
                getSecret().getBytes("UTF-8"), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keySpec);
        byte[] hmacData = mac.doFinal(data.getBytes("UTF-8"));

        return Base64.encodeToString(hmacData, Base64.DEFAULT).trim();
    }

    // 🚀 تابع بررسی امضا
    public static boolean isSignatureValid(RemoteConfigResponse response) {
        // Any exception ends in false, for example when data does not serialize to a JSON object
        // and getAsJsonObject throws.
        try {
            Gson gson = new Gson();

            // فقط fields واقعی config رو بگیر
            JsonObject jsonData = gson.toJsonTree(response.data).getAsJsonObject();

            // مرتب‌سازی + canonical JSON
            JsonObject sorted = canonicalize(jsonData);

            String canonicalJson = sorted.toString();

            String expected = hmacSha256(canonicalJson);
            // The comparison is exact, so signature text that differs in case or whitespace fails.
            return expected.equals(response.signature);

        } catch (Exception e) {
            return false;
        }
    }

    // 🚀 تابع مرتب‌سازی کلیدها
    private static JsonObject canonicalize(JsonObject obj) {
        JsonObject sorted = new JsonObject();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Keys are sorted by natural string order and nested objects are sorted recursively;
            // arrays and primitive values are copied as they are.
            obj.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        if (entry.getValue().isJsonObject()) {
                            sorted.add(entry.getKey(),
                                    canonicalize(entry.getValue().getAsJsonObject()));
                        } else {
                            sorted.add(entry.getKey(), entry.getValue());
                        }
                    });
        }
        return sorted;
    }
}
