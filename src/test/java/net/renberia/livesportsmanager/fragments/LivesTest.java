/*
 * Robolectric tests that drive MainActivity the way a user would: they log in, open Lives, and go
 * through the match form and the football and rugby match screens. Each test checks both the views
 * and the rows that the in-memory `server` (from AppTestCase) holds afterwards. Fixtures are
 * changed before login, for example by running(), which adds a live copy of a planned match with
 * its start event. The helpers lives(), form(), fill(), kickoff() and confirm() act out the user's
 * steps and idle the main looper between them. lives() resets the static ListMatchLoading.isLoaded
 * and LiveFragment.nbMatches, so it must come before any of the row or list helpers.
 */
package net.renberia.livesportsmanager.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.foot.CreateMatchFragmentFoot;
import net.renberia.livesportsmanager.fragments.foot.MatchFragmentFoot;
import net.renberia.livesportsmanager.fragments.rugby.CreateMatchFragmentRugby;
import net.renberia.livesportsmanager.fragments.rugby.MatchFragmentRugby;
import net.renberia.livesportsmanager.utils.ListMatchLoading;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Lives screen and the match form, for football (FC Renberia, planned match 114) and rugby
 * (Stade Renberia, planned match 113).
 */
public class LivesTest extends AppTestCase {

    // ----- the jobs -----

    @Test
    public void footLivesListsThePlannedAndTheRunningMatches() throws Exception {
        // The running copy is added before login, so Lives shows the planned match at position 0
        // and the live copy at position 1. It was started 12 minutes ago, so its clock reads "12:"
        // followed by seconds.
        running(114, 201, 12);
        MainActivity main = lives("foot", "foot-pass");
        View planned = row(main, 0);
        assertEquals("FC Renberia", text(planned, R.id.teamName1));
        assertEquals("Équipe A", text(planned, R.id.teamCat1));
        assertEquals("Olympique Colline", text(planned, R.id.teamName2));
        assertEquals("Seniors", text(planned, R.id.teamCat2));
        // A planned row uses its timer view for the kick-off text and shows no clock.
        assertEquals("Le 21/03/2027 à 16:00", text(planned, R.id.timer));
        assertShown(planned.findViewById(R.id.plannedBlock));
        assertEquals(View.GONE, planned.findViewById(R.id.liveBlock).getVisibility());
        View live = row(main, 1);
        assertShown(live.findViewById(R.id.liveBlock));
        assertEquals("2", text(live, R.id.scoreTeam1));
        assertEquals("1", text(live, R.id.scoreTeam2));
        assertEquals("57 supporters", text(live, R.id.followers));
        // Only the minutes prefix is checked, because the seconds depend on how long the test has
        // taken. The timer text is also the failure message.
        assertTrue(text(live, R.id.timer), text(live, R.id.timer).startsWith("12:"));

        // Tapping a running row's swipe opens its match screen directly. A planned row's tap opens
        // its options instead, as options() shows.
        live.findViewById(R.id.swipe).performClick();
        MatchFragmentFoot match = screen(main, MatchFragmentFoot.class);
        // The match arrives asynchronously, so the clock is read only after the loader is hidden.
        waitFor(() -> match.getView().findViewById(R.id.loader).getVisibility() == View.GONE);
        assertTrue(text(match.getView(), R.id.timer).startsWith("12:"));
    }

    @Test
    public void rugbyLivesListsThePlannedAndTheRunningMatches() throws Exception {
        // Rugby's start event type is 1 where football's is 201. With a start 25 minutes ago the
        // clock starts with "25:".
        running(113, 1, 25);
        MainActivity main = lives("rugby", "rugby-pass");
        View planned = row(main, 0);
        assertEquals("Stade Renberia", text(planned, R.id.teamName1));
        assertEquals("US Plateau", text(planned, R.id.teamName2));
        assertEquals("Le 20/03/2027 à 15:00", text(planned, R.id.timer));
        View live = row(main, 1);
        // Both scores are compared in one assertion; they are the 2-1 set by running().
        assertEquals("2 - 1", text(live, R.id.scoreTeam1) + " - " + text(live, R.id.scoreTeam2));
        assertEquals("57 supporters", text(live, R.id.followers));
        assertTrue(text(live, R.id.timer).startsWith("25:"));
    }

