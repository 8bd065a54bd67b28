/*
 * Fetches the remote configuration asynchronously and passes it on only after the response's
 * signature is accepted by SignatureUtils.isSignatureValid. Each fetch ends in one callback call.
 * onError covers a transport failure, an unsuccessful or empty response, and a rejected signature;
 * otherwise onSuccess receives the response's data.
 */
package ir.brivato.seyad.tools;

import android.util.Log;

import ir.brivato.seyad.model.RemoteConfig;
import ir.brivato.seyad.model.RemoteConfigResponse;
import ir.brivato.seyad.sing.SignatureUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemoteConfigManager {

    public interface ConfigCallback {
        void onSuccess(RemoteConfig config);
        void onError(String error);
    }

    public static void fetchConfig(ConfigCallback callback) {
        ConfigApi api = ApiClient.getRetrofit().create(ConfigApi.class);

        api.getConfig().enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<RemoteConfigResponse> call,
                                   Response<RemoteConfigResponse> response) {

                if (response.body() != null) {
                    android.util.Log.d("onResponse", String.valueOf(response.body().data));
                }

                if (!response.isSuccessful() || response.body() == null) {
                    callback.onError("Invalid response");
                    return;
                }
                Log.d("onResponse", response.toString());
                RemoteConfigResponse res = response.body();

                // The signature is checked against the whole response before its data is passed
                // on.
                if (!SignatureUtils.isSignatureValid(res)) {
                    callback.onError("Invalid signature");
                    return;
                }

                callback.onSuccess(res.data);
            }

            @Override
            public void onFailure(Call<RemoteConfigResponse> call, Throwable t) {
                // The throwable's message may be null, and it is passed on as it is.
                callback.onError(t.getMessage());
                android.util.Log.d("onFailure", String.valueOf(t.getMessage()));
            }
        });
    }
}
