/*
 * Checks the Comunicate screens as a logged-in Guard, with each opening or update of the list
 * preceded by a code-1 push made by calling FirebaseService.onMessageReceived directly. Without
 * network the list stays empty; online it loads two messages, a search and tap open the chat with
 * its one comment, a comment of "a" is refused with a toast while a longer one is posted and shown
 * under the Guard's name, and an update after commenting puts that message first. Updates and
 * comments that time out without a message show the exception's class name.
 */
package com.jalravia.security.ui.activities.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.api.API;
import com.jalravia.security.azure.FirebaseService;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import okhttp3.OkHttpClient;

/** The messages fetched after a push, a message's comments, and a comment sent. */
@RunWith(RobolectricTestRunner.class)
public class CommunicateActivityTest {

    /**
     * Id of the message the pushes announce, sent as communicateId in every push of this test.
     */
    private static final String TURNO = "a2f1e57a-67f0-5513-83bd-59c420e1481c";

    @Test
    public void messagesOpenTheirChatAndACommentIsSent() {
        BackendServer server = TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        // Without network no list is built; typing a search then finds nothing to filter.
        push(TURNO);
        TestSupport.network(false);
        try {
            CommunicateActivity offline = (CommunicateActivity) TestSupport.tile(profile, R.id.recyclerview, "Comunicate");
            TestSupport.waitFor(() -> offline.findViewById(R.id.txtMessage).getVisibility() == View.VISIBLE);
            Toolbar bar = offline.findViewById(R.id.toolbar_st);
            ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("TURNO", false);
            // With no list built, the search has no rows to filter and zero stay.
            assertEquals(0, rows(offline, R.id.txtName).size());
        } finally {
            TestSupport.network(true);
        }
        push(TURNO);

        CommunicateActivity communicate = (CommunicateActivity) TestSupport.tile(profile, R.id.recyclerview, "Comunicate");
        // onCreate and onStart each fetch the list; the search waits until both have answered.
        OkHttpClient http = (OkHttpClient) API.getApi().callFactory();
        // Both the onCreate and the onStart fetch must have answered, shown by no call running on
        // the API's OkHttpClient, so a late answer cannot rebuild the list after the search.
        TestSupport.waitFor(() -> http.dispatcher().runningCallsCount() == 0 && rows(communicate, R.id.txtName).size() == 2);
        assertEquals(Arrays.asList("Capacitación de primeros auxilios", "Cambio de turno del fin de semana"),
                rows(communicate, R.id.txtName));

        Toolbar toolbar = communicate.findViewById(R.id.toolbar_st);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("TURNO", false);
        TestSupport.waitFor(() -> rows(communicate, R.id.txtName).size() == 1);
        RecyclerView list = communicate.findViewById(R.id.recyclerview);
        list.getChildAt(0).findViewById(R.id.vCommunicateRoot).performClick();
        CommunicateChatActivity chat = (CommunicateChatActivity) TestSupport.next(communicate);
        // The chat loads the message's one existing comment before any comment is sent.
        TestSupport.waitFor(() -> rows(chat, R.id.txtDescription).size() == 1);
        assertEquals("Cambio de turno del fin de semana", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Recuerden firmar el relevo a las 07:00.", rows(chat, R.id.txtDescription).get(0));

        EditText comment = chat.findViewById(R.id.etComment);
        comment.setText("a");
        chat.findViewById(R.id.btnSendComment).performClick();
        // "a" is refused on the screen with the "Campo vacío" toast, and the server check below
        // confirms it was never posted.
        assertEquals("Campo vacío", ShadowToast.getTextOfLatestToast());

        comment.setText("Relevo firmado");
        chat.findViewById(R.id.btnSendComment).performClick();
        TestSupport.waitFor(() -> rows(chat, R.id.txtDescription).size() == 2);
        // The new comment is shown under the CompleteName stored in user_info at login.
        String guard = new JsonParser().parse(TestSupport.prefs().getString("user_info")).getAsJsonObject().get("CompleteName").getAsString();
        assertEquals(Arrays.asList("Central de Monitoreo", guard), rows(chat, R.id.txtName));
        assertEquals("Relevo firmado", rows(chat, R.id.txtDescription).get(1));
        assertEquals("", comment.getText().toString());
        // Exactly one "Relevo firmado" reaches the server, so a single click posts a single
        // comment.
        assertEquals(1, server.records("comments").stream().filter(c -> c.get("Description").getAsString().equals("Relevo firmado")).count());
        assertTrue(server.records("comments").stream().noneMatch(c -> c.get("Description").getAsString().equals("a")));

        // The comment made its message the latest: the next push and update bring it first.
        search.setQuery("", false);
        TestSupport.waitFor(() -> rows(communicate, R.id.txtName).size() == 2);
        push(TURNO);
        communicate.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        // After the comment, a push and an update list that message first, the reverse of the
        // initial order.
        TestSupport.waitFor(() -> rows(communicate, R.id.txtName).equals(Arrays.asList(
                "Cambio de turno del fin de semana", "Capacitación de primeros auxilios")));

        // An update and a comment that time out without a message show the error.
        TestSupport.network(new SocketTimeoutException());
        try {
            push(TURNO);
            communicate.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
            TextView message = communicate.findViewById(R.id.txtMessage);
            TestSupport.waitFor(() -> "java.net.SocketTimeoutException".contentEquals(message.getText()));
            // The chat screen is still alive behind the list, so its comment button can be used
            // while the timeout is in force.
            comment.setText("Sin red");
            chat.findViewById(R.id.btnSendComment).performClick();
            TextView chatMessage = chat.findViewById(R.id.txtMessage);
            TestSupport.waitFor(() -> "java.net.SocketTimeoutException".contentEquals(chatMessage.getText()));
        } finally {
            TestSupport.network(true);
        }
    }

    /** A code-1 data message of the push service, as it announces a message. */
    private static void push(String communicateId) {
        // A started service instance receives the data message directly, without Play services
        // delivering it.
        FirebaseService service = Robolectric.setupService(FirebaseService.class);
        service.onMessageReceived(new RemoteMessage.Builder("guard@push")
                .addData("code", "1")
                .addData("communicateId", communicateId)
                .addData("message", "Nuevo comunicado")
                .build());
    }

    /** The texts of the view with this id in each row of the screen's list. */
    private static List<String> rows(Activity activity, int id) {
        // Unlike the checklist helper, reads each row's text whether or not the view is visible.
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }
}