    @Test
    public void footPlanningAMatchStoresItAndReturnsToLives() throws Exception {
        MainActivity main = lives("foot", "foot-pass");
        main.findViewById(R.id.btnNewMatch).performClick();
        View form = form(main, CreateMatchFragmentFoot.class);
        // This picks team item 1, types "AS", takes the first suggestion and selects place 1. The
        // returned Calendar is the kick-off that was entered.
        Calendar kickoff = fill(form, 1, "AS", 0, 1);
        ((Switch) form.findViewById(R.id.prolongation)).setChecked(true);
        ((Switch) form.findViewById(R.id.share)).setChecked(true);
        // btnMiddle stores the match as planned without starting it and goes back to Lives.
        // btnSend, used below, asks for confirmation and then starts the match.
        form.findViewById(R.id.btnMiddle).performClick();
        // Two rows means the fixture's planned match plus the new one.
        waitFor(() -> rows(main) == 2);

        JsonObject match = created();
        assertEquals(1, match.get("match_status_id").getAsInt());
        assertEquals(10, match.get("team_id_1").getAsInt());
        assertEquals(8, match.get("team_id_2").getAsInt());
        assertEquals(8, match.get("team_manager").getAsInt());
        // Place index 1 gives neutral 0, while index 2 gives neutral 1, as the rugby test and the
        // football edit test show.
        assertEquals(0, match.get("neutral").getAsInt());
        // The app stores date and hour through WebService.utc. The local kick-off is formatted the
        // same way, and the two stored fields are joined with a space so they match the pattern.
        assertEquals(utc("yyyy-MM-dd HH:mm:ss", kickoff), match.get("date").getAsString() + " " + match.get("hour").getAsString());
        assertEquals(90, match.get("duration").getAsInt());
        // The type and the day are stored together, split by "|". The match screen shows them
        // split by " - ", as checked below.
        assertEquals("Coupe|Tour 4", match.get("type_of_match").getAsString());
        assertEquals(1, match.get("share").getAsInt());
        assertEquals(1, match.get("prolongation").getAsInt());
        assertEquals(4, match.get("club_id").getAsInt());
        assertEquals(4, match.get("season_id").getAsInt());
        assertEquals(0, match.get("follower").getAsInt());
        // Planning adds no events. Starting adds exactly one, which assertStarted checks.
        assertTrue(server.where("events", "match_id", match.get("id").getAsInt()).isEmpty());
        assertEquals("AS Rivière", text(row(main, 1), R.id.teamName1));
    }

    @Test
    public void footStartingANewMatchOpensItsScreenWithTheClockRunning() throws Exception {
        MainActivity main = lives("foot", "foot-pass");
        main.findViewById(R.id.btnNewMatch).performClick();
        View form = form(main, CreateMatchFragmentFoot.class);
        // Team 0, the first "Olympique" suggestion and place 0. Their stored values are not
        // checked here.
        fill(form, 0, "Olympique", 0, 0);
        form.findViewById(R.id.btnSend).performClick();
        // Starting asks for confirmation, so the positive button of the latest dialog is pressed.
        confirm();
        MatchFragmentFoot match = screen(main, MatchFragmentFoot.class);
        // The screen fills in the opponent only after the new match loads, so the wait is keyed on
        // its name.
        waitFor(() -> text(match.getView(), R.id.teamName2).equals("Olympique Colline"));
        assertEquals("FC Renberia", text(match.getView(), R.id.teamName1));
        assertEquals("Coupe - Tour 4", text(match.getView(), R.id.meeting));
        // A match started just now shows a clock beginning with "0:".
        assertRunning(match.getView());
        // created() is the last row of the matchs table, here the match that the form has just
        // inserted.
        assertStarted(created(), 201);
    }

