/*
 * Turns the JSON array saved under "historical_array" into Historical objects and shows them in a
 * RecyclerView, with a message line for the empty case. BaseActivity runs initViews, initData and
 * initAction in that order, so the views exist before initData builds the adapter, and
 * cargandoLista runs only after historicalList is created. The adapter is given the same list
 * object that cargandoLista clears and refills, so the list is never replaced. The search view
 * built in onCreateOptionsMenu sends each typed or submitted query to the adapter's filter.
 */
package com.jalravia.security.ui.activities.historical;

import android.app.SearchManager;
import android.content.Context;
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
import com.google.gson.reflect.TypeToken;
import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Historical;
import com.jalravia.security.ui.adapters.HistoricalAdapter;
import com.jalravia.security.utils.SpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the local history stored under "historical_array" (controls, novelties and visits), newest
 * first, with a toolbar search on name or type.
 */
public class HistoricalActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private CustomTextView txtMessage;
    private CustomTextView toolbar_title;
    private Toolbar toolbar;
    private SearchView searchView;
    private List<Historical> historicalList;
    private HistoricalAdapter historicalAdapter;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = (CustomTextView) findViewById(R.id.toolbar_title);
        txtMessage = (CustomTextView) findViewById(R.id.txtMessage);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Histórico");
        txtMessage.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null after setSupportActionBar, hence this order; the
        // built-in title is hidden because toolbar_title carries the text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // The adapter keeps this list instance; cargandoLista refills it in place.
        historicalList = new ArrayList<>();
        historicalAdapter = new HistoricalAdapter(this, historicalList);
        recyclerView.setAdapter(historicalAdapter);
    }

    @Override
    protected void initAction() {
        cargandoLista();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_historical, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchitem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchitem.getActionView();
        // Links the search view to this activity's searchable configuration from the
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Without this the expanded search view keeps its default width cap instead of filling the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                historicalAdapter.getFilter().filter(query);
                // Returning false lets the SearchView also carry out its default submit handling
                // after filtering.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering on every change keeps the list in step with each keystroke, not just
                // on submit.
                historicalAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    /**
     * Reloads the whole list from storage on each call and always returns true; for example,
     * stored entries A, B, C end up shown as C, B, A.
     */
    public boolean cargandoLista() {
        // Hidden first so an empty-state message from an earlier load does not stay once entries
        // exist.
        txtMessage.setVisibility(View.GONE);
        historicalList.clear();
        String historicalJson = SpUtil.getInstance().getString("historical_array");
        // Gson returns null for an empty string, so nothing stored yet means no entries.
        List<Historical> historicalArrayList = new Gson().fromJson(historicalJson, new TypeToken<List<Historical>>() {
        }.getType());
        if (historicalArrayList != null) {
            historicalList.addAll(historicalArrayList);
        }
        // Entries are appended as they happen; the newest goes on top.
        Collections.reverse(historicalList);
        // Reached when nothing is stored or the stored array is "[]"; the message shows while the
        // list stays empty.
        if (historicalList.size() == 0) {
            messageText("No se encontraron registros");
        }
        // Needed because the list was changed in place, which the adapter cannot see by itself.
        historicalAdapter.notifyDataSetChanged();
        return true;
    }

    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_historical;
    }
}
