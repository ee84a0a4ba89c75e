/*
 * Shows and sends the messages of one announcement, identified by the "id" and "name" extras
 * supplied by the list screen. getMensajes loads the thread with CommunicateResponse.getMessage,
 * caches the array under "communicate_chat_list" and lets cargandoLista copy it into the list that
 * the single adapter wraps. enviarMensaje posts a new message with create and, on success, reloads
 * the thread. Each successful load sets "communicate_is_read_chat", which makes the list screen
 * redraw its cached list on its next onStart.
 */
package com.jalravia.security.ui.activities.communicate;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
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
import com.jalravia.security.model.CommunicateChat;
import com.jalravia.security.ui.adapters.CommunicateChatAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.ArrayList;
import java.util.List;

public class CommunicateChatActivity extends BaseActivity implements View.OnClickListener {
    private CustomTextView txtMessage, toolbar_title, btnSendComment;
    private Toolbar toolbar;
    private SearchView searchView;
    private EditText etComment;
    /**
     * Separate dialogs for loading and sending; enviarMensaje's success path shows the loading one
     * through getMensajes before dismissing the sending one.
     */
    private IOSDialog updateDialog, sendDialog;

    private CommunicateChatAdapter communicateChatAdapter;
    /**
     * Mutated in place by cargandoLista; the adapter created in initData holds this same instance,
     * so the field must not be reassigned.
     */
    private List<CommunicateChat> communicateChatList;
    private RecyclerView recyclerView;
    /**
     * Copied from the launching intent in initViews; communicateId keys every fetch and every
     * send.
     */
    private String communicateId, name;


    @Override
    public int getLayoutId() {
        return R.layout.activity_communicate_chat;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtMessage = findViewById(R.id.txtMessage);
        recyclerView = findViewById(R.id.recyclerview);


        btnSendComment = findViewById(R.id.btnSendComment);
        etComment = findViewById(R.id.etComment);
        // getExtras is dereferenced directly, so this screen must be started with extras, as
        // CommunicateActivity does.
        communicateId = getIntent().getExtras().getString("id");
        name = getIntent().getExtras().getString("name");
    }

    @Override
    protected void initData() {
        toolbar_title.setText(name);
        txtMessage.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        //Chat
        communicateChatList = new ArrayList<>();
        // Created once, unlike the list screen, so the search listener calls it without a null
        // check.
        communicateChatAdapter = new CommunicateChatAdapter(this, communicateChatList);
        recyclerView.setAdapter(communicateChatAdapter);
    }

    @Override
    protected void initAction() {

        btnSendComment.setOnClickListener(this);

        updateDialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();

        sendDialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("enviando")
                .setCancelable(false)
                .build();

        // Always fetches on open; unlike the list screen there is no cache-first path.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getMensajes();
            }
        });
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.btnSendComment) {
            // Needs at least two characters: a one-character message such as "a" is rejected with
            // the toast, while two spaces pass.
            if (etComment.getText().length() > 1) {
                enviarMensaje(etComment.getText().toString());
            } else {
                ToastUtil.showToast("Campo vacío");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                communicateChatAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                communicateChatAdapter.getFilter().filter(query);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_update:
                getMensajes();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asynchronous; an empty Data array only shows the message and leaves the previous messages
     * and the cached thread in place.
     */
    public void getMensajes() {
        txtMessage.setVisibility(View.GONE);
        updateDialog.show();

        CommunicateResponse communicateResponse = new CommunicateResponse();
        communicateResponse.setOnDataListener(new CommunicateResponse.DataInterface() {
            @Override
            public void responseData(JsonObject response) {
                updateDialog.dismiss();
                // Tells CommunicateActivity's onStart to redraw its list; set even when the reply
                // holds no messages.
                SpUtil.getInstance().putBoolean("communicate_is_read_chat", true);
                if (response.get("Data").getAsJsonArray().size() == 0) {
                    messageText("No se encontraron mensajes");
                } else {
                    // One cache key is shared by every thread, so it holds whichever thread was
                    // fetched last.
                    SpUtil.getInstance().putString("communicate_chat_list", String.valueOf(response.get("Data").getAsJsonArray()));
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
        communicateResponse.getMessage(communicateId);
    }


    /**
     * Always returns true. Reads only the cached string, so it reflects the last successful
     * non-empty fetch.
     */
    public boolean cargandoLista() {

        txtMessage.setVisibility(View.GONE);

        List<CommunicateChat> communicateChats;
        Gson gson = new Gson();
        // fromJson yields null when no JSON value is stored, making addAll throw the caught
        // NullPointerException; by then the list has already been cleared.
        communicateChats = gson.fromJson(SpUtil.getInstance().getString("communicate_chat_list"),
                new TypeToken<List<CommunicateChat>>() {
                }.getType());

        try {
            communicateChatList.clear();
            communicateChatList.addAll(communicateChats);
        } catch (NullPointerException ignored) {
            messageText("No se encontraron mensajes");
        }

        if (communicateChatList.size() == 0) {
            messageText("No se encontraron mensajes");
        }
        // Notifying the existing adapter is enough because it wraps communicateChatList itself.
        communicateChatAdapter.notifyDataSetChanged();


        return true;
    }

    public void enviarMensaje(String message) {
        txtMessage.setVisibility(View.GONE);
        sendDialog.show();

        CommunicateResponse communicateResponse = new CommunicateResponse();
        communicateResponse.setOnDataListener(new CommunicateResponse.DataInterface() {
            @Override
            public void responseData(JsonObject response) {
                // Reloads the whole thread from the server instead of appending the sent text
                // locally; the input is cleared only on this success path.
                getMensajes();
                etComment.setText("");
                sendDialog.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                // On failure the typed text stays in etComment so it can be sent again.
                messageText(message);
                sendDialog.dismiss();
            }

            @Override
            public void responseNetwork(String message) {
                messageText(message);
                sendDialog.dismiss();
            }
        });
        // The text is passed exactly as typed, without trimming.
        communicateResponse.create(communicateId, message);
    }

    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

}
