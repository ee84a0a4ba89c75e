/*
 * Lists Historical entries as cards with type, name, date and a type icon, and lets the list be
 * narrowed by a text query. Two lists are kept: historicalList is the full source and
 * historicalListFilter is what the RecyclerView shows, and both start as the same list. The filter
 * from getFilter scans the full list, and publishResults swaps the shown list and redraws, so
 * binding and counting read only the shown list. Android's Filter runs performFiltering on a
 * worker thread and publishResults on the main thread.
 */
package com.jalravia.security.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Historical;

import java.util.ArrayList;
import java.util.List;

public class HistoricalAdapter extends RecyclerView.Adapter<HistoricalAdapter.MyViewHolder> implements Filterable {

    /**
     * Full source; every query starts from it, so a narrower query can be widened again.
     */
    private List<Historical> historicalList;
    /**
     * Rows actually displayed; publishResults replaces this reference rather than editing the
     * list.
     */
    private List<Historical> historicalListFilter;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        CustomTextView type, name, date;
        ImageView ivH;
        public MyViewHolder(View itemView) {
            super(itemView);
            type = (CustomTextView) itemView.findViewById(R.id.txtType);
            name = (CustomTextView) itemView.findViewById(R.id.txtName);
            date = (CustomTextView) itemView.findViewById(R.id.txtDate);
            ivH = (ImageView) itemView.findViewById(R.id.ivH);

        }
    }

    public HistoricalAdapter(Context context, List<Historical> historicalList) {
        this.context = context;
        this.historicalList = historicalList;
        this.historicalListFilter = historicalList;

    }

    @Override
    @NonNull
    public HistoricalAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_historical, parent, false);
        return new HistoricalAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricalAdapter.MyViewHolder holder, int position) {

        // position indexes the shown, possibly filtered, list, matching getItemCount.
        final Historical historical = historicalListFilter.get(position);

        holder.type.setText(historical.getType());
        holder.name.setText(historical.getName());
        holder.date.setText(historical.getDate());

        // States "1" and "0" both hide the name and differ only in the type color; any other state
        // shows the name. The comparison ignores case.
        if (historical.getState().equalsIgnoreCase("1")) {
            holder.type.setTextColor(context.getResources().getColor(R.color.btn_send_normal));
            holder.name.setVisibility(View.GONE);

        } else if (historical.getState().equalsIgnoreCase("0")) {
            holder.type.setTextColor(context.getResources().getColor(R.color.ios_gray_text));
            holder.name.setVisibility(View.GONE);
        } else {
            // A recycled row may hold another entry's hidden name and color: restore the layout's.
            holder.type.setTextColor(context.getResources().getColor(R.color.btn_send_normal));
            holder.name.setVisibility(View.VISIBLE);
        }

        // The icon is chosen from the type, ignoring case: "Control", "Visita" and "Novedad" each
        // get their own drawable, and any other type sets none here.
        if (historical.getType().equalsIgnoreCase("Control")) {
            holder.ivH.setBackgroundResource(R.drawable.ic_control);
        } else if (historical.getType().equalsIgnoreCase("Visita")) {
            holder.ivH.setBackgroundResource(R.drawable.ic_scan);
        } else if (historical.getType().equalsIgnoreCase("Novedad")) {
            holder.ivH.setBackgroundResource(R.drawable.ic_novelty);
        }


    }

    @Override
    public int getItemCount() {
        return historicalListFilter.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                // An empty query gives back the whole source list rather than an empty result.
                String charString = charSequence.toString();
                List<Historical> result;
                ArrayList<Historical> filteredList = new ArrayList<>();

                if (charString.isEmpty()) {
                    result = historicalList;
                } else {
                    for (Historical row : historicalList) {
                        // A row matches when the lowercased query is a substring of its lowercased
                        // name or type; for example "vis" keeps a row of type "Visita" whatever
                        // its name.
                        if (row.getName().toLowerCase().contains(charString.toLowerCase()) ||
                                row.getType().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    result = filteredList;
                }

                Filter.FilterResults filterResults = new Filter.FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // The shown list is replaced and every row redrawn, since any number of rows may
                // have appeared or gone.
                historicalListFilter = (ArrayList<Historical>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}
