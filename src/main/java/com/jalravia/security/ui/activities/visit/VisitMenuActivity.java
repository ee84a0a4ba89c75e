/*
 * initData reads the stored visit JSON to show its site. A camera photo is compressed on a single
 * background thread and its path kept under "visit_url_photo". enviarComentario checks the
 * comment, sends it with createObservation and resets the form on success. finalizarVisita calls
 * finish on a VisitResponse and, on success, clears the visit's preferences and closes the screen.
 * Each action hides txtMessage first, and messageText shows any error.
 */
package com.jalravia.security.ui.activities.visit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.VisitResponse;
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Menu of the visit in progress ("is_visit_info", the reply of Visit/Create): comments with an
 * optional photo ("visit_url_photo") and the finish of the visit, after which the visit is no
 * longer active.
 */
public class VisitMenuActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Checked in onActivityResult to recognise this screen's camera result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    private Toolbar toolbar;
    private CustomTextView toolbar_title, txtSite, txtMessage;
    private EditText edtComment;
    private ImageView imgFoto;
    private LinearLayout lyEnviar, lyFinalizar;
    private IOSDialog sendingDialog, finishDialog;
    /**
     * Single thread, so photo compressions run one at a time. It is shut down in onDestroy.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(1);

    @Override
    public int getLayoutId() {
        return R.layout.activity_visit_menu;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = findViewById(R.id.toolbar_title);
        txtSite = findViewById(R.id.txtSite);
        txtMessage = findViewById(R.id.txtMessage);
        edtComment = findViewById(R.id.edtComment);
        imgFoto = findViewById(R.id.imgFoto);
        lyEnviar = findViewById(R.id.lyEnviar);
        lyFinalizar = findViewById(R.id.lyFinalizar);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Visita");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtMessage.setVisibility(View.GONE);

        sendingDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("enviando").setCancelable(false).build();
        // Not cancelable: it stays until a finish callback dismisses it.
        finishDialog = new IOSDialog.Builder(this).setTitleColorRes(R.color.gray).setMessageContent("finalizando visita").setCancelable(false).build();

        // "is_visit_info" must hold a JSON object with a Site string. Anything else makes
        // getAsJsonObject or get("Site") fail while the screen is opening.
        JsonObject visit = new JsonParser().parse(SpUtil.getInstance().getString("is_visit_info")).getAsJsonObject();
        txtSite.setText(visit.get("Site").getAsString());
    }

    @Override
    protected void initAction() {
        imgFoto.setOnClickListener(this);
        lyEnviar.setOnClickListener(this);
        lyFinalizar.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.imgFoto) {
            lanzarCamara();
        } else if (v.getId() == R.id.lyEnviar) {
            enviarComentario();
        } else if (v.getId() == R.id.lyFinalizar) {
            finalizarVisita();
        }
    }

    public void enviarComentario() {
        txtMessage.setVisibility(View.GONE);
        String comment = edtComment.getText().toString().trim();
        // The comment is required and the photo is optional.
        if (comment.isEmpty()) {
            messageText("Ingrese un comentario");
            return;
        }
        // Shown only after validation, so the early return never leaves it open.
        sendingDialog.show();
        VisitResponse visitResponse = new VisitResponse();
        visitResponse.setOnDataListenerX(new VisitResponse.DataInterfaceAttendanceX() {
            @Override
            public void responseData(JsonObject jsonObject) {
                sendingDialog.dismiss();
                // The stored photo and the preview are reset, so the next comment starts without
                // this photo.
                SpUtil.getInstance().remove("visit_url_photo");
                edtComment.setText("");
                imgFoto.setImageResource(android.R.drawable.ic_menu_camera);
                ToastUtil.showToast("Comentario enviado");
            }

            @Override
            public void responseFailed(String response) {
                sendingDialog.dismiss();
                // The comment and photo are kept so the user can send again.
                messageText(response);
            }

            @Override
            public void responseNetwork(String response) {
                sendingDialog.dismiss();
                messageText(response);
            }
        });
        visitResponse.createObservation(comment);
    }

    public void finalizarVisita() {
        txtMessage.setVisibility(View.GONE);
        finishDialog.show();
        VisitResponse visitResponse = new VisitResponse();
        // finish() reports an HTTP error to both listeners, so both are set.
        visitResponse.setOnDataListener(new VisitResponse.DataInterfaceAttendance() {
            @Override
            public void responseData(JsonArray jsonArray) {
            }

            @Override
            public void responseFailed(String response) {
                Log.e("VISITA FIN ", response);
            }

            @Override
            public void responseNetwork(String response) {
                Log.e("VISITA FIN ", response);
            }
        });
        visitResponse.setOnDataListenerX(new VisitResponse.DataInterfaceAttendanceX() {
            @Override
            public void responseData(JsonObject jsonObject) {
                finishDialog.dismiss();
                // The active flag, the stored visit and its photo are cleared before the screen
                // closes.
                SpUtil.getInstance().putBoolean("is_visit_active", false);
                SpUtil.getInstance().remove("is_visit_info");
                SpUtil.getInstance().remove("visit_url_photo");
                ToastUtil.showToast("Visita finalizada");
                finish();
            }

            @Override
            public void responseFailed(String response) {
                finishDialog.dismiss();
                // The visit stays active and stored, so the user can try to finish it again.
                messageText(response);
            }

            @Override
            public void responseNetwork(String response) {
                finishDialog.dismiss();
                messageText(response);
            }
        });
        visitResponse.finish();
    }

    private void lanzarCamara() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app the tap does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                File photoFile = PhotoStUtils.createImageFile();
                Uri photoURI = FileProvider.getUriForFile(this, "com.jalravia.security.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            } catch (IOException ex) {
                Log.e("PHOTO", ex.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves any earlier photo stored.
        if (resultCode == RESULT_OK && requestCode == REQUEST_TAKE_PHOTO) {
            // createImageFile stored the camera file's path under "user_url_photo_temp".
            ImageCompressTask imageCompressTask = new ImageCompressTask(this,
                    SpUtil.getInstance().getString("user_url_photo_temp"), iImageCompressTaskListener);
            mExecutorService.execute(imageCompressTask);
        }
    }

    /**
     * Created when the activity is built, but imgFoto is only read when compression completes,
     * after initViews has run.
     */
    private IImageCompressTaskListener iImageCompressTaskListener = new IImageCompressTaskListener() {
        @Override
        public void onComplete(List<File> compressed) {
            // Only the first compressed file is used.
            File destination = compressed.get(0);
            SpUtil.getInstance().putString("visit_url_photo", destination.getPath());
            Glide.with(VisitMenuActivity.this).load(destination.getPath()).into(imgFoto);
        }

        @Override
        public void onError(Throwable error) {
            Log.wtf("ImageCompressor", "Error occurred", error);
            // Any photo stored earlier stays under "visit_url_photo".
            messageText("No se pudo procesar la foto");
        }
    };

    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued compressions finish, and no new ones are accepted.
        mExecutorService.shutdown();
    }
}
