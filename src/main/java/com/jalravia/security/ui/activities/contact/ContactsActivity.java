/*
 * Shows the locally stored contacts in a list, reads them from the default Realm, and lets the
 * user filter them or reload them from the server. onCreate opens the Realm, builds the progress
 * dialog and fills the list. The search box re-queries on each text change. The update menu item
 * deletes the stored contacts and then fetches them again, after which the list is rebuilt. One
 * Realm instance serves every query and adapter and is closed in onDestroy.
 */
package com.jalravia.security.ui.activities.contact;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.api.responses.ContactResponse;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.entity.Contacts;
import com.jalravia.security.ui.adapters.ContactsAdapter;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;
import io.realm.Sort;

public class ContactsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private CustomTextView toolbar_title;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ContactsAdapter contactsAdapter;
    private Realm realm;
    private RealmAsyncTask realmAsyncTask;
    /**
     * Unsorted live results of every Contacts row, taken in onCreate; only the update action uses
     * it, to delete the rows.
     */
    private RealmResults<Contacts> realmResults;

    /**
     * Not cancelable, so it stays up until one of the three callbacks in getRestContactos
     * dismisses it.
     */
    IOSDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts);
        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title.setText("Contáctos");

        realm = Realm.getDefaultInstance();
        realmResults = realm.where(Contacts.class).findAll();

        dialog = new IOSDialog.Builder(ContactsActivity.this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();

        getAllContacts();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("Submit ", query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                Log.e("Change ", query);
                // An empty or one-character query restores the full list: "a" shows everyone,
                // while "an" filters.
                if (query.length() > 1) {
                    getContactsForName(query);
                } else {
                    getAllContacts();
                }
                // False lets the SearchView carry on with its default handling of the text change.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_update) {
            // executeTransaction runs the block synchronously on this thread. The fetch is started
            // from inside it, so the dialog shows before the deletion is committed.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {

                    realmResults.deleteAllFromRealm();

                    realm.delete(Contacts.class);

                    getRestContactos();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The listener is registered before getList starts the request, so every outcome reaches it
     * and closes the dialog.
     */
    public void getRestContactos() {

        dialog.show();

        ContactResponse response = new ContactResponse();
        response.setOnDataListener(new ContactResponse.DataInterface() {
            @Override
            public void responseData() {

                dialog.dismiss();

                // A Realm instance is confined to the thread that opened it, which here is the
                // main thread in onCreate. Posting the rebuild there keeps the query valid
                // whatever thread delivers the callback.
                runOnUiThread(() -> getAllContacts());

            }

            @Override
            public void responseFailed(String error) {
                messageText(error);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String error) {
                messageText(error);
                dialog.dismiss();
            }
        });
        response.getList(false);
    }


    /**
     * Each call builds a fresh layout manager and adapter over the full, Name-sorted results
     * rather than updating the existing adapter. A toast reports an empty table.
     */
    final void getAllContacts() {

        final RealmResults<Contacts> realmResults = realm.where(Contacts.class).sort("Name", Sort.ASCENDING).findAll();
        recyclerView = (RecyclerView) findViewById(R.id.my_contacts_recycler_view);
        layoutManager = new LinearLayoutManager(ContactsActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        contactsAdapter = new ContactsAdapter(ContactsActivity.this, realm, realmResults);
        recyclerView.setAdapter(contactsAdapter);

        if (realmResults.size() == 0) {
            messageText("No se encontraron contáctos");
        }

    }

    /**
     * The group makes the match "Name or LastName contains the text, ignoring case", so "san"
     * finds Name "Sandra" as well as LastName "Santos". The results are then sorted by Name.
     */
    private void getContactsForName(String name) {

        RealmResults<Contacts> realmResults = realm.where(Contacts.class)
                .beginGroup()
                .contains("Name", name, Case.INSENSITIVE)
                .or()
                .contains("LastName", name, Case.INSENSITIVE)
                .endGroup()
                .sort("Name", Sort.ASCENDING)
                .findAll();
        recyclerView = (RecyclerView) findViewById(R.id.my_contacts_recycler_view);
        layoutManager = new LinearLayoutManager(ContactsActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        contactsAdapter = new ContactsAdapter(ContactsActivity.this, realm, realmResults);
        recyclerView.setAdapter(contactsAdapter);

        if (realmResults.size() == 0) {
            messageText("No se encontraron contáctos");
        }
    }

    public void messageText(String message) {
        ToastUtil.showToast(message);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (contactsAdapter != null) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the Realm opened in onCreate; results and adapters built on it can no longer be
        // read after this.
        realm.close();
    }
}
