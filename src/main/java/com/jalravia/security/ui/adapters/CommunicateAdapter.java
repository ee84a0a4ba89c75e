/*
 * Shows a searchable list of communicates as cards, each with a name and its modified text, and
 * highlights the one whose id matches the "communicate_id" string held by SpUtil. Two list
 * references drive it: communicatesList holds every item and communicatesFilter holds the rows on
 * screen. Both start as the same list, and only the filter's publish step repoints the second.
 * Binding and counting read communicatesFilter, while a tap reports the row's index in
 * communicatesList, so the host can index its own full list even while a search is narrowing the
 * view.
 */
package com.jalravia.security.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Communicate;
import com.jalravia.security.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;

public class CommunicateAdapter extends RecyclerView.Adapter<CommunicateAdapter.MyViewHolder> implements Filterable {
    /**
     * Full item list; searches read it and never modify it.
     */
    private List<Communicate> communicatesList;
    /**
     * Rows on screen. After construction or an empty search it is the same object as
     * communicatesList; after a non-empty search it is a new list built by the filter.
     */
    private List<Communicate> communicatesFilter;
    private MessageAdapterListener listener;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView name, created;
        public CardView cardView;
        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txtName);
            created = view.findViewById(R.id.txtCreated);
            cardView = view.findViewById(R.id.vCommunicateRoot);
        }
    }
    /**
     * Both list fields take the same reference, so until a filter runs the shown rows are exactly
     * the list passed in.
     */
    public CommunicateAdapter(Context context, List<Communicate> communicatesList, MessageAdapterListener listener) {
        this.context = context;
        this.communicatesList = communicatesList;
        this.communicatesFilter = communicatesList;
        this.listener = listener;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_communicate, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // position counts rows of the shown list, not of the full one.
        final Communicate communicate = communicatesFilter.get(position);
        holder.name.setText(communicate.getName());
        holder.created.setText(communicate.getModified());
        // A recycled row may still show the highlight: the date gets its layout colour back (the
        // name's layout colour is the highlight colour).
        holder.created.setTextColor(context.getResources().getColor(R.color.ios_gray_text));
        // Highlight the currently stored communicate
        if (!SpUtil.getInstance().getString("communicate_id").isEmpty()) {
            // The match ignores case, so stored "AB12" highlights an item whose id is "ab12".
            if (communicate.getCommunicateId().equalsIgnoreCase(SpUtil.getInstance().getString("communicate_id"))) {
                holder.name.setTextColor(context.getResources().getColor(R.color.btn_send_normal));
                holder.created.setTextColor(context.getResources().getColor(R.color.btn_send_normal));
            }
        }
        applyClickEvents(holder, position);
    }
    /**
     * The listener receives the index in communicatesList of the row shown at the bind-time
     * position.
     */
    private void applyClickEvents(MyViewHolder holder, final int position) {
        holder.cardView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // indexOf compares with equals and returns the first match, so if the item occurs
                // twice in the full list the earlier index is reported; it returns -1 if the item
                // is absent.
                listener.onClicked(communicatesList.indexOf(communicatesFilter.get(position)));
            }
        });
    }
    @Override
    public int getItemCount() {
        return communicatesFilter.size();
    }

    /**
     * Returns a new Filter on each call. Each run builds its result off the main thread; only
     * publishResults, on the main thread, reassigns communicatesFilter and then redraws every row.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Communicate> result;
                // An empty query publishes communicatesList itself rather than a copy, so the
                // shown rows become the full list reference again.
                if (charString.isEmpty()) {
                    result = communicatesList;
                } else {
                    List<Communicate> filteredList = new ArrayList<>();
                    for (Communicate row : communicatesList) {
                        // Case-insensitive substring test on the name, keeping list order; the
                        // query "ana" keeps both "Mariana" and "ANA".
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Only the list reference changes here; notifyDataSetChanged redraws all rows
                // because no per-item differences are computed.
                communicatesFilter = (ArrayList<Communicate>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
    /**
     * Implemented by the host to receive the full-list index of a tapped card.
     */
    public interface MessageAdapterListener {
        void onClicked(int position);
    }
}
