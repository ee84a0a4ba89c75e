/*
 * Lists documents cached as JSON under "document_list" in SpUtil and keeps their PDFs in the
 * external files folder "doc" so AssetOnSDActivity can open them. On start, cargandoLista shows
 * the cached list; the update item calls getDocumentos, which asks DocumentResponse for the list,
 * wipes the "doc" folder and enqueues a DownloadManager request for each missing
 * "<DocumentationId>.pdf". Each queued id goes into list, and the onComplete receiver, registered
 * in initData and unregistered in onDestroy, removes finished ids and reloads the list once none
 * remain. Tapping an item opens the PDF only if its file exists.
 */
package com.jalravia.security.ui.activities.documents;

import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalravia.security.R;
import com.jalravia.security.api.responses.DocumentResponse;
import com.jalravia.security.base.BaseActivity;
import com.jalravia.security.customfonts.CustomTextView;
import com.jalravia.security.model.Document;
import com.jalravia.security.ui.adapters.DocumentAdapter;
import com.jalravia.security.utils.SpUtil;
import com.jalravia.security.utils.ToastUtil;
import com.jalravia.security.widget.IOSDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentsActivity extends BaseActivity implements DocumentAdapter.MessageAdapterListener {
    private RecyclerView recyclerView;
    private CustomTextView txtMessage;
    private CustomTextView toolbar_title;
    private Toolbar toolbar;
    private SearchView searchView;
    private List<Document> documentList;
    private DocumentAdapter documentAdapter;
    private IOSDialog updateDialog;
    private IOSDialog downloadDialog;
    private DownloadManager downloadManager;
    /**
     * Id of the most recently enqueued download; every id is also appended to list.
     */
    private long refid;
    /**
     * DownloadManager ids still pending; onComplete drains it and treats empty as all done.
     */
    ArrayList<Long> list = new ArrayList<>();
    @Override
    protected void initViews(Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.toolbar_st);
        toolbar_title = (CustomTextView) findViewById(R.id.toolbar_title);
        txtMessage = (CustomTextView) findViewById(R.id.txtMessage);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        toolbar_title.setText("Documentos");
        txtMessage.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Completion broadcasts from DownloadManager reach onComplete only while this registration
        // lasts; onDestroy removes it.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // cargandoLista clears and refills this same instance, and onClicked indexes into it by
        // position.
        documentList = new ArrayList<>();
    }

    @Override
    protected void initAction() {
        updateDialog = new IOSDialog.Builder(DocumentsActivity.this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("actualizando")
                .setCancelable(false)
                .build();
        downloadDialog = new IOSDialog.Builder(DocumentsActivity.this)
                .setTitleColorRes(R.color.gray)
                .setMessageContent("descargando..")
                .setCancelable(false)
                .build();
        // Called on the UI thread, runOnUiThread runs the action at once; cargandoLista changes
        // views, so it must run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cargandoLista();
            }
        });
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchitem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchitem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // Every keystroke and every submit both pass the text to the current adapter's filter;
        // returning false lets the SearchView keep its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                documentAdapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                documentAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_update) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getDocumentos();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void getDocumentos() {
        txtMessage.setVisibility(View.GONE);
        updateDialog.show();
        DocumentResponse documentResponse = new DocumentResponse();
        documentResponse.setOnDataListener(new DocumentResponse.DataInterface() {
            @Override
            public void responseData(JsonObject jsonObject) {
                updateDialog.dismiss();
                // An empty Data array only shows the message: the folder and the shown list are
                // left as they were.
                if (jsonObject.get("Data").getAsJsonArray().size() == 0) {
                    messageText("No se encontraron documentos");
                    return;
                }
                // Wiping the folder first makes every document in the response count as missing,
                // so descargarPdf queues a fresh download for all of them.
                DocumentsActivity.recursiveDeletePdf(getExternalFilesDir("doc"));
                descargarPdf(jsonObject.get("Data").getAsJsonArray());
            }

            @Override
            public void responseFailed(String typeErrorr) {
                messageText(typeErrorr);
                updateDialog.dismiss();
            }

            @Override
            public void responseNetwork(String typeNetwork) {
                messageText(typeNetwork);
                updateDialog.dismiss();
            }
        });
        documentResponse.getList(false, DocumentsActivity.this);
    }

    /**
     * Each element of the array must be an object with string DocumentationId and Url. A missing
     * file is downloaded from Url to exactly "<DocumentationId>.pdf" in "doc" over Wi-Fi or mobile
     * data, never while roaming, and is shown in the system Downloads list. The method always
     * returns true.
     */
    public boolean descargarPdf(JsonArray jsonArray) {
        downloadDialog.show();
        // getExternalFilesDir creates the directory if needed, so the folder getDocumentos just
        // deleted exists again before requests target it.
        File pdfFolder = getExternalFilesDir("doc");
        for (JsonElement jsonElement : jsonArray) {
            JsonObject documento = jsonElement.getAsJsonObject();
            // DocumentationId "17" maps to doc/17.pdf, the name onClicked and AssetOnSDActivity
            // look for.
            File file = new File(pdfFolder, documento.get("DocumentationId").getAsString() + ".pdf");
            if (!file.exists()) {
                Uri url = Uri.parse(documento.get("Url").getAsString());
                DownloadManager.Request request = new DownloadManager.Request(url);
                request.setDestinationInExternalFilesDir(DocumentsActivity.this, "doc", documento.get("DocumentationId").getAsString() + ".pdf");
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                request.setVisibleInDownloadsUi(true);
                refid = downloadManager.enqueue(request);
                Log.e("OUTNM", "" + refid);
                list.add(refid);
            }
        }
        return true;
    }

    // Reloads the list once every queued download has finished
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Without the extra the id is -1, which matches no queued entry, so list stays
            // unchanged.
            long downloadid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.e("IN", "" + downloadid);
            // downloadid is a primitive long, so it boxes to Long and remove(Object) deletes by
            // value rather than treating it as an index.
            list.remove(downloadid);
            // With ids 5, 6 and 7 queued, finishing 5 and 6 leaves [7], and the reload, dialog
            // dismissal and toast happen only after 7 completes.
            if (list.isEmpty()) {
                Log.e("INSIDE", "" + downloadid);
                cargandoLista();
                downloadDialog.dismiss();
                ToastUtil.showToast("Descarga completa");
            }

        }
    };

    /**
     * Rebuilds the visible list from the cached "document_list" JSON and always returns true.
     */
    public boolean cargandoLista() {
        txtMessage.setVisibility(View.GONE);
        String documentJson = SpUtil.getInstance().getString("document_list");
        List<Document> documentArrayList = new Gson().fromJson(documentJson, new TypeToken<List<Document>>() {
        }.getType());
        try {
            documentList.clear();
            // If the stored JSON parses to null, addAll throws NullPointerException, which is
            // caught to show the empty message; the list has already been cleared by then.
            documentList.addAll(documentArrayList);
        } catch (NullPointerException e) {
            messageText("No se encontraron documentos");
        }
        // This also covers a stored empty array such as "[]"; after a caught exception the same
        // message is simply set again.
        if (documentList.size() == 0) {
            messageText("No se encontraron documentos");
        }

        // A new adapter is made on every reload, and the search listener always uses whichever
        // adapter this field holds at the time.
        documentAdapter = new DocumentAdapter(DocumentsActivity.this, documentList, this);
        recyclerView.setAdapter(documentAdapter);
        documentAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onClicked(int position) {
        Document document = documentList.get(position);

        File pdfFolder = getExternalFilesDir("doc");
        File file = new File(pdfFolder, document.getDocumentationId() + ".pdf");
        // The list can name documents whose PDFs are not on disk yet, so the user is told to run
        // an update instead of being sent to an empty viewer.
        if (!file.exists()) {
            ToastUtil.showToast("No se encontró el documento. Por favor actualiza");
        } else {
            Intent detailActivity = new Intent(DocumentsActivity.this, AssetOnSDActivity.class);
            // Uses the same "Id" key that AssetOnSDActivity reads in initViews.
            detailActivity.putExtra("Id", document.getDocumentationId());
            startActivity(detailActivity);
        }
    }

    public void messageText(String message) {
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_documents;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call made in initData.
        unregisterReceiver(onComplete);
    }

    /**
     * Deletes depth first: children go before their directory, because a directory is removed only
     * once it is empty. Returns false only when the path does not exist, and the result of each
     * delete is ignored.
     */
    public static boolean recursiveDeletePdf(File file) {
        if (!file.exists()) return false;
        if (file.isDirectory()) {
            for (File child : file.listFiles())
                DocumentsActivity.recursiveDeletePdf(child);
        }
        file.delete();
        System.out.println("Deleted file/folder: " + file.getAbsolutePath());
        return true;
    }
}
