/*
 * Robolectric UI tests for the club news screen reached from the main menu, run against the test
 * server held in `server`. `openCommunity` logs in, opens the screen and waits until both the news
 * list and the team list are ready. The other helpers find rows by title and team cells by name,
 * fill in the create panel and read the server's `news` table back. Each test then drives the
 * screen by clicks and checks three things: the visible rows, the create panel's height and text,
 * and what the server stored or received. The tests cover creating, cancelling, editing, deleting
 * and sharing news, the rights that hide these actions, and how the screen reacts to late or
 * refused server answers.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommunityFragmentTest extends AppTestCase {

    /** Logs in and opens Community from the main menu, once its news and teams are loaded. */
    private MainActivity openCommunity(String login, String password) throws Exception {
        // Any failure in `login` or in the waits propagates, so a test that cannot reach the
        // screen fails here rather than in its own assertions.
        MainActivity main = login(login, password);
        main.findViewById(R.id.homeCommunity).performClick();
        // The first wait only needs the fragment's view to exist: `list` and `teams` are looked up
        // after it, and looking them up earlier would give null.
        waitFor(() -> main.findViewById(R.id.newsRecyclerView) != null);
        RecyclerView list = main.findViewById(R.id.newsRecyclerView);
        RecyclerView teams = main.findViewById(R.id.listTeams);
        // The screen counts as ready only when three things hold at once: at least one news row is
        // attached, the team popup's list has an adapter, and the loader is hidden again.
        waitFor(() -> list.getChildCount() > 0 && teams.getAdapter() != null
                && main.findViewById(R.id.loader).getVisibility() == View.GONE);
        return main;
    }

    /**
     * The view's casts throw `ClassCastException` if the id is not a `TextView`; a missing id
     * gives a `NullPointerException` instead.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no row matches, and tests use that null to assert that an item is gone or
     * was never listed.
     */
    private static View row(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.newsRecyclerView);
        // Only rows attached to the `RecyclerView` are scanned, so an item scrolled off screen
        // would read as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.txtTitle).equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Child 0 is the top attached row, which is the newest item as long as the list has not been
     * scrolled.
     */
    private static String firstTitle(MainActivity main) {
        return text(((RecyclerView) main.findViewById(R.id.newsRecyclerView)).getChildAt(0), R.id.txtTitle);
    }

    /** The team's cell in the open team popup. */
    private static View teamCell(MainActivity main, String name) {
        // `idle()` runs before the scan so the popup's cells reflect the latest taps.
        RecyclerView teams = main.findViewById(R.id.listTeams);
        idle();
        for (int i = 0; i < teams.getChildCount(); i++) {
            // Cells show team names in upper case, so the name is upper-cased with the default
            // locale before the comparison, for example "Équipe A" becomes "ÉQUIPE A".
            if (text(teams.getChildAt(i), R.id.teamName).equals(name.toUpperCase())) {
                return teams.getChildAt(i);
            }
        }
        // Unlike `row`, a missing team is a test failure, because every caller expects the team to
        // be there.
        throw new AssertionError("no team " + name);
    }

    private static void tapTeam(MainActivity main, String name) {
        teamCell(main, name).performClick();
        idle();
    }

    /**
     * A team counts as chosen only while its `selected` marker is `View.VISIBLE`; this goes
     * through `teamCell`, so it also fails if the team is absent.
     */
    private static boolean ticked(MainActivity main, String name) {
        return teamCell(main, name).findViewById(R.id.selected).getVisibility() == View.VISIBLE;
    }

    private static void type(MainActivity main, String title, String comment) {
        ((EditText) main.findViewById(R.id.notifTitle)).setText(title);
        ((EditText) main.findViewById(R.id.txtNotif)).setText(comment);
    }

    private static void pickPictureFromGallery(MainActivity main) throws Exception {
        // The picture button first shows the photo bar, and picking from the gallery must hide the
        // bar again once `pickPicture` has returned.
        main.findViewById(R.id.btnPicture).performClick();
        assertShown(main.findViewById(R.id.btnBarPhoto));
        main.findViewById(R.id.btnGetPhoto).performClick();
        pickPicture(main);
        assertEquals(View.GONE, main.findViewById(R.id.btnBarPhoto).getVisibility());
    }

    /**
     * Scans the server's `news` table linearly and returns the first row whose title matches, or
     * null if none does; this lets tests check what was stored without going through the UI.
     */
    private JsonObject news(String title) {
        for (JsonObject news : server.table("news")) {
            if (news.get("title").getAsString().equals(title)) {
                return news;
            }
        }
        return null;
    }

    private int panelHeight(MainActivity main) throws Exception {
        settle();
        // The panel is read through its layout height: 0 means closed and any positive value means
        // open. `settle()` runs first so the height is read after the open or close has been
        // applied.
        return main.findViewById(R.id.createPanel).getLayoutParams().height;
    }

    @Test
    public void theMenuOpensTheClubsNewsNewestFirstInTheDevicesTime() throws Exception {
        MainActivity main = openCommunity("rugby", "rugby-pass");
        assertEquals("Communauté", text(main, R.id.fragmentName));
        // The rugby club's newest item must be on top, which is the ordering the test name asks
        // for.
        assertEquals("Assemblée générale", firstTitle(main));
        View assembly = row(main, "Assemblée générale");
        assertEquals("L'assemblée générale du club aura lieu le 15 janvier au club-house.", text(assembly, R.id.txtContent));
        // An item without a team has its team label hidden, while the team-specific item checked
        // below shows it.
        assertEquals(View.GONE, assembly.findViewById(R.id.txtTeam).getVisibility());
        // 09:00 UTC in winter, 16:30 UTC in summer
        assertEquals("Publié le 01/12/2026 à 10:00", text(assembly, R.id.txtDate));
        View victory = row(main, "Victoire contre le RC Vallée");
        assertEquals("Publié le 04/10/2026 à 18:30", text(victory, R.id.txtDate));
        assertEquals("Équipe 1", text(victory, R.id.txtTeam));
        assertShown(victory.findViewById(R.id.txtTeam));
        // This item has no picture, so its image area stays `View.GONE`.
        assertEquals(View.GONE, victory.findViewById(R.id.imgPart).getVisibility());
        assertEquals("48", text(victory, R.id.txtHappy));
        assertEquals("2", text(victory, R.id.txtBad));
        assertEquals("530", text(victory, R.id.txtViews));
        // This title belongs to the other club's news (the foot tests swipe and delete it), so it
        // must not appear for the rugby login.
        assertNull(row(main, "Reprise des entraînements"));
    }

    @Test
    public void aNewsItemForSomeTeamsIsSentWithItsPictureAndListed() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        main.findViewById(R.id.btnAddNews).performClick();
        // After `btnAddNews` the panel's height must be greater than 0; the cancel and send paths
        // below must bring it back to 0.
        assertTrue(panelHeight(main) > 0);
        assertEquals("Toutes les équipes", text(main, R.id.selectTeam));
        type(main, "Tournoi de Noël", "Inscriptions ouvertes jusqu'au 20 décembre.");
        main.findViewById(R.id.selectTeam).performClick();
        assertShown(main.findViewById(R.id.popupSelectView));
        // A new panel starts with all teams chosen, so tapping "Toutes les équipes" first clears
        // every team before two are picked one by one.
        tapTeam(main, "Toutes les équipes");
        tapTeam(main, "Équipe A");
        tapTeam(main, "U17");
        main.findViewById(R.id.confirmSelectTeam).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.popupSelectView).getVisibility());
        // The selector joins the chosen names with ", ", whereas the sent row below shows the same
        // teams joined by ';'.
        assertEquals("Équipe A, U17", text(main, R.id.selectTeam));
        pickPictureFromGallery(main);
        assertNotNull(((ImageView) main.findViewById(R.id.previewImg)).getDrawable());

        main.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "Tournoi de Noël".equals(firstTitle(main)));
        View row = row(main, "Tournoi de Noël");
        // The server keeps the chosen teams as ids "7;9" in `team_list`, in the same order as the
        // names shown here.
        assertEquals("Équipe A;U17", text(row, R.id.txtTeam));
        assertShown(row.findViewById(R.id.imgPart));
        waitForPictures(() -> ((ImageView) row.findViewById(R.id.imgNews)).getDrawable() != null
                && row.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(0, panelHeight(main));
        assertEquals("", text(main, R.id.notifTitle));

        JsonObject stored = news("Tournoi de Noël");
        // `club_id` 4 is the foot club that this login manages; the share link test uses the same
        // club number.
        assertEquals(4, stored.get("club_id").getAsInt());
        assertEquals("7;9", stored.get("team_list").getAsString());
        assertEquals("Inscriptions ouvertes jusqu'au 20 décembre.", stored.get("comment").getAsString());
        // The stored date is parsed as UTC and must lie within 60000 ms (one minute) of the device
        // clock, so the time is taken at send time and stored in UTC.
        long sent = WebService.utc("yyyy-MM-dd HH:mm:ss").parse(stored.get("date").getAsString()).getTime();
        assertTrue(Math.abs(sent - new Date().getTime()) < 60000);
        String path = stored.get("path_image").getAsString();
        // Only the part after the last '/' names the media file; if there is no '/', `lastIndexOf`
        // returns -1 and the whole path is used.
        byte[] picture = server.media(path.substring(path.lastIndexOf('/') + 1));
        assertEquals((byte) 0xFF, picture[0]);
        // Robolectric's MediaStore hands the app a 100x100 bitmap: the app enlarges it to 500x500.
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        // Both sides must be 500, as the existing comment explains for the 100x100 input.
        assertEquals(500, bitmap.getWidth());
        assertEquals(500, bitmap.getHeight());
    }

    @Test
    public void cancelClosesThePanelAndSendsNothing() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        main.findViewById(R.id.btnAddNews).performClick();
        type(main, "Brouillon", "À ne pas publier");
        // Send is enabled once the title and the text are filled in with the default all-teams
        // choice; after cancel it is disabled again because both fields are cleared.
        assertTrue(main.findViewById(R.id.btnSend).isEnabled());
        main.findViewById(R.id.btnCancel).performClick();
        assertEquals(0, panelHeight(main));
        assertEquals("", text(main, R.id.notifTitle));
        assertFalse(main.findViewById(R.id.btnSend).isEnabled());
        // The server's request log must not contain the create call, so cancel never reaches the
        // network.
        assertFalse(server.received().contains("POST /api/2/notifications"));
        assertNull(news("Brouillon"));
    }

    @Test
    public void confirmAndCancelBeforeTheTeamsArriveCloseThePopupAndThePanel() throws Exception {
        MainActivity main = login("foot", "foot-pass");
        main.findViewById(R.id.homeCommunity).performClick();
        // Running the pending transaction attaches the fragment's views without waiting for its
        // data, so the taps below happen before the team list has loaded.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.btnAddNews).performClick();
        main.findViewById(R.id.selectTeam).performClick();
        // Confirming with no teams loaded must still close the popup, unlike the "at least one
        // team" toast shown once the teams are there.
        main.findViewById(R.id.confirmSelectTeam).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.popupSelectView).getVisibility());
        main.findViewById(R.id.btnCancel).performClick();
        assertEquals(0, panelHeight(main));
        assertEquals("", text(main, R.id.notifTitle));
    }

    @Test
    public void leavingBeforeTheAnswersArriveKeepsTheMenu() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        main.findViewById(R.id.btnAddNews).performClick();
        type(main, "Annonce", "Texte");
        main.findViewById(R.id.btnSend).performClick();
        // Going back straight after send means the answer arrives after the fragment has left the
        // screen.
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> news("Annonce") != null);
        settle();

        // The current size of the request log is kept so that the later wait only looks at
        // requests made after this point.
        int sent = server.received().size();
        main.findViewById(R.id.homeCommunity).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        // Opening and leaving again before the team request is answered repeats the late-answer
        // case; the wait makes sure that answer really arrived.
        waitFor(() -> server.received().subList(sent, server.received().size()).contains("GET /api/2/clubs/4/teams"));
        settle();
        // After both late answers, the container must still hold `MainMenuFragment`, so an answer
        // arriving after the fragment has left does not change the screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment);
    }

    @Test
    public void aSwipedRowEditsItsNewsAndKeepsItsTeams() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        View row = row(main, "Les U17 qualifiés");
        // In these tests a click on the swipe layout opens its hidden actions.
        row.findViewById(R.id.swipe).performClick();
        assertShown(row.findViewById(R.id.editNews));
        row.findViewById(R.id.editNews).performClick();
        assertTrue(panelHeight(main) > 0);
        assertEquals("Les U17 qualifiés", text(main, R.id.notifTitle));
        assertEquals("Nos U17 passent au tour suivant de la coupe.", text(main, R.id.txtNotif));
        assertEquals("U17", text(main, R.id.selectTeam));
        main.findViewById(R.id.selectTeam).performClick();
        // The edit panel preselects the item's own team, so only U17 is ticked.
        assertTrue(ticked(main, "U17"));
        assertFalse(ticked(main, "Équipe A"));
        // The second click on the selector closes the popup again without changing the choice.
        main.findViewById(R.id.selectTeam).performClick();

        ((EditText) main.findViewById(R.id.notifTitle)).setText("Les U17 en quart de finale");
        pickPictureFromGallery(main);
        main.findViewById(R.id.btnSend).performClick();
        waitFor(() -> row(main, "Les U17 en quart de finale") != null);
        // News id 4 is checked in place: the edit keeps its teams, date, like count and id, and
        // gains an image flag.
        JsonObject stored = server.find("news", 4);
        assertEquals("Les U17 en quart de finale", stored.get("title").getAsString());
        assertEquals("9", stored.get("team_list").getAsString());
        assertEquals("U17", stored.get("team_name").getAsString());
        assertEquals("2026-11-29 14:00:00", stored.get("date").getAsString());
        assertEquals(25, stored.get("like_counter").getAsInt());
        assertTrue(stored.get("has_image").getAsBoolean());
        // The club still has 2 news items, so the edit updates the existing item instead of adding
        // a new one.
        assertEquals(2, server.where("news", "club_id", 4).size());
    }

    @Test
    public void deleteAsksFirstThenTheNewsLeavesTheList() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        View row = row(main, "Reprise des entraînements");
        row.findViewById(R.id.swipe).performClick();
        row.findViewById(R.id.deleteNews).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // In this dialog the positive button leaves the item in place, as the following
        // `assertNotNull` shows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        settle();
        assertNotNull(server.find("news", 3));

        // The row is still open from the earlier swipe, so its delete button is tapped again and
        // this time the negative button confirms.
        row.findViewById(R.id.deleteNews).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        waitFor(() -> row(main, "Reprise des entraînements") == null);
        // The deleted item leaves both the server and the list, while the other item stays listed.
        assertNull(server.find("news", 3));
        assertNotNull(row(main, "Les U17 qualifiés"));
    }

    @Test
    public void shareOpensTheChooserWithTheNewsLink() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        View row = row(main, "Les U17 qualifiés");
        row.findViewById(R.id.swipe).performClick();
        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Partager cette actualité", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a link built from the type, sport, club and news id, all taken from
        // this item.
        assertEquals("http://127.0.0.1:8089/share/?type=news&sport=2&club=4&id=4", send.getStringExtra(Intent.EXTRA_TEXT));
        // After sharing, the swipe layout is closed again.
        assertEquals(SwipeLayout.Status.Close, ((SwipeLayout) row.findViewById(R.id.swipe)).getOpenStatus());
    }

    @Test
    public void withoutNewsRightsTheListIsOnlyRead() throws Exception {
        MainActivity main = openCommunity("stagiaire", "stagiaire-pass");
        // Without news rights the add button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btnAddNews).getVisibility());
        View row = row(main, "Les U17 qualifiés");
        SwipeLayout swipe = row.findViewById(R.id.swipe);
        // Each row's swipe is disabled, so the click below leaves it closed and its three actions
        // stay `View.GONE`.
        assertFalse(swipe.isSwipeEnabled());
        swipe.performClick();
        assertEquals(SwipeLayout.Status.Close, swipe.getOpenStatus());
        for (int action : new int[]{R.id.share, R.id.editNews, R.id.deleteNews}) {
            assertEquals(View.GONE, row.findViewById(action).getVisibility());
        }
    }

    @Test
    public void sendNeedsATitleATextAndAtLeastOneTeam() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        main.findViewById(R.id.btnAddNews).performClick();
        View send = main.findViewById(R.id.btnSend);
        // A title of blanks and a text of one blank both leave send disabled, so the title and the
        // text must contain more than whitespace.
        type(main, "  ", "Texte");
        assertFalse(send.isEnabled());
        type(main, "Titre", " ");
        assertFalse(send.isEnabled());

        main.findViewById(R.id.selectTeam).performClick();
        // Tapping "Toutes les équipes" while all teams are ticked unticks every team, U17
        // included.
        tapTeam(main, "Toutes les équipes");
        assertFalse(ticked(main, "U17"));
        main.findViewById(R.id.confirmSelectTeam).performClick();
        // Confirming with no team shows this toast and keeps the popup open.
        assertEquals("Veuillez sélectionner au moins une équipe", ShadowToast.getTextOfLatestToast());
        assertShown(main.findViewById(R.id.popupSelectView));
        tapTeam(main, "Équipe A");
        tapTeam(main, "Équipe B");
        assertFalse(ticked(main, "Toutes les équipes"));
        tapTeam(main, "U17");
        // "Toutes les équipes" becomes ticked once Équipe A, Équipe B and U17 are all chosen one
        // by one, and unticking any one of them clears it again.
        assertTrue(ticked(main, "Toutes les équipes"));
        tapTeam(main, "Équipe B");
        assertFalse(ticked(main, "Toutes les équipes"));
        main.findViewById(R.id.confirmSelectTeam).performClick();
        assertEquals("Équipe A, U17", text(main, R.id.selectTeam));

        // Cancel puts every team back: the next news item goes to all of them.
        main.findViewById(R.id.btnCancel).performClick();
        settle();
        main.findViewById(R.id.btnAddNews).performClick();
        assertEquals("Toutes les équipes", text(main, R.id.selectTeam));
        type(main, "Fête du club", "Samedi au stade");
        assertTrue(send.isEnabled());
        send.performClick();
        waitFor(() -> news("Fête du club") != null);
        // An item for all teams is stored with `team_list` "0" and an empty `team_name`, rather
        // than with a list of every team id.
        assertEquals("0", news("Fête du club").get("team_list").getAsString());
        assertEquals("", news("Fête du club").get("team_name").getAsString());
    }

    @Test
    public void refusedCallsShowTheirMessageAndKeepTheScreen() throws Exception {
        MainActivity main = openCommunity("foot", "foot-pass");
        server.seed(); // the service forgets the session: every signed-in call is refused
        main.findViewById(R.id.btnAddNews).performClick();
        type(main, "Annonce", "Texte");
        main.findViewById(R.id.btnSend).performClick();
        // The failed create shows `err_add_news` and hides the loader.
        waitFor(() -> main.getString(R.string.err_add_news).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.loader).getVisibility());
        // The panel stays open with the typed title, so nothing the user entered is lost.
        assertEquals("Annonce", text(main, R.id.notifTitle));
        assertTrue(panelHeight(main) > 0);

        View row = row(main, "Les U17 qualifiés");
        row.findViewById(R.id.swipe).performClick();
        row.findViewById(R.id.deleteNews).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The failed delete shows `err_delete_news`, and the item stays both listed and stored.
        waitFor(() -> main.getString(R.string.err_delete_news).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(row(main, "Les U17 qualifiés"));
        assertNotNull(server.find("news", 4));
    }
}
