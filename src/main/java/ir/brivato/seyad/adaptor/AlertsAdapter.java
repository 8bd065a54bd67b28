/*
 * Shows each saved alert as symbol, formatted target price and direction, and deletes an alert
 * when its button is tapped. The constructor copies the map's entries into a list that the adapter
 * then owns. A delete removes the key from the stored map first, then from the list, then notifies
 * the view of the removed row.
 */
package ir.brivato.seyad.adaptor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.R;
import ir.brivato.seyad.Tools;
import ir.brivato.seyad.tools.SharedPref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The saved price alerts (symbol -> "target|UP" or "target|DOWN"), each with a delete button.
 */
public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.VH> {
    private final Activity activity;
    private final List<Map.Entry<String, String>> alerts;

    public AlertsAdapter(Activity activity, Map<String, String> alerts) {
        this.activity = activity;
        this.alerts = new ArrayList<>(alerts.entrySet());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Map.Entry<String, String> alert = alerts.get(position);
        String symbol = alert.getKey();
        // A value "5000|UP" gives parts {"5000", "UP"}; with no bar, parts has one element and the
        // direction is left blank.
        String[] parts = alert.getValue().split("\\|");
        holder.tvSymbol.setText(symbol);
        holder.tvPrice.setText(Tools.convertBuy(symbol, parts[0]));
        // Any direction other than UP is shown as below.
        holder.tvUpDown.setText(parts.length < 2 ? "" : parts[1].equals("UP") ? "▲ بالاتر از" : "▼ پایین‌تر از");
        holder.btnDelete.setOnClickListener(v -> {
            // The position is read at tap time because earlier deletes shift rows; NO_POSITION
            // means the row is already being removed.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            SharedPref.removeFromMap(SharedPref.priceAlertMap, alerts.get(pos).getKey());
            alerts.remove(pos);
            notifyItemRemoved(pos);
            Toast.makeText(activity, "هشدار " + symbol + " حذف شد", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView tvSymbol, tvPrice, tvUpDown;
        final ImageView btnDelete;

        VH(@NonNull View itemView) {
            super(itemView);
            tvSymbol = itemView.findViewById(R.id.tvSymbol);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvUpDown = itemView.findViewById(R.id.tvUpDown);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }
}
