/*
 * Shows the operation categories as cards with text, an icon chosen from that text and an optional
 * badge, and reports taps by position through MessageAdapterListener. It uses the same card layout
 * and view ids as the general category list, with its own set of names: checklist, eventos, banca,
 * novedades, rondas and visita. The list is read by reference for both the count and binding.
 */
package com.jalravia.security.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.model.Categories;
import com.jalravia.security.utils.SpUtil;

import java.util.List;

public class OperacionAdapter extends RecyclerView.Adapter<OperacionAdapter.MyViewHolder> {

    private List<Categories> categoriesList;
    private Context context;
    private MessageAdapterListener listener;

    /**
     * Implemented by the host; receives the tapped card's position in categoriesList.
     */
    public interface MessageAdapterListener {
        void onClickedOp(int p);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView ll1, notification;
        RelativeLayout ly;

        public MyViewHolder(View itemView) {
            super(itemView);

            ly = itemView.findViewById(R.id.linear_category);
            text = itemView.findViewById(R.id.text);
            ll1 = itemView.findViewById(R.id.ll1);
            notification = itemView.findViewById(R.id.notification);

        }
    }

    public OperacionAdapter(Context context, List<Categories> categoriesList, MessageAdapterListener listener) {
        this.context = context;
        this.categoriesList = categoriesList;
        this.listener = listener;
    }

    @Override
    @NonNull
    public OperacionAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_category, parent, false);
        return new OperacionAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull OperacionAdapter.MyViewHolder holder, int position) {


        final Categories categories = categoriesList.get(position);

        holder.text.setText(categories.getText());

        // Defaults are restored on each bind because holders are recycled; unknown names end up
        // with the checklist icon and no badge.
        holder.ll1.setBackgroundResource(R.drawable.ic_checklist);
        holder.notification.setVisibility(View.GONE);

        // Matching ignores case. The badged "rondas" branch must stay ahead of the plain one, or
        // the plain branch would take every "rondas" row; the badge shows only while the
        // "round_notification" flag from SpUtil is true.
        if (categories.getText().equalsIgnoreCase("checklist")) {

            holder.ll1.setBackgroundResource(R.drawable.ic_checklist);

        } else if (categories.getText().equalsIgnoreCase("eventos")) {
            holder.ll1.setBackgroundResource(R.drawable.ic_event);
        } else if (categories.getText().equalsIgnoreCase("banca")) {
            holder.ll1.setBackgroundResource(R.drawable.ic_bank);
        } else if (categories.getText().equalsIgnoreCase("novedades")) {
            holder.ll1.setBackgroundResource(R.drawable.ic_novelty);
        } else if (categories.getText().equalsIgnoreCase("rondas") && SpUtil.getInstance().getBoolean("round_notification")) {
            holder.notification.setVisibility(View.VISIBLE);
            holder.ll1.setBackgroundResource(R.drawable.ic_ronda);
        } else if (categories.getText().equalsIgnoreCase("rondas")) {
            holder.ll1.setBackgroundResource(R.drawable.ic_ronda);
        } else if (categories.getText().equalsIgnoreCase("visita")) {
            holder.ll1.setBackgroundResource(R.drawable.ic_scan);
        }

        // The listener is reset on every bind so a recycled card reports the position it now
        // shows.
        applyClickEvents(holder, position);

    }

    private void applyClickEvents(MyViewHolder holder, final int position) {
        holder.ly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickedOp(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

}
