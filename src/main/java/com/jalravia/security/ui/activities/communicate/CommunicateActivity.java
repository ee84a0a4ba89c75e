/*
 * Lists announcements (Communicate items) kept as a JSON array in SpUtil under "communicate_list".
 * It refreshes that array from the server when the "communicate_notification" flag is set and
 * otherwise renders the cached copy. getMensajes fetches through CommunicateResponse, saves the
 * array and hands off to cargandoLista, which parses the saved string and installs a fresh adapter
 * that the search box filters. Tapping a row opens CommunicateChatActivity with the row's id and
 * name. SpUtil flags coordinate with the chat screen: onStart redraws when
 * "communicate_is_read_chat" was set there, and leaving via back sets "communicate_is_read".
 */
package com.jalravia.security.ui.activities.communicate;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.CommunicateResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Communicate;
import com.jalravia.security.ui.adapters.CommunicateAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.ArrayList;
import java.util.List;

public class CommunicateActivity extends BaseActivity implements CommunicateAdapter.MessageAdapterListener {
    private Toolbar toolbar;
    private SearchView searchView;
    private CustomTextView txtMessage, toolbar_title;
    /**
     * Blocking progress dialog shown during a fetch; it is built in initAction, and getMensajes
     * calls show on it, so a fetch cannot start before that point.
     */
    private IOSDialog updateDialog;

    /**
     * Recreated on every cargandoLista call and null until the first load, which is why the search
     * listener checks it before filtering.
     */
    private CommunicateAdapter communicateAdapter;
    /**
     * Backing list handed to each new adapter and the list onClicked indexes into; allocated once
     * in initData and refilled in place.
     */
    private List<Communicate> communicateList;
    private RecyclerView recyclerView;


    @Override
    public int getLayoutId() {
        return R.layout.activity_communicate;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtMessage = findViewById(R.id.txtMessage);
        recyclerView = findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Comunicate");
        txtMessage.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        communicateList = new ArrayList<>();

    }

    @Override
    protected void initAction() {
        // Built before the runnable below because its fetch branch calls updateDialog.show().
        updateDialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A pending notification means the cache may be stale, so fetch; otherwise draw
                // whatever list is already saved.
                if (SpUtil.getInstance().getBoolean("communicate_notification")) {
                    getMensajes();
                } else {
                    cargandoLista();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Both submit and every keystroke filter the current adapter, once cargandoLista has built
        // one. Returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (communicateAdapter != null) {
                    communicateAdapter.getFilter().filter(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (communicateAdapter != null) {
                    communicateAdapter.getFilter().filter(query);
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The refresh action follows the same rule as startup: it only contacts the server
            // while the notification flag is set, otherwise it redraws the cached list.
            case R.id.action_update:
                if (SpUtil.getInstance().getBoolean("communicate_notification")) {
                    getMensajes();
                } else {
                    cargandoLista();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asynchronous: the list is redrawn only inside the callback. An empty Data array shows the
     * empty message but neither overwrites the cache nor rebuilds the adapter, so rows from the
     * previous load stay on screen.
     */
    public void getMensajes() {
        txtMessage.setVisibility(View.GONE);
        updateDialog.show();

        CommunicateResponse communicateResponse = new CommunicateResponse();
        communicateResponse.setOnDataListener(new CommunicateResponse.DataInterface() {
            @Override
            public void responseData(JsonObject response) {
                updateDialog.dismiss();
                // Cleared on any successful reply, empty or not, so later starts and refreshes
                // read from cache until a new notification sets the flag again.
                SpUtil.getInstance().putBoolean("communicate_notification", false);
                if (response.get("Data").getAsJsonArray().size() == 0) {
                    messageText("No se encontraron comunicados");
                } else {
                    // The raw array is stored as text and re-parsed by cargandoLista, so the cache
                    // and the displayed list always come from the same string.
                    SpUtil.getInstance().putString("communicate_list", String.valueOf(response.get("Data").getAsJsonArray()));
                    cargandoLista();
                }
            }

            @Override
            public void responseFailed(String message) {
                messageText(message);
                updateDialog.dismiss();
            }

            @Override
            public void responseNetwork(String message) {
                messageText(message);
                updateDialog.dismiss();
            }
        });
        communicateResponse.getList();
    }


    /**
     * Always returns true. Rebuilds the list only from the cached string, never from the network,
     * so it works without a connection.
     */
    public boolean cargandoLista() {

        txtMessage.setVisibility(View.GONE);

        communicateList.clear();

        List<Communicate> communicates;
        Gson gson = new Gson();
        // When no JSON value is stored, fromJson returns null and addAll below throws the
        // NullPointerException that is caught.
        communicates = gson.fromJson(SpUtil.getInstance().getString("communicate_list"),
                new TypeToken<List<Communicate>>() {
                }.getType());

        try {
            communicateList.clear();
            communicateList.addAll(communicates);
        } catch (NullPointerException ignored) {
            messageText("No se encontraron comunicados");
        }


        // Covers both the null case above and an empty array; in the null case the message is
        // simply set twice.
        if (communicateList.size() == 0) {
            messageText("No se encontraron comunicados");
        }

        // A new adapter each time means the search listener, which reads the field, always filters
        // the most recent list.
        communicateAdapter = new CommunicateAdapter(this, communicateList, this);
        recyclerView.setAdapter(communicateAdapter);
        communicateAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onClicked(int position) {
        // position indexes communicateList directly.
        Communicate communicate = communicateList.get(position);

        // When the tapped item's id matches the saved "communicate_id" (ignoring case), that key
        // is removed; an empty saved id skips the comparison.
        if (!SpUtil.getInstance().getString("communicate_id").isEmpty() &&
                communicate.getCommunicateId().equalsIgnoreCase(SpUtil.getInstance().getString("communicate_id"))) {
            SpUtil.getInstance().remove("communicate_id");
        }

        Intent detailIntent = new Intent(CommunicateActivity.this, CommunicateChatActivity.class);
        // CommunicateChatActivity reads these two extras by the keys "id" and "name"; renaming
        // either key here must be mirrored there.
        detailIntent.putExtra("id", communicate.getCommunicateId());
        detailIntent.putExtra("name", communicate.getName());
        startActivity(detailIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set by the chat screen after it fetches messages; consumed once here so the list is
        // redrawn from cache on return.
        if (SpUtil.getInstance().getBoolean("communicate_is_read_chat")) {
            SpUtil.getInstance().putBoolean("communicate_is_read_chat", false);
            cargandoLista();
        }
        // The flag is cleared before fetching so a later onStart does not start another fetch
        // while this reply is pending.
        if (SpUtil.getInstance().getBoolean("communicate_notification")) {
            SpUtil.getInstance().putBoolean("communicate_notification", false);
            getMensajes();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the announcements as seen when the user leaves this screen via back.
        SpUtil.getInstance().putBoolean("communicate_is_read", true);
    }

    /**
     * Shows a status or error text; the list itself is left as it is.
     */
    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

}
