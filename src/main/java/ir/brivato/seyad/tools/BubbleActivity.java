/*
 * Shows a list of symbols in a RecyclerView, seeded from the "symbol" intent extra. The activity
 * owns symbolList and the adapter reads that same list, so each change to it is followed by the
 * matching notify call. A long press removes a row, and a tap resets that row's initialPrice to
 * its current price.
 */
package ir.brivato.seyad.tools;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.R;
import ir.brivato.seyad.adaptor.SymbolAdapter;
import ir.brivato.seyad.model.SymbolData;

import java.util.ArrayList;
import java.util.List;

public class BubbleActivity extends AppCompatActivity {


    private RecyclerView recyclerView;
    private SymbolAdapter adapter;
    private List<SymbolData> symbolList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.floating_price);

        String symbol = getIntent().getStringExtra("symbol");

        recyclerView = findViewById(R.id.symbolContainer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The listener's callbacks use adapter, which this same statement assigns; they only run
        // on user input, after the assignment has finished.
        adapter = new SymbolAdapter(symbolList, new SymbolAdapter.OnSymbolClickListener() {
            @Override
            public void onLongClick(SymbolData item, int position) {
                // Removing by position and then notifying that same position keeps the adapter's
                // rows in step with symbolList.
                symbolList.remove(position);
                adapter.notifyItemRemoved(position);
            }

            @Override
            public void onClick(SymbolData item, int position) {
                // قیمت مبنا را به قیمت فعلی بازنشانی کن
                item.initialPrice = item.price;
                adapter.notifyItemChanged(position);
            }
        });
        recyclerView.setAdapter(adapter);

        // اضافه کردن نماد دریافتی از Intent
        if (symbol != null) {
            symbolList.add(new SymbolData(symbol, "---", "---"));
            adapter.notifyDataSetChanged();
        }
    }
}
