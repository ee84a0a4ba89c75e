/*
 * Lets the user answer one checklist question with a yes/no choice, an optional description and a
 * 0–5 weighting taken from a range seek bar, then sends the answer through
 * ChecklistResponse.create. initViews reads the question and checklist ids and names from the
 * intent extras, initData and initAction set up the views, the spinner and the seek bar, and the
 * send menu item calls enviar. On success the question id is appended to the
 * "checklist_preguntas_respondidas" JSON list and "checklist_is_create" is set, which
 * ChecklistTaskActivity checks in onStart to reload its list. Every answer sent during one
 * checklist run carries the same temporary GUID kept in SpUtil, until the task screen's close
 * action removes it.
 */
package com.jalravia.security.ui.activities.checklist;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.ChecklistResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.util.ArrayList;
import java.util.UUID;

public class ChecklistCreateActivity extends BaseActivity{

    private Toolbar toolbar;
    /**
     * TxtPonderacion shows the current weighting, and its text is also the weighting value that
     * enviar sends.
     */
    private CustomTextView toolbar_title,TxtPregunta,TxtPonderacion,TxtPonderacioTitle,txtMessage;
    /**
     * isCorrect stays null until the spinner listener fires, and then holds the string "true" or
     * "false", not a boolean.
     */
    private String checkListQuestionId,name,checklistId,NamecheckList,isCorrect;
    private EditText edtDescription;
    private Spinner rtpa;
    /**
     * Only the maximum thumb of this range bar is used, as the question's weighting.
     */
    RangeSeekBar rangeSeekbar;
    LinearLayout layout;
    /**
     * Holds the spinner options, "SI" at position 0 and "NO" at position 1, filled in initData.
     */
    ArrayList<String> respuesta;
    private IOSDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_checklist_create;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = (CustomTextView) findViewById(R.id.toolbar_title);
        TxtPregunta = (CustomTextView) findViewById(R.id.TxtPregunta);
        TxtPonderacion = (CustomTextView) findViewById(R.id.TxtPonderacion);
        TxtPonderacioTitle = (CustomTextView) findViewById(R.id.TxtPonderacioTitle);
        txtMessage = (CustomTextView) findViewById(R.id.txtMessage);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        rtpa = (Spinner) findViewById(R.id.spinnerRpta);
        rangeSeekbar = (RangeSeekBar) findViewById(R.id.rangeSeekbar);
        layout = (LinearLayout) findViewById(R.id.seekbarLayout);