    @Test
    public void rugbyPlanningAMatchStoresItAndReturnsToLives() throws Exception {
        MainActivity main = lives("rugby", "rugby-pass");
        main.findViewById(R.id.btnNewMatch).performClick();
        View form = form(main, CreateMatchFragmentRugby.class);
        // The duration stays empty until a team is picked. Picking team 2 fills it with 70, and
        // that value is what gets stored.
        assertEquals("", text(form, R.id.time));
        fill(form, 2, "RC", 1, 2);
        assertEquals("70", text(form, R.id.time));
        form.findViewById(R.id.btnMiddle).performClick();
        waitFor(() -> rows(main) == 2);

        JsonObject match = created();
        assertEquals(1, match.get("match_status_id").getAsInt());
        assertEquals(3, match.get("team_id_1").getAsInt());
        assertEquals(5, match.get("team_id_2").getAsInt());
        assertEquals(1, match.get("neutral").getAsInt());
        assertEquals(70, match.get("duration").getAsInt());
        // Both switches were left off, so share and prolongation are stored as 0.
        assertEquals(0, match.get("share").getAsInt());
        assertEquals(0, match.get("prolongation").getAsInt());
        assertEquals(2, match.get("season_id").getAsInt());
    }

    @Test
    public void rugbyStartingANewMatchOpensItsScreenWithTheClockRunning() throws Exception {
        MainActivity main = lives("rugby", "rugby-pass");
        main.findViewById(R.id.btnNewMatch).performClick();
        View form = form(main, CreateMatchFragmentRugby.class);
        fill(form, 0, "US", 0, 0);
        form.findViewById(R.id.btnSend).performClick();
        confirm();
        MatchFragmentRugby match = screen(main, MatchFragmentRugby.class);
        waitFor(() -> text(match.getView(), R.id.teamName2).equals("US Plateau"));
        assertRunning(match.getView());
        assertStarted(created(), 1);
    }

    @Test
    public void footEditingAPlannedMatchSavesTheChanges() throws Exception {
        MainActivity main = lives("foot", "foot-pass");
        View form = edit(main, CreateMatchFragmentFoot.class);
        // When the form opens on an existing match it carries the edit title, and each field is
        // filled from the stored match.
        assertEquals("Modifier le match", text(form, R.id.fragmentName));
        assertEquals("Olympique Colline - Seniors (Seniors)", text(form, R.id.oponent));
        assertEquals("21/03/2027 16:00", text(form, R.id.date) + " " + text(form, R.id.date_time));
        assertEquals("90", text(form, R.id.time));
        assertEquals("J15", text(form, R.id.day));
        ((TextView) form.findViewById(R.id.day)).setText("J16");
        ((Spinner) form.findViewById(R.id.localisation)).setSelection(2);
        form.findViewById(R.id.btnMiddle).performClick();
        // Saving goes back to Lives, which still shows its single planned match.
        waitFor(() -> rows(main) == 1);

        JsonObject match = server.find("matchs", 114);
        assertEquals("Championnat|J16", match.get("type_of_match").getAsString());
        assertEquals(1, match.get("neutral").getAsInt());
        // Only the day and the place were edited, so the stored date and hour keep their server
        // values. Those differ from the local text the form showed above.
        assertEquals("2027-03-21 15:00:00", match.get("date").getAsString() + " " + match.get("hour").getAsString());
        assertEquals(90, match.get("duration").getAsInt());
        assertEquals(1, match.get("match_status_id").getAsInt());
        // The table size is unchanged, so the edit updated match 114 in place and inserted
        // nothing.
        assertEquals(14, server.table("matchs").size());
    }

    @Test
    public void rugbyEditingAPlannedMatchSavesTheChanges() throws Exception {
        MainActivity main = lives("rugby", "rugby-pass");
        View form = edit(main, CreateMatchFragmentRugby.class);
        assertEquals("US Plateau - Équipe 1 (Seniors)", text(form, R.id.oponent));
        assertEquals("80", text(form, R.id.time));
        ((TextView) form.findViewById(R.id.time)).setText("70");
        ((Spinner) form.findViewById(R.id.localisation)).setSelection(1);
        // Only the duration and the place were changed before saving; the other fields below are
        // stored as the form loaded them.
        form.findViewById(R.id.btnMiddle).performClick();
        waitFor(() -> rows(main) == 1);

        JsonObject match = server.find("matchs", 113);
        assertEquals(6, match.get("team_id_1").getAsInt());
        assertEquals(1, match.get("team_id_2").getAsInt());
        assertEquals(1, match.get("team_manager").getAsInt());
        assertEquals(70, match.get("duration").getAsInt());
        assertEquals("Championnat|J12", match.get("type_of_match").getAsString());
    }

