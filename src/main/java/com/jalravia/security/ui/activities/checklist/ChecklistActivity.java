/*
 * Lets the user pick a region, then a puesto, from server lists and shows that puesto's
 * checklists, opening ChecklistTaskActivity for the one tapped. The steps chain through callbacks:
 * getComboRegion stores the region array in SpUtil and listarRegion fills the region spinner. A
 * region selection runs selectPuesto, getComboPuestos and listarPuesto; a puesto selection runs
 * getPuestoId, then getTareas, whose stored task array cargandoTask turns into the list. Each
 * stage reads its JSON back from SpUtil, not from the callback argument. The keys
 * checklist_id_en_curso and checklist_name_puesto decide whether another puesto or checklist may
 * be opened while one is in progress.
 */
package com.jalravia.security.ui.activities.checklist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.ChecklistResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Checklist;
import com.jalravia.security.ui.adapters.ChecklistAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.widget.IOSDialog;

import java.util.ArrayList;
import java.util.List;

public class ChecklistActivity extends BaseActivity implements ChecklistAdapter.MessageAdapterListener {

    /**
     * Loading popup shared by the three requests. It is built in initAction before getComboRegion,
     * which is the first method to show it.
     */
    private IOSDialog dialog;
    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtMessage;
    private SearchableSpinner region, puesto;
    private RecyclerView recyclerView;
    /**
     * Tasks shown in the list. cargandoTask clears and refills this same instance, and onClicked
     * indexes into it by adapter position.
     */
    private List<Checklist> checlistList;
    private ChecklistAdapter checlistAdapter;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtMessage = findViewById(R.id.txtMessage);
        region = findViewById(R.id.spinnerRegion);
        puesto = findViewById(R.id.spinnerPuesto);
        recyclerView = findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Checklist");
        txtMessage.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // The list is created before any request, so cargandoTask and onClicked never see a null
        // list.
        checlistList = new ArrayList<>();
    }

    @Override
    protected void initAction() {
        dialog = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("cargando datos")
                .setCancelable(false)
                .build();
        // Regions are requested as soon as the screen is set up; the menu's refresh item repeats
        // this request.
        getComboRegion();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_checklist;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_visit_combo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Refresh reloads regions from the server, which repopulates both spinners. The
        // in-progress warning tells users to do this.
        if (id == R.id.action_update) {
            getComboRegion();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the reload, so the stored tasks are rebuilt once each time
        // the flag is set true. cargandoTask reads only from SpUtil and sends no request.
        if (SpUtil.getInstance().getBoolean("checklist_is_finish")) {
            SpUtil.getInstance().putBoolean("checklist_is_finish", false);
            runOnUiThread(new Runnable() {
                public void run() {
                    cargandoTask();
                }
            });
        }
    }

    public void getComboRegion() {
        txtMessage.setVisibility(View.GONE);
        dialog.show();
        ChecklistResponse checklistResponse = new ChecklistResponse();
        checklistResponse.setOnDataListener(new ChecklistResponse.DataInterfaceChecklist() {
            @Override
            public void responseData(JsonArray array) {
                dialog.dismiss();
                // An empty array shows the no-sede message and leaves the earlier spinner contents
                // and stored combos in place.
                if (array.size() == 0) {
                    messageText("No se encontró Sede asignada para este usuario");
                } else {
                    // listarRegion reads the array back from this key, so it must be written
                    // before listarRegion is called.
                    SpUtil.getInstance().putString("checklist_combos", String.valueOf(array));
                    listarRegion();
                }
            }

            @Override
            public void responseFailed(String responseFailure) {
                messageText(responseFailure);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String responseFailure) {
                messageText(responseFailure);
                dialog.dismiss();
            }
        });
        checklistResponse.getRegion();
    }

    public void listarRegion() {
        // Each element must be an object with a Name string; get returns null for a missing Name,
        // and getAsString would then throw.
        JsonArray jaRegion = new JsonParser().parse(SpUtil.getInstance().getString("checklist_combos")).getAsJsonArray();
        ArrayList<String> regionList = new ArrayList<String>();
        for (JsonElement o : jaRegion) {
            JsonObject joRegion = o.getAsJsonObject();
            regionList.add(joRegion.get("Name").getAsString());
        }
        ArrayAdapter<String> regionAdapter = new ArrayAdapter<String>(this, R.layout.row_spinner, regionList);
        regionAdapter.setDropDownViewResource(R.layout.row_spinners_dropdown);
        region.setAdapter(regionAdapter);
        region.setTitle("Buscar");
        region.setPositiveButton("Cerrar");
        region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The selected text is mapped back to a region by name, so regions are told apart
                // only by their Name.
                String text = region.getSelectedItem().toString();
                selectPuesto(text);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    private void selectPuesto(String name) {
        JsonArray jaRegion = new JsonParser().parse(SpUtil.getInstance().getString("checklist_combos")).getAsJsonArray();
        for (JsonElement o : jaRegion) {
            JsonObject joRegion = o.getAsJsonObject();
            // Matching ignores case. Each region whose Name matches starts its own getComboPuestos
            // request, so duplicate names cause several requests.
            if (joRegion.get("Name").getAsString().toUpperCase().equalsIgnoreCase(name)) {
                getComboPuestos(joRegion.get("Id").getAsString());
            }
        }
    }

    public void getComboPuestos(String id) {
        txtMessage.setVisibility(View.GONE);
        dialog.show();
        ChecklistResponse checklistResponse = new ChecklistResponse();
        checklistResponse.setOnDataListener(new ChecklistResponse.DataInterfaceChecklist() {
            @Override
            public void responseData(JsonArray array) {
                dialog.dismiss();
                if (array.size() == 0) {
                    messageText("No se encontró puesto asignada para este usuario");
                } else {
                    // listarPuesto and getPuestoId both read the puestos back from this key.
                    SpUtil.getInstance().putString("checklist_combos_areas", String.valueOf(array));
                    listarPuesto();
                }
            }

            @Override
            public void responseFailed(String responseFailure) {
                messageText(responseFailure);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String responseFailure) {
                messageText(responseFailure);
                dialog.dismiss();
            }
        });
        checklistResponse.getPuesto(id);
    }

    public void listarPuesto() {
        JsonArray jaPuesto = new JsonParser().parse(SpUtil.getInstance().getString("checklist_combos_areas")).getAsJsonArray();
        ArrayList<String> puestoList = new ArrayList<String>();
        for (JsonElement o : jaPuesto) {
            JsonObject joPuesto = o.getAsJsonObject();
            puestoList.add(joPuesto.get("Name").getAsString());
        }
        ArrayAdapter<String> puestoAdapter = new ArrayAdapter<String>(this, R.layout.row_spinner, puestoList);
        puestoAdapter.setDropDownViewResource(R.layout.row_spinners_dropdown);
        puesto.setAdapter(puestoAdapter);
        puesto.setTitle("Buscar");
        puesto.setPositiveButton("Cerrar");
        puesto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // As with regions, the puesto is found again by its displayed name, not by
                // position.
                getPuestoId(puesto.getSelectedItem().toString());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    private void getPuestoId(String name) {
        JsonArray jaPuesto = new JsonParser().parse(SpUtil.getInstance().getString("checklist_combos_areas")).getAsJsonArray();
        for (JsonElement o : jaPuesto) {
            JsonObject joPuesto = o.getAsJsonObject();
            if (joPuesto.get("Name").getAsString().toUpperCase().equalsIgnoreCase(name)) {

                // Tasks load only when no checklist is in progress, or when the stored puesto
                // (its id, written last below and sent with each answer) is the current selection.
                // Otherwise the user is warned and nothing is requested.
                if (SpUtil.getInstance().getString("checklist_id_en_curso").isEmpty() || SpUtil.getInstance().getString("checklist_name_puesto").equalsIgnoreCase(joPuesto.get("Id").getAsString())) {
                    SpUtil.getInstance().putString("checklist_name_puesto", name);
                    SpUtil.getInstance().putString("checklist_name_puesto", joPuesto.get("Id").getAsString());
                    getTareas(joPuesto.get("Id").getAsString());
                } else {
                    dialogoChecklistEnCurso("Usted tiene un checklist en Curso. Para continuar debe finalizarlo y luego Actualizar para habilitar Región/Zona/Sede y Puestos");
                    // The return ends the loop, so later puestos with the same name are not
                    // checked after the warning.
                    return;
                }
            }
        }
    }

    public void getTareas(String id) {
        txtMessage.setVisibility(View.GONE);
        dialog.show();
        ChecklistResponse checklistResponse = new ChecklistResponse();
        // Uses the object listener variant, because this response is an object whose Data array
        // holds the tasks.
        checklistResponse.setOnDataListenerX(new ChecklistResponse.DataInterfaceChecklistX() {
            @Override
            public void responseData(JsonObject jo) {
                dialog.dismiss();
                // If the Data field is missing, get returns null and getAsJsonArray throws.
                if (jo.get("Data").getAsJsonArray().size() == 0) {
                    messageText("No se encontró checklist para este puesto");
                } else {
                    // Only the Data array is stored. cargandoTask parses it from this key, and
                    // onStart reuses it later without a request.
                    SpUtil.getInstance().putString("checklist_tareas", String.valueOf(jo.get("Data").getAsJsonArray()));
                    cargandoTask();
                }
            }

            @Override
            public void responseFailed(String responseFailure) {
                messageText(responseFailure);
                dialog.dismiss();
            }

            @Override
            public void responseNetwork(String responseFailure) {
                messageText(responseFailure);
                dialog.dismiss();
            }
        });
        checklistResponse.getTareas(id);
    }

    /**
     * Rebuilds the list from stored JSON instead of a response, which lets onStart use it too. It
     * always returns true.
     */
    public boolean cargandoTask() {
        txtMessage.setVisibility(View.GONE);
        String lista = SpUtil.getInstance().getString("checklist_tareas");
        Gson gson = new Gson();
        List<Checklist> userList = gson.fromJson(lista, new TypeToken<List<Checklist>>() {}.getType());
        // If the stored text parses to null, addAll throws NullPointerException, which is caught
        // and reported. The list was cleared first, so the size check below then shows the same
        // message and an empty adapter is set.
        try {
            checlistList.clear();
            checlistList.addAll(userList);
        } catch (NullPointerException e) {
            messageText("No se encontró tareas");
        }
        if (checlistList.size() == 0) {
            messageText("No se encontró tareas");
        }
        // Each call sets a new adapter over the same list, with this activity as its click
        // listener.
        checlistAdapter = new ChecklistAdapter(this, checlistList, this);
        recyclerView.setAdapter(checlistAdapter);
        checlistAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onClicked(int position) {
        Checklist item = checlistList.get(position);
        // A checklist may be opened when none is in progress or when the tapped one is the one in
        // progress; its id and name travel as the extras id and name.
        if (SpUtil.getInstance().getString("checklist_id_en_curso").isEmpty() || SpUtil.getInstance().getString("checklist_id_en_curso").equalsIgnoreCase(item.getCheckListId())) {
            Intent intent = new Intent(this, ChecklistTaskActivity.class);
            intent.putExtra("id", item.getCheckListId());
            intent.putExtra("name", item.getName());
            startActivity(intent);
        } else {
            dialogoChecklistEnCurso("Usted tiene un checklist en Curso. Para continuar debe finalizarlo");
        }
    }

    public void messageText(String mensaje) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(mensaje);
    }

    /**
     * Builds a non-cancelable warning popup. Its Ir a ver button opens the in-progress checklist
     * using the stored id and name, and Cerrar only closes the popup.
     */
    public void dialogoChecklistEnCurso(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.popup_checklist_open, null);
        dialogBuilder.setCancelable(false);
        CustomTextView mTxtPopUpTitle = dialogView.findViewById(R.id.txtPopUpTitle);
        CustomTextView mTxtPopUpMsg = dialogView.findViewById(R.id.txtPopUpMsg);
        CustomTextView mBtnPopUpAceptar = dialogView.findViewById(R.id.btnPopUpAceptar);
        CustomTextView mBtnPopUpCancelar = dialogView.findViewById(R.id.btnPopUpCancelar);
        mTxtPopUpTitle.setText("Advertencia");
        mTxtPopUpMsg.setText(message);
        mBtnPopUpAceptar.setText("Ir a ver");
        mBtnPopUpCancelar.setText("Cerrar");
        dialogBuilder.setView(dialogView);
        // This local dialog shadows the loading-dialog field, so the listeners below dismiss only
        // this popup.
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        try {
            mBtnPopUpAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(ChecklistActivity.this, ChecklistTaskActivity.class);
                    // These extras use the same keys as onClicked, so ChecklistTaskActivity gets
                    // the same input on either path.
                    intent.putExtra("id", SpUtil.getInstance().getString("checklist_id_en_curso"));
                    intent.putExtra("name", SpUtil.getInstance().getString("checklist_name_en_curso"));
                    startActivity(intent);
                }
            });

            mBtnPopUpCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
