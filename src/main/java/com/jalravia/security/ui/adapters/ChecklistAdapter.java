/*
 * Lists checklists as cards that can be filtered by text, marking each one's progress from values
 * kept in SpUtil. Each bind resets the card, then labels it "En curso" when its id equals
 * "checklist_id_en_curso", and as finished and disabled when its id appears in the JSON array
 * under "checklist_cerrados". The filter builds a new list from checkliststList and swaps it into
 * checkliststFilter, which binding, counting and clicks all read.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Checklist;
import com.jalravia.security.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;

public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.MyViewHolder> implements Filterable {

    private Context context;
    private MessageAdapterListener listener;

    /**
     * The full list as given, which the filter always searches. checkliststFilter starts as this
     * same list object and is replaced by each filter result.
     */
    private List<Checklist> checkliststList;
    private List<Checklist> checkliststFilter;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CustomTextView text, txtEstate;
        ImageView imgIcon, imgRigth;
        CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            text = (CustomTextView) view.findViewById(R.id.txtName);
            txtEstate = (CustomTextView) view.findViewById(R.id.txtEstate);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            imgRigth = (ImageView) view.findViewById(R.id.imgRigth);
            cardView = (CardView) view.findViewById(R.id.vChecklistRoot);
        }
    }

    public ChecklistAdapter(Context context,List<Checklist> checkliststList, MessageAdapterListener listener) {
        this.context = context;
        this.checkliststList = checkliststList;
        this.checkliststFilter = checkliststList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_checklist, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        Checklist resultados = checkliststFilter.get(position);

        holder.text.setText(resultados.getName());
        // Holders are recycled, so on every bind the state label is hidden and the card enabled
        // with its arrow; only a matching checklist changes them.
        holder.txtEstate.setVisibility(View.GONE);
        holder.imgIcon.setBackgroundResource(R.drawable.ic_checklist_task);
        holder.cardView.setEnabled(true);
        holder.imgRigth.setVisibility(View.VISIBLE);

        // Both stored values are read again on every bind, so a change in SpUtil shows up after
        // the next notify or scroll without rebuilding the adapter.
        if (!SpUtil.getInstance().getString("checklist_id_en_curso").isEmpty()){
            if (SpUtil.getInstance().getString("checklist_id_en_curso").equalsIgnoreCase(resultados.getCheckListId())){
                holder.txtEstate.setVisibility(View.VISIBLE);
                holder.txtEstate.setText("En curso");
                holder.txtEstate.setTextColor(context.getResources().getColor(R.color.ios_gray_text));
            }
        }

        // This runs after the in-progress check, so a checklist that is both current and closed
        // ends up labelled "Finalizado". Each closed entry needs a string "CheckListId", or
        // getAsString fails.
        if (!SpUtil.getInstance().getString("checklist_cerrados").isEmpty()){

            final JsonArray jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("checklist_cerrados")).getAsJsonArray();
            for (JsonElement element : jsonArray) {

                JsonObject object = element.getAsJsonObject();
                String checklistId = object.get("CheckListId").getAsString();

                if (checklistId.equalsIgnoreCase(resultados.getCheckListId())){

                    // Disabled so that a touch on a finished checklist does not reach the click
                    // listener set below.
                    holder.cardView.setEnabled(false);

                    holder.txtEstate.setVisibility(View.VISIBLE);
                    holder.text.setTextColor(context.getResources().getColor(R.color.dark_gray));
                    holder.txtEstate.setText("Finalizado");
                    holder.txtEstate.setTextColor(context.getResources().getColor(R.color.btn_send_normal));
                    holder.imgIcon.setBackgroundResource(R.drawable.ic_check);
                    holder.imgRigth.setVisibility(View.GONE);
                }
            }
        }

        applyClickEvents(holder, position);
    }

    private void applyClickEvents(MyViewHolder holder, final int position) {
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position passed is the row's place in the list currently shown.
                listener.onClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return checkliststFilter.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Empty text gives back the full list. Otherwise the match is a case-insensitive
                // substring test, so "ron" keeps a checklist named "Ronda Norte" or one whose
                // state contains "ron".
                String charString = constraint.toString();
                List<Checklist> result;
                if (charString.isEmpty()) {
                    result = checkliststList;
                } else {
                    List<Checklist> filteredList = new ArrayList<>();
                    for (final Checklist results : checkliststList) {

                        // match on name or state
                        if (results.getName().toLowerCase().contains(charString.toLowerCase()) || results.getEstado().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(results);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping the list and then notifying redraws every row, and clicks bound
                // afterwards refer to positions in the new list.
                checkliststFilter = (ArrayList<Checklist>) results.values;
                notifyDataSetChanged();
            }
        };

    }

    public interface MessageAdapterListener {
        void onClicked(int position);
    }
}
