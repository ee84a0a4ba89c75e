/*
 * Lists Multiattendance entries as cards with name and company, lets them be narrowed by name, and
 * reports taps by position. The full list stays in multiattendanceList while
 * multiattendanceListFilter holds what is shown; both begin as the same list, and binding,
 * counting and clicks all use the shown one. getFilter builds a filter whose worker-thread step
 * picks matching rows and whose main-thread step swaps the shown list and redraws.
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
import com.jalravia.security.model.Multiattendance;

import java.util.ArrayList;
import java.util.List;

public class MultiattendanceAdapter extends RecyclerView.Adapter<MultiattendanceAdapter.MyViewHolder> implements Filterable {

    private List<Multiattendance> multiattendanceList;
    private List<Multiattendance> multiattendanceListFilter;
    private Context context;
    private MessageAdapterListener listener;

    /**
     * p is the tapped row's position in the currently shown list, so it lines up with the full
     * list only while no query is active.
     */
    public interface MessageAdapterListener {
        void onClicked(int p);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        CustomTextView name, companyname;
        CardView vUserMultiattendanceRoot;

        public MyViewHolder(View itemView) {
            super(itemView);
            name = (CustomTextView) itemView.findViewById(R.id.txtName);
            companyname = (CustomTextView) itemView.findViewById(R.id.txtCompany);
            vUserMultiattendanceRoot = (CardView) itemView.findViewById(R.id.vUserMultiattendanceRoot);

        }
    }

    public MultiattendanceAdapter(Context context, List<Multiattendance> multiattendanceList, MessageAdapterListener listener) {
        this.context = context;
        this.multiattendanceList = multiattendanceList;
        this.multiattendanceListFilter = multiattendanceList;
        this.listener = listener;

    }

    @Override
    @NonNull
    public MultiattendanceAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_multiattendance, parent, false);
        return new MultiattendanceAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MultiattendanceAdapter.MyViewHolder holder, int position) {

        // Reads the shown list so positions agree with getItemCount.
        final Multiattendance multiattendance = multiattendanceListFilter.get(position);

        holder.name.setText(multiattendance.getName());
        holder.companyname.setText(multiattendance.getCompanyName());

        // Registered again on each bind so a recycled card reports the position it now shows.
        applyClickEvents(holder, position);

    }

    private void applyClickEvents(MyViewHolder holder, final int position) {
        holder.vUserMultiattendanceRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return multiattendanceListFilter.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Multiattendance> result;
                ArrayList<Multiattendance> filteredList = new ArrayList<>();

                // An empty query returns the full list itself.
                if (charString.isEmpty()) {
                    result = multiattendanceList;
                } else {
                    for (Multiattendance row : multiattendanceList) {
                        // Only the name is compared, ignoring case, and company names are not
                        // searched; for example "ana" keeps rows named "Ana" or "Mariana".
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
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
                // Swaps in the new shown list and redraws every row.
                multiattendanceListFilter = (ArrayList<Multiattendance>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}
