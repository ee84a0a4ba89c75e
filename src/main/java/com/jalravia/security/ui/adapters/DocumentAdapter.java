/*
 * Shows a searchable list of documents as cards with a title and a company line, and reports taps
 * to a listener. documentList keeps every document and documentListFilter the cards on screen.
 * Both start as the same list, and the filter's publish step repoints only the second. Binding
 * reads the shown list, while the tap handler turns the shown row back into its index in
 * documentList, so the host can look the document up in its full list during a search.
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
import com.jalravia.security.model.Document;

import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.MyViewHolder> implements Filterable {
    /**
     * Full list; searching reads it and never edits it.
     */
    private List<Document> documentList;
    /**
     * Rows on screen; binding and getItemCount both use it, so they stay in step after each
     * publish.
     */
    private List<Document> documentListFilter;
    private MessageAdapterListener listener;
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView text, company;
        public CardView cardView;

        public MyViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.txtTitle);
            company = view.findViewById(R.id.txtCompany);
            cardView = view.findViewById(R.id.vDocumentRoot);
        }
    }
    /**
     * Both list fields take the same reference, so until a filter runs the cards show exactly the
     * list passed in.
     */
    public DocumentAdapter(Context context, List<Document> documentList, MessageAdapterListener listener) {
        this.context = context;
        this.documentList = documentList;
        this.documentListFilter = documentList;
        this.listener = listener;
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_document, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentAdapter.MyViewHolder holder, int position) {
        final Document document = documentListFilter.get(position);
        holder.text.setText(document.getName());
        // The company text is shown after a © sign with no space, so company "North" appears as
        // "©North".
        holder.company.setText("©" + document.getCompany());
        applyClickEvents(holder, position);
    }
    /**
     * Passes the index in documentList of the row shown at the bind-time position, where the
     * receiver looks it up.
     */
    private void applyClickEvents(MyViewHolder holder, final int position) {
        holder.cardView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // indexOf compares with equals and returns the first match, or -1 if the document
                // is not in the full list.
                listener.onClicked(documentList.indexOf(documentListFilter.get(position)));
            }
        });
    }
    @Override
    public int getItemCount() {
        return documentListFilter.size();
    }

    /**
     * Each run builds its result off the main thread; publishResults reassigns documentListFilter
     * on the main thread and redraws every row.
     */
    public Filter getFilter() {
        // A new Filter is returned on each call; the matching runs on a worker thread and the
        // publish step on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<Document> result;
                // An empty query republishes documentList itself, so the cards show the full list
                // reference again.
                if (charString.isEmpty()) {
                    result = documentList;
                } else {
                    List<Document> filteredList = new ArrayList<>();
                    for (Document row : documentList) {
                        // Case-insensitive substring match on the document name only; the company
                        // is not searched, so "north" keeps a document named "North report" but
                        // not one whose company is "North".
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
                // Repoints the shown list and redraws all cards, since no per-item changes are
                // computed.
                documentListFilter = (ArrayList<Document>) filterResults.values;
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
