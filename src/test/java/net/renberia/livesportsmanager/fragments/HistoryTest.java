/*
 * Robolectric tests that log in, open the match history from the main menu and check the season
 * and team filters, the list of seasons and finished matches, a match's detail and deleting a
 * match from a swiped row. Each test can first change the fake server's data through server.find,
 * insert or remove, and only then log in, so the app reads the changed data. history() logs in and
 * waits for the first list. filter() keeps the list's current adapter so that waitForList() can
 * tell when a newer one has replaced it. touch() builds real gestures on the list, and tap() and
 * swipe() are just preset finger paths through it.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.IItem;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.utils.ListMatchLoading;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history of finished matches and a past match's detail, for football (FC Renberia) and rugby
 * (Stade Renberia).
 */
public class HistoryTest extends AppTestCase {

    // ----- the jobs -----

    @Test
    public void footHistoryShowsTheCurrentSeasonWithItsFinishedMatches() throws Exception {
        MainActivity main = history("foot", "foot-pass");
        assertEquals("Saison 2026-2027", selected(main, R.id.selectSeason));
        assertEquals("[Toutes les saisons, Saison 2026-2027, Saison 2025-2026]", choices(main, R.id.selectSeason));
        assertEquals("[Toutes les équipes, Équipe A, Équipe B, U17]", choices(main, R.id.selectTeam));
        // shown() gives a header row as its season's name and a match row as its id, so the season
        // header comes first and its matches follow in the list's order.
        assertEquals(Arrays.asList("Saison 2026-2027", "110", "109", "108", "107"), shown(main));

        // Position 0 is the season header, so the first match row is at position 1.
        View row = row(main, 1);
        assertEquals("Le dimanche 29 novembre 2026 - 11h00", text(row, R.id.dateMatch));
        assertEquals("Championnat\nJ7", text(row, R.id.typeMatch));
        assertEquals("U17\nFC RENBERIA", text(row, R.id.teamName1));
        assertEquals("U17\nAS RIVIÈRE", text(row, R.id.teamName2));
        // Both score views are joined with " - " so that one assertion checks them together.
        assertEquals("2 - 1", text(row, R.id.scoreTeam1) + " - " + text(row, R.id.scoreTeam2));
        // Logos arrive after the row is drawn, so the test polls until both widths read 96 instead
        // of checking once; logo() returns 0 while no picture is set.
        waitForPictures(() -> logo(row, R.id.logoTeam1) == 96 && logo(row, R.id.logoTeam2) == 96);
        assertEquals("Saison 2026-2027", text(row(main, 0), R.id.seasonName));
    }

    @Test
    public void rugbyFilterFindsATeamsMatchesAgainstAClubOrTheEmptyText() throws Exception {
        MainActivity main = history("rugby", "rugby-pass");
        form(main);
        // A positive height means the form is open; filtering collapses it back to 0, as the
        // assertion after the filter shows.
        assertTrue(main.findViewById(R.id.formFilter).getLayoutParams().height > 0);
        // Index 0 is "Toutes les saisons", so the results below can span two seasons, each under
        // its own header.
        select(main, R.id.selectSeason, 0);
        select(main, R.id.selectTeam, 1);
        opponent(main.findViewById(R.id.adversarySelect), "RC", 0);
        filter(main);
        assertEquals(Arrays.asList("Saison 2026-2027", "103", "101", "Saison 2025-2026", "105"), shown(main));
        assertEquals(0, main.findViewById(R.id.formFilter).getLayoutParams().height);
        assertEquals(View.GONE, main.findViewById(R.id.placeHolderEmpty).getVisibility());

        // The second search picks a season and team with no matches between them, so the list is
        // empty and the placeholder shows.
        form(main);
        select(main, R.id.selectSeason, 2);
        select(main, R.id.selectTeam, 3);
        filter(main);
        assertTrue(shown(main).isEmpty());
        assertShown(main.findViewById(R.id.placeHolderEmpty));
    }

