/*
 * Shows the control points of one round, given by the intent extras "roundid" and "roundname", and
 * lets the guard scan a point's code to open its tasks. At startup it checks the local store. With
 * no stored points it fetches them from the server behind a modal dialog. With stored points it
 * loads the list only when the current time falls inside the window of the point finddBy returns,
 * and otherwise it closes. The full list and the name search each replace one live Realm async
 * query whose change listener rebuilds the adapter. When countActivos reaches zero, the round id
 * is saved in SpUtil and the screen returns to RoundsActivity. RealmManager is opened in onCreate
 * and closed in onDestroy, after pending work and listeners are removed.
 */
package com.jalravia.security.ui.activities.round;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.Result;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.RoundResponse;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Points;
import com.jalravia.security.ui.adapters.PointsAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class PointsActivity extends AppCompatActivity implements
        PointsAdapter.MessageAdapterListener,
        ZXingScannerView.ResultHandler {

    /**
     * The instance created in initViews is never added to a layout. Each scan builds a new
     * scanner, adds it to contentFrame, and stores it here, so stopCamera always acts on the
     * latest one.
     */
    private ZXingScannerView mScannerView;
    private RecyclerView recyclerView;
    private Realm realm;
    private RelativeLayout pointsRelativeLoyout;
    private PointsAdapter pointsAdapter;

    private LinearLayoutManager layoutManager;

    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    /**
     * Key for every PointDao query on this screen, and the value saved as the finished round.
     */
    String roundId;
    private String roundname;
    private RelativeLayout pointsrlscan;
    ViewGroup contentFrame;
    private CustomTextView scanLuz;
    IOSDialog dialog;
    /**
     * Set by iniciarScaneo from the tapped point and compared with the scanned text in
     * iniciaRonda.
     */
    private String checkPointId;
    /**
     * The one live query whose change listener drives the list. It is swapped by
     * loadPointsListAsync and getRoundsForName and released in onDestroy.
     */
    private RealmResults<Points> pointsResults;
    /**
     * Created with the activity, so its delayed tasks run on the main thread. onDestroy clears
     * them.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points);
        // getExtras() must not be null. RoundsActivity.onClicked supplies both keys.
        roundId = getIntent().getExtras().getString("roundid");
        roundname = getIntent().getExtras().getString("roundname");
        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title.setText(roundname);

        // Must run before initViews, which already queries PointDao.
        RealmManager.open();
        initViews();

        // Built before primerValidacion because getRestApi shows this dialog.
        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();
        primerValidacion();
    }

    private void initViews(){
        mScannerView = new ZXingScannerView(this);

        contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        pointsrlscan = findViewById(R.id.points_rl_scan);
        scanLuz = (CustomTextView) findViewById(R.id.scanLuz);
        scanLuz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScannerView.getFlash()){
                    mScannerView.setFlash(false);
                }else{
                    mScannerView.setFlash(true);
                }
            }
        });

        // Same view id as pointsrlscan, so both fields point to the scan panel, which stays hidden
        // until a scan starts.
        pointsRelativeLoyout = findViewById(R.id.points_rl_scan);
        pointsRelativeLoyout.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.my_points_recycler_view);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The first async query has no listener. The list is only rebuilt once
        // loadPointsListAsync's results arrive through updateRecyclerView.
        pointsAdapter = new PointsAdapter(this, realm, RealmManager.PointDao().loadAllAsync(roundId),this);
        recyclerView.setAdapter(pointsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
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
                // More than 3 characters searches by name, and 3 or fewer, including a cleared
                // field, reloads the full list. For example, "torr" searches but "tor" reloads.
                if(query.length()>3){
                    getRoundsForName(query);
                }else{
                    loadPointsListAsync();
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
                /**
                 * validar si la hora actual esta comprendida en el rango de
                 * la ronda
                 * si - si no quedan puntos activos, la ronda se da por completada
                 * no - direcciona a la lista de rondas
                 */
                Points point_date = RealmManager.PointDao().finddBy(roundId);
                // The round's window comes from the point that finddBy returns, and both ends
                // count as inside. With no stored point for roundId, point_date is null and the
                // screen returns to the list.
                Date toDay = Calendar.getInstance().getTime();
                if(point_date != null && toDay.getTime() >= point_date.getDate_Start().getTime() && toDay.getTime() <= point_date.getDate_End().getTime()) {
                    // Zero active points means every control point is done, so the round is marked
                    // finished. Any other count keeps the guard here.
                    long count = RealmManager.PointDao().countActivos(roundId);
                    Log.e("CANTIDAD P. CONTROL ACT", String.valueOf(count));
                    if (count == 0){
                        ToastUtil.showLoginToast("¡Ronda Completada!");
                        Log.e("RONDA A GUARDAR", roundId);
                        // The key holds one id only, so each finished round overwrites the
                        // previous one.
                        SpUtil.getInstance().putString("round_is_finalizada", roundId);
                        Intent rounds_activity = new Intent(PointsActivity.this, RoundsActivity.class);
                        startActivity(rounds_activity);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }else{
                        Toast.makeText(this, "¡Ronda aún vigente!", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Intent rounds_activity = new Intent(PointsActivity.this, RoundsActivity.class);
                    startActivity(rounds_activity);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs once at startup. An empty store for this round triggers a server fetch. Otherwise the
     * window of the point finddBy returns decides between loading the list and closing.
     */
    private void primerValidacion() {
        long count = RealmManager.PointDao().count(roundId);
        Log.e("CANTIDAD P. DE CONTROL", String.valueOf(count));
        if (count == 0){
            getRestApi();
        }else{
            Points point_date = RealmManager.PointDao().finddBy(roundId);
            Date toDay = Calendar.getInstance().getTime();
            // Both ends count as inside. With a window of 08:00 to 10:00, the list loads at
            // exactly 10:00 and the screen closes at 10:01.
            if(toDay.getTime() >= point_date.getDate_Start().getTime() && toDay.getTime() <= point_date.getDate_End().getTime()) {
                Log.e("ESTA EN HORARIO ACTIVO", String.valueOf(count));
                loadPointsListAsync();
            }else{
                finish();
            }
        }
    }

    /**
     * Shows the dialog and asks RoundResponse for this round's details. The outcome arrives
     * through one of three callbacks, and each one dismisses the dialog.
     */
    public void getRestApi() {
        try {
            dialog.show();
        }catch (IllegalArgumentException e){}
        RoundResponse roundResponse = new RoundResponse();
        roundResponse.setOnDataListener(new RoundResponse.DataInterface() {
            @Override
            public void responseData() {
                // On success the reload waits 1500 ms. onDestroy drops the task if the screen
                // closes first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> loadPointsListAsync());
                        try{
                            dialog.dismiss();
                        }catch (IllegalArgumentException e){}

                    }

                }, 1500L); //1.5 seconds
            }

            @Override
            public void responseFailed(String msj) {
                messageText(msj);
                dialog.dismiss();
            }

            // Without network it falls back to stored points. If there are none, the exact message
            // makes messageText send the guard back to the round list.
            @Override
            public void responseNetwork(String msj) {
                dialog.dismiss();
                long count = RealmManager.PointDao().count(roundId);
                if(count > 0){
                    Log.e("NO HAY RED OFFLINE ", String.valueOf(count));
                    loadPointsListAsync();
                }else {
                    messageText("No se encontraron registros");
                }

            }
        });
        roundResponse.getListDetails(roundId);
    }

    /**
     * Each call replaces the earlier list or search query, and its listener, with a new async
     * query. updateRecyclerView runs when the results first load and again on every later change.
     */
    final void loadPointsListAsync() {
        if (pointsResults != null) pointsResults.removeAllChangeListeners();
        pointsResults = RealmManager.PointDao().loadAllAsync(roundId);
        pointsResults.addChangeListener(new RealmChangeListener<RealmResults<Points>>() {
            @Override
            public void onChange(RealmResults<Points> results) {
                updateRecyclerView(results);
            }
        });
    }

    /**
     * countActivos counts the whole round, not just the given results, so a name search can also
     * end the round. Every call then builds a new adapter on these results.
     */
    private void updateRecyclerView(RealmResults<Points> results) {
        Log.e("RECYCLER ", "UPDATE POINTS");
        /**
         * REVISAR LA CANTIDAD DE PUNTOS DASDE QUERY LOCAL
         * PARA VALIDAR SI YA FINALIZARON TODOS PUNTOS DE CONTROL VIGENTES
         * SOLO COMPARACIÓN
         */
        long count = RealmManager.PointDao().countActivos(roundId);
        Log.e("P. CONTROL FALTANTES ", String.valueOf(count));
        if (count == 0) {
            Log.e("RONDA A GUARDAR", roundId);
            SpUtil.getInstance().putString("round_is_finalizada", roundId);
            Intent rounds_activity = new Intent(PointsActivity.this, RoundsActivity.class);
            startActivity(rounds_activity);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
        pointsAdapter = new PointsAdapter(this, realm, results,this);
        recyclerView.setAdapter(pointsAdapter);
        pointsAdapter.notifyDataSetChanged(); // Notify the adapter
    }

    private void getRoundsForName(String name){
        // The name search is limited to points of this round. It replaces the earlier query.
        if (pointsResults != null) pointsResults.removeAllChangeListeners();
        pointsResults = RealmManager.PointDao().findByName(roundId,name);
        pointsResults.addChangeListener(new RealmChangeListener<RealmResults<Points>>() {
            @Override
            public void onChange(RealmResults<Points> results) {
                updateRecyclerView(results);
            }
        });
    }

    /**
     * Every message is toasted. Only "No se encontraron registros", compared ignoring case, also
     * leaves for the round list.
     */
    public void messageText(String msj){
        ToastUtil.showLoginToast(msj);
        if("No se encontraron registros".equalsIgnoreCase(msj)){
            Intent rounds_activity = new Intent(PointsActivity.this, RoundsActivity.class);
            startActivity(rounds_activity);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    @Override
    protected void onResume() {
        // When returning from TasksActivity, this hides the scan panel, shows the list again, and
        // redraws any changed points.
        super.onResume();
        if (pointsAdapter != null) pointsAdapter.notifyDataSetChanged(); // Notify the adapter
        pointsrlscan.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while another screen is in front.
        mScannerView.stopCamera();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the delayed reload nor a query listener may run on this destroyed screen.
        handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
        if (pointsResults != null) pointsResults.removeAllChangeListeners();
        try {
            RealmManager.close();
        }catch (NullPointerException e){}
        mScannerView.stopCamera();
    }

    /**
     * Uses the tapped point's own start and end, both inclusive. Outside that window it shows a
     * toast and closes this screen.
     */
    @Override
    public void onClicked(Points point) {
        Date toDay = Calendar.getInstance().getTime();
        if(toDay.getTime() >= point.getDate_Start().getTime() && toDay.getTime() <= point.getDate_End().getTime()) {
            iniciarScaneo(point);
        }else {
            Toast.makeText(this, "Tiempo Terminado", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Stores the expected checkpoint id, swaps the list for the scan panel, and starts a new
     * scanner whose results come to handleResult.
     */
    public void iniciarScaneo(Points point) {
        checkPointId = point.getCheckPointId();
        pointsrlscan.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        try{
            mScannerView = new ZXingScannerView(this);
            contentFrame.addView(mScannerView);
            mScannerView.setResultHandler(this);
            mScannerView.setFocusable(true);
            mScannerView.startCamera();
        }catch (IllegalStateException e){}
    }

    /**
     * The comparison ignores case. On a match TasksActivity opens with "checkPointId" without
     * finishing this screen, so onResume restores the list when the guard comes back.
     */
    public void iniciaRonda(String checkId){
        if(checkId.equalsIgnoreCase(checkPointId)){
            Intent tasks_activity = new Intent(PointsActivity.this, TasksActivity.class);
            tasks_activity.putExtra("checkPointId", checkPointId);
            startActivity(tasks_activity);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }else{
            pointsrlscan.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            Toast.makeText(this, "¡Código no corresponde al punto de control!", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void handleResult(Result rawResult) {
        // Plays a 150 ms beep on the notification stream at volume 100.
        ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneGen1.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        // Released once the beep is over.
        new Handler().postDelayed(toneGen1::release, 200);
        Log.e("TAG", rawResult.getText());
        // Stops the camera after each result, so every scan needs another tap on a point.
        mScannerView.resumeCameraPreview(this);
        mScannerView.removeAllViews();
        mScannerView.stopCamera();

        iniciaRonda(rawResult.getText());
    }

    /**
     * The default back action finishes this screen. RoundsActivity is started again because it
     * finished itself when it opened this one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mScannerView.stopCamera();
        Intent rounds_activity = new Intent(PointsActivity.this, RoundsActivity.class);
        startActivity(rounds_activity);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
