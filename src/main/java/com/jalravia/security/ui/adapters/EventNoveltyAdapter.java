/*
 * Shows events with the card_view_event_novedad layout: the same client, person, hour and date as
 * the event list, but the type line shows the event's category and every card gets the ic_novelty
 * icon. eventsList holds all events and eventsFilter the cards on screen. They start as one list,
 * and the filter's publish step swaps only eventsFilter. Taps on a card's call icon report that
 * event's index in eventsList, not its on-screen position.
 */
package com.jalravia.security.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Event;

import java.util.ArrayList;
import java.util.List;

public class EventNoveltyAdapter extends RecyclerView.Adapter<EventNoveltyAdapter.MyViewHolder> implements Filterable {
    /**
     * Full event list; searching reads it and never modifies it.
     */
    private List<Event> eventsList;
    /**
     * Cards on screen; binding, the count and the tap handler all read this list.
     */
    private List<Event> eventsFilter;
    private MessageAdapterListener listener;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView client, person, type, txtDateTime;
        public LinearLayout lyEvent;
        public ImageView call, eventImg;
        public CardView vEventRoot;
        public MyViewHolder(View view) {
            super(view);
            client = view.findViewById(R.id.txtClient);
            person = view.findViewById(R.id.txtPerson);
            type = view.findViewById(R.id.txtType);
            txtDateTime = view.findViewById(R.id.txtDateTime);
            eventImg = view.findViewById(R.id.eventImg);
            lyEvent = view.findViewById(R.id.lyEvent);
            vEventRoot = view.findViewById(R.id.vEventRoot);
            call = view.findViewById(R.id.call);
        }
    }
    public EventNoveltyAdapter(Context context, List<Event> eventsList, MessageAdapterListener listener) {
        this.context = context;
        this.eventsList = eventsList;
        this.eventsFilter = eventsList;
        this.listener = listener;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_event_novedad, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // position counts rows of the shown list, not of the full one.
        final Event event = eventsFilter.get(position);
        holder.client.setText(event.getClient());
        holder.person.setText(event.getPerson());
        // The label shows the category, while the search below matches type, client and person but
        // not category.
        holder.type.setText(event.getCategory());
        // The same icon is set on every bind, so a recycled card never keeps an icon from another
        // event.
        holder.eventImg.setImageResource(R.drawable.ic_novelty);
        holder.txtDateTime.setText(event.getHour() + " " + event.getDate());
        applyClickEvents(holder, position);
    }
    private void applyClickEvents(MyViewHolder holder, final int position) {
        // Only the call icon reacts to taps. The listener gets the index in eventsList of the row
        // shown at the bind-time position.
        holder.call.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // indexOf compares with equals and returns the first match, or -1 when the event
                // is no longer in the full list.
                listener.onClicked(eventsList.indexOf(eventsFilter.get(position)));
            }
        });
    }
    @Override
    public int getItemCount() {
        return eventsFilter.size();
    }

    /**
     * A new Filter is returned on each call; matching runs off the main thread and only
     * publishResults, on the main thread, reassigns eventsFilter.
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Event> result;
                // An empty query republishes eventsList itself, so every event is shown again.
                if (charString.isEmpty()) {
                    result = eventsList;
                } else {
                    List<Event> filteredList = new ArrayList<>();
                    for (Event row : eventsList) {
                        // An event stays when the query occurs, ignoring case, in its client,
                        // person or type; the query "ana" keeps an event whose person is
                        // "Mariana".
                        if (row.getClient().toLowerCase().contains(charString.toLowerCase()) || row.getPerson().toLowerCase().contains(charString.toLowerCase()) || row.getType().toLowerCase().contains(charString.toLowerCase())) {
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
                // Repoints the shown list and redraws every card, since no per-item change is
                // computed.
                eventsFilter = (ArrayList<Event>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
    /**
     * Implemented by the host to receive the full-list index of the event whose call icon was
     * tapped.
     */
    public interface MessageAdapterListener {
        void onClicked(int position);
    }
}