    @Test
    public void footTapOnAMatchOpensItsDetailAndBackKeepsTheFilters() throws Exception {
        // The match is changed before login so that the detail reads the shoot-out scores 4 and 3
        // and the two added events.
        JsonObject match = server.find("matchs", 109);
        match.addProperty("tab_score_team_1", 4);
        match.addProperty("tab_score_team_2", 3);
        event(109, 219, "2026-11-01 17:00:00");
        event(109, 221, "2026-11-01 17:40:00");
        MainActivity main = history("foot", "foot-pass");
        form(main);
        select(main, R.id.selectTeam, 2);
        opponent(main.findViewById(R.id.adversarySelect), "AS", 0);
        filter(main);
        // With only one match left, it sits at position 1 under its season header.
        assertEquals(Arrays.asList("Saison 2026-2027", "109"), shown(main));

        tap(main, 1);
        View detail = detail(main);
        assertEquals("FC Renberia", text(detail, R.id.text_club_team_1));
        assertEquals("AS Rivière", text(detail, R.id.text_club_team_2));
        assertEquals("Équipe B", text(detail, R.id.text_name_team_1));
        assertEquals("Seniors", text(detail, R.id.text_name_team_2));
        assertEquals("1 - 1", text(detail, R.id.text_score_team_1) + " - " + text(detail, R.id.text_score_team_2));
        assertEquals("Le dimanche 1 novembre 2026 - 15h00", text(detail, R.id.text_date_jour_match));
        assertEquals("Coupe - Tour 3", text(detail, R.id.text_type_of_match));
        assertEquals("120 supporters", text(detail, R.id.text_followers));
        assertShown(detail.findViewById(R.id.tabTab));
        // tir_score_1 reads "( 4" and tir_score_2 reads "3 )", so joining them with " - " gives "(
        // 4 - 3 )"; the main score stays "1 - 1".
        assertEquals("( 4 - 3 )", text(detail, R.id.tir_score_1) + " - " + text(detail, R.id.tir_score_2));
        assertEquals(View.GONE, detail.findViewById(R.id.text_prolongation).getVisibility());
        // The expected count comes from the server, so it includes the two events added above; the
        // first row shown is the newest.
        assertEvents(detail, server.where("events", "match_id", 109).size(), "Début des tirs au but");

        detail.findViewById(R.id.back).performClick();
        // Passing null lets any non-null adapter count as the list being back.
        waitForList(main, null);
        assertEquals("Saison 2026-2027", selected(main, R.id.selectSeason));
        assertEquals("Équipe B", selected(main, R.id.selectTeam));
        // After choosing the first suggestion for "AS", the field holds the full label of the club
        // and its team.
        assertEquals("AS Rivière - Seniors", ((TextView) main.findViewById(R.id.adversarySelect)).getText().toString());
        assertEquals(Arrays.asList("Saison 2026-2027", "109"), shown(main));
    }

    @Test
    public void rugbyTapOnAMatchOpensItsDetailAndBackKeepsTheSeasonShown() throws Exception {
        MainActivity main = history("rugby", "rugby-pass");
        // Position 1 is match 104, the first match of the current season, whose events are counted
        // below.
        tap(main, 1);
        View detail = detail(main);
        assertEquals("Juniors", text(detail, R.id.text_name_team_1));
        assertEquals("RC Vallée", text(detail, R.id.text_club_team_2));
        assertEquals("12 - 0", text(detail, R.id.text_score_team_1) + " - " + text(detail, R.id.text_score_team_2));
        assertEquals("Le dimanche 22 novembre 2026 - 10h30", text(detail, R.id.text_date_jour_match));
        assertEquals("Coupe - Poule", text(detail, R.id.text_type_of_match));
        assertEquals("95 supporters", text(detail, R.id.text_followers));
        assertEquals(View.GONE, detail.findViewById(R.id.tabTab).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.text_prolongation).getVisibility());
        assertEvents(detail, server.where("events", "match_id", 104).size(), "Fin du match");

