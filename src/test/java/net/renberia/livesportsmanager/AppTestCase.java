package net.renberia.livesportsmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import net.renberia.livesportsmanager.activities.LoggingActivity;
import net.renberia.livesportsmanager.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its launcher against the stand-in web service, which each test starts seeded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected WebService server;

    @Before
    public void startServer() throws Exception {
        server = WebService.start();
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the answers of the calls under way arrive. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** LoggingActivity, launched as Android launches it. */
    protected static LoggingActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LoggingActivity> controller = Robolectric.buildActivity(LoggingActivity.class, intent);
        return controller.setup().get();
    }

    /** Types the login and password and taps the login button. */
    protected static void typeLogin(Activity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        EditText passwordField = activity.findViewById(R.id.password);
        passwordField.setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in from the launcher and opens the MainActivity that the login starts. */
    protected MainActivity login(String login, String password) throws Exception {
        final LoggingActivity logging = launch();
        shadowOf(logging).getNextStartedActivity();
        typeLogin(logging, login, password);
        waitFor(() -> {
            Intent next = shadowOf(logging).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
        Intent intent = shadowOf(logging).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    protected static void assertShown(View view) {
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