        // These keys must match the extras put by ChecklistTaskActivity.onClicked. getExtras()
        // returns null when the activity is started without extras, and these calls would then
        // throw.
        checkListQuestionId = getIntent().getExtras().getString("checkListQuestionId");
        name = getIntent().getExtras().getString("name");
        checklistId = getIntent().getExtras().getString("checkListId");
        NamecheckList = getIntent().getExtras().getString("namecheckList");

    }

    @Override
    protected void initData() {

        toolbar_title.setText(name);
        TxtPregunta.setText(NamecheckList);
        txtMessage.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The weighting starts in the same colour the seek bar listener uses for values above 3.
        TxtPonderacion.setTextColor(getResources().getColor(R.color.btn_send_normal));
        TxtPonderacioTitle.setTextColor(getResources().getColor(R.color.btn_send_normal));
        // listarRespuestas builds the spinner adapter from this list, so the list must be filled
        // before that method runs.
        respuesta= new ArrayList<String>();
        respuesta.add("SI");
        respuesta.add("NO");

    }

    @Override
    protected void initAction() {

        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("enviando")
                .setCancelable(false)
                .build();

        rangeSeekbar.setNotifyWhileDragging(true);
        rangeSeekbar.isSoundEffectsEnabled();

        rangeSeekbar.setColorFilter(getResources().getColor(R.color.gray));

        // Limits the weighting to the integers 0 to 5.
        rangeSeekbar.setRangeValues(0,5);

        rangeSeekbar.setLeft(0);

        rangeSeekbar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue) {

                // Colour bands: 4 or 5 use the send-button colour, 2 or 3 orange, 0 or 1 gray. For
                // example, dragging the thumb to 3 shows "3" in orange.
                TxtPonderacion.setText(maxValue+"");
                if (maxValue > 3) {
                    TxtPonderacion.setTextColor(getResources().getColor(R.color.btn_send_normal));
                    TxtPonderacioTitle.setTextColor(getResources().getColor(R.color.btn_send_normal));
                } else if (maxValue > 1){
                    TxtPonderacion.setTextColor(getResources().getColor(R.color.orange));
                    TxtPonderacioTitle.setTextColor(getResources().getColor(R.color.orange));
                }else{
                    TxtPonderacion.setTextColor(getResources().getColor(R.color.ios_gray_text));
                    TxtPonderacioTitle.setTextColor(getResources().getColor(R.color.ios_gray_text));
                }

                Log.e("RANGE ", "Min Value- " + minValue + " & Max Value- " + maxValue);
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                listarRespuestas();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checklist_create, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the send item is handled here, and it still falls through to super after calling
        // enviar.
        if (id == R.id.action_send) {
            enviar();
        }

        return super.onOptionsItemSelected(item);
    }

    public void listarRespuestas(){

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ChecklistCreateActivity.this, R.layout.row_spinner, respuesta);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.row_spinners_dropdown);
        rtpa.setAdapter(spinnerArrayAdapter);
        rtpa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The choice is read from the spinner's text, not from position. "SI" (any letter
                // case) gives "true" and every other choice gives "false".
                if(rtpa.getSelectedItem().toString().equalsIgnoreCase("SI"))
                {
                    isCorrect = "true";
                }
                else{
                    isCorrect = "false";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    public void enviar(){

        txtMessage.setVisibility(View.GONE);
        String descripcion;
        // An empty description is sent as a single space, so create always receives a non-empty
        // string. For example, "" becomes " ".
        if (edtDescription.getText().toString().length()>0){
            descripcion = edtDescription.getText().toString();
        }else {
            descripcion = " ";
        }

        // The dialog cannot be cancelled, so each of the three callbacks below dismisses it.
        dialog.show();
        ChecklistResponse checklistResponse = new ChecklistResponse();
        checklistResponse.setOnDataListenerX(new ChecklistResponse.DataInterfaceChecklistX() {
            @Override
            public void responseData(JsonObject object) {

                // Records the question as answered and sets the reload flag before finish, so the
                // task list sees both when it becomes visible again.
                preguntasRespondidas(checkListQuestionId);
                SpUtil.getInstance().putBoolean("checklist_is_create",true);
                ToastUtil.showToast("Respuesta enviada");
                finish();
                dialog.dismiss();

            }

            @Override
            public void responseFailed(String error) {

                // Failures are shown inline and the activity stays open, so the user can send
                // again with the same inputs.
                messageText(error);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String error) {

                messageText(error);
                dialog.dismiss();
            }

        });
        // Argument order: question id, description, checklist id, weighting text, "true"/"false"
        // or null, and the run GUID. Calling crearGuidCheckListTemporal here creates the GUID on
        // the first send of a run.
        checklistResponse.create(checkListQuestionId,descripcion,checklistId,TxtPonderacion.getText().toString(),isCorrect,crearGuidCheckListTemporal());
    }

    // Returns the temporary checklist GUID, creating and storing it on first use
    public  String crearGuidCheckListTemporal()
    {
        // The checklist id and name are stored only when the GUID is created. Later calls keep the
        // first run's id and name until the close action in ChecklistTaskActivity removes all of
        // these keys.
        if(SpUtil.getInstance().getString("checklist_guid_temp").isEmpty())
        {
            UUID uuid = UUID.randomUUID();
            SpUtil.getInstance().putString("checklist_guid_temp",uuid.toString());
            SpUtil.getInstance().putString("checklist_id_en_curso",checklistId);
            SpUtil.getInstance().putString("checklist_name_en_curso",name);
            return SpUtil.getInstance().getString("checklist_guid_temp");
        }
        return SpUtil.getInstance().getString("checklist_guid_temp");
    }

    public void preguntasRespondidas(String id){

        // Appends {"CheckListQuestionId": id} to the stored JSON array, or starts a new
        // one-element array. There is no duplicate check, so sending an answer to question "7"
        // twice leaves two entries for "7".
        if(!SpUtil.getInstance().getString("checklist_preguntas_respondidas").isEmpty())
        {
            JsonArray array_temp = new JsonParser().parse(SpUtil.getInstance().getString("checklist_preguntas_respondidas")).getAsJsonArray();

            JsonObject checklist_question = new JsonObject();
            checklist_question.addProperty("CheckListQuestionId",id);
            array_temp.add(checklist_question);
            SpUtil.getInstance().putString("checklist_preguntas_respondidas",array_temp.toString());

        }else {
            JsonArray array_temp = new JsonArray();
            JsonObject checklist_question = new JsonObject();
            checklist_question.addProperty("CheckListQuestionId",id);
            array_temp.add(checklist_question);
            SpUtil.getInstance().putString("checklist_preguntas_respondidas",array_temp.toString());
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back also sets the reload flag, so the task list reloads even when nothing was
        // sent.
        SpUtil.getInstance().putBoolean("checklist_is_create",true);
    }

    /**
     * Shows send errors in the same view that enviar hides at the start of each attempt.
     */
    public void messageText(String txtMessager) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(txtMessager);
    }
}
