/*
 * Robolectric tests of a match's periods, driven from the match screen's time form. They cover
 * half time and the restart, ending a match with its final score, football extra time and
 * shoot-out, sharing an event, and closing after the wait. The foot club plays match 114 and the
 * rugby club match 113, and `start` opens a club's match screen. `form` opens a form by its
 * button, and `sent` follows each sent event. `tick` moves both the real clock and the main-looper
 * clock by a second, so the timers advance. `keys` reads the service's event keys in order, and
 * `closed` ends the post-match wait and checks the stored status and score.
 */
package net.renberia.livesportsmanager.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;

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
 * The periods of a match from the time form, its end, football's extra time and shoot-out, and
 * sharing an event.
 */
public class PeriodsTest extends MatchScreenTestCase {

    // ----- the jobs -----

    @Test
    public void footHalfTimeStopsTheClocksAndTheRestartGoesOnFromThere() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnTemps);
        tick();
        // After one tick the clock still reads under ten seconds, "0:0x".
        assertTrue(text(form, R.id.timer), text(form, R.id.timer).startsWith("0:0"));
        form.findViewById(R.id.half_time).performClick();
        form.findViewById(R.id.notify).performClick();
        // The negative button answers the share question that half time raises.
        button(Dialog.BUTTON_NEGATIVE);
        sent(main, 0);
        tick();
        // At half time the football clock stands at 45:00, whatever time has really passed.
        assertEquals("45:00", clock(main));

        MainActivity other = lives("foot", "foot-pass");
        tick();
        // A second device's live list shows the same stopped 45:00.
        assertEquals("45:00", text(list(other, R.id.listLives).findViewHolderForAdapterPosition(0).itemView, R.id.timer));

        form = form(main, R.id.btnTemps);
        tick();
        assertEquals("45:00", text(form, R.id.timer));
        // During half time only the restart is offered: both half time and end of match are
        // disabled.
        assertFalse(form.findViewById(R.id.half_time).isEnabled());
        assertFalse(form.findViewById(R.id.end_match).isEnabled());
        form.findViewById(R.id.resume).performClick();
        form.findViewById(R.id.notify).performClick();
        assertEquals("Reprise", text(sent(main, 0), R.id.titreAction));
        tick();
        // The clock goes on from 45:00, reading "45:0x" after a tick.
        assertTrue(clock(main), clock(main).startsWith("45:0"));
        assertEquals(keys("DEBUT_DE_MATCH", "MI_TEMPS", "REPRISE"), keys(114));
    }

    @Test
    public void aFirstEventAfterHalfTimeSendsTheRestartFirst() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        halfTime(main);
        View form = form(main, R.id.btnCommentaire);
        type(form, R.id.comment, "Les joueurs rentrent");
        form.findViewById(R.id.notify).performClick();
        // A comment after half time goes out on its own, without the restart.
        sent(main, 0);
        form = form(main, R.id.btnGoal);
        form.findViewById(R.id.team1).performClick();
        form.findViewById(R.id.goalConfirmed).performClick();
        form.findViewById(R.id.notify).performClick();
        assertEquals("But", text(sent(main, 0), R.id.titreAction));
        // The goal is the first event that is not a comment, so REPRISE is sent just before
        // BUT_VALIDE, after the INFORMATION event.
        assertEquals(keys("DEBUT_DE_MATCH", "MI_TEMPS", "INFORMATION", "REPRISE", "BUT_VALIDE"), keys(114));
        tick();
        assertTrue(clock(main), clock(main).startsWith("45:0"));

        MainActivity rugby = start("rugby", "rugby-pass");
        halfTime(rugby);
        form = form(rugby, R.id.btnEssai);
        form.findViewById(R.id.team2).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(rugby, 0);
        // The rugby match ends up with four events: start, half time, restart and try. Only their
        // presence is checked, not their order.
        waitFor(() -> keys(113).size() == 4);
        assertTrue(keys(113).containsAll(keys("REPRISE", "ESSAI")));
        // A try for the second team is worth 5, giving "0 - 5".
        assertEquals("0 - 5", score(rugby));
    }

    @Test
    public void rugbyEndingTheMatchSendsTheFinalScoresThenClosesItTenMinutesLater() throws Exception {
        MainActivity main = start("rugby", "rugby-pass");
        View form = form(main, R.id.btnEssai);
        form.findViewById(R.id.team1).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);

        form = form(main, R.id.btnTemps);
        tick();
        assertTrue(text(form, R.id.timer), text(form, R.id.timer).startsWith("0:0"));
        // Cancelling closes the time form without sending anything.
        form.findViewById(R.id.cancel).performClick();
        halfTime(main);
        tick();
        // Rugby halves last 40 minutes.
        assertEquals("40:00", clock(main));
        form = form(main, R.id.btnTemps);
        assertFalse(form.findViewById(R.id.end_match).isEnabled());
        form.findViewById(R.id.resume).performClick();
        form.findViewById(R.id.notify).performClick();
        assertEquals("Reprise", text(sent(main, 0), R.id.titreAction));
        tick();
        assertTrue(clock(main), clock(main).startsWith("40:0"));

        form = form(main, R.id.btnTemps);
        // In the second half, half time is disabled and ending the match is allowed.
        assertFalse(form.findViewById(R.id.half_time).isEnabled());
        form.findViewById(R.id.end_match).performClick();
        // Ending opens the score block, prefilled with the current score, 5 for the first team.
        assertShown(form.findViewById(R.id.majScore));
        assertEquals("5", text(form, R.id.scoreTeam1));
        ((EditText) form.findViewById(R.id.scoreTeam2)).setText("");
        form.findViewById(R.id.notify).performClick();
        View loader = form.findViewById(R.id.loader);
        waitFor(() -> loader.getVisibility() == View.GONE);
        assertFalse(keys(113).contains("FIN_DE_MATCH"));
        ((EditText) form.findViewById(R.id.scoreTeam2)).setText("3");
        form.findViewById(R.id.notify).performClick();
        assertEquals("Fin du match", text(sent(main, 0), R.id.titreAction));
        assertEquals("5 - 3", score(main));
        // The ended match has status 2 until the wait closes it and sets status 3.
        assertEquals(2, server.find("matchs", 113).get("match_status_id").getAsInt());
        tick();
        // 80:00 is two 40-minute halves.
        assertEquals("80:00", clock(main));
        // After the end, scoring buttons are disabled but comments still go.
        assertFalse(main.findViewById(R.id.btnEssai).isEnabled());
        assertTrue(main.findViewById(R.id.btnCommentaire).isEnabled());
        closed(main, 113, 5, 3);
    }

    @Test
    public void footExtraTimeThenShootOutWhileAnEndedMatchWaitsToBeClosed() throws Exception {
        MainActivity first = start("foot", "foot-pass");
        View form = form(first, R.id.btnTemps);
        form.findViewById(R.id.end_match).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(first, 0);
        // The first match stays on its screen, waiting to be closed, while the service already
        // holds it with status 3. `plannedAgain` then adds a new planned match with extra time
        // allowed.
        server.find("matchs", 114).addProperty("match_status_id", 3);
        int id = plannedAgain();

        MainActivity main = start("foot", "foot-pass");
        form = form(main, R.id.btnTemps);
        form.findViewById(R.id.end_match).performClick();
        // With extra time allowed, ending asks whether to play it, and send stays disabled until
        // an answer is picked.
        assertShown(form.findViewById(R.id.prolongations));
        assertFalse(form.findViewById(R.id.notify).isEnabled());
        form.findViewById(R.id.prolongationsYes).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);
        tick();
        // Accepting stops the clock at 90:00, the end of normal time.
        assertEquals("90:00", clock(main));

        form = form(main, R.id.btnTemps);
        assertEquals("Début des prolongations", text(form, R.id.resume_label));
        form.findViewById(R.id.resume).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);
        assertShown(main.findViewById(R.id.label_prolongation));
        tick();
        assertTrue(clock(main), clock(main).startsWith("90:0"));

        form = form(main, R.id.btnTemps);
        form.findViewById(R.id.half_time).performClick();
        form.findViewById(R.id.notify).performClick();
        button(Dialog.BUTTON_NEGATIVE);
        sent(main, 0);
        tick();
        // 105:00 is 90 minutes plus the first 15-minute half of extra time.
        assertEquals("105:00", clock(main));

        form = form(main, R.id.btnTemps);
        form.findViewById(R.id.resume).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);
        tick();
        assertTrue(clock(main), clock(main).startsWith("105:0"));

        form = form(main, R.id.btnTemps);
        form.findViewById(R.id.end_match).performClick();
        // Ending after extra time asks about a shoot-out with the same controls, relabelled.
        assertEquals("Tirs au but", text(form, R.id.labelProlongations));
        form.findViewById(R.id.prolongationsYes).performClick();
        ((EditText) form.findViewById(R.id.scoreTeam1)).setText("2");
        ((EditText) form.findViewById(R.id.scoreTeam2)).setText("2");
        form.findViewById(R.id.notify).performClick();
        assertEquals("Début des tirs au but", text(sent(main, 0), R.id.titreAction));
        assertEquals("2 - 2", score(main));
        assertEquals("(0 0)", text(main.findViewById(R.id.tabTab), R.id.tab_score_1) + " " + text(main.findViewById(R.id.tabTab), R.id.tab_score_2));
        // During the shoot-out the goal button is removed from the screen.
        assertEquals(null, main.findViewById(R.id.btnGoal));

        // The team1 goal, team1 miss and team2 goal bring the shoot-out tally from "(0 0)" to "(1
        // 1)".
        int[] shots = {R.id.tirAuButGoal, R.id.tirAuButMissed, R.id.tirAuButGoal};
        int[] teams = {R.id.team1, R.id.team1, R.id.team2};
        for (int i = 0; i < 3; i++) {
            form = form(main, R.id.btnTemps);
            form.findViewById(teams[i]).performClick();
            form.findViewById(shots[i]).performClick();
            form.findViewById(R.id.notify).performClick();
            sent(main, 0);
        }
        assertEquals("(1 1)", text(main.findViewById(R.id.tabTab), R.id.tab_score_1) + " " + text(main.findViewById(R.id.tabTab), R.id.tab_score_2));
        assertEquals("Tir au but marqué", text(sent(main, 0), R.id.titreAction));

        form = form(main, R.id.btnTemps);
        // This button ends the shoot-out; the match then gets its FIN_DE_MATCH event.
        form.findViewById(R.id.tirAuButGoalEnd).performClick();
        form.findViewById(R.id.notify).performClick();
        waitFor(() -> keys(id).contains("FIN_DE_MATCH"));
        closed(main, id, 2, 2);
        // Both matches close: the new one at 2 - 2, and the first one at 0 - 0, having waited
        // meanwhile.
        closed(first, 114, 0, 0);
        // The first team's shoot-out goal is stored as `tab_score_team_1` = 1.
        assertEquals(1, server.find("matchs", id).get("tab_score_team_1").getAsInt());
    }

    @Test
    public void sharingUploadsThePictogramAndOpensTheChooser() throws Exception {
        // A match with `share` set asks at the start whether to share; answering yes shares the
        // start event, for club 4 and sport 2.
        server.find("matchs", 114).addProperty("share", 1);
        MainActivity main = start("foot", "foot-pass");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        button(Dialog.BUTTON_POSITIVE);
        waitFor(() -> server.table("shares").size() == 1);
        JsonObject start = server.where("events", "match_id", 114).get(0);
        assertShared(main, start, 4, 2);

        halfTime(main);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        button(Dialog.BUTTON_NEGATIVE);
        waitFor(() -> server.table("shares").size() == 2);
        // The half-time event, the match's second, is shared as well, making the second share row.
        assertShared(main, server.where("events", "match_id", 114).get(1), 4, 2);

        server.find("matchs", 113).addProperty("share", 1);
        MainActivity rugby = start("rugby", "rugby-pass");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        button(Dialog.BUTTON_NEGATIVE);
        halfTime(rugby);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        button(Dialog.BUTTON_NEGATIVE);
        // Three rows in all: the rugby match adds one, for its half-time event, with club 1 and
        // sport 1.
        waitFor(() -> server.table("shares").size() == 3);
        assertShared(rugby, server.where("events", "match_id", 113).get(1), 1, 1);
    }

    // ----- the rules they rest on -----

    @Test
    public void footEndsAtFullTimeWithoutExtraTimeOrWhenItIsRefused() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnTemps);
        form.findViewById(R.id.end_match).performClick();
        // Without extra time allowed, no extra-time question is asked and send is enabled at once.
        assertEquals(View.GONE, form.findViewById(R.id.prolongations).getVisibility());
        assertTrue(form.findViewById(R.id.notify).isEnabled());
        ((EditText) form.findViewById(R.id.scoreTeam1)).setText("3");
        form.findViewById(R.id.notify).performClick();
        assertEquals("Fin du match", text(sent(main, 0), R.id.titreAction));
        closed(main, 114, 3, 0);

        int id = plannedAgain();
        main = start("foot", "foot-pass");
        form = form(main, R.id.btnTemps);
        form.findViewById(R.id.end_match).performClick();
        // Refusing extra time goes straight to the score block, so only DEBUT_DE_MATCH and
        // FIN_DE_MATCH are stored.
        form.findViewById(R.id.prolongationsNo).performClick();
        assertShown(form.findViewById(R.id.majScore));
        ((EditText) form.findViewById(R.id.scoreTeam1)).setText("1");
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);
        assertEquals(keys("DEBUT_DE_MATCH", "FIN_DE_MATCH"), keys(id));
        assertEquals("1 - 0", score(main));
        closed(main, id, 1, 0);
    }

    @Test
    public void footExtraTimeCanEndTheMatchWithoutAShootOut() throws Exception {
        server.find("matchs", 114).addProperty("prolongation", 1);
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnTemps);
        form.findViewById(R.id.end_match).performClick();
        form.findViewById(R.id.prolongationsYes).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);
        form = form(main, R.id.btnTemps);
        form.findViewById(R.id.resume).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);

        form = form(main, R.id.btnTemps);
        // Once extra time is under way, the end button reads "Fin des prolongations".
        assertEquals("Fin des prolongations", text(form, R.id.endMatchLabel));
        form.findViewById(R.id.end_match).performClick();
        form.findViewById(R.id.prolongationsNo).performClick();
        ((EditText) form.findViewById(R.id.scoreTeam2)).setText("1");
        form.findViewById(R.id.notify).performClick();
        assertEquals("Fin du match", text(sent(main, 0), R.id.titreAction));
        tick();
        // 120:00 is 90 minutes plus 30 of extra time; declining the shoot-out ends the match
        // there.
        assertEquals("120:00", clock(main));
        assertEquals("0 - 1", score(main));
        assertEquals(keys("DEBUT_DE_MATCH", "FIN_DU_TEMPS_REGLEMENTAIRE", "DEBUT_DES_PROLONGATIONS", "FIN_DE_MATCH"), keys(114));
        closed(main, 114, 0, 1);
    }

    @Test
    public void theTimeFormsClockStopsWhenTheFormIsLeft() throws Exception {
        for (String sport : new String[]{"foot", "rugby"}) {
            MainActivity main = start(sport, sport + "-pass");
            TextView timer = form(main, R.id.btnTemps).findViewById(R.id.timer);
            current(main).getView().findViewById(R.id.cancel).performClick();
            // Matching on the name's start accepts the match screen of either sport.
            waitFor(() -> current(main).getClass().getSimpleName().startsWith("MatchFragment"));
            // The text is read once the match screen is back; two more ticks must leave it
            // unchanged.
            String left = timer.getText().toString();
            tick();
            tick();
            assertEquals(left, timer.getText().toString());
        }
    }

    // ----- helpers -----

    /** Half time from the time form, answering its share question. */
    private static void halfTime(MainActivity main) throws Exception {
        View form = form(main, R.id.btnTemps);
        form.findViewById(R.id.half_time).performClick();
        form.findViewById(R.id.notify).performClick();
        button(Dialog.BUTTON_NEGATIVE);
        sent(main, 0);
    }

    /** The service keeps the picture of the event's pictogram frame, and the chooser shows its link. */
    private void assertShared(MainActivity main, JsonObject event, int club, int sport) throws Exception {
        List<JsonObject> shares = server.table("shares");
        // The newest row belongs to the event just shared.
        JsonObject share = shares.get(shares.size() - 1);
        assertEquals(club, share.get("club_id").getAsInt());
        assertEquals(event.get("id"), share.get("event_id"));
        String path = share.get("path_image").getAsString();
        // The media file is named by the part of `path_image` after its last slash.
        byte[] picture = server.media(path.substring(path.lastIndexOf('/') + 1));
        Bitmap frame = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        // The frame is 64 dp wide, rounded to pixels; at density 2 that is 128.
        assertEquals(Math.round(64 * main.getResources().getDisplayMetrics().density), frame.getWidth());
        // The chooser starts only after the upload, so its start is waited for.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's text is the service's share address, with type event and the club, sport
        // and event id as query values.
        assertEquals("http://127.0.0.1:8089/share/?type=event&club=" + club + "&sport=" + sport + "&id=" + event.get("id").getAsInt(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Lets EndMatchWaiter's wait end; the match is then closed with its final score and the main menu shows. */
    private void closed(MainActivity main, int match, int score1, int score2) throws Exception {
        waitFor(() -> {
            // `endTheWait` is called on every check, so the wait ends whenever it next looks, and
            // polling stops once the main menu shows.
            endTheWait();
            return current(main) instanceof MainMenuFragment;
        });
        JsonObject closed = server.find("matchs", match);
        // Status 3 marks a closed match; the two scores are compared as "s1 - s2".
        assertEquals(3, closed.get("match_status_id").getAsInt());
        assertEquals(score1 + " - " + score2, closed.get("score_team_1").getAsInt() + " - " + closed.get("score_team_2").getAsInt());
    }

    /** Plans match 114 again, as a new match with extra time allowed, and gives its id. */
    private int plannedAgain() {
        // A deep copy, so the settings below leave match 114 itself unchanged; `insert` returns
        // the new row's id.
        JsonObject again = server.find("matchs", 114).deepCopy();
        again.addProperty("match_status_id", 1);
        again.addProperty("prolongation", 1);
        return server.insert("matchs", again);
    }

    /** Lets a second of the clocks pass. */
    private static void tick() throws Exception {
        // The real second moves time-based clocks, and idling the looper lets their one-second
        // updates run.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String clock(MainActivity main) {
        // Reads the timer of whichever fragment is current, whether the match screen or a form.
        return text(current(main).getView(), R.id.timer);
    }

    /** The keys of the match's events, oldest first. */
    private List<String> keys(int match) {
        List<String> keys = new ArrayList<>();
        for (JsonObject event : server.where("events", "match_id", match)) {
            // Each event's type id is looked up in `event_types` for its key name.
            keys.add(server.find("event_types", event.get("event_type_id").getAsInt()).get("key_name").getAsString());
        }
        return keys;
    }

    private static List<String> keys(String... keys) {
        return Arrays.asList(keys);
    }
}
