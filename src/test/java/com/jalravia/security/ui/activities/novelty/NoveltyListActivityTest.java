/*
 * Robolectric tests of the supervisor's novelty list: after login, the Novedades tile opens
 * NoveltyListActivity, whose RecyclerView shows the seeded event. The first test filters the list
 * through the toolbar SearchView, then starts a phone call and the add screen. The second empties
 * the server's events through reflection and refreshes.
 */
package com.jalravia.security.ui.activities.novelty;

import static com.jalravia.security.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.Map;

/** For a Supervisor: the novelty events, searchable; "add" opens a new novelty; a tap calls the device. */
@RunWith(RobolectricTestRunner.class)
public class NoveltyListActivityTest {

    @Test
    public void supervisorListsNoveltiesSearchesAddsAndCalls() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.SUPERVISOR);
        NoveltyListActivity novelties = (NoveltyListActivity) TestSupport.tile(profile, R.id.recyclerviewOp, "Novedades");
        RecyclerView list = novelties.findViewById(R.id.recyclerview);
        // The seed holds a single event, so exactly one item is expected.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Persona sospechosa", ((TextView) list.getChildAt(0).findViewById(R.id.txtType)).getText().toString());

        SearchView search = (SearchView) ((Toolbar) novelties.findViewById(R.id.toolbar_st)).getMenu().findItem(R.id.action_search).getActionView();
        // A query with no match empties the adapter, and clearing the query brings the one item
        // back.
        search.setQuery("robo", false);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.getChildAt(0).findViewById(R.id.call).performClick();
        // The call button starts an ACTION_CALL intent whose data is a tel: URI with the event's
        // number.
        Intent call = shadowOf(novelties).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:987654321", call.getData().toString());

        // The add item starts NoveltyActivity, checked by the component's class name.
        novelties.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        assertEquals(NoveltyActivity.class.getName(), shadowOf(novelties).getNextStartedActivity().getComponent().getClassName());
    }

    /** A refresh that finds no events any more empties the list and its cache. */
    @Test
    @SuppressWarnings("unchecked")
    public void refreshWithNoEventsEmptiesTheList() throws Exception {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.SUPERVISOR);
        NoveltyListActivity novelties = (NoveltyListActivity) TestSupport.tile(profile, R.id.recyclerviewOp, "Novedades");
        RecyclerView list = novelties.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // records is a private map from record kind to list. Clearing its events list makes the
        // next refresh find no events.
        java.lang.reflect.Field records = BackendServer.class.getDeclaredField("records");
        records.setAccessible(true);
        ((Map<String, List<?>>) records.get(server)).get("events").clear();
        novelties.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        waitFor(() -> novelties.findViewById(R.id.txtMessage).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
        // The cache under event_novelty_list is rewritten as an empty JSON array, and txtMessage
        // becomes visible.
        assertEquals("[]", TestSupport.prefs().getString("event_novelty_list"));
    }
}