        detail.findViewById(R.id.back).performClick();
        waitForList(main, null);
        assertEquals("Saison 2026-2027", selected(main, R.id.selectSeason));
        assertEquals("Toutes les équipes", selected(main, R.id.selectTeam));
        // No opponent was chosen, so the field is empty after returning.
        assertEquals("", ((TextView) main.findViewById(R.id.adversarySelect)).getText().toString());
        assertEquals(Arrays.asList("Saison 2026-2027", "104", "103", "102", "101"), shown(main));
    }

    @Test
    public void rugbyDeletingAMatchFromItsSwipedRowAfterTheConfirmation() throws Exception {
        MainActivity main = history("rugby", "rugby-pass");
        swipe(main, 1);
        // A left swipe leaves this row's SwipeLayout open.
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row(main, 1)).getOpenStatus());
        swipe(main, 2);
        // Swiping another row closes the first one, so at most one row stays open here.
        assertEquals(SwipeLayout.Status.Close, ((SwipeLayout) row(main, 1)).getOpenStatus());
        assertShown(row(main, 2).findViewById(R.id.bottom_wrapper));

        // A touch at x 300 on the open row brings up the confirmation dialog. The negative button
        // leaves match_status_id at 3, and only the positive one changes it to 4.
        touch(main, 2, 300);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, server.find("matchs", 103).get("match_status_id").getAsInt());
        touch(main, 2, 300);
        button(DialogInterface.BUTTON_POSITIVE);
        // Half a second of main-looper time lets the confirmed deletion run before the server is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> server.find("matchs", 103).get("match_status_id").getAsInt() == 4);
        assertEquals(Arrays.asList("Saison 2026-2027", "104", "102", "101"), shown(main));

        // Going back to the menu and reopening the history makes the app load the list again, so
        // it must read the deletion from the server.
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.homeHistory) != null);
        main.findViewById(R.id.homeHistory).performClick();
        waitForList(main, null);
        assertEquals(Arrays.asList("Saison 2026-2027", "104", "102", "101"), shown(main));
    }

    // ----- the rules they rest on -----

    @Test
    public void withoutDeleteMatchARowDoesNotSwipeButATapStillOpensItAndAHeaderOpensNothing() throws Exception {
        // The manager's permission list is set to admin_history alone; without the delete
        // permission, rows can't be swiped, but tapping a match still opens it.
        server.find("managers", 2).addProperty("list_permission", "admin_history");
        MainActivity main = history("foot", "foot-pass");
        assertFalse(((SwipeLayout) row(main, 1)).isSwipeEnabled());
        // A tap on the season header at position 0 leaves the history as the current fragment.
        tap(main, 0);
        assertTrue(current(main) instanceof HistoryFragment);
        tap(main, 1);
        assertEquals("U17", text(detail(main), R.id.text_name_team_1));
    }

    @Test
    public void extraTimeWithoutAShootOutShowsItsLabel() throws Exception {
        // One event is added to match 108, which sits at position 3 below matches 110 and 109.
        event(108, 219, "2026-11-11 19:40:00");
        MainActivity main = history("foot", "foot-pass");
        tap(main, 3);
        View detail = detail(main);
        assertEquals("Olympique Colline", text(detail, R.id.text_club_team_1));
        assertShown(detail.findViewById(R.id.text_prolongation));
        assertEquals(View.GONE, detail.findViewById(R.id.tabTab).getVisibility());
    }

    @Test
    public void aClearedOpponentLeavesTheSearchAndTheFiltersKeptForTheDetail() throws Exception {
        MainActivity main = history("rugby", "rugby-pass");
        form(main);
        select(main, R.id.selectSeason, 0);
        opponent(main.findViewById(R.id.adversarySelect), "US", 0);
        filter(main);
        assertEquals(Arrays.asList("Saison 2026-2027", "102", "Saison 2025-2026", "106"), shown(main));

        form(main);
        ((TextView) main.findViewById(R.id.adversarySelect)).setText("");
        filter(main);
        List<String> all = Arrays.asList("Saison 2026-2027", "104", "103", "102", "101", "Saison 2025-2026", "106", "105");
        assertEquals(all, shown(main));
        // Position 2 is match 103; the test only needs a round trip through a detail to check that
        // the filters are kept.
        tap(main, 2);
        detail(main).findViewById(R.id.back).performClick();
        waitForList(main, null);
        assertEquals("Toutes les saisons", selected(main, R.id.selectSeason));
        assertEquals("", ((TextView) main.findViewById(R.id.adversarySelect)).getText().toString());
        assertEquals(all, shown(main));
    }

    @Test
    public void leavingTheHistoryBeforeItsListsArriveKeepsTheMenu() throws Exception {
        MainActivity main = login("foot", "foot-pass");
        main.findViewById(R.id.homeHistory).performClick();
        // leave() runs before the history's list has arrived, and the menu has to stay the current
        // fragment.
        leave(main);
        assertTrue(current(main) instanceof MainMenuFragment);
    }

    @Test
    public void leavingAMatchDetailBeforeItsMatchArrivesKeepsTheMenu() throws Exception {
        MainActivity main = history("rugby", "rugby-pass");
        // performItemClick skips touch() and its idle time, so leave() runs while the detail's
        // match is still loading.
        list(main).performItemClick(row(main, 1), 1, 1);
        leave(main);
        assertTrue(current(main) instanceof MainMenuFragment);
    }

    @Test
    public void filterAfterTheListsFailedSearchesAllSeasonsAndTeams() throws Exception {
        MainActivity main = login("foot", "foot-pass");
        server.seed();
        main.findViewById(R.id.homeHistory).performClick();
        settle();
        form(main);
        main.findViewById(R.id.filterBtn).performClick();
        settle();
        // The exact request is checked in the server's log of received calls.
        assertTrue(server.received().contains("GET /api/2/clubs/4/seasons_search/0/0/0"));
    }

    @Test
    public void aClubWithoutSeasonsShowsAllSeasonsAndThePlaceholder() throws Exception {
        for (JsonObject season : server.where("seasons", "club_id", 4)) {
            server.remove("seasons", season);
        }
        MainActivity main = history("foot", "foot-pass");
        // With no seasons for club 4, the season spinner falls back to its all-seasons choice and
        // the list is empty.
        assertEquals("Toutes les saisons", selected(main, R.id.selectSeason));
        assertShown(main.findViewById(R.id.placeHolderEmpty));
    }

    // ----- helpers -----

    /** Logs in as a freshly started app does, and opens the history from the menu. */
    private MainActivity history(String login, String password) throws Exception {
        // The flag is static and lives on between tests, so it is reset; otherwise the wait below
        // could pass on a value left by an earlier login.
        ListMatchLoading.isLoaded = false;
        MainActivity main = login(login, password);
        waitFor(() -> ListMatchLoading.isLoaded);
        main.findViewById(R.id.homeHistory).performClick();
        waitForList(main, null);
        return main;
    }

    /** Waits for the history to show a list other than that one. */
    private static void waitForList(MainActivity main, Object before) throws Exception {
        // The team spinner's adapter is checked as well, because it can still be missing when the
        // list's adapter is already set.
        waitFor(() -> current(main) instanceof HistoryFragment && list(main) != null && list(main).getAdapter() != null
                && list(main).getAdapter() != before && ((Spinner) main.findViewById(R.id.selectTeam)).getAdapter() != null);
        idle();
    }

    private static Fragment current(MainActivity main) {
        // Idling first finishes pending work on the main looper, such as fragment transactions,
        // before the container is looked up.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.listMatchs);
    }

    /** The rows: a season's name or a match's id. */
    private static List<String> shown(MainActivity main) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(main).getCount(); i++) {
            IItem item = (IItem) list(main).getItemAtPosition(i);
            // Only rows that are not sections are cast to Match.
            rows.add(item.isSection() ? item.toString() : String.valueOf(((Match) item).getIDMatch()));
        }
        return rows;
    }

    private static View row(MainActivity main, int position) {
        // getChildAt counts only the children on screen, so the first visible position is
        // subtracted; a row scrolled off screen gives null.
        return list(main).getChildAt(position - list(main).getFirstVisiblePosition());
    }

    /** Opens (or closes) the filter form with its + button. */
    private static void form(MainActivity main) {
        main.findViewById(R.id.expandMenu).performClick();
        // 400 ms of looper time lets the form finish opening or closing before its height is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void select(MainActivity main, int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection listener run before the next step.
        idle();
    }

    private static String selected(MainActivity main, int spinner) {
        return ((Spinner) main.findViewById(spinner)).getSelectedItem().toString();
    }

    private static String choices(MainActivity main, int spinner) {
        List<String> choices = new ArrayList<>();
        Spinner view = main.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            choices.add(view.getItemAtPosition(i).toString());
        }
        return choices.toString();
    }

    /** Taps "filter" and waits for the list it brings. */
    private static void filter(MainActivity main) throws Exception {
        // Filtering puts a new adapter on the list; waitForList waits until the adapter differs
        // from this one, so it would not finish if the old adapter were reused.
        Object before = list(main).getAdapter();
        main.findViewById(R.id.filterBtn).performClick();
        waitForList(main, before);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** A finger put on the row at the first x, moved through the others and lifted. */
    private static void touch(MainActivity main, int position, float... xs) {
        ListView list = list(main);
        View row = row(main, position);
        long down = SystemClock.uptimeMillis();
        // Every event is sent at the row's vertical middle, in the list's own coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            // Each move comes 10 ms after the one before. For swipe(), the down is at x 300, the
            // moves go through 250, 180, 100 and 40 at +10 to +40 ms, and the up comes at +50 ms
            // at x 40: 260 pixels to the left.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        // The finger is lifted where the last x left it; for tap() that is the same point as the
        // down, 10 ms later.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        // 200 ms of looper time lets any click, swipe or dialog the gesture starts be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void tap(MainActivity main, int position) {
        touch(main, position, 100);
    }

    private static void swipe(MainActivity main, int position) {
        touch(main, position, 300, 250, 180, 100, 40);
    }

    /** The detail, once its match is in. */
    private static View detail(MainActivity main) throws Exception {
        // The event list's adapter shows up only once the match has arrived, so waiting on it
        // waits for the data, not just for the fragment.
        waitFor(() -> current(main) instanceof MatchDetailFragment && current(main).getView() != null
                && ((RecyclerView) current(main).getView().findViewById(R.id.listEvents)).getAdapter() != null);
        idle();
        return current(main).getView();
    }

    /** The detail lists that many events, newest first, none of which can be swiped to be changed. */
    private static void assertEvents(View detail, int count, String newest) {
        RecyclerView events = detail.findViewById(R.id.listEvents);
        // The count is checked on the adapter, so events off screen count as well.
        assertEquals(count, events.getAdapter().getItemCount());
        assertTrue(text(events.getChildAt(0), R.id.titreAction).startsWith(newest));
        // Only the event rows on screen are checked for swiping, because getChildCount covers just
        // those.
        for (int i = 0; i < events.getChildCount(); i++) {
            assertFalse(((SwipeLayout) events.getChildAt(i)).isSwipeEnabled());
        }
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Records an event of that type for the match. */
    private void event(int match, int type, String time) {
        // Event 560 serves as a template; deepCopy keeps the stored event unchanged while match,
        // type, team and time are overwritten.
        JsonObject event = server.find("events", 560).deepCopy();
        event.addProperty("match_id", match);
        event.addProperty("event_type_id", type);
        event.addProperty("team_id", 0);
        event.addProperty("time", time);
        server.insert("events", event);
    }

    /** The width of the picture that the logo shows: 96 for a club's logo, 0 while it loads. */
    private static int logo(View row, int id) {
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
        // A missing drawable counts as width 0, which keeps the polling in the logo test waiting.
        return logo == null ? 0 : logo.getBitmap().getWidth();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
