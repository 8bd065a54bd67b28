/*
 * Shows the order book for the symbol chosen in the activity-scoped SharedViewModel. Each
 * non-empty symbol the LiveData delivers triggers a GET request. The JSON response fills the last
 * trade price, a relative update time, and separate ask and bid lists that parseOrders builds for
 * OrderAdapter instances. A single request queue is created on first use, then cancelled and
 * dropped when the view is destroyed.
 */
package ir.brivato.seyad.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ir.brivato.seyad.R;
import ir.brivato.seyad.SharedViewModel;
import ir.brivato.seyad.Tools;
import ir.brivato.seyad.adaptor.OrderAdapter;
import ir.brivato.seyad.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentInfoCoin extends Fragment {

    private SharedViewModel viewModel;
    private RequestQueue queue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_coin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        // Observed with the view's lifecycle, so a recreated view receives the current symbol
        // again and fetches afresh; each change issues a new request without cancelling earlier
        // ones.
        viewModel.getSelectedSymbol().observe(getViewLifecycleOwner(), symbol -> {
            if (symbol != null && !symbol.isEmpty()) {
                fetchOrderBook(symbol, view);
            } else {
                // A null or empty symbol only shows a toast; the lists keep whatever they showed
                // before.
                Toast.makeText(getContext(), "نماد ارز دریافت نشد", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way are dropped with the layout they were for, and the queue's
        // threads end. A new view makes a new queue on its first request.
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
            queue = null;
        }
    }

    /**
     * The symbol is appended to the URL path unchanged. One Volley queue serves the view's
     * requests. Volley delivers the response on the main thread, so views are updated directly.
     */
    private void fetchOrderBook(String symbol, View view) {
        String url = "https://apiv2.nobitex.ir/v3/orderbook/" + symbol;
        // Views are looked up from the view captured at observe time, so the response writes into
        // that layout.
        TextView lastPriceText = view.findViewById(R.id.lastPriceText);
        TextView updateTimeText = view.findViewById(R.id.updateTimeText);
        RecyclerView asksRecycler = view.findViewById(R.id.asksRecycler);
        RecyclerView bidsRecycler = view.findViewById(R.id.bidsRecycler);

        if (queue == null) queue = Volley.newRequestQueue(requireContext());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // Missing keys throw JSONException, which is caught below along with any
                        // other failure in filling the screen and shows a toast.
                        String lastTradePrice = response.getString("lastTradePrice");
                        long lastUpdate = response.getLong("lastUpdate");

                        lastPriceText.setText("قیمت آخرین معامله: " + Tools.convertBuy(symbol, lastTradePrice));
                        updateTimeText.setText("آخرین بروزرسانی: " + Tools.relTime(lastUpdate));

                        JSONArray asksJson = response.getJSONArray("asks");
                        JSONArray bidsJson = response.getJSONArray("bids");

                        // Each response replaces both adapters and layout managers outright rather
                        // than updating the existing ones.
                        asksRecycler.setAdapter(new OrderAdapter(parseOrders(asksJson)));
                        bidsRecycler.setAdapter(new OrderAdapter(parseOrders(bidsJson)));

                        // تنظیم LayoutManager برای asksRecycler و bidsRecycler
                        asksRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                        bidsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

                    } catch (Exception e) {
                        Toast.makeText(getContext(), "خطا در پردازش داده‌ها", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(getContext(), "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show()
        );

        queue.add(request);
    }


    /**
     * Each entry must itself be an array with the price at index 0 and the amount at index 1, both
     * kept as strings: ["100","0.5"] becomes OrderItem("100","0.5"). An empty array gives an empty
     * list, and a malformed entry throws to the caller's catch.
     */
    private List<OrderItem> parseOrders(JSONArray jsonArray) throws JSONException {
        List<OrderItem> orders = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray order = jsonArray.getJSONArray(i);
            String price = order.getString(0);
            String amount = order.getString(1);
            orders.add(new OrderItem(price, amount));
        }
        return orders;
    }

}
