/*
 * Shows the device's "Novedad" events in a searchable list and lets the user call the device of a
 * tapped row. getEvents fetches all events through EventResponse behind a modal progress dialog.
 * filtrarEvento keeps only the rows whose Type is "Novedad" and saves them as JSON in SpUtil under
 * "event_novelty_list", and cargandoLista parses that cache back into eventsList and refreshes the
 * adapter. The rows on screen therefore always come from the cache, not straight from the
 * response. The toolbar menu can refresh the list, open NoveltyActivity to add a novelty, or
 * filter the adapter from the search box.
 */
package com.jalravia.security.ui.activities.novelty;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.EventResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Event;
import com.jalravia.security.ui.adapters.EventNoveltyAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.ArrayList;
import java.util.List;

public class NoveltyListActivity extends BaseActivity implements EventNoveltyAdapter.MessageAdapterListener {

    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtMessage;
    private RecyclerView recyclerView;
    /**
     * Filled only by cargandoLista. It is the list object handed to the adapter in initData, so it
     * is cleared and refilled in place rather than reassigned.
     */
    private List<Event> eventsList;

    private EventNoveltyAdapter eventNoveltyAdapter;
    /**
     * Created in initAction, which has to run before getEvents because getEvents shows it.
     */
    private IOSDialog dialog;
    private SearchView searchView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_novelty_list;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtMessage = findViewById(R.id.txtMessage);
        recyclerView =  findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {

        toolbar_title.setText("Novedades");
        txtMessage.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        // Hides the action bar's own title so only the text of toolbar_title shows.
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        eventsList = new ArrayList<>();
        // The activity serves as both context and click listener; row taps arrive in onClicked.
        eventNoveltyAdapter = new EventNoveltyAdapter(this, eventsList, this);
        recyclerView.setAdapter(eventNoveltyAdapter);

    }

    @Override
    protected void initAction() {
        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false).build();

        // Called from the UI thread, runOnUiThread runs getEvents at once, so the first load
        // starts as soon as the screen opens.
        runOnUiThread(new Runnable() {
            public void run() {
                getEvents();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_novelty_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Lets the expanded search box take the full toolbar width instead of the default maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                eventNoveltyAdapter.getFilter().filter(query);
                // Returning false leaves SearchView its default handling once the adapter filter
                // has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                eventNoveltyAdapter.getFilter().filter(query);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update) {

            // Refresh reloads the whole list from the server and rewrites the cache.
            runOnUiThread(new Runnable() {
                public void run() {
                    getEvents();
                }
            });

            return true;
        }

        if (id == R.id.action_add) {
            goToCrearNovedad();
            return true;
        }



        return super.onOptionsItemSelected(item);
    }


    /**
     * FUNCIÓN PARA LLAMAR A LA LISTA DE EVENTOS
     */
    public void getEvents() {

        // Hides any earlier message before the new request. The dialog stays up until one of the
        // three callbacks dismisses it.
        txtMessage.setVisibility(View.GONE);
        dialog.show();

        EventResponse eventResponse = new EventResponse();
        eventResponse.setOnDataListener(new EventResponse.DataInterface() {
            @Override
            public void responseData(JsonObject resultado) {
                dialog.dismiss();

                // The response must carry a "Data" array; an empty array empties the list and its
                // cache, then shows a message.
                JsonArray jsonArray = resultado.get("Data").getAsJsonArray();
                // Here filtrarEvento stores "[]", so cargandoLista shows its no-novelties text
                // first, and the next lines then replace that text with their own message.
                if (jsonArray.size() == 0) {
                    filtrarEvento(jsonArray);
                    final String mensaje = "No se encontraron contáctos";
                    messageText(mensaje);
                } else {
                    filtrarEvento(resultado.get("Data").getAsJsonArray());
                }
            }

            @Override
            public void responseFailed(String message) {
                // Failures leave eventsList and the cache untouched, so the last loaded rows stay
                // on screen.
                messageText(message);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String message) {
                messageText(message);
                dialog.dismiss();
            }
        });
        eventResponse.getList();
    }

    /**
     * Matching ignores case: "novedad" and "NOVEDAD" both pass, and any other Type is dropped.
     * Each element must be an object with a string Type. The saved string replaces the previous
     * cache, so old and new results never mix. Always returns true.
     */
    public boolean filtrarEvento(JsonArray eventJsonArray) {
        JsonArray filterJsonArray = new JsonArray();
        for (JsonElement e : eventJsonArray) {
            JsonObject object = e.getAsJsonObject();
            if (object.get("Type").getAsString().equalsIgnoreCase("Novedad")) {
                filterJsonArray.add(object);
            }
        }
        SpUtil.getInstance().putString("event_novelty_list", String.valueOf(filterJsonArray));
        cargandoLista();
        return true;
    }

    public boolean cargandoLista() {
        txtMessage.setVisibility(View.GONE);
        Gson gson = new Gson();
        // Gson turns the cached JSON array into Event objects. If the parse yields null, addAll
        // throws, and the catch below shows the no-novelties message.
        List<Event> list = gson.fromJson(SpUtil.getInstance().getString("event_novelty_list"), new TypeToken<List<Event>>() {
        }.getType());

        try {
            eventsList.clear();
            eventsList.addAll(list);
        } catch (NullPointerException ex) {
            final String mensaje = "No se encontraron novedades";
            messageText(mensaje);
        }

        // Covers both an empty cached array and the caught null case, where the list was already
        // cleared.
        if (eventsList.size() == 0) {
            final String message = "No se encontraron novedades";
            messageText(message);
        }

        eventNoveltyAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onClicked(int position) {
        // The position indexes eventsList, and that Event's device value becomes the number
        // dialed.
        llamar(eventsList.get(position).getDevice());
    }

    public void goToCrearNovedad() {

        Intent intent = new Intent(this, NoveltyActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void llamar(String phone) {
        String Numero;
        Numero = "tel:" + phone;
        // Without CALL_PHONE the method only asks for it (request code 0) and places no call, so
        // the user has to tap the row again after granting it. Example: phone 555 gives the URI
        // tel:555.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
        } else {
            try {
                // ACTION_CALL dials at once with no confirmation screen, which is why the
                // permission check comes first. A SecurityException here is only logged.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(Numero)));
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by every empty and error path. The same TextView is hidden again at the start of
     * getEvents and of cargandoLista.
     */
    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }
}
