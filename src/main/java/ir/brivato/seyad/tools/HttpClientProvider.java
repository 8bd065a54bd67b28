/*
 * Lazily builds and caches one OkHttp client that pins the backend host to a single SHA-256
 * public-key hash, so a connection fails when the server's certificate chain has no matching key.
 */
package ir.brivato.seyad.tools;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static okhttp3.OkHttpClient client;

    public static okhttp3.OkHttpClient getSecureClient() {
        if (client != null) {
            return client;
        }

        CertificatePinner pinner = new CertificatePinner.Builder()
                .add(
                        "app-backend.example",
                        "sha256/KukFu3HE9OwBnqwjTzdQr/gGwj31RC57uFaPedEbeK0="
                )
                .build();

        client = new okhttp3.OkHttpClient.Builder()
                .certificatePinner(pinner)
                .build();

        return client;
    }
}
