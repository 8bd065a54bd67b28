/*
 * Retrofit endpoint that fetches one symbol's order book.
 */
package ir.brivato.seyad;

import ir.brivato.seyad.model.OrderbookResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface NobitexApi {
    @GET("v3/orderbook/{symbol}")
    Call<OrderbookResponse> getOrderbook(@Path("symbol") String symbol);
}
