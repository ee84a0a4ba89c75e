/*
 * Walks a user through one checkpoint's tasks, one at a time. onCreate reads the checkpoint and
 * round extras from the launching intent, opens the Realm store and counts the pending activities
 * for that checkpoint. If none remain, the checkpoint's point record is updated and the screen
 * closes. Otherwise a SI/NO spinner is set up and a live query shows the first remaining activity.
 * Sending passes the answer and description to RoundResponse, and on success the activity is
 * updated locally and the count is checked again, so each send advances to the next task until
 * none are left.
 */
package com.jalravia.security.ui.activities.round;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalravia.security.R;
import com.jalravia.security.api.responses.RoundResponse;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Activities;
import com.jalravia.security.db.entity.Points;
import com.jalravia.security.ui.activities.novelty.NoveltyActivity;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;

public class TasksActivity extends AppCompatActivity{


    public TasksActivity() {
    }

    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtMessage;
    private CustomTextView TxtTitulo,TxtArea,TxtTarea;
    private EditText edtDescription;
    private Spinner rtpa;
    ArrayList<String> respuesta;
    private IOSDialog dialog;
    /**
     * Holds "true" or "false" once the spinner listener has run and is null before that; it is
     * passed unchanged to createRonda.
     */
    private String isConfirmation;
    private String roundId;
    private String roundname;
    private RealmResults<Activities> activitiesResults;
    String checkPointId;

