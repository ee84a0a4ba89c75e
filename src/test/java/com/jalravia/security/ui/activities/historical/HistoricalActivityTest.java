/*
 * Writes three history entries through DataInOff.historical as a guard, then opens the Histórico
 * tile. The rows come out in reverse order of writing, and a search narrows them by name. The last
 * check returns to all rows after showing only the Control entry, whose row hides its name, and
 * expects the rows reused for the other entries to show their names again. The entry helper builds
 * each JsonObject with the same date, so the order on screen comes from the order of writing
 * alone.
 */
package com.jalravia.security.ui.activities.historical;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Histórico tile lists what controls, novelties and visits wrote, newest first, searchable. */
@RunWith(RobolectricTestRunner.class)
public class HistoricalActivityTest {

    @Test
    public void historyListsEntriesNewestFirstAndSearches() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        // Written in the order Control, Novedad, Visita with equal dates, so the reversed order
        // below reflects newest-written first.
        entry("Control 08:00", "Control", "1");
        entry("Cerco eléctrico apagado", "Novedad", "3");
        entry("[ INICIO ] Sede Central San Isidro", "Visita", "3");

        HistoricalActivity history = (HistoricalActivity) TestSupport.tile(profile, R.id.recyclerview, "Histórico");
        RecyclerView list = history.findViewById(R.id.recyclerview);
        assertEquals("[Visita, Novedad, Control]", column(list, R.id.txtType).toString());

        SearchView search = (SearchView) ((Toolbar) history.findViewById(R.id.toolbar_st)).getMenu().findItem(R.id.action_search).getActionView();
        // The lower-case "cerco" matches "Cerco eléctrico apagado", so matching ignores case.
        search.setQuery("cerco", false);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("[Cerco eléctrico apagado]", column(list, R.id.txtName).toString());

        // A row that showed the Control entry (name hidden) shows the next entry's name again.
        search.setQuery("control", false);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        search.setQuery("", false);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Only rows 0 and 1 are checked: row 2 is the Control entry, whose name stays hidden.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.txtName).getVisibility());
        }
    }

    /** An entry as ControlResponse, NoveltyResponse and the visit screens write it. */
    private static void entry(String name, String type, String state) {
        JsonObject o = new JsonObject();
        o.addProperty("Name", name);
        o.addProperty("Type", type);
        // Every entry shares this date, so no sorting by date can decide the order.
        o.addProperty("Date", "2026-12-17 10:00");
        o.addProperty("State", state);
        DataInOff.historical(o);
    }

    private static List<String> column(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

}
