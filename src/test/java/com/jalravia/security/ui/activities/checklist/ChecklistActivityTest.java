/*
 * Drives the checklist screens as a logged-in Guard against the test backend: the Profile's
 * CheckList tile opens ChecklistActivity, which selects a region and puesto and lists their
 * checklists; tapping a checklist opens ChecklistTaskActivity with its questions, and tapping a
 * question opens ChecklistCreateActivity, where the answer, weighting and comment are sent. Each
 * next screen is built through Robolectric from the intent the previous one started, and its
 * controller is kept so back() can replay the lifecycle of a screen coming back into view. Answers
 * of one run share the id stored as checklist_guid_temp, a second checklist cannot start while one
 * is in course, and finishing a run empties checklist_id_en_curso.
 */
package com.jalravia.security.ui.activities.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jalravia.security.R;
import com.jalravia.security.TestSupport;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Region, puesto and checklist chosen; questions answered, marked and the run finished. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistActivityTest {

    /**
     * Ids of the site, the checklist and the question as the backend serves them; the first test
     * compares the recorded answer's SiteId, CheckListId and CheckListQuestionId with them.
     */
    private static final String GARITA = "722df5f1-38fb-546f-855f-ad347e82aa9d";
    private static final String INSPECCION = "8bf053b9-d9d8-5cef-b192-fe05ea79e599";
    private static final String CUADERNO = "56648f2d-965f-51b6-acba-cf2eb99eb64f";

    @Test
    public void guardAnswersAQuestionAndFinishesTheChecklist() {
        BackendServer server = TestSupport.server();
        ActivityController<ChecklistActivity> screen = openChecklists(TestSupport.loginAs(TestSupport.GUARD));
        ChecklistActivity checklists = screen.get();
        // The first puesto has two checklists; position 0 is the one whose questions are answered
        // below.
        assertEquals(Arrays.asList("Inspección de garita", "Control de accesos"), rows(checklists, R.id.txtName));

        ActivityController<ChecklistTaskActivity> task = open(checklists, 0);
        assertEquals(Arrays.asList("¿El extintor tiene la carga vigente?", "¿El cuaderno de ocurrencias está al día?"),
                rows(task.get(), R.id.txtName));
        // The search is case-insensitive enough for "cuaderno" to keep only the second question;
        // search() waits until exactly one row is left.
        search(task.get(), "cuaderno", 1);
        assertEquals(Arrays.asList("¿El cuaderno de ocurrencias está al día?"), rows(task.get(), R.id.txtName));

        ChecklistCreateActivity create = (ChecklistCreateActivity) tapRow(task.get(), 0);
        assertEquals("¿El cuaderno de ocurrencias está al día?", ((TextView) create.findViewById(R.id.TxtPregunta)).getText().toString());
        // "NO" picks spinner position 1, so IsCorrect is expected false, with weighting 3 as
        // Score.
        answer(create, "NO", 3, "Faltan dos días");

        JsonObject recorded = server.records("checklistAnswers").get(0);
        assertEquals(CUADERNO, recorded.get("CheckListQuestionId").getAsString());
        assertEquals(INSPECCION, recorded.get("CheckListId").getAsString());
        assertEquals(GARITA, recorded.get("SiteId").getAsString());
        assertEquals(3, recorded.get("Score").getAsInt());
        assertFalse(recorded.get("IsCorrect").getAsBoolean());
        assertEquals("Faltan dos días", recorded.get("Comment").getAsString());
        // The answer's CheckListResponseId is the run id the screen stored in preferences, which
        // is what later answers of the same run must match.
        assertEquals(TestSupport.prefs().getString("checklist_guid_temp"), recorded.get("CheckListResponseId").getAsString());

        back(task);
        search(task.get(), "", 2);
        // After returning and clearing the search, the answered question's category column reads
        // "Respondida" instead of its category, while the other still shows "Seguridad".
        assertEquals(Arrays.asList("Seguridad", "Respondida"), rows(task.get(), R.id.txtCategoryName));

        // "Finalizar" on the sheet ends the run; the list shows the checklist closed.
        task.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
        // The sheet opened by the close item asks for confirmation; BtnContinuar ends the run and
        // finishes the question screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.BtnContinuar).performClick();
        assertTrue(task.get().isFinishing());
        assertEquals("", TestSupport.prefs().getString("checklist_id_en_curso"));
        back(screen);
        // The first checklist shows "Finalizado"; the second row's state view is hidden, which
        // rows() reports as an empty string.
        assertEquals(Arrays.asList("Finalizado", ""), rows(checklists, R.id.txtEstate));

        // A checklist that the stored tasks do not hold: the message, the dialog gone, a search.
        Intent other = new Intent(checklists, ChecklistTaskActivity.class).putExtra("id", "otro").putExtra("name", "Otro");
        // The id "otro" has no stored tasks, so the screen shows its empty message; the idle lets
        // the loading dialog be dismissed.
        ChecklistTaskActivity none = Robolectric.buildActivity(ChecklistTaskActivity.class, other).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestSupport.texts(none).contains("No se encontró tareas para éste Checklist"));
        // Searching an empty list still leaves zero rows rather than failing.
        search(none, "cuaderno", 0);
        // An update that times out without a message shows the error.
        TestSupport.network(new SocketTimeoutException());
        try {
            checklists.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
            TextView message = checklists.findViewById(R.id.txtMessage);
            // A SocketTimeoutException with no message turns into its class name in txtMessage,
            // since the shown text is the exception's string form; the finally restores the
            // network for what follows.
            TestSupport.waitFor(() -> "java.net.SocketTimeoutException".contentEquals(message.getText()));
        } finally {
            TestSupport.network(true);
        }
    }

    @Test
    public void oneRunAtATimeAndItsAnsweredQuestions() {
        BackendServer server = TestSupport.server();
        ActivityController<ChecklistActivity> screen = openChecklists(TestSupport.loginAs(TestSupport.GUARD));
        ChecklistActivity checklists = screen.get();
        ActivityController<ChecklistTaskActivity> task = open(checklists, 0);
        // Both questions are answered "SI" with weighting 5, going back to the question screen
        // after each.
        answer((ChecklistCreateActivity) tapRow(task.get(), 0), "SI", 5, "");
        back(task);
        answer((ChecklistCreateActivity) tapRow(task.get(), 1), "SI", 5, "");
        back(task);
        String run = TestSupport.prefs().getString("checklist_guid_temp");
        assertEquals(2, server.records("checklistAnswers").size());
        // The second answer carries the same run id as the first, so both belong to one run.
        assertEquals(run, server.records("checklistAnswers").get(1).get("CheckListResponseId").getAsString());
        assertEquals(Arrays.asList("Respondida", "Respondida"), rows(task.get(), R.id.txtCategoryName));
        // Leaving with back does not finish the run, so the list then shows the checklist "En
        // curso".
        task.get().onBackPressed();

        // Another checklist while this one is open: the warning, and "Ir a ver" leads back to it.
        back(screen);
        assertEquals(Arrays.asList("En curso", ""), rows(checklists, R.id.txtEstate));
        // "Actualizar" selects the same puesto again: its checklists load again, with no warning.
        RecyclerView list = checklists.findViewById(R.id.recyclerview);
        // The adapter is kept by identity: a new one appearing is the sign that the update
        // reloaded the list.
        Object shown = list.getAdapter();
        checklists.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getAdapter() != shown;
        });
        assertEquals(Arrays.asList("En curso", ""), rows(checklists, R.id.txtEstate));
        // Empties the queue of started activities, so the null checked after the tap refers to
        // that tap only.
        while (shadowOf(checklists).getNextStartedActivity() != null) {
            // what was started before (the login's camera) is no longer of interest
        }
        tap(checklists, 1);
        // With a run in course, tapping another checklist starts nothing and shows the warning
        // instead.
        assertNull(shadowOf(checklists).getNextStartedActivity());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(R.id.btnPopUpAceptar).performClick();
        ChecklistTaskActivity again = (ChecklistTaskActivity) TestSupport.next(checklists);
        // "Ir a ver" opens the checklist in course, with both of its questions still marked
        // answered.
        assertEquals(Arrays.asList("Respondida", "Respondida"), rows(again, R.id.txtCategoryName));

        // Once finished, another checklist opens and its answers start a new run with an empty list.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.BtnContinuar).performClick();
        back(screen);
        ActivityController<ChecklistTaskActivity> other = open(checklists, 1);
        assertEquals(Arrays.asList("Accesos"), rows(other.get(), R.id.txtCategoryName));
        answer((ChecklistCreateActivity) tapRow(other.get(), 0), "SI", 4, "");
        // After finishing, the answer to the other checklist gets a run id different from the
        // earlier one.
        assertNotEquals(run, server.records("checklistAnswers").get(2).get("CheckListResponseId").getAsString());
    }

    /** From the Profile tile: the first region and its first puesto are selected as they load. */
    private static ActivityController<ChecklistActivity> openChecklists(ProfileActivity profile) {
        // Finds the tile by its label among the laid-out children; if none matches, the
        // AssertionError at the end fails the test.
        RecyclerView tiles = profile.findViewById(R.id.recyclerviewOp);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if ("CheckList".contentEquals(((TextView) tile.findViewById(R.id.text)).getText())) {
                tile.findViewById(R.id.linear_category).performClick();
                ActivityController<ChecklistActivity> screen = Robolectric.buildActivity(ChecklistActivity.class,
                        shadowOf(profile).getNextStartedActivity()).setup();
                ChecklistActivity checklists = screen.get();
                // Region, then puesto, then checklists load in turn, so the main looper is
                // advanced in 50 ms steps until the list has rows.
                TestSupport.waitFor(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    return rows(checklists, R.id.txtName).size() > 0;
                });
                assertEquals("Región Lima Centro", ((Spinner) checklists.findViewById(R.id.spinnerRegion)).getSelectedItem());
                assertEquals("Puesto Garita Principal", ((Spinner) checklists.findViewById(R.id.spinnerPuesto)).getSelectedItem());
                return screen;
            }
        }
        throw new AssertionError("no CheckList tile");
    }

    /** Taps a checklist and keeps the question screen's controller, to bring it back into view. */
    private static ActivityController<ChecklistTaskActivity> open(ChecklistActivity checklists, int position) {
        // The tap only records the started intent; the screen is built from it here and the looper
        // idled so its questions load.
        tap(checklists, position);
        Intent intent = shadowOf(checklists).getNextStartedActivity();
        ActivityController<ChecklistTaskActivity> task = Robolectric.buildActivity(ChecklistTaskActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    /** The answer screen closed after sending: the question screen comes back into view. */
    private static void back(ActivityController<? extends Activity> screen) {
        // Pause, stop, restart, start and resume is the sequence an activity goes through when the
        // screen above it closes; the idle runs whatever reload it queued.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the answer, drags the weighting's thumb to the value, writes the comment and sends. */
    private static void answer(ChecklistCreateActivity create, String answer, int weighting, String comment) {
        Spinner rpta = create.findViewById(R.id.spinnerRpta);
        // "SI" is spinner position 0 and any other answer position 1.
        rpta.setSelection(answer.equals("SI") ? 0 : 1);
        RangeSeekBar<?> bar = create.findViewById(R.id.rangeSeekbar);
        // The touch starts at the right end of the track, at the thumb found there.
        float from = bar.getWidth() - thumbCenter(bar);
        // Treats the track, between the two padding ends, as spanning 0 to 5 and adds 0.1 so the
        // value lands on the weighting rather than just below it; with width 500 and padding 25
        // the track is 450 px and weighting 3 gives 25 + 450 × 3.1 / 5 = 304 px.
        float to = thumbCenter(bar) + (bar.getWidth() - 2 * thumbCenter(bar)) * (weighting + 0.1f) / 5f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at mid-height, 50 ms apart, form one drag the bar can follow.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, bar.getHeight() / 2f, 0));
        // The label must show the weighting, proving the drag set the intended value before
        // sending.
        assertEquals(String.valueOf(weighting), ((TextView) create.findViewById(R.id.TxtPonderacion)).getText().toString());
        ((EditText) create.findViewById(R.id.edtDescription)).setText(comment);
        // Runs queued main-looper work from the selection and text change before the send item is
        // chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // The answer screen finishes once its answer is sent, so that is what the wait looks for.
        TestSupport.waitFor(create::isFinishing);
    }

    /** Where the bar draws the ends of its track: its padding, read from the drawn bar. */
    private static float thumbCenter(RangeSeekBar<?> bar) {
        try {
            // Reads the bar's private padding field by reflection; if it is missing, the test
            // fails with an AssertionError.
            java.lang.reflect.Field padding = RangeSeekBar.class.getDeclaredField("padding");
            padding.setAccessible(true);
            return padding.getFloat(bar);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Position counts laid-out children, not adapter items, so only rows already on screen can
        // be tapped.
        list.getChildAt(position).findViewById(R.id.vChecklistRoot).performClick();
    }

    private static Activity tapRow(Activity activity, int position) {
        tap(activity, position);
        // Returns the screen the tap started, as TestSupport.next gives it.
        return TestSupport.next(activity);
    }

    private static void search(ChecklistTaskActivity task, String query, int rows) {
        Toolbar toolbar = task.findViewById(R.id.toolbar_st);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        // The query is set without submitting; the looper is advanced in 50 ms steps until the
        // filtered list has the expected number of rows.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return rows(task, R.id.txtName).size() == rows;
        });
    }

    /** The text of the given view in each visible row of the list. */
    private static List<String> rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            // A hidden view counts as an empty string, so a row without a state or category still
            // takes its place in the list.
            out.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
        }
        return out;
    }
}
