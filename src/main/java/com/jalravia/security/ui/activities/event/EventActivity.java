/*
 * Shows events fetched through EventResponse and lets a tap call the event's device value as a
 * phone number. initData binds a single EventAdapter to eventsList, and initAction fetches at
 * once; the update item fetches again. A non-empty response goes to filtrarEvento, which stores
 * the kept events as JSON under "event_list" in SpUtil. cargandoLista then rereads that JSON and
 * refills the same eventsList, so the adapter only needs notifyDataSetChanged.
 */
package com.jalravia.security.ui.activities.event;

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
import com.jalravia.security.ui.adapters.EventAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.ArrayList;
import java.util.List;

public class EventActivity extends BaseActivity implements EventAdapter.MessageAdapterListener {

    private RecyclerView recyclerView;
    private CustomTextView txtMessage;
    private CustomTextView toolbar_title;
    private Toolbar toolbar;
    private SearchView searchView;
    private List<Event> eventsList;
    private EventAdapter eventsAdapter;
    private IOSDialog updateDialog;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = (CustomTextView) findViewById(R.id.toolbar_title);
        txtMessage = (CustomTextView) findViewById(R.id.txtMessage);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Eventos");
        txtMessage.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        eventsList = new ArrayList<>();
        // The adapter holds this list instance, so cargandoLista must refill it in place rather
        // than replace it.
        eventsAdapter = new EventAdapter(this, eventsList, this);
        recyclerView.setAdapter(eventsAdapter);

    }

    @Override
    protected void initAction() {
        updateDialog = new IOSDialog.Builder(EventActivity.this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getEvents();
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchitem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchitem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                eventsAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                eventsAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update) {
            getEvents();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void getEvents() {
        txtMessage.setVisibility(View.GONE);
        updateDialog.show();
        EventResponse eventResponse = new EventResponse();
        eventResponse.setOnDataListener(new EventResponse.DataInterface() {
            @Override
            public void responseData(JsonObject jsonObject) {
                updateDialog.dismiss();
                // An empty Data array leaves the stored "event_list" and the shown list unchanged
                // and only shows the message.
                if (jsonObject.get("Data").getAsJsonArray().size() == 0) {
                    messageText("No se encontraron eventos");
                    return;
                }
                filtrarEvento(jsonObject.get("Data").getAsJsonArray());
            }

            @Override
            public void responseFailed(String typeErrorr) {
                messageText(typeErrorr);
                updateDialog.dismiss();
            }

            @Override
            public void responseNetwork(String typeNetwork) {
                messageText(typeNetwork);
                updateDialog.dismiss();
            }
        });
        eventResponse.getList();
    }

    // Keeps every event except "Novedad" and "Multiattendance" ones and stores them
    public boolean filtrarEvento(JsonArray jsonArray) {
        // Each element must be an object with a string Type. The comparison ignores case, so
        // "NOVEDAD" or "multiattendance" are dropped too, and any other value is kept.
        JsonArray filtrarAlerta = new JsonArray();

        for (JsonElement jsonElement : jsonArray) {
            JsonObject evento = jsonElement.getAsJsonObject();
            if (!evento.get("Type").getAsString().equalsIgnoreCase("Novedad") && !evento.get("Type").getAsString().equalsIgnoreCase("Multiattendance")) {
                filtrarAlerta.add(evento);
            }
        }
        // String.valueOf gives the array's JSON text; if every event was filtered out it is "[]",
        // which reloads as an empty list and shows the empty message.
        SpUtil.getInstance().putString("event_list", String.valueOf(filtrarAlerta));
        cargandoLista();
        return true;
    }

    /**
     * Unlike the documents screen, the adapter is reused: the list is cleared and refilled in
     * place, then the adapter is notified. Always returns true.
     */
    public boolean cargandoLista() {
        txtMessage.setVisibility(View.GONE);
        String contactJson = SpUtil.getInstance().getString("event_list");
        List<Event> eventArrayList = new Gson().fromJson(contactJson, new TypeToken<List<Event>>() {
        }.getType());
        try {
            eventsList.clear();
            // JSON that parses to null makes addAll throw NullPointerException; it is caught to
            // show the empty message on the already cleared list.
            eventsList.addAll(eventArrayList);
        } catch (NullPointerException e) {
            messageText("No se encontraron eventos");
        }
        if (eventsList.size() == 0) {
            messageText("No se encontraron eventos");
        }
        eventsAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onClicked(int position) {
        Event event = eventsList.get(position);
        // The event's device value is passed on unchanged as the number to dial.
        llamar(event.getDevice());
    }

    /**
     * For phone "5551234" the URI is "tel:5551234". Without CALL_PHONE permission this only
     * requests it with request code 0 and places no call; the tap must be repeated once it is
     * granted.
     */
    public void llamar(String phone) {
        String uri = "tel:" + phone;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
        } else {
            try {
                // ACTION_CALL dials immediately without the dialer's confirmation; a
                // SecurityException is caught and only printed.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_event;
    }
}
