package net.renberia.livesportsmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import net.renberia.livesportsmanager.activities.LoggingActivity;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.utils.ListMatchLoading;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its launcher against the stand-in web service, which each test starts seeded.
 * Every test class has the same shadows, so that they can share Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncFilter.class)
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

    /** waitFor for pictures: Picasso hands them over in batches, 200 ms of the (paused) app clock apart. */
    protected static void waitForPictures(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.call();
        });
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

    /** Shows the screen just asked for and leaves it for the menu, then lets the answers arrive. */
    protected static void leave(MainActivity main) throws Exception {
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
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

    /**
     * Answers the cropper that the app has just opened with a picture of the gallery, as the user
     * picks it, and hands the crop back to the app.
     */
    protected static void pickPicture(Activity main) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(cropper).getNextStartedActivityForResult();
        File picture = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropper).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Types the start of the opponent's name in its box and picks it in the list that shows. */
    protected static void opponent(AutoCompleteTextView oponent, String typed, int position) throws Exception {
        oponent.requestFocus();
        oponent.setText(typed);
        long shown = ListMatchLoading.allTeams.stream().filter(team -> team.toString().startsWith(typed)).count();
        waitFor(() -> oponent.getAdapter().getCount() == shown);
        oponent.showDropDown();
        idle();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position);
    }
}
