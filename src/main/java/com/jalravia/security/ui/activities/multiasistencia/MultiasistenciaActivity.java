/*
 * Registers attendance for several people in turn. A typed credential is checked with a profile
 * request, then the camera is launched and the photo is compressed on a worker thread. Next an
 * attendance request is sent, and on success a local Attendances record is saved. Tapping a listed
 * record opens a bottom sheet that sends a finish request and deletes that record. Steps pass data
 * through SpUtil keys (credential, name, photo path) instead of arguments, so they run in order:
 * obtenerPerfil, lanzarCamara, onActivityResult, the compression listener, registrarAsistencia. A
 * Realm change listener on the attendance query rebuilds the list.
 */
package com.jalravia.security.ui.activities.multiasistencia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.AsistenciaResponse;
import com.jalravia.security.api.responses.ProfileResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Attendances;
import com.jalravia.security.db.entity.Photos;
import com.jalravia.security.ui.adapters.AttendancesAdapter;
import com.jalravia.security.utils.PhotoStUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.utils.photox.core.ImageCompressTask;
import com.jalravia.security.utils.photox.listener.IImageCompressTaskListener;
import com.jalravia.security.widget.IOSDialog;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiasistenciaActivity extends BaseActivity implements View.OnClickListener,AttendancesAdapter.MessageAdapterListener {

    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    static final int REQUEST_TAKE_PHOTO = 1;
    private ImageView btnFoto;
    /**
     * Single-thread pool, so compression tasks run one after another off the main thread; it is
     * shut down in onDestroy.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
    private ImageCompressTask imageCompressTask;
    /**
     * dialog0 covers the profile lookup; dialog1 covers both the attendance registration and the
     * exit request.
     */
    IOSDialog dialog0, dialog1;
    EditText edtCredencial;
    // RecyclerView
    private Realm realm;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AttendancesAdapter attendancesAdapter;
    private BottomSheetDialog dialogMsj;
    /**
     * Keeps the current live query so its listeners can be removed on the next reload and in
     * onDestroy.
     */
    private RealmResults<Attendances> attendancesResults;


    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Opened here, before initData uses the DAOs, and paired with RealmManager.close() in
        // onDestroy.
        RealmManager.open();
        toolbar = findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        btnFoto=findViewById(R.id.btnFoto);
        edtCredencial=findViewById(R.id.edtCredencial);
        recyclerView = findViewById(R.id.recyclerview);

    }

    @Override
    protected void initData() {
        toolbar_title.setText("Multiasistencia");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // recycler Attendances
        recyclerView = findViewById(R.id.my_attendance_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The first adapter gets its own async query; updateRecyclerView later swaps in a new
        // adapter for each change.
        attendancesAdapter = new AttendancesAdapter(MultiasistenciaActivity.this,realm, RealmManager.AttendancesDao().loadAllAsync(),this);
        recyclerView.setAdapter(attendancesAdapter);

    }

    @Override
    protected void initAction() {
        btnFoto.setOnClickListener(this);

        // Both dialogs are built once and reused; setCancelable(false) keeps the user from
        // dismissing them while a request is pending.
        dialog0 = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("validando")
                .setCancelable(false)
                .build();

        dialog1 = new IOSDialog.Builder(this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("registrando")
                .setCancelable(false)
                .build();

        // Realm async queries and their change listeners need a Looper thread, so the load is
        // posted to the UI thread.
        MultiasistenciaActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAttendanceListAsync();
            }
        });

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_multiasistencia;
    }

    @Override
    public void onClick(@NonNull View v) {

        if(v.getId()==R.id.btnFoto){

            // Only input longer than four characters is looked up; for example "12345" passes,
            // "1234" shows the invalid-credential toast and an empty field shows the empty-field
            // toast.
            if (edtCredencial.getText().length()>4){

                obtenerPerfil(edtCredencial.getText().toString());
            }else if (edtCredencial.getText().length()==0){

                ToastUtil.showToast("Campo vacío");
            }else{
                ToastUtil.showToast("Credencial no válido");
            }


        }
    }
    /**
     * Stores the credential before the request so registrarAsistencia can read it later. On
     * success the raw profile JSON and CompleteName are stored and the camera is opened. On either
     * failure callback only the dialog is dismissed, so no photo is taken.
     */
    public void obtenerPerfil(String credencial){
        SpUtil.getInstance().putString("multiasistencia_user_dni_temp", credencial);

        dialog0.show();

        ProfileResponse profileResponse = new ProfileResponse();
        profileResponse.setOnDataListener(new ProfileResponse.DataInterface() {
            @Override
            public void responseData(JsonObject response) {
                Log.e("MULTI - responseDate ", response.toString());
                SpUtil.getInstance().putString("multiasistencia_user_info_temp", response.toString());
                // getAsString() throws if CompleteName is missing or JSON null, which would leave
                // dialog0 showing and skip the camera.
                SpUtil.getInstance().putString("multiasistencia_user_name_temp", response.get("CompleteName").getAsString());
                dialog0.dismiss();
                lanzarCamara();
            }

            @Override
            public void responseFailed(String message) {
                Log.e("responseFailed ", message);
                dialog0.dismiss();
            }

            @Override
            public void responseNetwork(String message) {
                Log.e("responseNetwork ", message);
                dialog0.dismiss();
            }
        });

        profileResponse.responsePerfileApi(credencial);

    }
    /**
     * Does nothing if no camera app resolves the intent or the image file can't be created,
     * because the IOException is swallowed and photoFile stays null.
     */
    private void lanzarCamara() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Asegurarse de que existe actividad de camara para atender el intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Crear el archivo donde debería ir la foto
            File photoFile = null;
            try {
                photoFile = PhotoStUtils.createImageFile();
            } catch (IOException ex) {
            }

            // Continuar solo si el archivo fue creado con éxito
            if (photoFile != null) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.jalravia.security.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the camera writes the full image to this file, so the result
                // intent carries no bitmap and the photo is read from disk.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
    /**
     * Both a cancelled and a successful capture save a Photos record with the same fields. Only
     * RESULT_OK with REQUEST_TAKE_PHOTO starts compression. Any exception in that branch is logged
     * and ends the flow with no message to the user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        RealmManager.open();
        PhotoStUtils photoStUtils = new PhotoStUtils(this);
        if(resultCode == RESULT_CANCELED) {

            Photos photo = new Photos();
            // String.valueOf turns a null photo name into the text "null" instead of throwing.
            photo.setUrl(String.valueOf(photoStUtils.getPhotoName()));
            photo.setModule("Multiasistencia");
            photo.setName("Multiasistencia");
            Log.e("MULTIASISTENCIA PHOTO A",""+photo.toString());
            RealmManager.PhotoDao().save(photo);



        }

        if (resultCode == RESULT_OK) {
            try {

                Photos photo = new Photos();
                photo.setUrl(String.valueOf(photoStUtils.getPhotoName()));
                photo.setModule("Multiasistencia");
                photo.setName("Multiasistencia");
                Log.e("MULTIASISTENCIA PHOTO ",""+photo.toString());
                RealmManager.PhotoDao().save(photo);

                switch (requestCode) {
                    case REQUEST_TAKE_PHOTO:
                        // The input path is read from the key user_url_photo_temp. The compressed
                        // output path is written to multiasistencia_url_photo_temp in the listener
                        // below.
                        imageCompressTask =
                                new ImageCompressTask(this,
                                        SpUtil.getInstance().getString("user_url_photo_temp"),
                                        iImageCompressTaskListener);
                        mExecutorService.execute(imageCompressTask);
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ERROR ",""+e.toString());
            }
        }
    }
    /**
     * Links compression to registration: onComplete uses only the first file, so an empty list
     * would throw IndexOutOfBoundsException before registrarAsistencia runs.
     */
    private IImageCompressTaskListener iImageCompressTaskListener =
            new IImageCompressTaskListener() {
                @Override
                public void onComplete(List<File> compressed) {
                    File file = compressed.get(0);
                    Log.e("ImageCompressor",
                            "New photo size ==> " + file.length());

                    SpUtil.getInstance().putString("multiasistencia_url_photo_temp", file.getPath());
                    registrarAsistencia();
                }

                @Override
                public void onError(Throwable error) {
                    // On error nothing is registered and the user sees no message.
                    Log.wtf("ImageCompressor", "Error occurred", error);
                }
            };

    /**
     * shutdown() stops new tasks but lets a running one finish. Listeners are removed before
     * RealmManager.close() so no change callback reaches a closed Realm.
     */
    @Override
    protected void onDestroy() {
            super.onDestroy();
            mExecutorService.shutdown();
            mExecutorService = null;
            imageCompressTask = null;
            if (attendancesResults != null) attendancesResults.removeAllChangeListeners();
            RealmManager.close();

    }
    /**
     * On success this clears the credential field and fires fotoOnlyMultiasistencia with no
     * listener. It then saves an Attendances record built from the response Id, the stored name
     * and credential, and the company name. The list reload is scheduled one second later.
     */
    public void registrarAsistencia() {
        dialog1.show();
        AsistenciaResponse asistenciaResponse = new AsistenciaResponse();

        asistenciaResponse.setOnDataListener(new AsistenciaResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonObject response) {
                Log.e("responseDataMulti ", response.toString());
                SpUtil.getInstance().putString("multiasistencia_asistencia_info_temp", response.toString());

               edtCredencial.setText("");
               AsistenciaResponse twoApi=new AsistenciaResponse();

                twoApi.fotoOnlyMultiasistencia();

                // company_info must hold a JSON object with a Name field, or parsing or
                // getAsString() throws inside the callback before the record is saved.
                JsonObject company_info = new JsonParser().parse(SpUtil.getInstance().getString("company_info")).getAsJsonObject();

                Attendances attendance = new Attendances();
                attendance.setAttendanceId(response.get("Id").getAsString());
                attendance.setName(SpUtil.getInstance().getString("multiasistencia_user_name_temp"));
                attendance.setDni(SpUtil.getInstance().getString("multiasistencia_user_dni_temp"));
                attendance.setCompanyName(company_info.get("Name").getAsString());
                RealmManager.AttendancesDao().save(attendance);
               // The no-argument Handler binds to the calling thread's Looper. After 1000 ms it
               // reloads the list and dismisses dialog0 again, which the profile step had already
               // dismissed.
               new Handler().postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       MultiasistenciaActivity.this.runOnUiThread(() -> loadAttendanceListAsync());

                       dialog0.dismiss();
                   }
               }, 1000);



                dialog1.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                Log.e("responseFailed ", message);
                Toast.makeText(MultiasistenciaActivity.this, message,Toast.LENGTH_LONG).show();
                dialog1.dismiss();
            }

            @Override
            public void responseNetwork(String message) {

                // A network failure only closes the dialog, with no log or toast.
                dialog1.dismiss();
            }
        });

        asistenciaResponse.asistenciOnlyMulti();
    }

    //*************************Dialog Registrar salida********************************/
    @Override
    public void onClicked(Attendances attendances) {
        // Adapter callback; passes the display name for the sheet title and the server attendance
        // id for the finish request.
        showBottomSheetDialog(attendances.getName(),attendances.getAttendanceId());
    }
    public void showBottomSheetDialog(String nombre,String id) {

        // Inflated with a null parent, so the root's layout parameters are ignored; the sheet sets
        // its own size.
        View SheetDialogView = getLayoutInflater().inflate(R.layout.dialog_sheet_multiasistencia_salida, null);
        CustomTextView txtTitle = SheetDialogView.findViewById(R.id.txtTitle);
        txtTitle.setText(nombre);

        dialogMsj = new BottomSheetDialog(this);
        dialogMsj.setContentView(SheetDialogView);
        dialogMsj.show();
        TextView BtnContinuar = SheetDialogView.findViewById(R.id.BtnContinuar);
        BtnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registrarSalida(id);
                dialogMsj.dismiss();
            }
        });

    }
    /**
     * The local record is deleted on success and also on responseFailed. Only responseNetwork
     * keeps it so the exit can be retried. Deleting it fires the change listener, which rebuilds
     * the list.
     */
    public void registrarSalida(String id) {
        dialog1.show();

        AsistenciaResponse asistenciaResponse = new AsistenciaResponse();

        asistenciaResponse.setOnDataListener(new AsistenciaResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonObject response) {
                Log.e("responseData ", response.toString());
                RealmManager.AttendancesDao().removeFind(id);
                dialog1.dismiss();
            }

            @Override
            public void responseFailed(String message) {
                Log.e("responseFailed ", message);
               RealmManager.AttendancesDao().removeFind(id);

               dialog1.dismiss();
            }

            @Override
            public void responseNetwork(String message) {
                Log.e("responseNetwork ", message);
                dialog1.dismiss();
            }
        });

        asistenciaResponse.finishMultiattendance(id);
    }
    //*************************RECYCLERVIEW ********************************/
    final void loadAttendanceListAsync(){
        // Each call replaces the earlier query and its listener.
        if (attendancesResults != null) attendancesResults.removeAllChangeListeners();
        // Realm async results start out empty, so the JSON logged next may show no rows until the
        // query has loaded.
        RealmResults<Attendances> attendances=RealmManager.AttendancesDao().loadAllAsync();
        attendancesResults = attendances;
        Log.e("ASISTENCIAS ",""+attendances.asJSON());
        // Fires when the async query finishes and again on each Attendances change, such as a save
        // in registrarAsistencia or removeFind in registrarSalida.
        attendances.addChangeListener(new RealmChangeListener<RealmResults<Attendances>>() {
            @Override
            public void onChange(RealmResults<Attendances> attendances) {
                updateRecyclerView(attendances);
            }
        });



    }

    /**
     * Builds a new adapter on every change instead of notifying the old one. The null check skips
     * updates that arrive before initData has created the first adapter.
     */
    private void updateRecyclerView(RealmResults<Attendances> attendances) {

        if(attendancesAdapter!=null) {
            attendancesAdapter = new AttendancesAdapter(MultiasistenciaActivity.this, realm, attendances, this);
            recyclerView.setAdapter(attendancesAdapter);
            attendancesAdapter.notifyDataSetChanged();

        }
    }

}
