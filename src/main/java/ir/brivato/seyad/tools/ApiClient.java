/*
 * Lazily builds and caches one Retrofit instance, wired to the pinned client from
 * HttpClientProvider and to Gson for request and response bodies.
 */
package ir.brivato.seyad.tools;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit = null;
    public static Retrofit getRetrofit() {
        // After the first call, each call returns the cached instance.
        if (retrofit != null) {
            return retrofit;
        }
        retrofit = new Retrofit.Builder()
                .baseUrl("https://app-backend.example/api/")
                .client(HttpClientProvider.getSecureClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }
}
