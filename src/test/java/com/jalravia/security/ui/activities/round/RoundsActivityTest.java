/*
 * Tests rounds, their control points and their tasks against the test backend and the local Realm
 * store. The main path runs from the Rondas tile through the round list to a tapped point whose QR
 * text is handed back. The point's tasks are then answered, and the point drops out of the list.
 * Offline, answers go into the round_array_off queue, which SendData.rondas() sends later. Other
 * tests store rounds and points locally, with windows in minutes from now, to check which ones are
 * listed and which can be opened. The screens post delayed work, so settle runs the main looper in
 * 500 ms steps until a condition holds. open builds each next activity from the intent the
 * previous one started.
 */
package com.jalravia.security.ui.activities.round;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.Result;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.api.responses.RoundResponse;
import com.jalravia.security.db.RealmManager;
import com.jalravia.security.db.entity.Points;
import com.jalravia.security.db.entity.Rounds;
import com.jalravia.security.offline.DataInOff;
import com.jalravia.security.offline.SendData;
import com.jalravia.security.ui.activities.novelty.NoveltyActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Rounds, their control points and tasks. */
@RunWith(RobolectricTestRunner.class)
public class RoundsActivityTest {

    /**
     * Names of the first seed round's two checkpoints, used by checkPoint to look them up.
     */
    private static final String PUERTA = "Puerta principal";
    private static final String ALMACEN = "Almacén posterior";

    @Test
    public void roundPointScannedTasksAnsweredPointDone() {
        BackendServer server = TestSupport.server();
        ActivityController<PointsActivity> points = pointsOfTheRound(TestSupport.loginAs(TestSupport.GUARD));
        RecyclerView pointList = points.get().findViewById(R.id.my_points_recycler_view);
        // The seed round has two points.
        assertEquals(2, pointList.getAdapter().getItemCount());

        JsonObject almacen = checkPoint(server, ALMACEN);
        // Row 0 is ALMACEN's point, as the next scan shows, so scanning PUERTA's id there is
        // rejected and nothing is started.
        scan(points.get(), 0, checkPoint(server, PUERTA).get("CheckPointId").getAsString());
        assertEquals("¡Código no corresponde al punto de control!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(points.get()).getNextStartedActivity());

        ActivityController<TasksActivity> tasks = scan(points.get(), 0, almacen.get("CheckPointId").getAsString());
        // The novelty action starts NoveltyActivity, and that intent is consumed here.
        tasks.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_novedad));
        assertEquals(NoveltyActivity.class.getName(), shadowOf(tasks.get()).getNextStartedActivity().getComponent().getClassName());
        answerAll(tasks.get());

        List<JsonObject> answers = server.records("roundAnswers");
        assertEquals(2, answers.size());
        // Answers are stored in task order. Answer i carries ALMACEN's Activities[i] id, its
        // detail id and the text "Respuesta i" that answerAll typed.
        for (int i = 0; i < 2; i++) {
            JsonObject activity = almacen.getAsJsonArray("Activities").get(i).getAsJsonObject();
            assertEquals(activity.get("CheckPointActivityId"), answers.get(i).get("CheckPointActivityId"));
            assertEquals(almacen.get("RoundCheckPointDetailId"), answers.get(i).get("RoundCheckPointDetailId"));
            assertEquals("Respuesta " + i, answers.get(i).get("Description").getAsString());
        }
        // answerAll selects spinner item 0 and then item 1, so the first answer is confirmed and
        // the second is not.
        assertTrue(answers.get(0).get("IsConfirmed").getAsBoolean());
        assertFalse(answers.get(1).get("IsConfirmed").getAsBoolean());

        back(tasks, points);
        // With all of ALMACEN's tasks answered, that point leaves the list and only PUERTA
        // remains.
        settle(() -> pointList.getAdapter().getItemCount() == 1);
        assertTrue(TestSupport.texts(points.get()).contains(PUERTA));
        assertFalse(TestSupport.texts(points.get()).contains(ALMACEN));