    /**
     * The activity currently shown, set by the change listener in loadListAsync; the send action
     * does nothing while it is null.
     */
    Activities activity;
    Points pointsUpdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);

        // The intent must carry extras, since a null from getExtras() would throw here and on the
        // later reads.
        checkPointId = getIntent().getExtras().getString("checkPointId");
        // Opened before validarExistenTask queries the store; onDestroy closes it again.
        RealmManager.open();

        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = (CustomTextView) findViewById(R.id.toolbar_title);
        TxtTitulo = (CustomTextView) findViewById(R.id.TxtTitulo);
        TxtArea = (CustomTextView) findViewById(R.id.TxtArea);
        TxtTarea= (CustomTextView) findViewById(R.id.TxtTarea);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        rtpa = (Spinner) findViewById(R.id.spinnerRpta);
        txtMessage = (CustomTextView) findViewById(R.id.txtMessage);

        toolbar_title.setText("Rondas Tarea");
        txtMessage.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        roundId = getIntent().getExtras().getString("roundid");
        roundname = getIntent().getExtras().getString("roundname");

        // The spinner listener turns "SI" into "true" and every other entry into "false".
        respuesta = new ArrayList<>();
        respuesta.add("SI");
        respuesta.add("NO");


        // Cannot be cancelled; each of the three send callbacks dismisses it.
        this.dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("enviando")
                .setCancelable(false).build();

        validarExistenTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_round_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_send) {

            if (activity != null)
                enviarRonda();

            return true;
        }else if(id == R.id.action_novedad){

            goToNovedad();

            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    private void validarExistenTask(){

        // Number of pending activities left for this checkpoint; zero means the checkpoint is
        // finished.
        long count= RealmManager.ActivitiesDao().count(checkPointId);

        if (count == 0) {
            // No pending tasks left: mark the checkpoint as finished
            pointsUpdate=RealmManager.PointDao().findAllByUpdate(checkPointId).where().findFirst();
            if(pointsUpdate!=null) {
                try {
                    updateFinal();
                } catch (NullPointerException exp) {

                }
            }

        } else {


            Log.e("HACER UN Tt DE TASK ",String.valueOf(count));

            // Both the spinner adapter and the live query are rebuilt every time tasks remain,
            // including after each successful send.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    listarRespuestas();

                    loadListAsync();
                }
            });

        }


    }

    public void goToNovedad() {
        Intent intent = new Intent(this, NoveltyActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    private void loadListAsync() {
        // Fires on every change to this checkpoint's activities and shows the first one left, so
        // after a task is updated the next one appears without reloading. Each call replaces the
        // earlier query and its listener.
        if (activitiesResults != null) activitiesResults.removeAllChangeListeners();
        // Each call first drops the listener on the earlier query, so only one listener is active.
        activitiesResults = RealmManager.ActivitiesDao().findAllBy(checkPointId);
        activitiesResults.addChangeListener(new RealmChangeListener<RealmResults<Activities>>() {
            @Override
            public void onChange(RealmResults<Activities> element) {

                // Shows the first activity in the query's order, so once the current one is
                // updated it drops out and the next one appears.
                activity = element.where().findFirst();
                if (activity != null) {
                    try {
                        updateTask(activity);
                    } catch (NullPointerException e) {}
                }
            }
        });
    }

    /**
     * Writes the point record that validarExistenTask found, then closes the screen.
     */
    public void updateFinal(){
        RealmManager.PointDao().update(pointsUpdate);
        Toast.makeText(getApplicationContext(),"!Tareas completadas¡",Toast.LENGTH_LONG).show();
        finish();
    }

    public void updateTask(Activities activity){        
        TxtTitulo.setText(activity.getCheckPointName());
        TxtArea.setText(activity.getCheckPointDescription());
        TxtTarea.setText(activity.getName());
    }

    public  void listarRespuestas(){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.row_spinner,respuesta);
        adapter.setDropDownViewResource(R.layout.row_spinners_dropdown);
        rtpa.setAdapter(adapter);

        rtpa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Reads the spinner's current item rather than pos, so the result depends only on
                // the visible text.
                String selection = rtpa.getSelectedItem().toString();

                if(selection.equalsIgnoreCase("SI")){
                    isConfirmation="true";
                }else{
                    isConfirmation="false";
                }

            }

            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }


    public void enviarRonda() {
        txtMessage.setVisibility(View.GONE);
        dialog.show();
        // Defaults to a single space, so an empty description is never sent as an empty string.
        String coment=" ";

        if (this.edtDescription.getText().toString().length() >0) {
            coment = this.edtDescription.getText().toString();
        }

        RoundResponse rond = new RoundResponse();
        rond.setOnDataListener(new RoundResponse.DataInterface() {
            @Override
            public void responseData() {

                edtDescription.setText("");
                // Marks the sent activity locally, which lowers the count; validarExistenTask then
                // either finishes the checkpoint or shows the next task.
                RealmManager.ActivitiesDao().update(activity);
                validarExistenTask();
                ToastUtil.showToast("Tarea enviada");
                dialog.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                messageText(message);
                dialog.dismiss();
            }

            // Clears the text and closes the dialog, but leaves the activity unchanged and skips
            // the count check, so the same task stays on screen.
            @Override
            public void responseNetwork(String message) {
                edtDescription.setText("");
                ToastUtil.showToast("Tarea enviada NETWORK");
                dialog.dismiss();
            }
        });


        // Uses the activity's two ids with the current answer and comment; if no spinner selection
        // has fired, isConfirmation is null here.
        rond.createRonda(activity.getCheckPointActivityId(), activity.getRoundCheckPointDetailId(), isConfirmation, coment);
    }


    public void messageText(String message){

        // The completion message deletes this checkpoint's point records, closes Realm and
        // finishes without going through validarExistenTask.
        if ("\u00a1Tareas completadas!".equalsIgnoreCase(message)) {
            final RealmResults<Points> pointsDelete = RealmManager.PointDao().findAllByUpdate(checkPointId);
            RealmManager.PointDao().deleteRounds(pointsDelete);
            RealmManager.close();
            finish();

        }else if("Registrado".equalsIgnoreCase(message)){

            edtDescription.setText("");
            RealmManager.ActivitiesDao().update(activity);
            validarExistenTask();
            ToastUtil.showToast("Tarea ya fue registrada");
        }else{

            // Any other message stays visible until the next send hides it again.
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(message);
        }


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The change listener is removed before the store is closed.
        if (activitiesResults != null) activitiesResults.removeAllChangeListeners();
        RealmManager.close();
    }
}
