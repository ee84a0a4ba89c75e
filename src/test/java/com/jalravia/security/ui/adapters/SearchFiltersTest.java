/*
 * Checks the toolbar searches of the list adapters, and that a reused row holder drops the
 * previous item's state. The filter helper calls android.widget.Filter's real filter() through a
 * Robolectric reflector, so the matching runs on Filter's worker thread. It then waits until the
 * result is posted to the main looper and asserts that the row count stays the same until the
 * looper runs and equals the expected count afterwards. Item lists are parsed from lenient JSON
 * with Gson. The last test binds one holder to two items in turn and inspects what the second
 * binding left.
 */
package com.jalravia.security.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.model.Checklist;
import com.jalravia.security.model.ChecklistTask;
import com.jalravia.security.model.Communicate;
import com.jalravia.security.model.CommunicateChat;
import com.jalravia.security.model.Document;
import com.jalravia.security.model.Event;
import com.jalravia.security.model.Historical;
import com.jalravia.security.model.Multiattendance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;

/** The toolbar searches of the lists, and their rows when a holder is reused. */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersTest {

    @Test
    public void searchesMatchTheirFieldsIgnoringCaseAndATapGivesTheShownItem() throws InterruptedException {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A one-element array lets the click lambdas record the position they receive.
        int[] tapped = {-1};

        List<Communicate> communicates = new Gson().fromJson("[{CommunicateId:'c1',Name:'Cambio de turno'},"
                + "{CommunicateId:'c2',Name:'Capacitación de primeros auxilios'}]", new TypeToken<List<Communicate>>() {
        }.getType());
        CommunicateAdapter communicateAdapter = new CommunicateAdapter(parent.getContext(), communicates, p -> tapped[0] = p);
        // "AUXI" matches only the second name, so one row is left. Tapping that row, now at
        // adapter position 0, reports 1, its index in the full list.
        filter(communicateAdapter, communicateAdapter.getFilter(), "AUXI", 1);
        CommunicateAdapter.MyViewHolder communicateRow = communicateAdapter.onCreateViewHolder(parent, 0);
        communicateAdapter.onBindViewHolder(communicateRow, 0);
        communicateRow.cardView.performClick();
        assertEquals(1, tapped[0]);
        // An empty query brings back both rows.
        filter(communicateAdapter, communicateAdapter.getFilter(), "", 2);

        List<Document> documents = new Gson().fromJson("[{DocumentationId:'d1',Name:'Reglamento interno',Company:'Vigilancia Andina'},"
                + "{DocumentationId:'d2',Name:'Procedimiento ante emergencias',Company:'Vigilancia Andina'}]", new TypeToken<List<Document>>() {
        }.getType());
        DocumentAdapter documentAdapter = new DocumentAdapter(parent.getContext(), documents, p -> tapped[0] = p);
        // "andina" appears only in Company, and no rows are left, so the document search does not
        // look at that field.
        filter(documentAdapter, documentAdapter.getFilter(), "andina", 0);
        // "EMERG" matches the second name; the tap on the single shown row again reports 1.
        filter(documentAdapter, documentAdapter.getFilter(), "EMERG", 1);
        DocumentAdapter.MyViewHolder documentRow = documentAdapter.onCreateViewHolder(parent, 0);
        documentAdapter.onBindViewHolder(documentRow, 0);
        documentRow.cardView.performClick();
        assertEquals(1, tapped[0]);

        List<CommunicateChat> comments = new Gson().fromJson("[{UserName:'Central de Monitoreo',Description:'Recuerden firmar el relevo',UserImg:''},"
                + "{UserName:'Roberto Salazar',Description:'La capacitación es el viernes',UserImg:''}]", new TypeToken<List<CommunicateChat>>() {
        }.getType());
        CommunicateChatAdapter chatAdapter = new CommunicateChatAdapter(parent.getContext(), comments);
        // The chat search matches the user name ("roberto") and the description ("RELEVO" only
        // appears in the first comment).
        filter(chatAdapter, chatAdapter.getFilter(), "roberto", 1);
        filter(chatAdapter, chatAdapter.getFilter(), "", 2);
        filter(chatAdapter, chatAdapter.getFilter(), "RELEVO", 1);
    }

    @Test
    public void theOtherSearchesSwapTheShownRowsOnTheMainThread() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Each adapter gets its own list parsed from this same JSON, so filtering one does not
        // touch the other.
        String events = "[{Client:'Banco Central',Person:'Luis Paredes',Type:'Zona'},{Client:'Minera Sur',Person:'Ana Rojas',Type:'Control'}]";
        EventAdapter eventAdapter = new EventAdapter(context, list(events, Event.class), p -> { });
        filter(eventAdapter, eventAdapter.getFilter(), "minera", 1);
        EventNoveltyAdapter noveltyAdapter = new EventNoveltyAdapter(context, list(events, Event.class), p -> { });
        // The novelty search matches Person: "ROJAS" keeps only the second event.
        filter(noveltyAdapter, noveltyAdapter.getFilter(), "ROJAS", 1);
        HistoricalAdapter historicalAdapter = new HistoricalAdapter(context, list("[{Name:'Puerta 1',Type:'Control'},{Name:'Recepción',Type:'Visita'}]", Historical.class));
        // "vis" occurs only in the Type "Visita", so the historical search covers Type as well as
        // Name.
        filter(historicalAdapter, historicalAdapter.getFilter(), "vis", 1);
        ChecklistAdapter checklistAdapter = new ChecklistAdapter(context, list("[{Name:'Apertura',Estado:'Abierto'},{Name:'Cierre',Estado:'Cerrado'}]", Checklist.class), p -> { });
        filter(checklistAdapter, checklistAdapter.getFilter(), "cierre", 1);
        ChecklistTaskAdapter taskAdapter = new ChecklistTaskAdapter(context, list("[{Name:'Extintor cargado'},{Name:'Luces de emergencia'}]", ChecklistTask.class), p -> { });
        filter(taskAdapter, taskAdapter.getFilter(), "luces", 1);
        MultiattendanceAdapter multiattendanceAdapter = new MultiattendanceAdapter(context, list("[{Name:'Ana Rojas'},{Name:'Luis Paredes'}]", Multiattendance.class), p -> { });
        filter(multiattendanceAdapter, multiattendanceAdapter.getFilter(), "ana", 1);
    }

    @Test
    public void aReusedRowLosesThePreviousItemsMarks() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        Context context = parent.getContext();
        // k1 is listed in checklist_cerrados. The holder is bound first to k1, then to k2, and
        // must come back enabled with its arrow visible.
        TestSupport.prefs().putString("checklist_cerrados", "[{\"CheckListId\":\"k1\"}]");
        ChecklistAdapter checklistAdapter = new ChecklistAdapter(context, list("[{CheckListId:'k1',Name:'Apertura'},{CheckListId:'k2',Name:'Cierre'}]", Checklist.class), p -> { });
        ChecklistAdapter.MyViewHolder checklistRow = checklistAdapter.onCreateViewHolder(parent, 0);
        checklistAdapter.onBindViewHolder(checklistRow, 0);
        checklistAdapter.onBindViewHolder(checklistRow, 1);
        assertTrue(checklistRow.cardView.isEnabled());
        assertEquals(View.VISIBLE, checklistRow.imgRigth.getVisibility());

        // c1 is stored as communicate_id. After the holder is rebound from c1 to c2, the date text
        // must be gray again.
        TestSupport.prefs().putString("communicate_id", "c1");
        CommunicateAdapter communicateAdapter = new CommunicateAdapter(context, list("[{CommunicateId:'c1',Name:'Cambio de turno'},{CommunicateId:'c2',Name:'Uniforme'}]", Communicate.class), p -> { });
        CommunicateAdapter.MyViewHolder communicateRow = communicateAdapter.onCreateViewHolder(parent, 0);
        communicateAdapter.onBindViewHolder(communicateRow, 0);
        communicateAdapter.onBindViewHolder(communicateRow, 1);
        assertEquals(context.getColor(R.color.ios_gray_text), communicateRow.created.getCurrentTextColor());

        // Rebinding from the "Zona" event to the "Panico" one must show ic_event, not the icon
        // left by the first binding.
        EventAdapter eventAdapter = new EventAdapter(context, list("[{Client:'Banco Central',Type:'Zona'},{Client:'Minera Sur',Type:'Panico'}]", Event.class), p -> { });
        EventAdapter.MyViewHolder eventRow = eventAdapter.onCreateViewHolder(parent, 0);
        eventAdapter.onBindViewHolder(eventRow, 0);
        eventAdapter.onBindViewHolder(eventRow, 1);
        assertEquals(R.drawable.ic_event, shadowOf(eventRow.eventImg.getDrawable()).getCreatedFromResId());
    }

    /**
     * A TypeToken built with getParameterized gives List<T> at runtime, which an anonymous
     * TypeToken cannot capture for a type variable.
     */
    private static <T> List<T> list(String json, Class<T> type) {
        return new Gson().fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }

    /** android.widget.Filter's own filter(), with its worker thread (Robolectric's shadow filters at once). */
    @ForType(Filter.class)
    interface RealFilter {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }

    /**
     * Types a query into the adapter's search: the shown rows stay until the main thread takes
     * the worker's result, then they are the given number.
     */
    private static void filter(RecyclerView.Adapter<?> adapter, Filter filter, String query, int shown) throws InterruptedException {
        // Drains earlier posts so the idle check below only sees the filter's result.
        shadowOf(Looper.getMainLooper()).idle();
        int before = adapter.getItemCount();
        // The listener is null because only the adapter's published result is checked.
        reflector(RealFilter.class, filter).filter(query, null);
        // Polls while the main looper has nothing queued, which means the worker has not posted
        // yet. The limit is 500 tries of 20 ms, about 10 seconds.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            assertTrue("no filter result", i < 500);
            Thread.sleep(20);
        }
        // The posted result is still queued, so the adapter must still show the old rows; the swap
        // happens only on the main thread.
        assertEquals(before, adapter.getItemCount());
        // Running the queued message applies the filtered list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, adapter.getItemCount());
    }
}