    @Test
    public void footDeletingAPlannedMatchAfterTheConfirmation() throws Exception {
        MainActivity main = lives("foot", "foot-pass");
        // The first delete is cancelled, and the match must still be planned (status 1).
        options(main).findViewById(R.id.deleteMatch).performClick();
        cancel();
        assertEquals(1, server.find("matchs", 114).get("match_status_id").getAsInt());
        // The options menu stays open after the cancel, so its delete button is tapped again
        // without another tap on the row.
        row(main, 0).findViewById(R.id.deleteMatch).performClick();
        confirm();
        waitFor(() -> rows(main) == 0);
        // Deleting does not remove the row; it sets status 4, and the server still finds the
        // match.
        assertEquals(4, server.find("matchs", 114).get("match_status_id").getAsInt());
    }

    @Test
    public void rugbyDeletingThePlannedMatchLeavesLivesEmptySoItOpensTheForm() throws Exception {
        MainActivity main = lives("rugby", "rugby-pass");
        options(main).findViewById(R.id.deleteMatch).performClick();
        confirm();
        waitFor(() -> rows(main) == 0);
        // Going back to the menu and opening Lives again shows the form, because no planned match
        // is left.
        main.onBackPressed();
        idle();
        main.findViewById(R.id.homeLives).performClick();
        form(main, CreateMatchFragmentRugby.class);
    }

    @Test
    public void footStartingAPlannedMatchOpensItWithTheClockRunning() throws Exception {
        MainActivity main = lives("foot", "foot-pass");
        // The start button sits in the planned row's options and asks for confirmation before
        // anything changes.
        options(main).findViewById(R.id.startLive).performClick();
        confirm();
        MatchFragmentFoot match = screen(main, MatchFragmentFoot.class);
        waitFor(() -> match.getView().findViewById(R.id.loader).getVisibility() == View.GONE);
        assertEquals("Olympique Colline", text(match.getView(), R.id.teamName2));
        // The meeting line comes from the fixture's type_of_match, split at "|" and shown with " -
        // ".
        assertEquals("Championnat - J15", text(match.getView(), R.id.meeting));
        assertRunning(match.getView());
        // Starting a planned match keeps its id: match 114 itself gets status 2 and the start
        // event.
        assertStarted(server.find("matchs", 114), 201);
    }

    @Test
    public void rugbyStartingAPlannedMatchOpensItWithTheClockRunning() throws Exception {
        MainActivity main = lives("rugby", "rugby-pass");
        options(main).findViewById(R.id.startLive).performClick();
        confirm();
        MatchFragmentRugby match = screen(main, MatchFragmentRugby.class);
        waitFor(() -> match.getView().findViewById(R.id.loader).getVisibility() == View.GONE);
        assertEquals("0 - 0", text(match.getView(), R.id.scoreTeam1) + " - " + text(match.getView(), R.id.scoreTeam2));
        assertRunning(match.getView());
        assertStarted(server.find("matchs", 113), 1);
    }

    // ----- the rules they rest on -----

    @Test
    public void theFormWaitsForAPickedOpponentAFutureKickOffAndADurationUpTo180Minutes() throws Exception {
        // Both sports run the same checks, each typing a prefix that has suggestions in its own
        // opponent list.
        submitChecks(lives("foot", "foot-pass"), CreateMatchFragmentFoot.class, "AS");
        submitChecks(lives("rugby", "rugby-pass"), CreateMatchFragmentRugby.class, "US");
    }

    private void submitChecks(MainActivity main, Class<? extends Fragment> type, String typed) throws Exception {
        main.findViewById(R.id.btnNewMatch).performClick();
        View form = form(main, type);
        Calendar future = fill(form, 0, typed, 0, 0);
        TextView duration = form.findViewById(R.id.time);
        // An empty duration disables both the plan and the start buttons.
        duration.setText("");
        assertFalse(form.findViewById(R.id.btnMiddle).isEnabled());
        assertFalse(form.findViewById(R.id.btnSend).isEnabled());
        // 180 minutes is still accepted, so the upper bound is inclusive.
        duration.setText("180");
        assertTrue(form.findViewById(R.id.btnSend).isEnabled());
        // 181 minutes disables both buttons again.
        duration.setText("181");
        assertFalse(form.findViewById(R.id.btnMiddle).isEnabled());
        assertFalse(form.findViewById(R.id.btnSend).isEnabled());
        duration.setText("180");
        ((TextView) form.findViewById(R.id.oponent)).setText(typed + " Autre");
        kickoff(form, future);
        assertFalse(form.findViewById(R.id.btnMiddle).isEnabled());
        // the opponent picked last turns the buttons on
        opponent(form.findViewById(R.id.oponent), typed, 0);
        assertTrue(form.findViewById(R.id.btnMiddle).isEnabled());
        assertTrue(form.findViewById(R.id.btnSend).isEnabled());
        // A kick-off one hour in the past disables the plan button, and the future kick-off
        // enables it again.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.HOUR_OF_DAY, -1);
        kickoff(form, past);
        assertFalse(form.findViewById(R.id.btnMiddle).isEnabled());
        kickoff(form, future);
        assertTrue(form.findViewById(R.id.btnMiddle).isEnabled());
    }

