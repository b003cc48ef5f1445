/*
 * Drives the statistics screen through MainActivity for the foot and rugby clubs and checks team
 * figures, season archiving and the grid's pictograms against the server's data. Tests open the
 * teams grid from the menu; grid waits until the GridView has an adapter and the loader is hidden.
 * openTeam then clicks a team by name and waits for its charts, and bars reads a chart's values as
 * its formatter writes them. Tests that leave the screen before an answer check that the request
 * still reached the server and that the main menu is shown.
 */
package net.renberia.livesportsmanager.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.foot.StatTeamFragmentFoot;
import net.renberia.livesportsmanager.fragments.rugby.StatTeamFragmentRugby;
import net.renberia.livesportsmanager.models.Team;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StatisticsTest extends AppTestCase {

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Opens the statistics from the menu and waits for the teams' grid. */
    private static GridView openStatistics(MainActivity main) throws Exception {
        main.findViewById(R.id.homeStats).performClick();
        return grid(main);
    }

    private static GridView grid(MainActivity main) throws Exception {
        // The view is looked up again on each check, since the grid may not be inflated yet. The
        // hidden loader is what marks the teams as loaded, beyond the adapter being set.
        waitFor(() -> main.findViewById(R.id.listTeams) != null
                && ((GridView) main.findViewById(R.id.listTeams)).getAdapter() != null
                && main.findViewById(R.id.loader).getVisibility() == View.GONE);
        return main.findViewById(R.id.listTeams);
    }

    /** Taps the team of that name in the grid and waits for its figures. */
    private static void openTeam(MainActivity main, GridView grid, String name) throws Exception {
        // Idling first lets the grid lay out its children, because the click below passes the
        // child at i, which assumes the first visible position is 0.
        idle();
        for (int i = 0; i < grid.getCount(); i++) {
            if (((Team) grid.getItemAtPosition(i)).getName().equals(name)) {
                // Every row with a matching name is clicked, and the position doubles as the id.
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        // The conquest chart only exists on a team's screen, so its presence together with a
        // hidden loader means the figures are loaded.
        waitFor(() -> main.findViewById(R.id.conquestChart) != null
                && main.findViewById(R.id.loader).getVisibility() == View.GONE);
    }

    /** The values of the chart's one series, as the app's formatter writes them. */
    private static List<String> bars(MainActivity main, int id) {
        // Only the first data set is read, and each entry goes through the set's own formatter, so
        // the list holds the strings the chart draws; an entry can come out empty, as the foot
        // test expects.
        BarDataSet set = ((BarChart) main.findViewById(id)).getData().getDataSetByIndex(0);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            values.add(set.getValueFormatter().getFormattedValue(set.getEntryForIndex(i).getY(), set.getEntryForIndex(i), 0, null));
        }
        return values;
    }

    @Test
    public void aFootballTeamShowsItsSeasonFiguresAndTheReturnGoesBackToTheGrid() throws Exception {
        MainActivity main = login("foot", "foot-pass");
        GridView grid = openStatistics(main);
        assertEquals(3, grid.getCount());
        openTeam(main, grid, "Équipe A");
        assertTrue(screen(main) instanceof StatTeamFragmentFoot);
        // The team's name and category are shown upper-cased.
        assertEquals("ÉQUIPE A", text(main, R.id.teamName));
        assertEquals("SENIORS", text(main, R.id.teamCategoryName));
        assertEquals("2 matchs", text(main, R.id.totalMatches));
        assertEquals("1 victoires", text(main, R.id.labelWins));
        assertEquals("1 défaites", text(main, R.id.labelLost));
        assertEquals("0 nuls", text(main, R.id.labelNul));
        // The win rate is 1 win out of 2 matches. Home and away read as wins over matches played
        // there, so 1/1 gives 100% and 0/1 gives 0%.
        assertEquals("50%", text(main, R.id.percentWin));
        assertEquals("1/1", text(main, R.id.scoreHome));
        assertEquals("0/1", text(main, R.id.scoreOutsite));
        assertEquals("100%", text(main, R.id.homeProgressVal));
        // The home bar's value is carried by the secondary progress.
        assertEquals(100, ((ProgressBar) main.findViewById(R.id.homeProgress)).getSecondaryProgress());
        assertEquals("0%", text(main, R.id.outsideProgressVal));
        assertEquals("1.0", text(main, R.id.percentStat1));
        assertEquals("1.0", text(main, R.id.percentStat2));
        assertEquals("1.0", text(main, R.id.percentStat3));
        assertEquals("0.5", text(main, R.id.percentStat4));
        assertEquals(Arrays.asList("2", ""), bars(main, R.id.conquestChart));
        assertEquals(Arrays.asList("1", "1"), bars(main, R.id.defenseChart));

        // Return goes back to the StatisticsFragment with the same three teams.
        main.findViewById(R.id.returnBtn).performClick();
        assertEquals(3, grid(main).getCount());
        assertTrue(screen(main) instanceof StatisticsFragment);
    }

    @Test
    public void aRugbyTeamShowsItsTriesTransformationsAndFaults() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        openTeam(main, openStatistics(main), "Équipe 1");
        assertTrue(screen(main) instanceof StatTeamFragmentRugby);
        assertEquals("3 matchs", text(main, R.id.totalMatches));
        assertEquals("1 victoires", text(main, R.id.labelWins));
        assertEquals("1 défaites", text(main, R.id.labelLost));
        assertEquals("1 nuls", text(main, R.id.labelNul));
        // One win in three matches, shown as a whole percent: 33.
        assertEquals("33%", text(main, R.id.percentWin));
        assertEquals("1/1", text(main, R.id.scoreHome));
        assertEquals("0/2", text(main, R.id.scoreOutsite));
        assertEquals("0%", text(main, R.id.outsideProgressVal));
        assertEquals("50%", text(main, R.id.percentStat1));
        assertEquals("0.7", text(main, R.id.percentStat2));
        assertEquals("0.3", text(main, R.id.percentStat3));
        assertEquals(Arrays.asList("12", "3", "3"), bars(main, R.id.conquestChart));
        assertEquals(Arrays.asList("6", "12", "3"), bars(main, R.id.defenseChart));
    }

    @Test
    public void archivingTheSeasonClosesItUnderItsNameAndANewOneStartsFromNothing() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        GridView grid = openStatistics(main);
        // Settling lets the form open to a height above 0 before it is checked.
        main.findViewById(R.id.expandMenu).performClick();
        settle();
        View form = main.findViewById(R.id.form);
        assertTrue(form.getLayoutParams().height > 0);
        Button archive = main.findViewById(R.id.addTeamBtn);
        // Archiving stays disabled until a season name is typed.
        assertFalse(archive.isEnabled());
        ((EditText) main.findViewById(R.id.seasonName)).setText("Saison des records");
        assertTrue(archive.isEnabled());

        archive.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In this dialog the negative button backs out, so no season call reaches the server.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        settle();
        assertFalse(server.received().contains("POST /api/1/clubs/1/season"));

        archive.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The toast quotes the typed name; waiting for it marks the end of the archive.
        waitFor(() -> "La saison Saison des records a bien été archivée".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // After archiving, the form is closed, the name cleared and the button disabled again.
        assertEquals(0, form.getLayoutParams().height);
        assertEquals("", ((EditText) main.findViewById(R.id.seasonName)).getText().toString());
        assertFalse(archive.isEnabled());
        // The closed season is row 2 with the typed name and current set to false. Counting the
        // club's current seasons checks that exactly one new season now runs.
        JsonObject archived = server.find("seasons", 2);
        assertEquals("Saison des records", archived.get("name").getAsString());
        assertFalse(archived.get("current").getAsBoolean());
        int current = 0;
        for (JsonObject season : server.where("seasons", "club_id", 1)) {
            current += season.get("current").getAsBoolean() ? 1 : 0;
        }
        assertEquals(1, current);

        // The grid fetched before archiving is still on screen. The team's figures now start from
        // nothing, with an empty conquest chart.
        openTeam(main, grid, "Équipe 1");
        assertEquals("0 matchs", text(main, R.id.totalMatches));
        assertEquals("0%", text(main, R.id.percentWin));
        assertEquals("0/0", text(main, R.id.scoreHome));
        assertEquals(0, ((BarChart) main.findViewById(R.id.conquestChart)).getData().getDataSetByIndex(0).getEntryCount());

        // the dashboard's season figures start again too
        main.onBackPressed();
        idle();
        main.findViewById(R.id.homeDashboard).performClick();
        waitFor(() -> main.findViewById(R.id.nbMatchs) != null && main.findViewById(R.id.loader).getVisibility() == View.GONE);
        // The total still counts all 6 matches while the season counters are back at 0.
        assertEquals("6", text(main, R.id.nbMatchs));
        assertEquals("0", text(main, R.id.nbMatchsSeason));
        assertEquals("0", text(main, R.id.supporterTotalSeason));
        assertEquals("0", text(main, R.id.seasonMatchLikes));
    }

    @Test
    public void leavingTheGridBeforeItsTeamListFailsKeepsTheMenu() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        // Removing category 1 before the grid loads makes its team list fail. The test leaves
        // right after the click and expects the teams request to have been made and the menu to be
        // shown.
        server.remove("categories", server.find("categories", 1));
        main.findViewById(R.id.homeStats).performClick();
        leave(main);
        assertTrue(server.received().contains("GET /api/1/clubs/1/teams"));
        assertTrue(screen(main) instanceof MainMenuFragment);
    }

    @Test
    public void leavingBeforeTheArchiveAnswersKeepsTheMenuAndArchivesTheSeason() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        openStatistics(main);
        main.findViewById(R.id.expandMenu).performClick();
        ((EditText) main.findViewById(R.id.seasonName)).setText("Saison des records");
        main.findViewById(R.id.addTeamBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back is pressed right after confirming, without idling, so the archive answers after the
        // screen is left. The season is still archived and the menu stays.
        main.onBackPressed();
        settle();
        assertEquals("Saison des records", server.find("seasons", 2).get("name").getAsString());
        assertTrue(screen(main) instanceof MainMenuFragment);
    }

    @Test
    public void aTeamWithoutPictogramShowsNoneInARowThatShowedAnother() throws Exception {
        // Thirty copies of team 1 make the grid longer than the screen, so its rows are recycled
        // while scrolling.
        for (int i = 0; i < 30; i++) {
            server.insert("teams", server.find("teams", 1).deepCopy());
        }
        for (JsonObject team : server.where("teams", "club_id", 1).subList(0, 12)) {
            // Only the first twelve teams of club 1 get a pictogram; from position 12 on, the grid
            // must show none.
            team.addProperty("picto", server.mediaUrl("club_1.png"));
        }
        MainActivity main = login("rugby", "rugby-pass");
        GridView grid = openStatistics(main);
        // Scrolls half a grid height at a time until position 12 is visible, each time waiting for
        // the last visible row's picture. A recycled row that showed a picture can then be reused
        // for a team without one.
        while (grid.getLastVisiblePosition() < 12) {
            waitForPictures(() -> picto(grid, grid.getLastVisiblePosition()) != null);
            grid.scrollListBy(grid.getHeight() / 2);
            idle();
        }
        // Each row from 12 to the last visible one must have no drawable left over from the team
        // it showed before.
        for (int i = 12; i <= grid.getLastVisiblePosition(); i++) {
            assertNull(picto(grid, i));
        }
    }

    /** The pictogram that the grid shows for the team at that position. */
    private static Object picto(GridView grid, int position) {
        // getChildAt counts from the first visible row, so the grid position is turned into a
        // child index by subtracting that row.
        return ((ImageView) grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.teamCategory)).getDrawable();
    }
}
