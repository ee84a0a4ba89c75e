/*
 * Lists rounds from the local Realm store and opens PointsActivity for a round whose start-to-end
 * window includes the current time. On creation and from the update menu item, it asks
 * RoundResponse for the list behind a modal dialog. On success the stored list reloads after 1.5
 * s. Without network it runs RoundDao's primeraQueryDiaSemana and then reloads what is stored. The
 * full list and the name search each replace one live async query whose change listener rebuilds
 * the adapter. The SpUtil flag "round_notification" is cleared after a success or a failure, and
 * "round_is_read" is set on back.
 */
package com.jalravia.security.ui.activities.round;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.api.responses.RoundResponse;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Rounds;
import com.jalravia.security.ui.adapters.RoundsAdapter;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;

public class RoundsActivity extends AppCompatActivity implements RoundsAdapter.MessageAdapterListener {
    private RecyclerView recyclerView;
    private Realm realm;
    private RoundsAdapter roundsAdapter;

    private LinearLayoutManager layoutManager;

    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    IOSDialog dialog;
    /**
     * The one live query driving the list. It is swapped by loadRoundListAsync and
     * getRoundsForName and released in onDestroy.
     */
    private RealmResults<Rounds> roundsResults;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rounds);

        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title.setText("Rondas");

        RealmManager.open();

        initViews();

        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();

        getRestApi();
    }

    private void initViews(){

        recyclerView = findViewById(R.id.my_rounds_recycler_view);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The first adapter sits on an async query without a listener. It is replaced once
        // getRestApi's reload or the offline fallback delivers results.
        roundsAdapter = new RoundsAdapter(this, realm, RealmManager.RoundDao().loadAllAsync(),this);
        recyclerView.setAdapter(roundsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_round, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchViewItem.getActionView();
        // customizing search view

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.e("Submit ", query);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                Log.e("Change ", query);
                // Same rule as on the points screen: "ronda" (5 characters) searches, and "ron"
                // reloads everything.
                if(query.length()>3){
                    getRoundsForName(query);
                }else{
                    loadRoundListAsync();
                }
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_update:
                getRestApi();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The dialog is shown before the request. Every callback dismisses it: on success after the
     * 1500 ms delay, otherwise at once.
     */
    public void getRestApi() {
        dialog.show();
        RoundResponse roundResponse = new RoundResponse();
        roundResponse.setOnDataListener(new RoundResponse.DataInterface() {
            @Override
            public void responseData() {
                SpUtil.getInstance().putBoolean("round_notification", false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> loadRoundListAsync());
                        dialog.dismiss();
                    }

                }, 1500L); //1.5 seconds
            }

            @Override
            public void responseFailed(String msj) {
                SpUtil.getInstance().putBoolean("round_notification", false);
                messageText(msj);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String msj) {
                // Offline, the stored rounds are passed through primeraQueryDiaSemana before the
                // list is reloaded from the store.
                RealmManager.RoundDao().primeraQueryDiaSemana();
                loadRoundListAsync();
                dialog.dismiss();
            }


        });
        roundResponse.getList(false);
    }

    /**
     * Each call, like each name search, replaces the earlier query and its listener, so only the
     * latest list or search is shown.
     */
    final void loadRoundListAsync() {
        if (roundsResults != null) roundsResults.removeAllChangeListeners();
        roundsResults = RealmManager.RoundDao().loadAllAsync();
        roundsResults.addChangeListener(new RealmChangeListener<RealmResults<Rounds>>() {
            @Override
            public void onChange(RealmResults<Rounds> results) {
                updateRecyclerView(results);
            }
        });
    }

    private void updateRecyclerView(RealmResults<Rounds> results) {
        // initViews always sets the adapter before any listener is added, so in practice every
        // change rebuilds the list.
        if(roundsAdapter != null) {
            roundsAdapter = new RoundsAdapter(this, realm, results, this);
            recyclerView.setAdapter(roundsAdapter);
            roundsAdapter.notifyDataSetChanged(); // Notify the adapter
        }
    }

    private void getRoundsForName(String name){
        if (roundsResults != null) roundsResults.removeAllChangeListeners();
        roundsResults = RealmManager.RoundDao().findByNameAsync(name);
        roundsResults.addChangeListener(new RealmChangeListener<RealmResults<Rounds>>() {
            @Override
            public void onChange(RealmResults<Rounds> results) {
                updateRecyclerView(results);
            }
        });
    }

    public void messageText(String msj){
        ToastUtil.showToast(msj);
    }

    @Override
    public void onClicked(Rounds round) {
        Date toDay = Calendar.getInstance().getTime();
        if(toDay.getTime() >= round.getDate_Inicio().getTime() && toDay.getTime() <= round.getDate_Fin().getTime()) {

            Intent points_activity = new Intent(RoundsActivity.this, PointsActivity.class);
            points_activity.putExtra("roundid", round.getRoundId());
            points_activity.putExtra("roundname", round.getName());
            // Opening the points finishes this screen, which is why PointsActivity starts
            // RoundsActivity again whenever it leaves.
            points_activity.putExtra("act", 1);
            startActivity(points_activity);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }else if (toDay.getTime() > round.getDate_Fin().getTime()) {
            runOnUiThread(() -> {
                loadRoundListAsync();
                Toast.makeText(this, "Ronda finalizada", Toast.LENGTH_SHORT).show();
            });
        }else{
            Toast.makeText(this, "Ronda se activará el "+ DateTimeUtils.dateSpanish(round.getDate_Inicio()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (roundsAdapter != null) roundsAdapter.notifyDataSetChanged(); // Notify the adapter
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the delayed reload nor a query listener may run on this destroyed screen.
        handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
        if (roundsResults != null) roundsResults.removeAllChangeListeners();

        // Pairs with RealmManager.open in onCreate.
        RealmManager.close();
    }

    @Override
    public void onBackPressed() {
        // The default back action closes this screen, then "round_is_read" is set to true.
        super.onBackPressed();
        SpUtil.getInstance().putBoolean("round_is_read", true);
    }
}
