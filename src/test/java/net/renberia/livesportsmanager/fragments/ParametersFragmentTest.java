/*
 * Robolectric tests of the Parameters screen opened from the main menu, run against the test
 * service held in `server`. The screen shows the club's teams in a grid and the categories in a
 * spinner. Admins also get a + form to add a team, and a tapped team can be deleted after
 * confirmation. Every test logs in, opens the screen with `openParameters` and reads rows with
 * `shown`. After an add or a delete, `reloaded` steps the main looper to check that the same
 * fragment stays, with its loader up, until the service's answer replaces it.
 */
package net.renberia.livesportsmanager.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParametersFragmentTest extends AppTestCase {

    /** Taps the menu's Parameters entry and waits until the grid shows the club's teams. */
    private static GridView openParameters(MainActivity main, int teams) throws Exception {
        // The click only schedules the fragment change, so `listTeams` is looked up once it exists
        // rather than right away.
        main.findViewById(R.id.homeParameters).performClick();
        waitFor(() -> main.findViewById(R.id.listTeams) != null);
        GridView grid = main.findViewById(R.id.listTeams);
        // Each condition shows that one load finished: grid rows for the teams, the loader hidden,
        // and a spinner adapter set once the categories have arrived.
        waitFor(() -> grid.getChildCount() == teams && main.findViewById(R.id.loader).getVisibility() == View.GONE
                && ((Spinner) main.findViewById(R.id.teamCat)).getAdapter() != null);
        settle();
        return grid;
    }

    /** "NAME / Category" of each row the grid shows. */
    private static List<String> shown(GridView grid) {
        List<String> rows = new ArrayList<>();
        // Only child views the grid has laid out are counted, which covers the three or four teams
        // these tests use.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            // A row reads, for example, "ÉQUIPE 1 / Seniors".
            rows.add(((TextView) row.findViewById(R.id.teamName)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.teamCategoryName)).getText());
        }
        return rows;
    }

    /**
     * Checks that the screen stays once the change is sent (its loader shows), until the service's
     * answer reloads it, then waits until the grid shows the club's teams.
     */
    private static GridView reloaded(MainActivity main, Fragment screen, int teams) throws Exception {
        // Runs the main looper one task at a time until the loader shows. Asserting that tasks
        // remain makes the test fail if they run out with the loader still hidden, instead of
        // looping forever.
        while (screen.getView().findViewById(R.id.loader).getVisibility() != View.VISIBLE) {
            assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Flushes any queued fragment change, so the check below sees that the screen was not
        // replaced before the service answered.
        main.getSupportFragmentManager().executePendingTransactions();
        assertSame(screen, main.getSupportFragmentManager().findFragmentById(R.id.container));
        // The answer reloads the screen as a new fragment instance, so a different object in the
        // container marks its arrival.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != screen);
        // The grid is looked up again, because the one held before belongs to the replaced
        // fragment.
        GridView grid = main.findViewById(R.id.listTeams);
        waitFor(() -> grid.getChildCount() == teams && main.findViewById(R.id.loader).getVisibility() == View.GONE);
        return grid;
    }

    /** Opens the form with +, types the name and picks the category from the spinner. */
    private static void fillForm(MainActivity main, String name, int category) {
        main.findViewById(R.id.expandMenu).performClick();
        // Lets 400 ms of main-looper time pass so the form is fully open, at the 160 dp height the
        // add test checks, before typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ((EditText) main.findViewById(R.id.teamName)).setText(name);
        // The placeholder is tapped before the spinner is set; a pick then hides it.
        main.findViewById(R.id.catHolder).performClick();
        ((Spinner) main.findViewById(R.id.teamCat)).setSelection(category);
        idle();
    }

    @Test
    public void theMenuShowsTheClubsTeamsWithTheirCategories() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        GridView grid = openParameters(main, 3);
        // Team names are shown upper-cased, while category names keep their case.
        assertEquals(Arrays.asList("ÉQUIPE 1 / Seniors", "RÉSERVE / Seniors", "JUNIORS / Juniors"), shown(grid));
        Spinner categories = main.findViewById(R.id.teamCat);
        // The spinner lists all three categories, including "Cadets", which no team uses yet.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("Cadets", categories.getAdapter().getItem(2).toString());
        assertShown(main.findViewById(R.id.expandMenu));
    }

    @Test
    public void aNamedTeamOfAPickedCategoryIsAddedToTheGrid() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        openParameters(main, 3);
        fillForm(main, "Espoirs", 2);
        // The open form is 160 dp tall, within one pixel; at a density of 1.5 that is 240 px.
        assertEquals(main.getResources().getDisplayMetrics().density * 160,
                main.findViewById(R.id.form).getLayoutParams().height, 1);
        // Kept so that `reloaded` can check this same fragment stays until the service answers.
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
        main.findViewById(R.id.addTeamBtn).performClick();
        // Four rows: the three teams plus the new one, shown upper-cased with the category at
        // index 2, "Cadets".
        GridView grid = reloaded(main, screen, 4);
        assertTrue(shown(grid).contains("ESPOIRS / Cadets"));
    }

    @Test
    public void addWaitsForANameAndACategoryAndClosingTheFormClearsIt() throws Exception {
        MainActivity main = login("foot", "foot-pass");
        openParameters(main, 3);
        View add = main.findViewById(R.id.addTeamBtn);
        View holder = main.findViewById(R.id.catHolder);
        EditText name = main.findViewById(R.id.teamName);
        // The spinner's own first selection is no choice: the placeholder stays up.
        assertShown(holder);
        main.findViewById(R.id.expandMenu).performClick();
        name.setText("U15");
        // A name without a picked category leaves add disabled.
        assertFalse(add.isEnabled());
        // A name of spaces counts as empty, so add stays disabled even once a category is picked.
        name.setText("   ");
        main.findViewById(R.id.catHolder).performClick();
        ((Spinner) main.findViewById(R.id.teamCat)).setSelection(2);
        idle();
        assertEquals(View.GONE, holder.getVisibility());
        assertFalse(add.isEnabled());
        name.setText("U15");
        assertTrue(add.isEnabled());

        // A second tap on + closes the form, which clears the name, brings back the placeholder
        // and disables add.
        main.findViewById(R.id.expandMenu).performClick();
        assertEquals("", name.getText().toString());
        assertShown(holder);
        assertFalse(add.isEnabled());
    }

    @Test
    public void aTappedTeamLeavesTheGridOnceConfirmed() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        GridView grid = openParameters(main, 3);
        // Position 1 is the "RÉSERVE" row; the question names the team as "Réserve", not
        // upper-cased.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Etes-vous sûr de vouloir supprimer l’équipe « Réserve » ?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling sends nothing, so the service's team 2, the one deleted below, stays without
        // a `deleted` field.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        settle();
        assertFalse(server.get("teams", 2).has("deleted"));

        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        grid = reloaded(main, screen, 2);
        // The confirmed delete marks team 2 on the service with `deleted`, and the grid drops it.
        assertTrue(server.get("teams", 2).has("deleted"));
        assertEquals(Arrays.asList("ÉQUIPE 1 / Seniors", "JUNIORS / Juniors"), shown(grid));
    }

    @Test
    public void withoutAdminTeamsThePlusIsHiddenAndATapDoesNothing() throws Exception {
        // This user sees the same three teams but has no admin rights over them.
        MainActivity main = login("stagiaire", "stagiaire-pass");
        GridView grid = openParameters(main, 3);
        assertEquals(View.GONE, main.findViewById(R.id.expandMenu).getVisibility());
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        idle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        settle();
        // No DELETE request reached the service.
        assertFalse(server.received().toString().contains("DELETE"));
    }

    @Test
    public void leavingBeforeTheTeamsArriveKeepsTheMenu() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        main.findViewById(R.id.homeParameters).performClick();
        // Flushing makes the Parameters screen current before back pops it, while its requests are
        // still under way.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        // Waiting for the categories request lets the late answer arrive, which must not replace
        // the menu.
        waitFor(() -> server.received().contains("GET /api/1/categories"));
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
    }

    @Test
    public void anUnreachableServiceHidesTheLoaderAndSaysSo() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        ((AutoCloseable) System.getProperties().remove("webservice.running")).close();
        main.findViewById(R.id.homeParameters).performClick();
        waitFor(() -> "Impossible de contacter le serveur.".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.loader).getVisibility());
        // After the failure the grid stays empty.
        assertEquals(0, ((GridView) main.findViewById(R.id.listTeams)).getChildCount());
    }
}