    @Test
    public void cancellingTheFormGoesBackToLivesOrToTheMenuWhenNothingIsPlanned() throws Exception {
        MainActivity foot = lives("foot", "foot-pass");
        foot.findViewById(R.id.btnNewMatch).performClick();
        form(foot, CreateMatchFragmentFoot.class).findViewById(R.id.btnCancel).performClick();
        // Cancelling goes back to Lives, which still lists the one planned match.
        waitFor(() -> rows(foot) == 1);

        // With 113 set to a status other than 1, the rugby manager has nothing planned. Lives then
        // opens the form directly, and cancelling it leads to the main menu.
        server.find("matchs", 113).addProperty("match_status_id", 3);
        MainActivity rugby = lives("rugby", "rugby-pass");
        form(rugby, CreateMatchFragmentRugby.class).findViewById(R.id.btnCancel).performClick();
        screen(rugby, MainMenuFragment.class);
    }

    @Test
    public void aManagerWithoutRightsSeesOnlyWhatTheyAllow() throws Exception {
        // This manager lacks some rights: no edit or delete buttons, and no share switch on the
        // form.
        MainActivity main = lives("stagiaire", "stagiaire-pass");
        View row = options(main);
        assertEquals(View.GONE, row.findViewById(R.id.updateMatch).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.deleteMatch).getVisibility());
        // With edit and delete hidden, the options menu is a third of 200 dp wide. At density 1.0
        // that is round(200) = 200, and 200 / 3 = 66 in integer division. A difference of 1 is
        // allowed for rounding.
        assertEquals(Math.round(200 * main.getResources().getDisplayMetrics().density) / 3,
                row.findViewById(R.id.menuOptions).getLayoutParams().width, 1);
        main.findViewById(R.id.btnNewMatch).performClick();
        assertEquals(View.GONE, form(main, CreateMatchFragmentFoot.class).findViewById(R.id.share).getVisibility());

