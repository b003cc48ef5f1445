/*
 * Robolectric tests for the club dashboard opened from the main menu with the rugby login.
 * `openDashboard` waits until the loader is hidden. `assertOpen` then checks the six expandable
 * blocks in `BLOCKS` together, so every header tap proves that exactly one block, or none, is
 * open. The tests read the figures each block shows and compare them with the server's seeded
 * data. They also cover a club with no download rows and leaving the screen before the figures
 * arrive.
 */
package net.renberia.livesportsmanager.fragments;

import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DashboardTest extends AppTestCase {

    /**
     * `BLOCKS` holds the six collapsible containers in screen order; `assertOpen` walks all of
     * them.
     */
    private static final int[] BLOCKS = {R.id.DLContainer, R.id.reactionsContainer, R.id.communityContainer,
            R.id.matchContainer, R.id.sponsorsContainer, R.id.supportersContainer};

    private MainActivity openDashboard() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        main.findViewById(R.id.homeDashboard).performClick();
        // The loader is looked up again inside the condition because it only exists once the
        // dashboard's view has been created.
        waitFor(() -> main.findViewById(R.id.loader) != null && main.findViewById(R.id.loader).getVisibility() == View.GONE);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Checks that the block is the only one open (none when 0). */
    private static void assertOpen(MainActivity main, int block) {
        // Every block is compared, so an extra open block fails as surely as a missing one. A
        // block id of 0 matches none of them, so it expects all six to be `View.GONE`.
        for (int id : BLOCKS) {
            assertEquals(id == block ? View.VISIBLE : View.GONE, main.findViewById(id).getVisibility());
        }
    }

    /**
     * Taps a header and checks that `block` is now the only open container, so each tap also
     * checks that the previous block closed.
     */
    private static void tap(MainActivity main, int header, int block) {
        main.findViewById(header).performClick();
        assertOpen(main, block);
    }

    @Test
    public void theSixBlocksOpenOneAtATimeWithTheClubsFigures() throws Exception {
        MainActivity main = openDashboard();
        // The downloads block is the one open when the dashboard first shows.
        assertOpen(main, R.id.DLContainer);
        assertEquals("483", text(main, R.id.totalDownload));
        // The two percentages must add up to 100 even though 346 of 483 downloads is about 71.6%,
        // so the test expects 71% and 29%.
        assertEquals("71%", text(main, R.id.percentAndroid));
        assertEquals("29%", text(main, R.id.percentIos));
        BarChart chart = main.findViewById(R.id.chart);
        assertEquals(2, chart.getData().getDataSetCount());
        BarDataSet android = chart.getData().getDataSetByIndex(0);
        BarDataSet ios = chart.getData().getDataSetByIndex(1);
        XAxis months = chart.getXAxis();
        // Each expected string holds a month label, then the Android bar and the iOS bar. The
        // Android values 41+56+91+71+61+26 make 346, and the iOS values 16+21+36+31+23+10 make
        // 137, matching the ring slices and the 483 total.
        String[] expected = {"07/26 41 16", "08/26 56 21", "09/26 91 36", "10/26 71 31", "11/26 61 23", "12/26 26 10"};
        assertEquals(expected.length, android.getEntryCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], months.getValueFormatter().getFormattedValue(i, months) + " "
                    + android.getValueFormatter().getFormattedValue(android.getEntryForIndex(i).getY(), android.getEntryForIndex(i), 0, null) + " "
                    + ios.getValueFormatter().getFormattedValue(ios.getEntryForIndex(i).getY(), ios.getEntryForIndex(i), 1, null));
        }
        // The ring's slice 0 holds the iOS total (137) and slice 1 the Android total (346).
        PieDataSet ring = ((PieChart) main.findViewById(R.id.partsDownload)).getData().getDataSetByIndex(0);
        assertEquals(137f, ring.getEntryForIndex(0).getY(), 0);
        assertEquals(346f, ring.getEntryForIndex(1).getY(), 0);

        tap(main, R.id.headerReactions, R.id.reactionsContainer);
        assertEquals("239", text(main, R.id.allApplause));
        assertEquals("283", text(main, R.id.allLike));
        assertEquals("44", text(main, R.id.allDislike));
        assertEquals("76", text(main, R.id.allSweetWords));
        assertEquals("0", text(main, R.id.allShare));
        // 47.166668 is how a float prints 283 divided by 6, the like total over the 6 matches
        // shown in the match block.
        assertEquals("47.166668", text(main, R.id.avgMatchLikes));
        assertEquals("225", text(main, R.id.seasonMatchLikes));
        assertEquals("68", text(main, R.id.maxLike));

        tap(main, R.id.headerCommunity, R.id.communityContainer);
        assertEquals("2", text(main, R.id.newsCount));
        assertEquals("Victoire contre le RC Vallée", text(main, R.id.maxViewNewTitle));
        assertEquals("530", text(main, R.id.nbViewMax));
        // 370.0 is the 740.0 season views divided over the 2 news items.
        assertEquals("370.0", text(main, R.id.newsAvgView));
        assertEquals("740.0", text(main, R.id.newsSeasonView));

        tap(main, R.id.headerMatchs, R.id.matchContainer);
        assertEquals("6", text(main, R.id.nbMatchs));
        assertEquals("4", text(main, R.id.nbMatchsSeason));

        tap(main, R.id.headerSponsors, R.id.sponsorsContainer);
        assertEquals("2", text(main, R.id.sponsorsCount));
        assertEquals("2700", text(main, R.id.sponsorsViewCount));
        assertEquals("Boulangerie du Stade", text(main, R.id.maxViewSponsorName));
        assertEquals("1800", text(main, R.id.sponsorsMaxView));
        // 1350.0 is the 2700 sponsor views divided over the 2 sponsors.
        assertEquals("1350.0", text(main, R.id.sponsorsAvgView));
        assertEquals("64", text(main, R.id.sponsorsClickCount));

        tap(main, R.id.headerSupporters, R.id.supportersContainer);
        assertEquals("1215", text(main, R.id.supportersTotal));
        // 202.5 is the 1215 supporters divided over the 6 matches.
        assertEquals("202.5", text(main, R.id.supporterAvgMatch));
        assertEquals("320", text(main, R.id.supporterMax));
        assertEquals("04/10/2026", text(main, R.id.maxSupportersDate));
        assertEquals("805", text(main, R.id.supporterTotalSeason));

        // Tapping the open block's header again closes it, leaving every block shut.
        tap(main, R.id.headerSupporters, 0);
    }

    @Test
    public void withoutDownloadsTheSponsorsOpenAndTheDownloadsStayShut() throws Exception {
        // Removing club 1's download rows makes the download request fail.
        server.table("downloads").removeIf(row -> row.get("club_id").getAsInt() == 1);
        MainActivity main = openDashboard();
        // Without download data the sponsors block opens instead, a toast reports the failure and
        // the total reads "0".
        assertOpen(main, R.id.sponsorsContainer);
        assertEquals("Impossible de récupérer les informations de téléchargement", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(main, R.id.totalDownload));
        // The downloads header then does nothing: sponsors stays the only open block.
        tap(main, R.id.headerDL, R.id.sponsorsContainer);
    }

    @Test
    public void leavingBeforeTheFiguresArriveKeepsTheMenu() throws Exception {
        MainActivity main = login("rugby", "rugby-pass");
        main.findViewById(R.id.homeDashboard).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Back is pressed before the dashboard request is answered.
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        // The wait makes sure the request really reached the server, so its late answer is handled
        // before the check below.
        waitFor(() -> server.received().contains("GET /api/1/clubs/1/dashboard"));
        settle();
        // The late answer must leave `MainMenuFragment` in the container.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
    }
}
