/*
 * Lists a checklist's questions as cards that can be filtered by name, showing each question's
 * category and whether it has been answered. A question counts as answered when its id appears in
 * the JSON array stored under "checklist_preguntas_respondidas", which is reread on every bind.
 * Binding and counting read checkliststFilter. Clicks map the shown row back to its index in the
 * full list before calling the listener.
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
import com.jalravia.security.model.ChecklistTask;
import com.jalravia.security.utils.SpUtil;

import java.util.ArrayList;
import java.util.List;

public class ChecklistTaskAdapter extends RecyclerView.Adapter<ChecklistTaskAdapter.MyViewHolder> implements Filterable {

    private Context context;
    private MessageAdapterListener listener;

    /**
     * The full question list; filtering always starts from it, and clicks report indexes into it.
     */
    private List<ChecklistTask>  checkliststList;
    private List<ChecklistTask>  checkliststFilter;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CustomTextView text, category;
        ImageView imgIcon, imgRigth;
        CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            text = (CustomTextView) view.findViewById(R.id.txtName);
            category = (CustomTextView) view.findViewById(R.id.txtCategoryName);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            imgRigth = (ImageView) view.findViewById(R.id.imgRigth);
            cardView = (CardView) view.findViewById(R.id.vChecklistRoot);
        }
    }

    public ChecklistTaskAdapter(Context context, List<ChecklistTask>  checkliststList, MessageAdapterListener listener) {
        this.context = context;
        this.checkliststList = checkliststList;
        this.checkliststFilter = checkliststList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_checklist_task, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        ChecklistTask resultados = checkliststFilter.get(position);

        // The category line shows the question's category name unless the question has been
        // answered, in which case "Respondida" replaces it.
        holder.text.setText(resultados.getName());
        holder.category.setText(resultados.getCheckListQuestionCategoryName());
        holder.imgIcon.setBackgroundResource(R.drawable.ic_checklist_task);
        // A recycled row may show an answered question: restore the layout's colour and arrow.
        holder.category.setTextColor(context.getResources().getColor(R.color.ios_gray_text));
        holder.imgRigth.setVisibility(View.VISIBLE);

        // Each answered entry needs a string "CheckListQuestionId". Ids are compared ignoring
        // case, and several matching entries just apply the same marking again.
        if (!SpUtil.getInstance().getString("checklist_preguntas_respondidas").isEmpty()){

            final JsonArray jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("checklist_preguntas_respondidas")).getAsJsonArray();
            for (JsonElement element : jsonArray) {

                JsonObject object = element.getAsJsonObject();
                String checklistId = object.get("CheckListQuestionId").getAsString();

                if (checklistId.equalsIgnoreCase(resultados.getCheckListQuestionId())){
                    holder.category.setText("Respondida");
                    holder.category.setTextColor(context.getResources().getColor(R.color.btn_send_normal));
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
                // The position indexes the filtered list; the listener gets the row's place in the
                // full list, which is the one it reads from.
                listener.onClicked(checkliststList.indexOf(checkliststFilter.get(position)));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the rows shown, which after filtering can be fewer than the full list.
        return checkliststFilter.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Empty text restores the full list. Otherwise a question is kept when its name
                // contains the text, ignoring case, so "ext" keeps "Extintores revisados".
                String charString = constraint.toString();
                List<ChecklistTask> result;
                if (charString.isEmpty()) {
                    result = checkliststList;
                } else {
                    List<ChecklistTask> filteredList = new ArrayList<>();
                    for (final ChecklistTask results : checkliststList) {

                        // match on name
                        if (results.getName().toLowerCase().contains(charString.toLowerCase())) {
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
                // After this swap a click on row 0 reports that question's index in
                // checkliststList, for example 4 if it was fifth in the full list.
                checkliststFilter = (ArrayList<ChecklistTask>) results.values;
                notifyDataSetChanged();
            }
        };

    }

    public interface MessageAdapterListener {
        void onClicked(int position);
    }
}
