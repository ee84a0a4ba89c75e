/*
 * Shows a Realm query's attendance records as cards in a RecyclerView, each with a name, a company
 * and a start time formatted by DateTimeUtils.dateSpanish. Rows are read by position straight from
 * the RealmResults, so count and contents follow that result set. A tap on a card hands the bound
 * record to the listener.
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
import com.jalravia.security.db.entity.Attendances;
import com.jalravia.security.utils.DateTimeUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

public class AttendancesAdapter extends RecyclerView.Adapter<AttendancesAdapter.Holders> {

    private LayoutInflater inflater;
    private Context context;
    private Realm realm;
    private RealmResults<Attendances> realmResults;
    private AttendancesAdapter.MessageAdapterListener listener;

    public AttendancesAdapter(Context context, Realm realm, RealmResults<Attendances> realmResults, MessageAdapterListener listener) {
        this.context = context;
        this.realm = realm;
        this.realmResults = realmResults;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }


    @NonNull
    @Override
    public Holders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.attendance_list_layout, parent, false);
        Holders holderObj = new Holders(view);

        return holderObj;
    }

    @Override
    public void onBindViewHolder(@NonNull Holders holder, final int position) {

        // The record is fetched from the live results on every bind rather than copied when the
        // adapter is built.
        final Attendances attendances = realmResults.get(position);

        holder.getAttendances(attendances, position);

        // Each bind replaces the holder's old click listener, so a recycled card always reports
        // the record it currently shows.
        applyClickEvents(holder, attendances);
    }

    public int getItemCount() {
        // Size of the live results, read fresh on every call.
        return realmResults.size();
    }

    private void applyClickEvents(Holders holder, final Attendances attendances) {
        holder.attendance_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClicked(attendances);
            }
        });
    }

    public interface MessageAdapterListener {
        void onClicked(Attendances attendances);
    }

    public class Holders extends RecyclerView.ViewHolder {

        private CustomTextView attendance_name, attendance_company_name, attendance_hour;

        private CardView attendance_card;

        int position;

        public Holders(@NonNull View itemView) {
            super(itemView);

            attendance_name = itemView.findViewById(R.id.attendance_name_text_view);
            attendance_company_name = itemView.findViewById(R.id.attendance_company_name_text_view);
            attendance_hour = itemView.findViewById(R.id.attendance_hour_text_view);
            attendance_card = itemView.findViewById(R.id.attendance_card_view);
        }

        /**
         * Fills the row from one record and remembers its position; the hour line puts "Inicio: "
         * in front of the formatted start date.
         */
        public void getAttendances(Attendances attendances, int position){

            this.position = position;

            String name = attendances.getName();
            String companyName = attendances.getCompanyName();
            Date fecha_registro = attendances.getDateInicio();


            attendance_name.setText(name);
            attendance_company_name.setText(companyName);
            attendance_hour.setText("Inicio: "+DateTimeUtils.dateSpanish(fecha_registro));
        }

    }
}
