/*
 * Shows a searchable list of events as cards with client, person, type, hour and date, plus an
 * icon picked from the event type. eventsList holds all events and eventsFilter the cards on
 * screen. Both start as one list, and the filter's publish step replaces only eventsFilter. Only
 * the call icon in each card is wired to the listener, which receives the tapped event's index in
 * eventsList rather than its on-screen position, so the host can reach the event in its full list
 * while a search is active.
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

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.MyViewHolder> implements Filterable {
    /**
     * Full event list; searches read it and never change it.
     */
    private List<Event> eventsList;
    /**
     * Cards on screen; binding, the item count and the tap handler all read this list.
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
    /**
     * Both list fields take the same reference, so until a filter runs the cards show exactly the
     * list passed in.
     */
    public EventAdapter(Context context, List<Event> eventsList, MessageAdapterListener listener) {
        this.context = context;
        this.eventsList = eventsList;
        this.eventsFilter = eventsList;
        this.listener = listener;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_event, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // position counts rows of the shown list, not of the full one.
        final Event event = eventsFilter.get(position);
        holder.client.setText(event.getClient());
        holder.person.setText(event.getPerson());
        holder.type.setText(event.getType());
        // Shows the hour first, then the date, joined by one space.
        holder.txtDateTime.setText(event.getHour() + " " + event.getDate());

        // Icon choice compares the type text ignoring case but not accents. "pánico" picks
        // ic_panic, while "Panico" matches none of these branches and gets the layout's ic_event.
        if (event.getType().equalsIgnoreCase("Control")) {
            holder.eventImg.setImageResource(R.drawable.ic_control);
        } else if (event.getType().equalsIgnoreCase("Pánico")) {
            holder.eventImg.setImageResource(R.drawable.ic_panic);
        } else if (event.getType().equalsIgnoreCase("Zona")) {
            holder.eventImg.setImageResource(R.drawable.ic_zona);
        } else if (event.getType().equalsIgnoreCase("Batería")) {
            holder.eventImg.setImageResource(R.drawable.ic_contact_person);
        } else {
            holder.eventImg.setImageResource(R.drawable.ic_event);
        }

        applyClickEvents(holder, position);
    }
    /**
     * Only the call icon reacts to taps. The listener gets the index in eventsList of the row shown
     * at the bind-time position.
     */
    private void applyClickEvents(MyViewHolder holder, final int position) {
        holder.call.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // indexOf compares with equals and returns the first match, so two equal events in
                // the full list both report the earlier index; an event no longer present gives
                // -1.
                listener.onClicked(eventsList.indexOf(eventsFilter.get(position)));
            }
        });
    }
    @Override
    public int getItemCount() {
        return eventsFilter.size();
    }

    /**
     * Each run builds its result off the main thread; publishResults reassigns eventsFilter on the
     * main thread and redraws every row.
     */
    public Filter getFilter() {
        // A new Filter is returned on each call; performFiltering runs off the main thread and
        // publishResults runs on it.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Event> result;
                // An empty query republishes eventsList itself, restoring every card.
                if (charString.isEmpty()) {
                    result = eventsList;
                } else {
                    List<Event> filteredList = new ArrayList<>();
                    for (Event row : eventsList) {
                        // An event stays when the query occurs, ignoring case, in its client,
                        // person or type; the query "zon" keeps an event of type "Zona" whatever
                        // its client or person.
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