        // A point is stored with its detail id. A download of the details is reported once, after
        // they are stored; one that times out without a message is reported too.
        JsonObject puerta = checkPoint(server, PUERTA);
        // The locally stored PUERTA point carries the same detail id as the seed.
        assertEquals(puerta.get("RoundCheckPointDetailId").getAsString(), RealmManager.PointDao().where()
                .equalTo("CheckPointId", puerta.get("CheckPointId").getAsString()).findFirst().getRoundCheckPointDetailId());
        // heard[0] counts data callbacks and heard[1] network failures. They are kept in an array
        // so the anonymous listener can change them.
        int[] heard = new int[2];
        RoundResponse details = new RoundResponse();
        details.setOnDataListener(new RoundResponse.DataInterface() {
            @Override
            public void responseData() {
                heard[0]++;
            }

            @Override
            public void responseFailed(String message) {
            }

            @Override
            public void responseNetwork(String message) {
                heard[1]++;
            }
        });
        String roundId = server.seed().getAsJsonArray("Rounds").get(0).getAsJsonObject().get("RoundId").getAsString();
        details.getListDetails(roundId);
        settle(() -> heard[0] > 0);
        // One more looper run after the first callback gives a second callback the chance to
        // appear; exactly one is expected.
        settle(() -> true);
        assertEquals(1, heard[0]);
        TestSupport.network(new SocketTimeoutException());
        try {
            details.getListDetails(roundId);
            // The timed-out download is reported once, through responseNetwork.
            settle(() -> heard[1] == 1);
        } finally {
            TestSupport.network(true);
        }
    }

    /** Answers queued without network; the round completes and leaves the list; SendData.rondas() sends them. */
    @Test
    public void offlineAnswersQueueCompleteTheRoundAndFlush() throws Exception {
        BackendServer server = TestSupport.server();
        ActivityController<PointsActivity> points = pointsOfTheRound(TestSupport.loginAs(TestSupport.GUARD));
        String roundId = server.seed().getAsJsonArray("Rounds").get(0).getAsJsonObject().get("RoundId").getAsString();
        // The access token stored at login must appear as KeyOff in the queued answers; the last
        // one is checked.
        String token = new JsonParser().parse(TestSupport.prefs().getString("user_info")).getAsJsonObject().get("access_token").getAsString();
        try {
            TestSupport.network(false);
            // With no network and nothing queued, rondas() returns false.
            assertFalse(SendData.rondas());
            // The rounds download that the login starts, without a listener, fails quietly.
            new RoundResponse().getList(true);
            settle(() -> true);
            // Both points are answered offline, two tasks each, which makes four queued answers.
            for (String name : new String[]{ALMACEN, PUERTA}) {
                ActivityController<TasksActivity> tasks = scan(points.get(), 0, checkPoint(server, name).get("CheckPointId").getAsString());
                answerAll(tasks.get());
                back(tasks, points);
            }
            JsonArray queue = new JsonParser().parse(TestSupport.prefs().getString("round_array_off")).getAsJsonArray();
            assertEquals(4, queue.size());
            assertEquals(token, queue.get(3).getAsJsonObject().get("KeyOff").getAsString());
            // Nothing reaches the server while offline.
            assertTrue(server.records("roundAnswers").isEmpty());

            // No active point is left: the round is completed and the list of rounds returns without it.
            assertEquals(roundId, TestSupport.prefs().getString("round_is_finalizada"));
            // With no active point left, PointsActivity finishes and starts RoundsActivity, whose
            // list no longer has the round.
            assertTrue(points.get().isFinishing());
            RoundsActivity rounds = (RoundsActivity) TestSupport.next(points.get());
            settle(() -> true);
            assertEquals(0, ((RecyclerView) rounds.findViewById(R.id.my_rounds_recycler_view)).getAdapter().getItemCount());

            TestSupport.network(true);
            // With network back and answers queued, rondas() returns true.
            assertTrue(SendData.rondas());
            // An answer queued while the first one is on its way is kept, and sent last.
            JsonObject again = queue.get(0).getAsJsonObject().deepCopy();
            again.addProperty("com", "Otra vez");
            // rondaOff adds the copy to the same queue while the flush is under way.
            new DataInOff().rondaOff(again);
            // The flush is complete once the stored queue is an empty JSON array.
            settle(() -> TestSupport.prefs().getString("round_array_off").equals("[]"));
            List<JsonObject> sent = server.records("roundAnswers");
            assertEquals(4, sent.size());
            // The server holds four answers, and the first carries the later text. Each answer
            // matches the queued one at its index by activity id and detail id.
            assertEquals("Otra vez", sent.get(0).get("Description").getAsString());
            for (int i = 0; i < 4; i++) {
                JsonObject queued = queue.get(i).getAsJsonObject();
                assertEquals(queued.get("checkPointActivityId"), sent.get(i).get("CheckPointActivityId"));
                assertEquals(queued.get("checkPointDetailId"), sent.get(i).get("RoundCheckPointDetailId"));
            }
            // With the queue emptied, rondas() is false again.
            assertFalse(SendData.rondas());
        } finally {
            TestSupport.network(true);
        }
    }

    /**
     * Offline, the list is rebuilt from the local rounds: a round not scheduled today is switched
     * off, one that already ended moves to tomorrow; search filters by name. A tap opens the points
     * only inside the window; PointsActivity keeps to each point's window too.
     */
    @Test
    public void roundAndPointWindows() throws Exception {
        // No server is used here. Minimal user_info and asistencia_info give the screens a token
        // and a site id.
        TestSupport.prefs().putString("user_info", "{\"access_token\":\"t\"}");
        TestSupport.prefs().putString("asistencia_info", "{\"SiteId\":\"s\"}");
        Calendar now = Calendar.getInstance();
        // Today's English weekday name matches the keys round() writes, so "libre hoy" is switched
        // off today.
        String today = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        RealmManager.open();
        // Windows are in minutes from now: activa is open now, futura starts in 20 minutes, and
        // pasada ended 20 minutes ago.
        save(round("activa", -10, 30, null), 1, 4);
        save(round("futura", 20, 40, null), 2, 4);
        save(round("pasada", -40, -20, null), 3, 4);
        save(round("libre hoy", -10, 30, today), 4, 4);
        TestSupport.network(false);
        try {
            RoundsActivity rounds = Robolectric.buildActivity(RoundsActivity.class).setup().get();
            RecyclerView list = rounds.findViewById(R.id.my_rounds_recycler_view);
            // Three rounds are listed; the one switched off today is left out.
            settle(() -> list.getAdapter().getItemCount() == 3);
            List<String> shown = TestSupport.texts(rounds);
            shown.retainAll(Arrays.asList("activa", "futura", "pasada", "libre hoy"));
            assertEquals(Arrays.asList("activa", "futura", "pasada"), shown);
            Rounds pasada = RealmManager.RoundDao().where().equalTo("RoundId", "pasada").findFirst();
            // pasada's window already ended today, so its start is moved past now.
            assertTrue(pasada.getDate_Inicio().after(now.getTime()));

            SearchView search = (SearchView) ((Toolbar) rounds.findViewById(R.id.toolbar_st)).getMenu().findItem(R.id.action_search).getActionView();
            // The search matches regardless of case. The four-letter FUTU keeps only futura, while
            // the three-letter FUT shows all three again.
            search.setQuery("FUTU", false);
            settle(() -> list.getAdapter().getItemCount() == 1);
            search.setQuery("FUT", false);
            settle(() -> list.getAdapter().getItemCount() == 3);
            // Only the latest search is shown when the stored rounds change afterwards.
            search.setQuery("FUTU", false);
            settle(() -> list.getAdapter().getItemCount() == 1);
            // A round saved while the filter is on does not replace the filtered list, which stays
            // at one item.
            save(round("otra", -5, 30, null), 5, 5);
            settle(() -> RealmManager.RoundDao().where().equalTo("RoundId", "otra").findFirst() != null);
            assertEquals(1, list.getAdapter().getItemCount());

            // A tap before the round's window shows a toast with its start. A tap on a round whose
            // window ended, built here with Gson and not stored, shows the finished toast. Neither
            // tap starts a screen.
            rounds.onClicked(RealmManager.RoundDao().where().equalTo("RoundId", "futura").findFirst());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ronda se activará el "));
            Rounds ended = new Gson().fromJson("{\"RoundId\":\"x\",\"Name\":\"x\"}", Rounds.class);
            ended.setDate_Inicio(new Date(now.getTimeInMillis() - 40 * DateUtils.MINUTE_IN_MILLIS));
            ended.setDate_Fin(new Date(now.getTimeInMillis() - 20 * DateUtils.MINUTE_IN_MILLIS));
            rounds.onClicked(ended);
            assertEquals("Ronda finalizada", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(rounds).getNextStartedActivity());
            // Inside its window, the tap starts the points screen with roundid and finishes the
            // round list.
            rounds.onClicked(RealmManager.RoundDao().where().equalTo("RoundId", "activa").findFirst());
            Intent open = shadowOf(rounds).getNextStartedActivity();
            assertEquals("activa", open.getStringExtra("roundid"));
            assertTrue(rounds.isFinishing());

            // A stored point inside its window is listed; one whose window passed closes the screen.
            point("p1", "activa", -10, 30);
            point("p2", "pasada", -40, -20);
            // Built from the intent of the activa tap, so only p1 falls inside both the round and
            // its window.
            PointsActivity points = Robolectric.buildActivity(PointsActivity.class, open).setup().get();
            settle(() -> ((RecyclerView) points.findViewById(R.id.my_points_recycler_view)).getAdapter().getItemCount() == 1);
            // Tapping the point whose window passed shows the time-over toast and closes the
            // screen.
            points.onClicked(RealmManager.PointDao().finddBy("pasada"));
            assertEquals("Tiempo Terminado", ShadowToast.getTextOfLatestToast());
            assertTrue(points.isFinishing());
            Intent expired = new Intent(open).putExtra("roundid", "pasada");
            // Opening pasada, whose only point has ended, finishes the screen during setup.
            assertTrue(Robolectric.buildActivity(PointsActivity.class, expired).setup().get().isFinishing());

            // Deleting a round's points leaves the other rounds' points.
            RealmManager.PointDao().deleteRounds(RealmManager.PointDao().findAllBy("pasada"));
            // Only pasada's points are gone; activa's p1 is still stored.
            assertEquals(0, RealmManager.PointDao().count("pasada"));
            assertEquals(1, RealmManager.PointDao().count("activa"));
        } finally {
            TestSupport.network(true);
        }
    }

    /** The update action before any point of the round is stored returns to the round list. */
    @Test
    public void updateWithNoStoredPointReturnsToTheRounds() {
        // The server runs but knows no round r, so no point is stored. The wait is only for the
        // first toast.
        TestSupport.server();
        TestSupport.prefs().putString("user_info", "{\"access_token\":\"t\"}");
        TestSupport.prefs().putString("asistencia_info", "{\"SiteId\":\"s\"}");
        Intent open = new Intent().putExtra("roundid", "r").putExtra("roundname", "r");
        PointsActivity points = Robolectric.buildActivity(PointsActivity.class, open).setup().get();
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        points.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        assertEquals(RoundsActivity.class.getName(), shadowOf(points).getNextStartedActivity().getComponent().getClassName());
    }

    /** The list closed within 1.5 s of an update's answer: the delayed reload no longer touches it. */
    @Test
    public void closedListIsNotReloadedAfterwards() {
        TestSupport.server();
        ProfileActivity profile = TestSupport.loginAs(TestSupport.GUARD);
        // Drains every intent started so far, so the next one read is the tile's.
        while (shadowOf(profile).getNextStartedActivity() != null) {
        }
        // The list clears round_notification after acting on it; the wait for that comes before
        // the screen is closed.
        TestSupport.prefs().putBoolean("round_notification", true);
        click(profile.findViewById(R.id.recyclerviewOp), 0, R.id.linear_category);
        ActivityController<RoundsActivity> rounds = open(profile, RoundsActivity.class);
        TestSupport.waitFor(() -> !TestSupport.prefs().getBoolean("round_notification"));
        RecyclerView list = rounds.get().findViewById(R.id.my_rounds_recycler_view);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        // The screen is destroyed before its delayed reload, and then the looper runs 2 s, past
        // the 1.5 s delay.
        rounds.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The adapter is the same object, so the reload did not replace it after destroy.
        assertSame(shown, list.getAdapter());
    }

    // ---------------------------------------------------------------------------------------

    /** Taps the Rondas tile and the seed round; returns its points screen once they are loaded. */
    private static ActivityController<PointsActivity> pointsOfTheRound(ProfileActivity profile) {
        // The login's camera intent is still in the list of started activities.
        while (shadowOf(profile).getNextStartedActivity() != null) {
        }
        RecyclerView tiles = profile.findViewById(R.id.recyclerviewOp);
        // Tile 0 of the operational list is Rondas for a guard.
        click(tiles, 0, R.id.linear_category);
        ActivityController<RoundsActivity> rounds = open(profile, RoundsActivity.class);
        RecyclerView roundList = rounds.get().findViewById(R.id.my_rounds_recycler_view);
        // The seed has a single round.
        settle(() -> roundList.getAdapter().getItemCount() == 1);
        click(roundList, 0, R.id.round_card_view);
        // The round list is paused before the points screen is built and stopped after, the order
        // Android uses when one activity covers another.
        rounds.pause();
        ActivityController<PointsActivity> points = open(rounds.get(), PointsActivity.class);
        rounds.stop().destroy();
        RecyclerView pointList = points.get().findViewById(R.id.my_points_recycler_view);
        settle(() -> pointList.getAdapter().getItemCount() == 2);
        return points;
    }

    /** Taps the point at this row and hands the scanner's text back; returns the tasks screen if one opens. */
    private static ActivityController<TasksActivity> scan(PointsActivity points, int row, String text) {
        click(points.findViewById(R.id.my_points_recycler_view), row, R.id.point_card_view);
        points.handleResult(new Result(text, null, null, null));
        // A rejected scan starts nothing and returns null. peek leaves the intent in place for
        // open to take.
        if (shadowOf(points).peekNextStartedActivity() == null) {
            return null;
        }
        return open(points, TasksActivity.class);
    }

    /** Answers each task shown (SI first, then NO) until the screen finishes. */
    private static void answerAll(TasksActivity tasks) {
        TextView task = tasks.findViewById(R.id.TxtTarea);
        // i sets both the spinner choice and the text, so task i gets "Respuesta i" with SI or NO
        // alternating. The loop ends when the screen finishes after its last task.
        for (int i = 0; !tasks.isFinishing(); i++) {
            String shown = String.valueOf(task.getText());
            ((Spinner) tasks.findViewById(R.id.spinnerRpta)).setSelection(i % 2);
            settle(() -> true);
            ((EditText) tasks.findViewById(R.id.edtDescription)).setText("Respuesta " + i);
            tasks.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
            // Waits until the next task's text replaces the current one, or until the screen
            // finishes.
            settle(() -> tasks.isFinishing() || !shown.contentEquals(task.getText()));
        }
    }

    /** As Android does when the tasks screen finishes: the points screen comes back, the tasks screen is destroyed. */
    private static void back(ActivityController<TasksActivity> tasks, ActivityController<PointsActivity> points) {
        tasks.pause();
        points.restart().resume();
        tasks.stop().destroy();
        settle(() -> true);
    }

    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // Takes the next started intent and fails unless it targets cls, then builds and sets up
        // that activity from the intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static JsonObject checkPoint(BackendServer server, String name) {
        // Only the first seed round is searched; a name that is not found fails the test.
        for (JsonElement cp : server.seed().getAsJsonArray("Rounds").get(0).getAsJsonObject().getAsJsonArray("CheckPoints")) {
            if (cp.getAsJsonObject().get("Name").getAsString().equals(name)) {
                return cp.getAsJsonObject();
            }
        }
        throw new AssertionError(name);
    }

    private static void click(RecyclerView list, int position, int viewId) {
        // The list is measured and laid out at 1080×1920, so the view holder exists before the
        // click. With no item at that position, the lookup returns null and the click throws.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    /** A round as the server sends it, every day but the one given, its window in minutes from now. */
    private static Rounds round(String id, int from, int to, String dayOff) {
        JsonObject o = new JsonObject();
        o.addProperty("RoundId", id);
        o.addProperty("Name", id);
        o.addProperty("HourStart", hour(from));
        o.addProperty("HourEnd", hour(to));
        for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
            // Every weekday flag is true except dayOff's; a null dayOff leaves all seven days on.
            o.addProperty(day, !day.equals(dayOff));
        }
        return new Gson().fromJson(o, Rounds.class);
    }

    private static void save(Rounds round, int position, int total) {
        // RoundDao.save takes the total before the position, the reverse of this helper's order.
        RealmManager.RoundDao().save(round, total, position);
    }

    private static void point(String id, String roundId, int from, int to) {
        // Points are written straight to Realm in one transaction, with state on and the window
        // given as HH:mm text converted by toDate.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            Points p = realm.createObject(Points.class, id);
            p.setRoundId(roundId);
            p.setName(id);
            p.setState(true);
            p.setDate_Start(p.toDate(hour(from)));
            p.setDate_End(p.toDate(hour(to)));
        });
    }

    private static String hour(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Formats now plus the minutes as HH:mm. At 10:55, hour(10) gives 11:05; near midnight the
        // hour wraps, so 23:55 plus 10 gives 00:05.
        return new SimpleDateFormat("HH:mm", Locale.US).format(c.getTime());
    }

    /** Lets the main looper's clock run on (the screens post delayed work) until the condition holds. */
    private static void settle(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            // Each poll moves the main looper's clock on by 500 ms, so delayed posts run; waitFor
            // decides how long the polling goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }
}
