/*
 * initData builds two blocking dialogs and fills the spinners through cargarCombos, which can
 * start one server refresh of both lists. A tap on a photo slot opens the camera, and
 * onActivityResult compresses the shot on a single background thread. PhotoListener then stores
 * the path and shows a preview. enviar checks the selections and the comment, then sends the ids
 * matching the spinner positions. tipoIds and areaIds stay parallel to the spinner entries,
 * pendingCombos counts outstanding fetches and isUpdated stops repeated refreshes.
 */
package com.jalravia.security.ui.activities.novelty;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.NoveltyResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.utils.PhotoStUtils;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.utils.photox.core.ImageCompressTask;
import com.jalravia.security.utils.photox.listener.IImageCompressTaskListener;
import com.jalravia.security.widget.IOSDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates a novelty: a type and an area (from the lists cached at login under "novelty_combos"
 * and "novelty_combos_areas", elements {Id, Name}), a comment and up to two photos. The
 * compressed photo paths go to "novelty_url_photo" and "novelty_url_photo_2", where
 * NoveltyResponse.createNovedad reads them. Without network NoveltyResponse queues the novelty.
 */
public class NoveltyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes also pick the photo slot: 1 goes to "novelty_url_photo" and imgFoto1, 2 to
     * "novelty_url_photo_2" and imgFoto2.
     */
    static final int REQUEST_TAKE_PHOTO_1 = 1;
    static final int REQUEST_TAKE_PHOTO_2 = 2;

    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtMessage;
    private Spinner spinnerTipo, spinnerArea;
    private EditText edtComment;
    private ImageView imgFoto1, imgFoto2;
    private LinearLayout lyEnviar;
    private IOSDialog loadingDialog, sendingDialog;
    /**
     * Entry i holds the Id of spinner position i. llenarSpinner refills it on every call, and
     * enviar maps the selected position back to a server id through it.
     */
    private final List<String> tipoIds = new ArrayList<>();
    private final List<String> areaIds = new ArrayList<>();
    /** The cached lists are fetched from the server at most once per screen. */
    private boolean isUpdated = false;
    /**
     * Fetches still unanswered. actualizarCombos sets it to 2, and each reply of any kind lowers
     * it by one.
     */
    private int pendingCombos;
    /**
     * A single thread runs compressions one after another, so two quick photos never compress at
     * the same time.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(1);

    @Override
    public int getLayoutId() {
        return R.layout.activity_novelty;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtMessage = findViewById(R.id.txtMessage);
        spinnerTipo = findViewById(R.id.spinnerTipo);
        spinnerArea = findViewById(R.id.spinnerArea);
        edtComment = findViewById(R.id.edtComment);
        imgFoto1 = findViewById(R.id.imgFoto1);
        imgFoto2 = findViewById(R.id.imgFoto2);
        lyEnviar = findViewById(R.id.lyEnviar);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Novedad");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtMessage.setVisibility(View.GONE);

        // Not cancelable, so the user cannot dismiss it while a request is pending. Only the
        // response callbacks close these dialogs.
        loadingDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("obteniendo datos").setCancelable(false).build();
        sendingDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("enviando").setCancelable(false).build();

        cargarCombos();
    }

    @Override
    protected void initAction() {
        imgFoto1.setOnClickListener(this);
        imgFoto2.setOnClickListener(this);
        lyEnviar.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.imgFoto1) {
            lanzarCamara(REQUEST_TAKE_PHOTO_1);
        } else if (v.getId() == R.id.imgFoto2) {
            lanzarCamara(REQUEST_TAKE_PHOTO_2);
        } else if (v.getId() == R.id.lyEnviar) {
            enviar();
        }
    }

    /**
     * Fills both spinners from the cache. When either list is missing or empty, both are fetched
     * once from the server and the spinners are filled again.
     */
    public void cargarCombos() {
        boolean tipos = llenarSpinner(spinnerTipo, "novelty_combos", tipoIds);
        boolean areas = llenarSpinner(spinnerArea, "novelty_combos_areas", areaIds);
        // Example: if both caches hold entries, the message is hidden. On the first miss isUpdated
        // turns true and a fetch starts, and comboRecibido calls this method again. If a list is
        // still empty then, the message is shown instead of fetching forever.
        if (tipos && areas) {
            txtMessage.setVisibility(View.GONE);
        } else if (!isUpdated) {
            isUpdated = true;
            actualizarCombos();
        } else {
            messageText("No se encontraron tipos o áreas de novedad");
        }
    }

    private boolean llenarSpinner(Spinner spinner, String key, List<String> ids) {
        List<String> names = new ArrayList<>();
        // Cleared before the refill so a second call after a refresh does not append duplicates
        // and shift positions.
        ids.clear();
        JsonElement cached = new JsonParser().parse(SpUtil.getInstance().getString(key));
        // Any cached value that is not a JSON array leaves both lists empty, so the spinner is
        // cleared and false is returned.
        if (cached.isJsonArray()) {
            for (JsonElement element : cached.getAsJsonArray()) {
                JsonObject jsonObject = element.getAsJsonObject();
                // Each element must be an object with Id and Name. ids and names grow in step, so
                // spinner position i maps to ids.get(i).
                ids.add(jsonObject.get("Id").getAsString());
                names.add(jsonObject.get("Name").getAsString());
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.row_spinner, names);
        adapter.setDropDownViewResource(R.layout.row_spinners_dropdown);
        spinner.setAdapter(adapter);
        // True only when at least one entry was loaded.
        return !ids.isEmpty();
    }

    public void actualizarCombos() {
        loadingDialog.show();
        // Set before either request starts so every reply finds the right count. Both requests
        // share the listener below, and the reply payload is not used: cargarCombos re-reads the
        // cache.
        pendingCombos = 2;
        NoveltyResponse.DataInterfaceAttendance listener = new NoveltyResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonArray json) {
                comboRecibido();
            }

            @Override
            public void responseFailed(String message) {
                comboRecibido();
                // The server message is written after comboRecibido, so when this is the last
                // reply it replaces whatever cargarCombos just showed.
                messageText(message);
            }

            @Override
            public void responseNetwork(String be) {
                comboRecibido();
                messageText(be);
            }
        };
        NoveltyResponse categorias = new NoveltyResponse();
        categorias.setOnDataListener(listener);
        categorias.getCategory(false);
        NoveltyResponse areas = new NoveltyResponse();
        areas.setOnDataListener(listener);
        areas.getAreas(false);
    }

    private void comboRecibido() {
        pendingCombos--;
        // Example: the categories reply takes the count from 2 to 1 and nothing happens. The areas
        // reply takes it to 0, which closes the dialog and refills the spinners.
        if (pendingCombos == 0) {
            loadingDialog.dismiss();
            cargarCombos();
        }
    }

    public void enviar() {
        txtMessage.setVisibility(View.GONE);
        // getSelectedItemPosition gives AdapterView.INVALID_POSITION (-1) when a spinner has no
        // entries, which is why the check below tests for values under zero.
        int tipo = spinnerTipo.getSelectedItemPosition();
        int area = spinnerArea.getSelectedItemPosition();
        String comment = edtComment.getText().toString().trim();
        if (tipo < 0 || area < 0) {
            messageText("Seleccione el tipo y el área de la novedad");
            return;
        }
        if (comment.isEmpty()) {
            messageText("Ingrese un comentario");
            return;
        }

        // Shown only after validation passes, so an early return never leaves it open.
        sendingDialog.show();
        NoveltyResponse noveltyResponse = new NoveltyResponse();
        noveltyResponse.setOnDataListenerX(new NoveltyResponse.DataInterfaceAttendanceX() {
            @Override
            public void responseData(JsonObject json) {
                sendingDialog.dismiss();
                // Photo keys are cleared so the next novelty does not pick up these photos.
                limpiarFotos();
                ToastUtil.showToast("Novedad registrada");
                finish();
            }

            @Override
            public void responseFailed(String message) {
                sendingDialog.dismiss();
                messageText(message);
            }

            @Override
            public void responseNetwork(String be) {
                // NoveltyResponse has queued the novelty (with its photo paths) to be sent later.
                sendingDialog.dismiss();
                // Keys are cleared as on success, so a later novelty starts without photos.
                limpiarFotos();
                ToastUtil.showToast("Sin conexión: la novedad se enviará luego");
                finish();
            }
        });
        // tipo and area index the id lists that were filled in step with the spinners.
        noveltyResponse.createNovedad(tipoIds.get(tipo), areaIds.get(area), comment, false);
    }

    private void limpiarFotos() {
        SpUtil.getInstance().remove("novelty_url_photo");
        SpUtil.getInstance().remove("novelty_url_photo_2");
    }

    private void lanzarCamara(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app can take the intent, the tap does nothing and no message is shown.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                File photoFile = PhotoStUtils.createImageFile();
                // The authority string must match a FileProvider declared for this app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, "com.jalravia.security.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // requestCode comes back in onActivityResult and tells which slot the photo
                // belongs to.
                startActivityForResult(takePictureIntent, requestCode);
            } catch (IOException ex) {
                Log.e("PHOTO", ex.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture fails the RESULT_OK check and leaves the slot's earlier photo in
        // place.
        if (resultCode == RESULT_OK && (requestCode == REQUEST_TAKE_PHOTO_1 || requestCode == REQUEST_TAKE_PHOTO_2)) {
            // createImageFile stored the camera file's path under "user_url_photo_temp".
            ImageCompressTask imageCompressTask = new ImageCompressTask(this,
                    SpUtil.getInstance().getString("user_url_photo_temp"),
                    new PhotoListener(requestCode == REQUEST_TAKE_PHOTO_1 ? "novelty_url_photo" : "novelty_url_photo_2",
                            requestCode == REQUEST_TAKE_PHOTO_1 ? imgFoto1 : imgFoto2));
            // Compression runs off the main thread so large camera files do not freeze the screen.
            mExecutorService.execute(imageCompressTask);
        }
    }

    /**
     * Binds one slot's preference key to its preview view, so one class serves both photos.
     */
    private class PhotoListener implements IImageCompressTaskListener {
        private final String key;
        private final ImageView target;

        PhotoListener(String key, ImageView target) {
            this.key = key;
            this.target = target;
        }

        @Override
        public void onComplete(List<File> compressed) {
            // Only the first compressed file is kept.
            File destination = compressed.get(0);
            SpUtil.getInstance().putString(key, destination.getPath());
            Glide.with(NoveltyActivity.this).load(destination.getPath()).into(target);
        }

        @Override
        public void onError(Throwable error) {
            Log.wtf("ImageCompressor", "Error occurred", error);
            // The slot keeps whatever path it stored before.
            messageText("No se pudo procesar la foto");
        }
    }

    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        // txtMessage is otherwise hidden. Each action hides it first, so only the latest error
        // stays visible.
        txtMessage.setText(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets a compression that is already queued finish but takes no new tasks.
        mExecutorService.shutdown();
    }
}
