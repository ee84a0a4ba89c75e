/*
 * Checks the documents screen as a guard: the list starts empty, and an update queues one download
 * per PDF in Robolectric's DownloadManager shadow. That shadow only records requests, so the
 * download helper does the device's part: it copies each file from the request's URI to its
 * destination and broadcasts the completion. Once both are done, the list shows both titles and a
 * toast reports completion. A downloaded row opens AssetOnSDActivity with the document's Id. The
 * same viewer comes from the static open helper. A row whose file was deleted shows a toast
 * instead, and a timed-out update writes the error into txtMessage.
 */
package com.jalravia.security.ui.activities.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The documents listed, their PDFs downloaded and opened. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest {

    /**
     * Document ids; each PDF is stored as "<id>.pdf" in the app's external "doc" folder, as the
     * file checks below show.
     */
    private static final String REGLAMENTO = "9a62e54f-fa09-53b6-b0f5-b191779c336c";
    private static final String EMERGENCIAS = "b947dc82-0d94-53cb-9de6-8fa4fc614bf0";

    @Test
    public void updateDownloadsThePdfsAndADownloadedOneOpens() throws IOException {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        DocumentsActivity documents = (DocumentsActivity) TestSupport.tile(profile, R.id.recyclerview, "Documentos");
        // Before any update nothing is stored, so the screen shows its empty message.
        assertTrue(TestSupport.texts(documents).contains("No se encontraron documentos"));

        documents.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) documents.getSystemService(Context.DOWNLOAD_SERVICE));
        // Nothing downloads by itself; the wait only ensures both requests are queued before the
        // loop answers them.
        TestSupport.waitFor(() -> downloads.getRequestCount() == 2);
        File folder = documents.getExternalFilesDir("doc");
        // The loop relies on the two queued requests having ids 0 and 1.
        for (long id = 0; id < 2; id++) {
            download(downloads, id);
        }
        // Rows appear only after the completion broadcasts, so titles are read once both files
        // exist.
        TestSupport.waitFor(() -> names(documents).size() == 2);
        assertEquals(Arrays.asList("Reglamento interno de seguridad", "Procedimiento ante emergencias"), names(documents));
        assertEquals("Descarga completa", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, REGLAMENTO + ".pdf").isFile());

        RecyclerView list = documents.findViewById(R.id.recyclerview);
        // Row 0 is the rules document, so the viewer must receive REGLAMENTO as its "Id" extra.
        list.getChildAt(0).findViewById(R.id.vDocumentRoot).performClick();
        Activity pdf = TestSupport.next(documents);
        assertTrue(pdf instanceof AssetOnSDActivity);
        assertEquals(REGLAMENTO, pdf.getIntent().getStringExtra("Id"));
        // The viewer rendered the stored one-page PDF, so the downloaded file is readable.
        assertTrue(TestSupport.texts(pdf).contains("Página 1 de 1"));
        AssetOnSDActivity.open(documents, REGLAMENTO);
        assertTrue(TestSupport.texts(TestSupport.next(documents)).contains("Página 1 de 1"));

        // delete returns true only if the file existed, which also proves the second download
        // landed.
        assertTrue(new File(folder, EMERGENCIAS + ".pdf").delete());
        list.getChildAt(1).findViewById(R.id.vDocumentRoot).performClick();
        // The row stays listed after its file is gone, and tapping it shows this toast rather than
        // opening the viewer.
        assertEquals("No se encontró el documento. Por favor actualiza", ShadowToast.getTextOfLatestToast());

        // An update that times out without a message shows the error.
        TestSupport.network(new SocketTimeoutException());
        try {
            documents.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
            TextView message = documents.findViewById(R.id.txtMessage);
            TestSupport.waitFor(() -> "java.net.SocketTimeoutException".contentEquals(message.getText()));
        } finally {
            TestSupport.network(true);
        }
    }

    /**
     * Answers one queued download as the device does: the file at the place the request names,
     * then the completion broadcast with its id.
     */
    private static void download(ShadowDownloadManager downloads, long id) throws IOException {
        DownloadManager.Request request = downloads.getRequest(id);
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        // The request's URI points at the test backend, so an HTTP fetch yields the real PDF
        // bytes.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The destination is the path the screen chose, so the file lands where the screen
            // later looks for it.
            Files.copy(in, new File(shadow.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
        }
        // The completion broadcast carries the same id, which lets the screen match it to its
        // request.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestSupport.waitFor(() -> true);
    }

    /**
     * Titles come from laid-out children only, so callers wait for the expected count first.
     */
    private static List<String> names(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        return out;
    }
}
