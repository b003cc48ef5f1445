package net.renberia.livesportsmanager.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.utils.EndMatchWaiter;
import net.renberia.livesportsmanager.utils.ListMatchLoading;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a match from the match screen that Lives opens when its planned match is started:
 * football (match 114, FC Renberia - Olympique Colline) and rugby (match 113, Stade Renberia -
 * Olympique Colline).
 */
abstract class MatchScreenTestCase extends AppTestCase {


    /** Logs in as a freshly started app does, and opens Lives from the menu. */
    MainActivity lives(String login, String password) throws Exception {
        ListMatchLoading.isLoaded = false;
        LiveFragment.nbMatches = 0;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the pictures' intents of an earlier screen
        }
        MainActivity main = login(login, password);
        main.findViewById(R.id.homeLives).performClick();
        waitFor(() -> list(main, R.id.listLives) != null && list(main, R.id.listLives).findViewHolderForAdapterPosition(0) != null);
        return main;
    }

    /**
     * Opens Lives and starts its planned match, which opens the match screen; or opens the match
     * that is running already.
     */
    MainActivity start(String login, String password) throws Exception {
        MainActivity main = lives(login, password);
        View row = list(main, R.id.listLives).findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.swipe).performClick();
        if (current(main) instanceof LiveFragment) {
            row.findViewById(R.id.startLive).performClick();
            idle();
            button(Dialog.BUTTON_POSITIVE);
        }
        waitFor(() -> main.findViewById(R.id.pager) != null && main.findViewById(R.id.loader).getVisibility() == View.GONE
                && main.findViewById(R.id.contentNotif) != null);
        return main;
    }

    /**
     * Ends EndMatchWaiter's ten minutes' wait at once, as its code allows (an interrupt), and
     * lets it close the match.
     */
    @After
    public void endTheWait() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(EndMatchWaiter.class.getName())) {
                    thread.interrupt();
                }
            }
        }
    }

    /** Taps an action button of the match screen and returns its form, once the event types are in. */
    static View form(MainActivity main, int button) throws Exception {
        waitFor(() -> current(main).getClass().getSimpleName().startsWith("MatchFragment")
                && current(main).getView().findViewById(R.id.loader).getVisibility() == View.GONE && main.findViewById(button) != null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        idle();
        main.findViewById(button).performClick();
        return form(main);
    }

    static View form(MainActivity main) throws Exception {
        waitFor(() -> current(main).getClass().getSimpleName().startsWith("FragmentEvent")
                && current(main).getView().findViewById(R.id.loader).getVisibility() == View.GONE);
        return current(main).getView();
    }

    /** Opens the row's actions, then its edit form. */
    static View edit(MainActivity main, int position) throws Exception {
        open(main, position).findViewById(R.id.btnUpdate).performClick();
        View form = form(main);
        settle();
        return form;
    }

    static View open(MainActivity main, int position) throws Exception {
        View row = sent(main, position);
        row.performClick();
        assertShown(row.findViewById(R.id.overlay));
        return row;
    }

    /** The match screen, back on its list once the match is loaded again, and that row. */
    static View sent(MainActivity main, int position) throws Exception {
        waitFor(() -> current(main).getClass().getSimpleName().startsWith("MatchFragment")
                && current(main).getView() != null && current(main).getView().findViewById(R.id.loader).getVisibility() == View.GONE
                && list(main, R.id.listActions) != null && list(main, R.id.listActions).findViewHolderForAdapterPosition(position) != null);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        return list(main, R.id.listActions).findViewHolderForAdapterPosition(position).itemView;
    }

    static int rows(MainActivity main) {
        idle();
        RecyclerView list = list(main, R.id.listActions);
        return list == null ? -1 : list.getAdapter().getItemCount();
    }

    static Fragment current(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static RecyclerView list(MainActivity main, int id) {
        return main.findViewById(id);
    }

    static String score(MainActivity main) {
        View screen = current(main).getView();
        return text(screen, R.id.scoreTeam1) + " - " + text(screen, R.id.scoreTeam2);
    }

    /** The event that the app recorded last. */
    JsonObject last() {
        List<JsonObject> events = server.table("events");
        return events.get(events.size() - 1);
    }

    static void assertPicto(View row, int drawable) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgAction)).getDrawable()).getBitmap();
        assertTrue(BitmapFactory.decodeResource(row.getResources(), drawable).sameAs(shown));
    }

    static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    static void button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
