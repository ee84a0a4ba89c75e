/*
 * Shows Rounds from a Realm query as cards with name, start and end, and passes the tapped Rounds
 * object to MessageAdapterListener. Binding fetches the round at the position and lets the holder
 * write its views; the count is the size of the results. Taps report the object rather than its
 * position.
 */
package com.jalravia.security.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.entity.Rounds;
import com.jalravia.security.utils.DateTimeUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

public class RoundsAdapter extends RecyclerView.Adapter<RoundsAdapter.Holders>{

    private Context context;
    private Realm realm;
    private RealmResults<Rounds> realmResults;
    private LayoutInflater inflater;
    private MessageAdapterListener listener;

    public RoundsAdapter(Context context, Realm realm, RealmResults<Rounds> realmResults, MessageAdapterListener listener){
        this.context = context;
        this.realm = realm;
        this.realmResults = realmResults;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;

    }

    public class Holders extends RecyclerView.ViewHolder {

        private int position;
        private CustomTextView round_name,round_hour_start,round_hour_end;
        private CardView round_card;

        public Holders(@NonNull View itemView) {
            super(itemView);

            round_name = (CustomTextView)itemView.findViewById(R.id.round_name_text_view);
            round_hour_start = (CustomTextView)itemView.findViewById(R.id.round_hour_start_text_view);
            round_hour_end = (CustomTextView)itemView.findViewById(R.id.round_hour_end_text_view);
            round_card = (CardView)itemView.findViewById(R.id.round_card_view);

        }

        /**
         * Writes the name and both dates; each date is formatted by DateTimeUtils.dateSpanish and
         * prefixed with "Inicio: " or "Fin: ", so the start view reads "Inicio: " followed by the
         * formatted start date.
         */
        public void getRounds(Rounds rounds, int position){
            this.position = position;
            String name = rounds.getName();
            Date Inicio= rounds.getDate_Inicio();
            Date Fin= rounds.getDate_Fin();
            round_name.setText(name);
            round_hour_start.setText("Inicio: "+ DateTimeUtils.dateSpanish(Inicio));
            round_hour_end.setText("Fin: "+ DateTimeUtils.dateSpanish(Fin));
        }
    }

    @NonNull
    @Override
    public RoundsAdapter.Holders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the inflater built from the constructor's context; passing false leaves attaching
        // the view to RecyclerView.
        View view = inflater.inflate(R.layout.rounds_list_layout, parent, false);
        Holders holders = new Holders(view);
        return holders;
    }

    @Override
    public void onBindViewHolder(@NonNull RoundsAdapter.Holders holders, int position) {
        // position indexes realmResults directly, since this list has no filter.
        Rounds rounds = realmResults.get(position);
        holders.getRounds(rounds,position);
        applyClickEvents(holders,rounds);
    }


    @Override
    public int getItemCount() {
        return realmResults.size();
    }
    /**
     * Captures the bound object so a tap reports the round the card showed at its last bind.
     */
    private void applyClickEvents(Holders holders, final Rounds rounds) {
        holders.round_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClicked(rounds);
            }
        });
    }

    /**
     * Implemented by the host screen; receives the tapped Rounds.
     */
    public interface MessageAdapterListener {
        public void onClicked(Rounds rounds);
    }
}
