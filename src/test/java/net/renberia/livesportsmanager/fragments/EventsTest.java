/*
 * Robolectric tests for the live match screen with a foot login and a rugby login. Each test
 * starts a match with `start`, opens an event form from one of the screen's buttons and fills it
 * in. It then reads back the newest rows through `sent`, the score line through `score`, and the
 * server's `events` table through `last` and `server.where`. The tests first cover each kind of
 * event, then the rules the forms and the list keep: required choices, rights, failed edits, early
 * sends and recycled rows. The helpers at the end decode the picture the server kept and wait for
 * a row's picture to load.
 */
package net.renberia.livesportsmanager.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Recording, showing, editing and deleting a match's events, football and rugby.
 */
public class EventsTest extends MatchScreenTestCase {

    // ----- the jobs -----

    @Test
    public void footGoalShowsOnTheListAndMovesTheScore() throws Exception {
        // With the foot login, team1 is stored as `team_id` 7; with the rugby login, team2 is
        // stored as 6.
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnGoal);
        form.findViewById(R.id.team1).performClick();
        form.findViewById(R.id.goalConfirmed).performClick();
        type(form, R.id.player, "Mbappé");
        type(form, R.id.comment, "Frappe du gauche");
        ((Switch) form.findViewById(R.id.highlight)).setChecked(true);
        form.findViewById(R.id.notify).performClick();

