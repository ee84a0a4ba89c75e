/*
 * Lists chat entries with a user name, a description and a round user image loaded by Glide from
 * getUserImg, and lets a search narrow them by name or description. communicatesChatList keeps
 * every entry and communicatesChatFilter the rows on screen. Both begin as the same list, and only
 * the filter's publish step repoints the second. Rows get no click handling, so the adapter only
 * displays and searches.
 */
package com.jalravia.security.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.jalravia.security.R;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.CommunicateChat;
import com.jalravia.security.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CommunicateChatAdapter extends RecyclerView.Adapter<CommunicateChatAdapter.MyViewHolder> implements Filterable {
    /**
     * Complete set of entries; searches read it but never change it.
     */
    private List<CommunicateChat> communicatesChatList;
    /**
     * Rows on screen; binding and the item count both read this list, so they always agree after a
     * publish.
     */
    private List<CommunicateChat> communicatesChatFilter;
    private Context context;
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView name, description;
        public CircleImageView user;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txtName);
            description = view.findViewById(R.id.txtDescription);
            user = view.findViewById(R.id.imgUser);
        }
    }
    public CommunicateChatAdapter(Context context, List<CommunicateChat> communicatesChatList) {
        this.context = context;
        this.communicatesChatList = communicatesChatList;
        this.communicatesChatFilter = communicatesChatList;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_communicate_chat, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CommunicateChatAdapter.MyViewHolder holder, int position) {
        // position counts rows of the shown list, not of the full one.
        final CommunicateChat communicateChat = communicatesChatFilter.get(position);
        holder.name.setText(communicateChat.getUserName());
        // Reads the Description field directly, while the search reads the same entry through
        // getDescription().
        holder.description.setText(communicateChat.Description);
        // Loads the image as a bitmap with the zoom_in animation into the round view. An exception
        // thrown by this call chain is logged under the tag " GLIDE ", and the row keeps the text
        // already set above.
        try {
            Glide.with(context)
                    .asBitmap()
                    .load(communicateChat.getUserImg())
                    .transition(GenericTransitionOptions.with(R.anim.zoom_in))
                    .into(holder.user);
        } catch (Exception e) {
            Log.e(" GLIDE " , e.getMessage());
        }
    }
    @Override
    public int getItemCount() {
        return communicatesChatFilter.size();
    }

    /**
     * Each run builds its result off the main thread; publishResults reassigns
     * communicatesChatFilter on the main thread and then redraws the whole list.
     */
    public Filter getFilter() {
        // A new Filter is returned on each call; performFiltering runs off the main thread and
        // publishResults runs on it.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<CommunicateChat> result;
                // An empty query republishes communicatesChatList itself, restoring the full list
                // reference.
                if (charString.isEmpty()) {
                    result = communicatesChatList;
                } else {
                    List<CommunicateChat> filteredList = new ArrayList<>();
                    for (CommunicateChat row : communicatesChatList) {
                        // An entry stays when the query occurs, ignoring case, in its user name or
                        // in its description; the query "late" keeps an entry described as
                        // "Running LATE".
                        if (row.getUserName().toLowerCase().contains(charString.toLowerCase()) || row.getDescription().toLowerCase().contains(charString.toLowerCase())) {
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
                // Repoints the shown list and redraws every row, since no per-item change is
                // computed.
                communicatesChatFilter = (ArrayList<CommunicateChat>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
