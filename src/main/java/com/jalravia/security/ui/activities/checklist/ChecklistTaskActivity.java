/*
 * Lists the questions of one checklist, read from the JSON array cached under "checklist_tareas",
 * with a search box that filters them. getTask finds the cached entry whose CheckListId matches
 * the "id" extra, and cargandoLista converts its CheckListQuestions into ChecklistTask objects
 * shown through a new adapter. Tapping a row opens ChecklistCreateActivity for that question; when
 * that screen sets "checklist_is_create", onStart clears the flag and reloads. The close action
 * appends the checklist to "checklist_cerrados", removes the in-progress run keys and sets
 * "checklist_is_finish".
 */
package com.jalravia.security.ui.activities.checklist;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.jalravia.security.R;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.ChecklistTask;
import com.jalravia.security.ui.adapters.ChecklistTaskAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.ArrayList;
import java.util.List;

public class ChecklistTaskActivity extends BaseActivity implements ChecklistTaskAdapter.MessageAdapterListener{

    private Toolbar toolbar;
    private CustomTextView  toolbar_title,txtMessage;
    private RecyclerView recyclerView;
    /**
     * This same list object is handed to each adapter and indexed by onClicked. cargandoLista
     * clears and refills it in place rather than replacing it.
     */
    private List<ChecklistTask> checklistTaskList;
    private ChecklistTaskAdapter checklistTaskAdapter;
    private SearchView searchView;
    private String ChecklistId,name;
    private BottomSheetDialog dialogMsj;
    private IOSDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_checklist_task;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = (CustomTextView) findViewById(R.id.toolbar_title);
        txtMessage = (CustomTextView) findViewById(R.id.txtMessage);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // This screen receives the checklist id as "id" but forwards it to ChecklistCreateActivity
        // as "checkListId".
        ChecklistId =  getIntent().getExtras().getString("id");
        name = getIntent().getExtras().getString("name");

    }

    @Override
    protected void initData() {

        toolbar_title.setText(name);
        txtMessage.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        checklistTaskList = new ArrayList<ChecklistTask>();


    }

    @Override
    protected void initAction() {

        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                getTask();

            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Sets the same flag that the close action sets, so leaving by back is flagged like a
        // finished checklist, though without recording it as closed.
        SpUtil.getInstance().putBoolean("checklist_is_finish",true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checklist_task, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // checklistTaskAdapter is only created in cargandoLista, so filtering works after
                // a matching checklist has been loaded; before that there is nothing to filter.
                if (checklistTaskAdapter != null) {
                    checklistTaskAdapter.getFilter().filter(query);
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter as you type
                if (checklistTaskAdapter != null) {
                    checklistTaskAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The close item is consumed here by returning true. All other items go to super.
        if (id == R.id.action_close) {
            showBottomSheetDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void getTask(){
        txtMessage.setVisibility(View.GONE);

        // Any exception from show is swallowed, so loading continues even if the dialog cannot
        // appear.
        try {
            dialog.show();
        } catch (Exception e){
        }

        // The stored string must parse as a JSON array, or getAsJsonArray throws.
        JsonArray jsonArray = new JsonParser().parse(SpUtil.getInstance().getString("checklist_tareas")).getAsJsonArray();

        if (jsonArray.size() == 0) {
            messageText("No se encontró tareas para éste Checklist");
            dialog.dismiss();
            return;
        }

        boolean found = false;
        for (JsonElement element: jsonArray) {

            JsonObject object = element.getAsJsonObject();

            // Ids are compared ignoring case. Each matching entry calls cargandoLista, which
            // clears the list first, so if several entries match, the last one is what stays
            // shown.
            if (object.get("CheckListId").getAsString().equalsIgnoreCase(ChecklistId)) {
                // Each entry must have a CheckListQuestions array, or this line throws.
                JsonArray array = object.get("CheckListQuestions").getAsJsonArray();
                cargandoLista(array);
                found = true;
            }

        }

        // No entry for this checklist ends like an empty cache: the message, and the dialog hidden.
        if (!found) {
            messageText("No se encontró tareas para éste Checklist");
            dialog.dismiss();
        }

    }

    public boolean cargandoLista(JsonArray array){

        Gson gson = new Gson();
        // Gson maps each question object onto ChecklistTask by field name. A JSON null here yields
        // a null result, which makes addAll throw the NullPointerException caught below.
        List<ChecklistTask> result = gson.fromJson(array, new TypeToken<List<ChecklistTask>>() {
        }.getType());

        try {
            checklistTaskList.clear();
            checklistTaskList.addAll(result);

        } catch (NullPointerException e) {
            messageText("No se encontró tareas para éste Checklist");
        }

        // An empty result still goes on to install an adapter, so rows from a previous load are
        // removed.
        if (checklistTaskList.size()==0) {
            messageText("No se encontró tareas para éste Checklist");
        }

        // refreshing recycler view

        checklistTaskAdapter = new ChecklistTaskAdapter(this, checklistTaskList,this);
        // A new adapter is built on every load, so a filter applied to the old adapter does not
        // carry over.
        recyclerView.setAdapter(checklistTaskAdapter);
        checklistTaskAdapter.notifyDataSetChanged();
        dialog.dismiss();

        return true;
    }

    @Override
    public void onClicked(int position) {

        ChecklistTask checklistTask = checklistTaskList.get(position);
        Intent intent = new Intent(this,ChecklistCreateActivity.class);
        // These keys must match those read in ChecklistCreateActivity.initViews. "name" is the
        // checklist name and "namecheckList" is the question text.
        intent.putExtra("checkListId",ChecklistId);
        intent.putExtra("checkListQuestionId",checklistTask.getCheckListQuestionId());
        intent.putExtra("name",name);
        intent.putExtra("namecheckList",checklistTask.getName()   );
        startActivity(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag is cleared before reloading, so each return from ChecklistCreateActivity
        // triggers one reload.
        if(SpUtil.getInstance().getBoolean("checklist_is_create")){
            SpUtil.getInstance().putBoolean("checklist_is_create",false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    getTask();

                }
            });
        }

    }


    public void messageText(String txtMessager) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(txtMessager);
    }

    /**
     * A new bottom sheet is inflated on each close request, with the checklist name as its title.
     */
    public void showBottomSheetDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_sheet_checklist_finalizar, null);

        CustomTextView txtTitle = ( CustomTextView ) view.findViewById(R.id.txtTitle);
        txtTitle.setText(name);

        dialogMsj = new BottomSheetDialog(this);
        dialogMsj.setContentView(view);
        dialogMsj.show();

        TextView btnContinuar = (TextView) view.findViewById(R.id.BtnContinuar);
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the checklist as closed, then removes the run GUID, the answered list
                // and the in-progress id and name. The next send then makes
                // crearGuidCheckListTemporal start a new run.
                finalizarChecklist(ChecklistId);
                SpUtil.getInstance().remove("checklist_guid_temp");
                SpUtil.getInstance().remove("checklist_preguntas_respondidas");
                SpUtil.getInstance().remove("checklist_id_en_curso");
                SpUtil.getInstance().remove("checklist_name_en_curso");
                SpUtil.getInstance().putBoolean("checklist_is_finish",true);
                dialogMsj.dismiss();
                finish();
            }
        });
    }

    public boolean finalizarChecklist(String id){

        // Appends {"CheckListId": id} to the stored array, or starts a new one, with no duplicate
        // check. Closing the same checklist twice therefore stores it twice.
        if(!SpUtil.getInstance().getString("checklist_cerrados").isEmpty())
        {
            JsonArray array_temp = new JsonParser().parse(SpUtil.getInstance().getString("checklist_cerrados")).getAsJsonArray();

            JsonObject checklist_question = new JsonObject();
            checklist_question.addProperty("CheckListId",id);
            array_temp.add(checklist_question);
            SpUtil.getInstance().putString("checklist_cerrados",array_temp.toString());

        }else {
            JsonArray array_temp = new JsonArray();
            JsonObject checklist_question = new JsonObject();
            checklist_question.addProperty("CheckListId",id);
            array_temp.add(checklist_question);
            SpUtil.getInstance().putString("checklist_cerrados",array_temp.toString());
        }

        // Always returns true.
        return  true;
    }

}
