/*
 * Checks the login screen, the splash, the main menu and the error screen against the seeded web
 * service: what is shown, what is stored and which requests are sent. Tests that begin at the
 * login screen launch it through the launcher intent. They first take the splash VideoActivity it
 * starts off the list, so that a later getNextStartedActivity sees only what the login starts.
 * Seeded accounts cover a club's menu, a refused password, a club in maintenance and a manager
 * without admin rights.
 */
package net.renberia.livesportsmanager.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.fragments.MainMenuFragment;
import net.renberia.livesportsmanager.utils.ListMatchLoading;
import net.renberia.livesportsmanager.utils.MyCustomExceptionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndLoginTest extends AppTestCase {

    @Test
    public void theLauncherShowsTheLoginScreenUnderTheSplash() throws Exception {
        LoggingActivity logging = launch();
        assertShown(logging.findViewById(R.id.login));
        assertShown(logging.findViewById(R.id.password));
        assertEquals("Version 1.0", ((TextView) logging.findViewById(R.id.textVersion)).getText().toString());
        // The first activity the login screen starts is the splash, shown on top of it.
        assertEquals(VideoActivity.class.getName(), shadowOf(logging).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeviceClockTenMinutesOffGetsTheClosingDialogAndAFewSecondsNone() throws Exception {
        // The time server's offset, in milliseconds: 20 seconds must pass without a dialog, and 15
        // minutes must bring one.
        server.timeServer.offset = 20_000;
        launch();
        CountDownLatch checked = new CountDownLatch(1);
        // Whatever the launch queued on AsyncTask's serial executor runs before this latch task.
        // Awaiting the latch therefore means that work is over before the dialog is looked for.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        checked.await();
        // Runs what that work posted back to the main thread, where a dialog would be shown.
        idle();
        assertNull(ShadowAlertDialog.getLatestDialog());

        server.timeServer.offset = 15 * 60_000;
        LoggingActivity logging = launch();
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(logging.getString(R.string.err_time_device), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Fermer", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void theSplashPlaysTheServiceVideoAndATapEndsIt() throws Exception {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        VideoView view = video.findViewById(R.id.video);
        // The address comes from the service's answer, so the test polls until the view has one.
        // mediaUrl builds the expected address from the file name.
        waitFor(() -> shadowOf(view).getVideoURIString() != null);
        assertEquals(server.mediaUrl("splash.mp4"), shadowOf(view).getVideoURIString());
        // A single ACTION_DOWN at (1, 1) is enough, as the touch listener finishes on any event.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(video.isFinishing());
    }

    @Test
    public void aSeededLoginOpensTheMainMenuOfTheClub() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
        assertEquals("Stade Renberia", ((TextView) main.findViewById(R.id.clubName)).getText().toString());
        assertEquals(1, main.getCurrentUser().getSport_id());
        // The login is kept for the next start, the password is not.
        SharedPreferences pref = main.getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertEquals("rugby", pref.getString("login", null));
        assertNull(pref.getString("password", null));
        // MainActivity.onCreate installed this handler when the login built the activity.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyCustomExceptionHandler);
        // The team list may still be loading when the menu shows, so the test waits for isLoaded;
        // the seeded data holds six teams.
        waitFor(() -> ListMatchLoading.isLoaded);
        assertEquals(6, ListMatchLoading.allTeams.size());
    }

    @Test
    public void aWrongPasswordKeepsTheLoginScreen() throws Exception {
        LoggingActivity logging = launch();
        shadowOf(logging).getNextStartedActivity();
        typeLogin(logging, "rugby", "wrong");
        // The loader shows at once on the tap; its return to GONE marks that the refusal has
        // arrived.
        assertShown(logging.findViewById(R.id.loader));
        waitFor(() -> logging.findViewById(R.id.loader).getVisibility() == View.GONE);
        // received() lists requests as method and path, proving that the refusal came from the
        // server and not from a check on the device.
        assertTrue(server.received().contains("POST /api/login"));
        assertNull(shadowOf(logging).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        LoggingActivity logging = launch();
        shadowOf(logging).getNextStartedActivity();
        typeLogin(logging, "rugby", "");
        // An empty field starts an animation on bouncing_layout instead of a request. settle
        // leaves time for any request to arrive, so its absence counts.
        assertNotNull(logging.findViewById(R.id.bouncing_layout).getAnimation());
        settle();
        assertFalse(server.received().contains("POST /api/login"));
        assertNull(shadowOf(logging).getNextStartedActivity());
    }

    @Test
    public void aClubInMaintenanceGetsTheMessageAndNoMenu() throws Exception {
        LoggingActivity logging = launch();
        shadowOf(logging).getNextStartedActivity();
        typeLogin(logging, "travaux", "travaux-pass");
        // This is a framework AlertDialog, unlike the support ones in the other tests, hence
        // getLatestAlertDialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Le service est en maintenance jusqu'à 18h. Merci de votre patience.",
                shadowOf(dialog).getMessage().toString());
        // No activity started, so no menu was opened.
        assertNull(shadowOf(logging).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordOffersTheCallOnlyWithThePhonePermission() throws Exception {
        LoggingActivity logging = launch();
        shadowOf(logging).getNextStartedActivity();
        logging.findViewById(R.id.btnForgotPassword).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button is the one that calls; without CALL_PHONE it only shows a toast
        // asking for the permission.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(logging.getString(R.string.permission_phone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(logging).getNextStartedActivity());

        // Granted on the application, so the activity's next permission check passes without any
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        logging.findViewById(R.id.btnForgotPassword).performClick();
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent call = shadowOf(logging).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0100000000", call.getData().toString());
    }

    @Test
    public void aManagerWithoutAdminRightsSeesThoseEntriesGreyed() throws Exception {
        MainActivity main = login("stagiaire", "stagiaire-pass");
        int grey = ContextCompat.getColor(main, R.color.menugreydisabled);
        // Each entry's clickable view paired with its label, for the entries this manager may not
        // use.
        int[][] entries = {{R.id.homeSponsors, R.id.homeSponsorsLabel}, {R.id.homeStats, R.id.homeStatsLabel},
                {R.id.homeHistory, R.id.homeHistoryLabel}, {R.id.homeDashboard, R.id.homeDashboardLabel}};
        for (int[] entry : entries) {
            // Greyed means both things: the entry ignores clicks and its label takes the disabled
            // grey.
            assertFalse(main.findViewById(entry[0]).isClickable());
            assertEquals(grey, ((TextView) main.findViewById(entry[1])).getCurrentTextColor());
        }
    }

    @Test
    public void theErrorScreenShowsTheErrorItIsHanded() {
        // Any Throwable is Serializable, so the exception can travel in the intent extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("error", new IllegalStateException("Plus de batterie"));
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        // Only the start is compared, since the stack trace that follows depends on the run.
        assertTrue(((TextView) error.findViewById(R.id.errorText)).getText().toString()
                .startsWith("java.lang.IllegalStateException: Plus de batterie"));
    }
}
