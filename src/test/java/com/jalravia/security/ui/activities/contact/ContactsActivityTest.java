/*
 * Runs one scenario against the test backend as a guard: login stores the contacts in Realm, and
 * the agenda screen sorts, filters, updates from the server and dials them. ContactResponse is
 * then driven directly to see which listener callback fires on success and on a timeout. The
 * searchView and names helpers read the toolbar's search widget and the laid-out row names, so
 * each check polls with waitFor until the list has been laid out again. The network switch is set
 * back with network(true) in a finally block, so it is restored even when the wait fails.
 */
package com.jalravia.security.ui.activities.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.api.responses.ContactResponse;
import com.jalravia.security.db.entity.Contacts;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

/** The contacts downloaded at login, sorted, searched, updated and called. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Test
    public void agendaShowsSortedContactsSearchesUpdatesAndCalls() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        Realm realm = Realm.getDefaultInstance();
        // Login fetches the contacts in the background, so the screen is opened only once Realm
        // holds all four and the list starts complete.
        TestSupport.waitFor(() -> realm.where(Contacts.class).findAll().size() == 4);

        ContactsActivity contacts = (ContactsActivity) TestSupport.tile(profile, R.id.recyclerview, "Agenda");
        // The expected text keeps two trailing spaces, so the rows must show those names
        // untrimmed, in alphabetical order.
        List<String> all = Arrays.asList("Bomberos ", "Central de Monitoreo ", "Comisaría San Isidro", "Roberto Salazar Vega");
        assertEquals(all, names(contacts));

        SearchView search = searchView(contacts);
        // Upper-case "SALA" still matches "Salazar", so the filter ignores case; passing false
        // filters on the text alone, without submitting.
        search.setQuery("SALA", false);
        TestSupport.waitFor(() -> names(contacts).size() == 1);
        assertEquals(Arrays.asList("Roberto Salazar Vega"), names(contacts));
        // The wait expects all four rows back under this one-letter query before the data is
        // changed below.
        search.setQuery("S", false);
        TestSupport.waitFor(() -> names(contacts).size() == 4);

        // A contact gone from the site and a stale one kept on the phone: the update brings the
        // server's list back.
        realm.executeTransaction(r -> {
            // Creating "stale" by primary key adds a row the server lacks, while the deletion
            // removes one it has, so the update must both add and drop rows.
            r.where(Contacts.class).equalTo("Name", "Bomberos").findFirst().deleteFromRealm();
            r.createObject(Contacts.class, "stale").setName("Antiguo");
        });
        contacts.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        // The rows shown before the update can still be laid out; the dialog closes when it ends.
        TestSupport.waitFor(() -> !contacts.dialog.isShowing() && names(contacts).equals(all));

        // The first row is "Bomberos ", so the tap must dial that contact's number, 116.
        RecyclerView list = contacts.findViewById(R.id.my_contacts_recycler_view);
        list.getChildAt(0).findViewById(R.id.contact_card_view).performClick();
        // The shadow records the started intent without launching a dialer.
        Intent call = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:116", call.getDataString());

        // A download of contacts all stored already reports its end; one that times out without
        // a message reports the error.
        List<String> heard = new ArrayList<>();
        // A bare ContactResponse, outside the screen, so only the listener below observes the
        // result.
        ContactResponse download = new ContactResponse();
        download.setOnDataListener(new ContactResponse.DataInterface() {
            @Override
            public void responseData() {
                heard.add("done");
            }

            @Override
            public void responseFailed(String response) {
                heard.add(response);
            }

            @Override
            public void responseNetwork(String response) {
                heard.add(response);
            }
        });
        // Every contact is already stored, and this first call still ends in responseData,
        // recorded as "done".
        download.getList(false);
        TestSupport.waitFor(() -> heard.size() == 1);
        // The exception has no message, so its text is just the class name, which is what one of
        // the failure callbacks must pass on.
        TestSupport.network(new SocketTimeoutException());
        try {
            download.getList(false);
            TestSupport.waitFor(() -> heard.size() == 2);
        } finally {
            TestSupport.network(true);
        }
        // Order matters: the success from the first call comes before the error from the second.
        assertEquals(Arrays.asList("done", "java.net.SocketTimeoutException"), heard);
    }

    private static SearchView searchView(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_st);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Only laid-out children are read, not every adapter item, so the count reflects what is on
     * screen.
     */
    private static List<String> names(ContactsActivity contacts) {
        RecyclerView list = contacts.findViewById(R.id.my_contacts_recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name_text_view)).getText().toString());
        }
        return out;
    }
}
