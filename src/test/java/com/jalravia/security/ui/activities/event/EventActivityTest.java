/*
 * Covers the event screens as a supervisor. The first test opens the Eventos tile, which shows a
 * single "Batería" row, then adds a battery event through BatteryResponse. It reloads, filters by
 * search, dials from a row and sees a timeout's message. The second test feeds one mixed array to
 * filtrarEvento on EventActivity and NoveltyListActivity. It then reads back the "event_list" and
 * "event_novelty_list" preferences to see how types are split between them. The rows and types
 * helpers turn the screen or a stored list into strings for comparison.
 */
package com.jalravia.security.ui.activities.event;

import static com.jalravia.security.TestSupport.prefs;
import static com.jalravia.security.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.api.responses.BatteryResponse;
import com.jalravia.security.ui.activities.novelty.NoveltyListActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/** A Supervisor's events other than novelties and multi-attendances; the type filter of both event screens. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    @Test
    public void supervisorSeesOtherEventsReloadsSearchesAndCalls() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.SUPERVISOR);
        EventActivity events = (EventActivity) TestSupport.tile(profile, R.id.recyclerviewOp, "Eventos");
        RecyclerView list = events.findViewById(R.id.recyclerview);
        // The adapter count is polled, not laid-out children, so the check does not depend on
        // layout timing.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Batería", rows(list).get(0));

        // Waiting on "battery_is_low" ensures the battery call has finished before the reload, so
        // the reload can list the new event.
        new BatteryResponse().create("9");
        waitFor(() -> prefs().getBoolean("battery_is_low"));
        events.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        SearchView search = (SearchView) ((Toolbar) events.findViewById(R.id.toolbar_st)).getMenu().findItem(R.id.action_search).getActionView();
        // The lower-case query still leaves exactly one row, whose call button dials 987654321.
        search.setQuery("ramos", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.getChildAt(0).findViewById(R.id.call).performClick();
        Intent call = shadowOf(events).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:987654321", call.getData().toString());

        // An update that times out without a message shows the error.
        TestSupport.network(new SocketTimeoutException());
        try {
            events.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
            TextView message = events.findViewById(R.id.txtMessage);
            waitFor(() -> "java.net.SocketTimeoutException".contentEquals(message.getText()));
        } finally {
            TestSupport.network(true);
        }
    }

    @Test
    public void eventTypeFilterSplitsNoveltiesFromTheOtherEvents() {
        TestSupport.server();
        TestSupport.loginAs(TestSupport.SUPERVISOR);
        JsonArray mixed = new JsonArray();
        // Novelties come in two casings, plus one MULTIATTENDANCE entry; the expected lists show
        // "Novedad" matched regardless of case and MULTIATTENDANCE kept in neither list.
        for (String type : new String[]{"Novedad", "Pánico", "MULTIATTENDANCE", "novedad", "Zona", "Control"}) {
            JsonObject e = new JsonObject();
            e.addProperty("Type", type);
            e.addProperty("Client", "Sede");
            e.addProperty("Person", "Persona");
            e.addProperty("Device", "987000111");
            e.addProperty("Date", "2026-01-01");
            e.addProperty("Hour", "10:00:00");
            e.addProperty("Category", type);
            mixed.add(e);
        }
        // Both screens are built directly rather than through tiles; setup takes each through its
        // start so it loads and stores its own list.
        EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
        NoveltyListActivity novelties = Robolectric.buildActivity(NoveltyListActivity.class).setup().get();
        // Both keys are first written by the screens' own loading; waiting for them orders that
        // loading before the filtrarEvento calls, whose results are then what the keys hold.
        waitFor(() -> !prefs().getString("event_list").isEmpty() && !prefs().getString("event_novelty_list").isEmpty());
        events.filtrarEvento(mixed);
        novelties.filtrarEvento(mixed);
        // Input order is kept: Pánico, Zona and Control come out in the order they were given.
        assertEquals("[Pánico, Zona, Control]", types("event_list"));
        assertEquals("[Novedad, novedad]", types("event_novelty_list"));
    }

    /**
     * Reads a stored list back as its "Type" values, formatted like List.toString for a single
     * comparison.
     */
    private static String types(String key) {
        List<String> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : new JsonParser().parse(prefs().getString(key)).getAsJsonArray()) {
            out.add(e.getAsJsonObject().get("Type").getAsString());
        }
        return out.toString();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.txtType)).getText().toString());
        }
        return out;
    }

}