        // Index 0 is the newest row, so the event just sent is on top; it shows "1'" as its minute
        // and a star because it is highlighted.
        View row = sent(main, 0);
        assertEquals("But : Mbappé", text(row, R.id.titreAction));
        assertEquals("Frappe du gauche", text(row, R.id.messageAction));
        assertEquals("1'", text(row, R.id.timeAction));
        assertShown(row.findViewById(R.id.star));
        assertPicto(row, R.drawable.but_valide_2);
        assertTrue(((SwipeLayout) row).isSwipeEnabled());
        // The row below, index 1, is the match's opening row, and its swipe stays disabled while
        // the new goal's row can be swiped.
        assertFalse(((SwipeLayout) sent(main, 1)).isSwipeEnabled());
        assertEquals("1 - 0", score(main));
        // The highlight switch is stored as 1 in `highlighted`.
        JsonObject goal = last();
        assertEquals(7, goal.get("team_id").getAsInt());
        assertEquals(1, goal.get("highlighted").getAsInt());
    }

    @Test
    public void footGameFactCardAndSubstitutionShowOnTheList() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnGameFact);
        form.findViewById(R.id.team2).performClick();
        form.findViewById(R.id.corner).performClick();
        form.findViewById(R.id.notify).performClick();
        assertEquals("Corner", text(sent(main, 0), R.id.titreAction));

        form = form(main, R.id.btnCarton);
        form.findViewById(R.id.red_card).performClick();
        form.findViewById(R.id.team1).performClick();
        type(form, R.id.player, "Rabiot");
        form.findViewById(R.id.notify).performClick();
        assertPicto(sent(main, 0), R.drawable.carton_rouge_2);

        form = form(main, R.id.btnChangement);
        form.findViewById(R.id.team1).performClick();
        type(form, R.id.playerSortant, "Rabiot");
        type(form, R.id.playerEntrant, "Kanté");
        form.findViewById(R.id.notify).performClick();
        View row = sent(main, 0);
        assertEquals("Changement : Rabiot sort Kanté entre", text(row, R.id.titreAction));
        assertPicto(row, R.drawable.changement_2);
        assertPicto(sent(main, 2), R.drawable.corner_2);
        // A corner, a card and a substitution leave the score at 0 - 0; after three sends the
        // corner has moved down to index 2.
        assertEquals("0 - 0", score(main));
    }

    @Test
    public void footCommentTakesAPictureFromTheGallery() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnCommentaire);
        form.findViewById(R.id.photo).performClick();
        assertShown(form.findViewById(R.id.btnBarPhoto));
        form.findViewById(R.id.btnGetPhoto).performClick();
        pickPicture(main);
        assertShown(form.findViewById(R.id.swipe));
        type(form, R.id.comment, "Le kop est en feu");
        form.findViewById(R.id.notify).performClick();

        View row = sent(main, 0);
        assertEquals("Le kop est en feu", text(row, R.id.messageAction));
        assertPicto(row, R.drawable.information_1);
        assertPictureShown(row);
        JsonObject comment = last();
        assertTrue(comment.get("has_image").getAsBoolean());
        // A comment sent without a team is stored with `team_id` 0.
        assertEquals(0, comment.get("team_id").getAsInt());
        // The service keeps the picture at a width of 500.
        assertEquals(500, stored(comment).getWidth());
    }

    @Test
    public void rugbyTryActionsCardAndChangeScoreAndShow() throws Exception {
        MainActivity main = start("rugby", "rugby-pass");
        View form = form(main, R.id.btnEssai);
        form.findViewById(R.id.team1).performClick();
        type(form, R.id.player, "Dupont");
        form.findViewById(R.id.notify).performClick();
        assertEquals("Essai : Dupont", text(sent(main, 0), R.id.titreAction));
        // A try gives the chosen team 5 points.
        assertEquals("5 - 0", score(main));

        int[] actions = {R.id.transfo, R.id.penalty, R.id.drop};
        int[] teams = {R.id.team1, R.id.team2, R.id.team2};
        // The three sends go through the same form: a conversion for team1 takes 5-0 to 7-0, then
        // a penalty and a drop for team2 take it to 7-3 and 7-6.
        for (int i = 0; i < 3; i++) {
            form = form(main, R.id.btnTransfo);
            form.findViewById(teams[i]).performClick();
            form.findViewById(actions[i]).performClick();
            form.findViewById(R.id.notify).performClick();
            sent(main, 0);
        }
        assertEquals("7 - 6", score(main));
        assertPicto(sent(main, 0), R.drawable.drop_1);
        assertPicto(sent(main, 1), R.drawable.penalite_1);
        assertPicto(sent(main, 2), R.drawable.transformation_1);

        form = form(main, R.id.btnCarton);
        form.findViewById(R.id.team2).performClick();
        form.findViewById(R.id.white_card).performClick();
        form.findViewById(R.id.notify).performClick();
        assertPicto(sent(main, 0), R.drawable.carton_blanc_1);

        form = form(main, R.id.btnChangement);
        form.findViewById(R.id.team1).performClick();
        type(form, R.id.player, "Ntamack");
        form.findViewById(R.id.notify).performClick();
        assertEquals("Changement : Ntamack", text(sent(main, 0), R.id.titreAction));
        // Neither the white card nor the substitution changes the score.
        assertEquals("7 - 6", score(main));
    }

    @Test
    public void rugbyCommentTakesAPictureWithTheCamera() throws Exception {
        MainActivity main = start("rugby", "rugby-pass");
        View form = form(main, R.id.btnCommentaire);
        form.findViewById(R.id.team2).performClick();
        form.findViewById(R.id.photo).performClick();
        form.findViewById(R.id.btnTakePhoto).performClick();
        pickPicture(main);
        type(form, R.id.comment, "Mêlée écroulée");
        form.findViewById(R.id.notify).performClick();

        View row = sent(main, 0);
        assertEquals("Mêlée écroulée", text(row, R.id.messageAction));
        assertPicto(row, R.drawable.information_1);
        assertPictureShown(row);
        assertEquals(6, last().get("team_id").getAsInt());
    }

    @Test
    public void footEditingAnEventChangesItsTextsHighlightAndPicture() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnCommentaire);
        type(form, R.id.comment, "Échauffement");
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);

        form = edit(main, 0);
        // The edit form reuses the event's text, and its send button reads "Modifier".
        assertEquals("Modifier", text(form, R.id.notify));
        assertEquals("Échauffement", text(form, R.id.comment));
        type(form, R.id.player, "Giroud");
        type(form, R.id.comment, "Entrée en jeu");
        ((Switch) form.findViewById(R.id.highlight)).setChecked(true);
        form.findViewById(R.id.photo).performClick();
        form.findViewById(R.id.btnGetPhoto).performClick();
        pickPicture(main);
        form.findViewById(R.id.notify).performClick();

        View row = sent(main, 0);
        assertEquals("Information : Giroud", text(row, R.id.titreAction));
        assertEquals("Entrée en jeu", text(row, R.id.messageAction));
        assertShown(row.findViewById(R.id.star));
        assertPictureShown(row);
        // Match 114 still holds 2 events, the opening row and this comment, so an edit changes the
        // event in place instead of adding one.
        assertEquals(2, server.where("events", "match_id", 114).size());
    }

    @Test
    public void rugbyEditingAnEventKeepsItsTeamAndType() throws Exception {
        MainActivity main = start("rugby", "rugby-pass");
        View form = form(main, R.id.btnEssai);
        form.findViewById(R.id.team2).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);

        form = edit(main, 0);
        // In the edit form the team choice can no longer be clicked.
        assertFalse(form.findViewById(R.id.team1).isClickable());
        type(form, R.id.player, "Penaud");
        ((Switch) form.findViewById(R.id.highlight)).setChecked(true);
        form.findViewById(R.id.notify).performClick();

        View row = sent(main, 0);
        assertEquals("Essai : Penaud", text(row, R.id.titreAction));
        assertShown(row.findViewById(R.id.star));
        // The try edited for team2 still counts 5 points for team2, giving 0 - 5, and keeps
        // `team_id` 6.
        assertEquals("0 - 5", score(main));
        assertEquals(6, last().get("team_id").getAsInt());
    }

    @Test
    public void deletingAnEventAsksFirstThenTakesItsPointsBack() throws Exception {
        MainActivity main = start("rugby", "rugby-pass");
        View form = form(main, R.id.btnEssai);
        form.findViewById(R.id.team1).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);
        form = form(main, R.id.btnTransfo);
        form.findViewById(R.id.team1).performClick();
        form.findViewById(R.id.transfo).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);

        // The rows are newest first, so index 1 is the try, with the conversion above it.
        open(main, 1).findViewById(R.id.btnDelete).performClick();
        idle();
        button(Dialog.BUTTON_NEUTRAL);
        // The neutral button cancels: the match still has its 3 events, the opening row, the try
        // and the conversion.
        assertEquals(3, server.where("events", "match_id", 113).size());
        open(main, 1).findViewById(R.id.btnDelete).performClick();
        idle();
        button(Dialog.BUTTON_POSITIVE);
        // Confirming with the positive button leaves 2 rows and takes the try's 5 points back, so
        // 7-0 becomes 2-0.
        waitFor(() -> rows(main) == 2);
        assertEquals("Transformation", text(sent(main, 0), R.id.titreAction));
        assertEquals("2 - 0", score(main));

        MainActivity foot = start("foot", "foot-pass");
        form = form(foot, R.id.btnGoal);
        form.findViewById(R.id.team2).performClick();
        form.findViewById(R.id.goalCSC).performClick();
        form.findViewById(R.id.notify).performClick();
        sent(foot, 0);
        // An own goal chosen for team2 shows as 0 - 1.
        assertEquals("0 - 1", score(foot));
        open(foot, 0).findViewById(R.id.btnDelete).performClick();
        idle();
        button(Dialog.BUTTON_POSITIVE);
        waitFor(() -> rows(foot) == 1);
        // Deleting it brings the score back to 0 - 0.
        assertEquals("0 - 0", score(foot));
    }

    // ----- the rules they rest on -----

    @Test
    public void theFormsWaitForTheirChoices() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnGoal);
        View notify = form.findViewById(R.id.notify);
        // Send stays disabled until both an outcome and a team are chosen.
        assertFalse(notify.isEnabled());
        form.findViewById(R.id.goalRefused).performClick();
        assertFalse(notify.isEnabled());
        form.findViewById(R.id.team2).performClick();
        assertTrue(notify.isEnabled());
        notify.performClick();
        sent(main, 0);
        assertPicto(sent(main, 0), R.drawable.but_refuse_2);
        // A refused goal is listed with its own icon and does not move the score.
        assertEquals("0 - 0", score(main));

        form = form(main, R.id.btnCommentaire);
        assertFalse(form.findViewById(R.id.notify).isEnabled());
        type(form, R.id.comment, "x");
        assertTrue(form.findViewById(R.id.notify).isEnabled());
        // Clearing the text disables send again, so the check runs on every change.
        type(form, R.id.comment, "");
        assertFalse(form.findViewById(R.id.notify).isEnabled());
        form.findViewById(R.id.cancel).performClick();
        // Cancel leaves the form and returns to `MatchFragmentFoot`.
        waitFor(() -> current(main) != null && current(main).getClass().getSimpleName().equals("MatchFragmentFoot"));
    }

    @Test
    public void rightsDecideWhatTheMatchScreenOffers() throws Exception {
        // Manager 3 is given rights through the semicolon-separated `list_permission`; each later
        // `start` logs in again so that the new rights are read.
        server.find("managers", 3).addProperty("list_permission", "new_live;add_event;add_event_img");
        MainActivity main = start("stagiaire", "stagiaire-pass");
        View form = form(main, R.id.btnCommentaire);
        form.findViewById(R.id.photo).performClick();
        // With `add_event_img` the photo button does not show the photo bar, yet a picture can
        // still be picked.
        assertEquals(View.GONE, form.findViewById(R.id.btnBarPhoto).getVisibility());
        pickPicture(main);
        type(form, R.id.comment, "Tribune pleine");
        form.findViewById(R.id.notify).performClick();
        View row = sent(main, 0);
        assertPictureShown(row);
        row.performClick();
        // Without edit rights, clicking the row leaves its swipe disabled.
        assertFalse(((SwipeLayout) row).isSwipeEnabled());

        server.find("managers", 3).addProperty("list_permission", "add_event");
        MainActivity reporter = start("stagiaire", "stagiaire-pass");
        // With only `add_event` the photo button is hidden.
        assertEquals(View.GONE, form(reporter, R.id.btnCommentaire).findViewById(R.id.photo).getVisibility());

        server.find("managers", 3).addProperty("list_permission", "new_live");
        MainActivity watcher = start("stagiaire", "stagiaire-pass");
        // With only `new_live` the buttons' area is dimmed to 0.3 alpha.
        assertEquals(0.3f, watcher.findViewById(R.id.contentNotif).getAlpha(), 0.01);
        watcher.findViewById(R.id.btnGoal).performClick();
        // Tapping a button then opens no form, and the match screen stays current.
        assertEquals("MatchFragmentFoot", current(watcher).getClass().getSimpleName());
    }

    @Test
    public void aFailedEditKeepsTheFootFormAndLeavesTheRugbyOne() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        View form = form(main, R.id.btnCommentaire);
        type(form, R.id.comment, "Pluie");
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);
        form = edit(main, 0);
        // Removing the edited event from the server makes the edit call fail.
        server.remove("events", last());
        form.findViewById(R.id.notify).performClick();
        View loader = form.findViewById(R.id.loader);
        waitFor(() -> loader.getVisibility() == View.GONE);
        // A failed foot edit keeps the user on the form once its loader is hidden.
        assertEquals("FragmentEventFoot", current(main).getClass().getSimpleName());

        MainActivity rugby = start("rugby", "rugby-pass");
        form = form(rugby, R.id.btnCommentaire);
        type(form, R.id.comment, "Pluie");
        form.findViewById(R.id.notify).performClick();
        sent(rugby, 0);
        form = edit(rugby, 0);
        server.remove("events", last());
        form.findViewById(R.id.notify).performClick();
        // A failed rugby edit leaves the form, and the list then holds only the opening row.
        assertEquals("Début du match", text(sent(rugby, 0), R.id.titreAction));
        assertEquals(1, rows(rugby));
    }

    @Test
    public void aSendBeforeTheEventTypesArriveWaitsForThem() throws Exception {
        for (String sport : new String[]{"foot", "rugby"}) {
            MainActivity main = start(sport, sport + "-pass");
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
            idle();
            // the form opens, and is sent, before the looper lets the event types' answer in
            main.findViewById(R.id.btnCommentaire).performClick();
            main.getSupportFragmentManager().executePendingTransactions();
            View form = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            type(form, R.id.comment, "Coup d'envoi");
            form.findViewById(R.id.notify).performClick();
            View loader = form.findViewById(R.id.loader);
            waitFor(() -> loader.getVisibility() == View.GONE);
            // After the first press the match still has only its opening event, so that press
            // stored nothing and the loader went away.
            assertEquals(1, server.where("events", "match_id", last().get("match_id").getAsInt()).size());
            // A second press, now that the event types are in, sends the comment, which then tops
            // the list.
            form.findViewById(R.id.notify).performClick();
            assertEquals("Coup d'envoi", text(sent(main, 0), R.id.messageAction));
        }
    }

    @Test
    public void footEditingAShootOutShotKeepsItsOutcome() throws Exception {
        MainActivity main = start("foot", "foot-pass");
        // A copy of the latest event with `event_type_id` 222 and team 7 is added straight to the
        // server, so the edit starts from a row the form itself did not create.
        JsonObject shot = last().deepCopy();
        shot.addProperty("event_type_id", 222);
        shot.addProperty("team_id", 7);
        server.insert("events", shot);
        View form = form(main, R.id.btnCommentaire);
        type(form, R.id.comment, "Tirs au but");
        form.findViewById(R.id.notify).performClick();
        sent(main, 0);

        // The comment sent above is now on top, so the inserted shot sits at index 1.
        form = edit(main, 1);
        type(form, R.id.player, "Griezmann");
        form.findViewById(R.id.notify).performClick();
        // The edited row keeps its "scored" outcome and gains the player's name.
        assertEquals("Tir au but marqué : Griezmann", text(sent(main, 1), R.id.titreAction));
    }

    @Test
    public void aRowScrolledAwayIsDeletedAndTheRowsInItsPlaceShowTheirOwnEvents() throws Exception {
        for (String sport : new String[]{"foot", "rugby"}) {
            MainActivity main = start(sport, sport + "-pass");
            JsonObject start = last();
            // 16 copies of the opening event are added: indexes 0 to 9 get a different event type,
            // and 10 to 15 get a picture and the comment "Photo".
            for (int i = 0; i < 16; i++) {
                // older cards below, newer grey rows with a picture above
                JsonObject event = start.deepCopy();
                if (i < 10) {
                    event.addProperty("event_type_id", sport.equals("foot") ? 211 : 7);
                } else {
                    event.addProperty("has_image", true);
                    event.addProperty("comment", "Photo");
                }
                server.insert("events", event);
            }
            View form = form(main, R.id.btnCommentaire);
            type(form, R.id.comment, "À supprimer");
            form.findViewById(R.id.notify).performClick();
            // The comment just sent is row 0, and its delete is confirmed straight away.
            open(main, 0).findViewById(R.id.btnDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

            // the list is scrolled to its end before the delete goes out
            RecyclerView list = list(main, R.id.listActions);
            // 150 steps of 40 px give 6000 px, which takes the list to its end.
            for (int i = 0; i < 150; i++) {
                list.scrollBy(0, 40);
            }
            // Position 17, the oldest of the 18 rows, must be bound once the list has been
            // scrolled to its end.
            assertNotNull(list.findViewHolderForAdapterPosition(17));
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Rows are recycled while scrolling, so each attached row is checked: its picture
                // holder must show only when its own message is "Photo".
                boolean picture = text(row, R.id.messageAction).equals("Photo");
                assertEquals(picture ? View.VISIBLE : View.GONE, row.findViewById(R.id.holderImage).getVisibility());
                // No row other than the opening row may keep the `mouseGray` background left over
                // from a recycled row.
                assertFalse(!text(row, R.id.titreAction).startsWith("Début") && row.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) row.getBackground()).getColor() == ContextCompat.getColor(main, R.color.mouseGray));
            }
            int match = start.get("match_id").getAsInt();
            // Once the delete is done, the server and the list must both hold 17 events.
            waitFor(() -> server.where("events", "match_id", match).size() == 17 && rows(main) == 17);
            assertEquals("Début du match", text(sent(main, 0), R.id.titreAction));
        }
    }

    // ----- helpers -----

    /** The picture that the service keeps for the event. */
    private Bitmap stored(JsonObject event) {
        // The media file is named by the part of `path_image` after its last '/'.
        String path = event.get("path_image").getAsString();
        byte[] bytes = server.media(path.substring(path.lastIndexOf('/') + 1));
        // `decodeByteArray` returns null for bytes it cannot decode, and the callers then fail on
        // `getWidth`.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void assertPictureShown(View row) throws Exception {
        assertShown(row.findViewById(R.id.holderImage));
        // The holder shows first; the drawable is checked only after `loaderImage` is hidden,
        // which is when the download has ended.
        waitForPictures(() -> row.findViewById(R.id.loaderImage).getVisibility() == View.GONE);
        assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
    }
}
