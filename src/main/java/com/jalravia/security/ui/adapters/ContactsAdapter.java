/*
 * Shows contacts from Realm query results, one card per contact with its full name and phone, and
 * places a phone call to that number when a card is tapped. Rows and the count are read straight
 * from realmResults, so the list shows whatever those results hold when a row is bound. A tap
 * checks the CALL_PHONE permission first: without it the tap only asks for the permission, and a
 * call starts on a later tap once it is granted.
 */
package com.jalravia.security.ui.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.entity.Contacts;

import io.realm.Realm;
import io.realm.RealmResults;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.Holders>{

    private Context context;
    private LayoutInflater inflater;
    private Realm realm;
    /**
     * Query results that back every row and the item count.
     */
    private RealmResults<Contacts> realmResults;

    public ContactsAdapter(Context context, Realm realm, RealmResults<Contacts> results){
        this.context = context;
        this.realm = realm;
        this.realmResults = results;
        // Built once from the constructor's context and reused for every row.
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public Holders onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.contacts_list_layout,parent,false);
        return new Holders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holders holder, int position) {
        // position indexes realmResults directly; there is no filtering layer between the list and
        // the data.
        Contacts object = realmResults.get(position);
        // Fills the texts first, then attaches a click handler bound to this row's contact,
        // replacing any handler left from a recycled row.
        holder.getContacts(object, position);
        holder.setListeners(object);
    }

    @Override
    public int getItemCount() {
        return realmResults.size();
    }

    public class Holders extends RecyclerView.ViewHolder{

        private CustomTextView contact_name;
        private CustomTextView contact_phone;
        private CardView contacts_card;
        /**
         * Set on each bind to the row's bind-time position.
         */
        private int position;

        public Holders(@NonNull View itemView) {
            super(itemView);

            contact_name = itemView.findViewById(R.id.contact_name_text_view);
            contact_phone = itemView.findViewById(R.id.contact_phone_text_view);
            contacts_card = itemView.findViewById(R.id.contact_card_view);
        }

        /**
         * Fills the row instead of returning anything: stores pos and writes first and last name
         * joined by one space, so "Ana" and "Ruiz" show as "Ana Ruiz".
         */
        public void getContacts(Contacts contact, int pos){
            position = pos;
            String name = contact.getName();
            String lastName = contact.getLastName();
            String phone = contact.getPhone();

            contact_name.setText(name + " " + lastName);
            contact_phone.setText(phone);
        }

        public void setListeners(final Contacts contacts){
            contacts_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a tel: URI from the stored phone, e.g. phone 5551234 gives
                    // "tel:5551234".
                    String contactPhone = "tel:" + contacts.getPhone();
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // The context must be an Activity here, because the permission request is
                        // sent through it, with request code 0.
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 0);
                    } else {
                        try {
                            // ACTION_CALL starts the call without a dialer step, which is why it
                            // needs CALL_PHONE; a SecurityException is caught and its stack trace
                            // printed.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(contactPhone));
                            context.startActivity(intent);
                        }catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }
}
