/*
 * Binds each order item's price and volume strings to a row of item_order, unchanged.
 */
package ir.brivato.seyad.adaptor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.brivato.seyad.R;
import ir.brivato.seyad.model.OrderItem;

import java.util.List;

/**
 * Rows of one side of the order book: price and volume as received.
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.VH> {
    private final List<OrderItem> orders;

    public OrderAdapter(List<OrderItem> orders) {
        // The caller's list is kept, not copied, so changes to it show once the caller calls a
        // notify method.
        this.orders = orders;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.price.setText(orders.get(position).price);
        holder.volume.setText(orders.get(position).volume);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final TextView price, volume;

        VH(@NonNull View itemView) {
            super(itemView);
            price = itemView.findViewById(R.id.price);
            volume = itemView.findViewById(R.id.volume);
        }
    }
}
