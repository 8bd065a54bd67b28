/*
 * Retrofit endpoint that fetches the remote configuration with a GET request.
 */
package ir.brivato.seyad.tools;

import ir.brivato.seyad.model.RemoteConfigResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ConfigApi {
    @GET("app-config.php")
    Call<RemoteConfigResponse> getConfig();
}
