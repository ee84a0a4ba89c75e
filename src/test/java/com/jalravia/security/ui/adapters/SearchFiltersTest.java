package com.jalravia.security.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.widget.Filter;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalravia.security.TestSupport;
import com.jalravia.security.model.Communicate;
import com.jalravia.security.model.CommunicateChat;
import com.jalravia.security.model.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The toolbar searches of the messages, comments and documents lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersTest {

    @Test
    public void searchesMatchTheirFieldsIgnoringCaseAndATapGivesTheShownItem() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        int[] tapped = {-1};

        List<Communicate> communicates = new Gson().fromJson("[{CommunicateId:'c1',Name:'Cambio de turno'},"
                + "{CommunicateId:'c2',Name:'Capacitación de primeros auxilios'}]", new TypeToken<List<Communicate>>() {
        }.getType());
        CommunicateAdapter communicateAdapter = new CommunicateAdapter(parent.getContext(), communicates, p -> tapped[0] = p);
        filter(communicateAdapter, communicateAdapter.getFilter(), "AUXI", 1);
        CommunicateAdapter.MyViewHolder communicateRow = communicateAdapter.onCreateViewHolder(parent, 0);
        communicateAdapter.onBindViewHolder(communicateRow, 0);
        communicateRow.cardView.performClick();
        assertEquals(1, tapped[0]);
        filter(communicateAdapter, communicateAdapter.getFilter(), "", 2);

        List<Document> documents = new Gson().fromJson("[{DocumentationId:'d1',Name:'Reglamento interno',Company:'Vigilancia Andina'},"
                + "{DocumentationId:'d2',Name:'Procedimiento ante emergencias',Company:'Vigilancia Andina'}]", new TypeToken<List<Document>>() {
        }.getType());
        DocumentAdapter documentAdapter = new DocumentAdapter(parent.getContext(), documents, p -> tapped[0] = p);
        filter(documentAdapter, documentAdapter.getFilter(), "andina", 0);
        filter(documentAdapter, documentAdapter.getFilter(), "EMERG", 1);
        DocumentAdapter.MyViewHolder documentRow = documentAdapter.onCreateViewHolder(parent, 0);
        documentAdapter.onBindViewHolder(documentRow, 0);
        documentRow.cardView.performClick();
        assertEquals(1, tapped[0]);

        List<CommunicateChat> comments = new Gson().fromJson("[{UserName:'Central de Monitoreo',Description:'Recuerden firmar el relevo',UserImg:''},"
                + "{UserName:'Roberto Salazar',Description:'La capacitación es el viernes',UserImg:''}]", new TypeToken<List<CommunicateChat>>() {
        }.getType());
        CommunicateChatAdapter chatAdapter = new CommunicateChatAdapter(parent.getContext(), comments);
        filter(chatAdapter, chatAdapter.getFilter(), "roberto", 1);
        filter(chatAdapter, chatAdapter.getFilter(), "", 2);
        filter(chatAdapter, chatAdapter.getFilter(), "RELEVO", 1);
    }

    /** Types a query into the adapter's search and waits for the shown rows. */
    private static void filter(RecyclerView.Adapter<?> adapter, Filter filter, String query, int shown) {
        filter.filter(query);
        TestSupport.waitFor(() -> adapter.getItemCount() == shown);
    }
}
