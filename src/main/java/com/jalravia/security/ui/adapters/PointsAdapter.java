/*
 * Shows Points from a Realm query as cards with name and description, and hands the tapped Points
 * object to MessageAdapterListener. onCreateViewHolder inflates with the inflater built from the
 * constructor's context, onBindViewHolder takes the Points at the position and has the holder fill
 * its views, and getItemCount uses the size of the results. Taps report the object itself rather
 * than its position.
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
import com.jalravia.security.db.entity.Points;

import io.realm.Realm;
import io.realm.RealmResults;

public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.Holders>{

    private Context context;
    private Realm realm;
    /**
     * Source of both the row count and the bound objects; positions index it directly, with no
     * filtering.
     */
    private RealmResults<Points> realmResults;
    private LayoutInflater inflater;
    private MessageAdapterListener listener;

    public PointsAdapter(Context context, Realm realm, RealmResults<Points> realmResults, MessageAdapterListener listener){
        this.context = context;
        this.realm = realm;
        this.realmResults = realmResults;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;

    }

    public class Holders extends RecyclerView.ViewHolder {

        private int position;
        private CustomTextView point_name,point_hour_start;
        private CardView point_card;

        public Holders(@NonNull View itemView) {
            super(itemView);

            point_name = (CustomTextView)itemView.findViewById(R.id.point_name_text_view);
            point_hour_start = (CustomTextView)itemView.findViewById(R.id.point_hour_start_text_view);
            point_card = (CardView)itemView.findViewById(R.id.point_card_view);

        }

        /**
         * Fills the card: the name goes to point_name and the description to point_hour_start.
         */
        public void getPoints(Points points, int position){
            this.position = position;
            String name = points.getName();
            String description = points.getDescription();
            points.getDate_Start();
            points.getDate_End();
            point_name.setText(name);
            point_hour_start.setText(description);




        }
        public void setListeners(Points points){

        }
    }

    @NonNull
    @Override
    public PointsAdapter.Holders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.points_list_layout, parent, false);
        Holders holders = new Holders(view);
        return holders;
    }

    @Override
    public void onBindViewHolder(@NonNull PointsAdapter.Holders holders, int position) {
        // The listener later receives this same object from the results, not a position.
        Points points = realmResults.get(position);
        holders.getPoints(points,position);
        applyClickEvents(holders,points);
    }


    @Override
    public int getItemCount() {
        return realmResults.size();
    }
    /**
     * The listener captures the bound Points object, so a tap reports the entry the card showed at
     * its last bind.
     */
    private void applyClickEvents(Holders holders, final Points points) {
        holders.point_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClicked(points);
            }
        });
    }

    /**
     * Implemented by the host; receives the tapped Points.
     */
    public interface MessageAdapterListener {
        public void onClicked(Points point);
    }
}