        // Limiting the permissions to add_event and marking 114 deleted hides the new-match
        // button. Lives then stays on LiveFragment instead of opening the form.
        server.find("managers", 3).addProperty("list_permission", "add_event");
        server.find("matchs", 114).addProperty("match_status_id", 4);
        MainActivity watcher = lives("stagiaire", "stagiaire-pass");
        assertEquals(View.GONE, watcher.findViewById(R.id.btnNewMatch).getVisibility());
        settle();
        assertTrue(current(watcher) instanceof LiveFragment);
    }

    @Test
    public void launchingAnEditedPlannedMatchStartsThatMatch() throws Exception {
        MainActivity main = lives("rugby", "rugby-pass");
        View form = edit(main, CreateMatchFragmentRugby.class);
        // In edit mode the send button is labelled for launching the edited match.
        assertEquals("Lancer le match", text(form, R.id.btnSend));
        form.findViewById(R.id.btnSend).performClick();
        confirm();
        MatchFragmentRugby match = screen(main, MatchFragmentRugby.class);
        waitFor(() -> text(match.getView(), R.id.teamName2).equals("US Plateau"));
        assertStarted(server.find("matchs", 113), 1);
        // Launching from the edit form starts match 113 itself, so nothing is inserted.
        assertEquals(14, server.table("matchs").size());
    }

    @Test
    public void leavingTheFormBeforeItsListsOrItsMatchArriveKeepsTheMenu() throws Exception {
        leaveForm("foot", CreateMatchFragmentFoot.class, "AS");
        leaveForm("rugby", CreateMatchFragmentRugby.class, "RC");
    }

    /**
     * The form is left before its lists arrive, and later again right after the plan tap. Both
     * times the app must end on the main menu, and the plan request must still be stored.
     */
    private void leaveForm(String login, Class<? extends Fragment> type, String typed) throws Exception {
        MainActivity main = lives(login, login + "-pass");
        main.findViewById(R.id.btnNewMatch).performClick();
        leave(main);
        main.findViewById(R.id.homeLives).performClick();
        waitFor(() -> rows(main) == 1);
        main.findViewById(R.id.btnNewMatch).performClick();
        fill(form(main, type), 0, typed, 0, 0);
        main.findViewById(R.id.btnMiddle).performClick();
        main.onBackPressed();
        // Pending fragment transactions run now, so the back press is applied before settle()
        // waits.
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertTrue(current(main) instanceof MainMenuFragment);
        // Going back did not cancel the planning: the new row is stored with status 1.
        assertEquals(1, created().get("match_status_id").getAsInt());
    }

    @Test
    public void theMatchScreenTakesATabBeforeItsMatchArrivesAndItsClockStopsOnceItIsLeft() throws Exception {
        // Each sport gets its own running copy just before its run.
        running(114, 201, 12);
        leaveRunningMatch("foot", MatchFragmentFoot.class);
        running(113, 1, 25);
        leaveRunningMatch("rugby", MatchFragmentRugby.class);
    }

    @Test
    public void leavingASharedRugbyMatchBeforeItArrivesKeepsTheMenu() throws Exception {
        // running() returns the id of the new copy, so that copy alone is marked shared.
        server.find("matchs", running(113, 1, 25)).addProperty("share", 1);
        MainActivity main = lives("rugby", "rugby-pass");
        row(main, 1).findViewById(R.id.swipe).performClick();
        leave(main);
        assertEquals(MainMenuFragment.class, current(main).getClass());
    }

    /**
     * The match screen is opened and a tab is tapped before it loads. After the back press, both
     * clocks are blanked and two seconds pass; any clock still ticking would have rewritten its
     * text.
     */
    private void leaveRunningMatch(String login, Class<? extends Fragment> type) throws Exception {
        MainActivity main = lives(login, login + "-pass");
        // The list row's timer view is kept, so its clock can be checked after the screen has
        // changed.
        TextView listTimer = row(main, 1).findViewById(R.id.timer);
        row(main, 1).findViewById(R.id.swipe).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.tab2).performClick();
        Fragment match = screen(main, type);
        waitFor(() -> match.getView().findViewById(R.id.loader).getVisibility() == View.GONE);
        TextView timer = match.getView().findViewById(R.id.timer);
        main.onBackPressed();
        idle();
        timer.setText("");
        listTimer.setText("");
        // This idles two seconds of looper time, enough for a once-a-second clock update to run if
        // one were still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", timer.getText().toString());
        assertEquals("", listTimer.getText().toString());
    }

    @Test
    public void scrolledRowsShowTheirOwnMatchAndADeleteRemovesTheMatchAsked() throws Exception {
        // 8 running copies plus 8 planned copies plus the original planned match give Lives 17
        // rows. After one delete there are 16.
        for (int i = 0; i < 8; i++) {
            running(114, 201, 12);
        }
        for (int i = 0; i < 8; i++) {
            server.insert("matchs", server.find("matchs", 114).deepCopy());
        }
        MainActivity main = lives("foot", "foot-pass");
        // Scrolling to the bottom reuses row views. The rows reached there must show planned
        // content, not the live block or the clock of a row bound earlier.
        list(main).scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < list(main).getChildCount(); i++) {
            View row = list(main).getChildAt(i);
            assertEquals(View.GONE, row.findViewById(R.id.liveBlock).getVisibility());
            assertTrue(((SwipeLayout) row.findViewById(R.id.swipe)).isSwipeEnabled());
            assertEquals("Le 21/03/2027 à 16:00", text(row, R.id.timer));
        }
        list(main).scrollBy(0, -100000);
        // This goes back to the top and deletes row 0, which is the original match 114.
        options(main).findViewById(R.id.deleteMatch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Scrolling away while the delete is pending means the rows bound at each position change
        // before the response arrives.
        list(main).scrollBy(0, 100000);
        waitFor(() -> rows(main) == 16);
        list(main).scrollBy(0, -100000);
        // Once 114 is gone, the top row is a running copy and shows its live block.
        assertShown(row(main, 0).findViewById(R.id.liveBlock));
        // The delete hit the match that was asked for, 114, and not a copy.
        assertEquals(4, server.find("matchs", 114).get("match_status_id").getAsInt());
    }

    @Test
    public void aStartThatFailsLeavesTheMatchOnLivesWithTheError() throws Exception {
        MainActivity main = lives("foot", "foot-pass");
        options(main).findViewById(R.id.startLive).performClick();
        // server.seed() runs between the start tap and its confirmation. The checks below expect
        // the app to stay on Lives, hide the row's loader and show a dialog.
        server.seed();
        confirm();
        settle();
        assertTrue(current(main) instanceof LiveFragment);
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.loader).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theKickOffTimeDialogComesBackAfterTheScreenTurns() throws Exception {
        MainActivity main = lives("foot", "foot-pass");
        main.findViewById(R.id.btnNewMatch).performClick();
        form(main, CreateMatchFragmentFoot.class).findViewById(R.id.date_time).performClick();
        idle();
        // Recreating the activity stands in for a screen turn. The time picker opened before it
        // must be the latest dialog and must be showing again.
        main.recreate();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ----- helpers -----

    /** Logs in as a freshly started app does, and opens Lives from the menu. */
    private MainActivity lives(String login, String password) throws Exception {
        // Some tests log in twice. Resetting these statics keeps the previous login's state from
        // ending the waits below too early.
        ListMatchLoading.isLoaded = false;
        LiveFragment.nbMatches = 0;
        MainActivity main = login(login, password);
        // Lives is opened only after the match list has finished loading.
        waitFor(() -> ListMatchLoading.isLoaded);
        main.findViewById(R.id.homeLives).performClick();
        // When nothing is planned, Lives can move straight on to the form. The wait therefore ends
        // on any screen other than the menu, or on Lives once its loader is hidden.
        waitFor(() -> !(current(main) instanceof MainMenuFragment) && (!(current(main) instanceof LiveFragment)
                || current(main).getView().findViewById(R.id.loader).getVisibility() == View.GONE));
        return main;
    }

    private static Fragment current(MainActivity main) {
        // Idling first lets pending fragment transactions finish, so the lookup finds the screen
        // in front.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T screen(MainActivity main, Class<T> type) throws Exception {
        // Each poll calls current(), which idles the looper, so the screen can arrive between
        // checks.
        waitFor(() -> type.isInstance(current(main)) && current(main).getView() != null);
        return (T) current(main);
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.listLives);
    }

    /** The number of rows that Lives shows, -1 before it shows its list. */
    private static int rows(MainActivity main) {
        RecyclerView list = list(main);
        // -1 tells a list that is not shown yet apart from one that is shown with no rows (0).
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private static View row(MainActivity main, int position) throws Exception {
        // RecyclerView binds rows lazily; a position that is not bound yet has no holder, so the
        // wait continues.
        waitFor(() -> list(main).findViewHolderForAdapterPosition(position) != null);
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the first (planned) row, which opens its options. */
    private static View options(MainActivity main) throws Exception {
        View row = row(main, 0);
        // Tapping a planned row must show its options menu, which is checked before the row is
        // returned.
        row.findViewById(R.id.swipe).performClick();
        assertShown(row.findViewById(R.id.menuOptions));
        return row;
    }

    /** The match form, once its teams, categories and opponents are in. */
    private static View form(MainActivity main, Class<? extends Fragment> type) throws Exception {
        View form = screen(main, type).getView();
        // The opponent field gets its adapter once the lists arrive. settle() then lets the rest
        // of the form finish.
        waitFor(() -> ((AutoCompleteTextView) form.findViewById(R.id.oponent)).getAdapter() != null);
        settle();
        return form;
    }

    private static View edit(MainActivity main, Class<? extends Fragment> type) throws Exception {
        options(main).findViewById(R.id.updateMatch).performClick();
        return form(main, type);
    }

    /**
     * Fills the form as a user does, opponent before the date (S6): own team, opponent picked from
     * the list, place, kick-off in three days at 20:30, type and day.
     */
    private static Calendar fill(View form, int team, String typed, int opponent, int place) throws Exception {
        // The placeholder opens the team dialog, and the item at index team is picked.
        form.findViewById(R.id.textPlaceholder).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(team);
        idle();
        opponent(form.findViewById(R.id.oponent), typed, opponent);
        ((Spinner) form.findViewById(R.id.localisation)).setSelection(place);
        // Three days ahead at 20:30 keeps the kick-off in the future on any test day. Seconds are
        // zeroed because the pickers set only the hour and minute, and the stored value carries
        // seconds.
        Calendar kickoff = Calendar.getInstance();
        kickoff.add(Calendar.DAY_OF_MONTH, 3);
        kickoff.set(Calendar.HOUR_OF_DAY, 20);
        kickoff.set(Calendar.MINUTE, 30);
        kickoff.set(Calendar.SECOND, 0);
        kickoff(form, kickoff);
        ((TextView) form.findViewById(R.id.type_match)).setText("Coupe");
        ((TextView) form.findViewById(R.id.day)).setText("Tour 4");
        // The fill must leave the form complete, so the plan button is enabled.
        assertTrue(form.findViewById(R.id.btnMiddle).isEnabled());
        return kickoff;
    }

    /** Picks the kick-off's date, then its time, in their dialogs. */
    private static void kickoff(View form, Calendar kickoff) {
        // The date is picked first and then the time. Each click is followed by an idle so the
        // dialog exists before it is read.
        form.findViewById(R.id.date).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(kickoff.get(Calendar.YEAR), kickoff.get(Calendar.MONTH), kickoff.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        form.findViewById(R.id.date_time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(kickoff.get(Calendar.HOUR_OF_DAY), kickoff.get(Calendar.MINUTE));
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void confirm() {
        dialogButton(Dialog.BUTTON_POSITIVE);
    }

    private static void cancel() {
        dialogButton(Dialog.BUTTON_NEGATIVE);
    }

    private static void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Either AlertDialog class may be the latest dialog, so both kinds are handled.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String utc(String pattern, Calendar time) {
        // This uses the same formatter the app stores with, so the compared strings share zone and
        // pattern.
        return WebService.utc(pattern).format(time.getTime());
    }

    /** The match that the app created last. */
    private JsonObject created() {
        List<JsonObject> matches = server.table("matchs");
        // This returns the last element of the table's list.
        return matches.get(matches.size() - 1);
    }

    /** Makes a running copy of a planned match, started that many minutes ago, scored 2-1. */
    private int running(int planned, int startType, int minutesAgo) {
        // A deep copy leaves the planned fixture untouched, and the copy gets a new id from
        // insert().
        JsonObject match = server.find("matchs", planned).deepCopy();
        match.addProperty("match_status_id", 2);
        match.addProperty("score_team_1", 2);
        match.addProperty("score_team_2", 1);
        match.addProperty("follower", 57);
        int id = server.insert("matchs", match);
        JsonObject start = new JsonObject();
        start.addProperty("match_id", id);
        start.addProperty("event_type_id", startType);
        start.addProperty("team_id", 0);
        // For 12 minutes the time is now minus 720000 ms. The long literal makes the product a
        // long.
        start.addProperty("time", WebService.utc("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        server.insert("events", start);
        return id;
    }

    /** The clock moves on with the time. */
    private static void assertRunning(View screen) throws Exception {
        String before = text(screen, R.id.timer);
        // The screen was opened just now, so the clock begins with "0:".
        assertTrue(before, before.startsWith("0:"));
        // The start stamp is wall-clock time, so real time must pass before the shown value can
        // change. Idling the looper then runs the pending clock update.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(before, text(screen, R.id.timer));
    }

    /** Running, with the one DEBUT_DE_MATCH event of its sport, stamped a moment ago. */
    private void assertStarted(JsonObject match, int startType) throws Exception {
        // Status 2 with exactly one event of the sport's start type, stamped within a minute of
        // now.
        assertEquals(2, match.get("match_status_id").getAsInt());
        List<JsonObject> events = server.where("events", "match_id", match.get("id").getAsInt());
        assertEquals(1, events.size());
        assertEquals(startType, events.get(0).get("event_type_id").getAsInt());
        long stamped = WebService.utc("yyyy-MM-dd HH:mm:ss").parse(events.get(0).get("time").getAsString()).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 60000);
    }
}
