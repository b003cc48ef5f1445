/*
 * Drives the sponsors screen through MainActivity and checks both the views and the server's
 * sponsors and campaigns tables after each action. Each test starts with openSponsors, which logs
 * in, opens the screen and waits until the grid has laid out one child per adapter item, so
 * tile(i) and tiles() can read children by adapter position. An action that replaces the screen is
 * followed by waitForGrid with the fragment shown before it, so the wait ends only on a new
 * SponsorsFragment. Dialogs are read from Robolectric's latest AlertDialog and answered with
 * press, which idles after the click.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import net.renberia.livesportsmanager.AppTestCase;
import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SponsorsTest extends AppTestCase {

    /**
     * Set by openSponsors; every helper below reads its views from this activity, so openSponsors
     * has to run first in each test.
     */
    private MainActivity main;

    /** Logs in and opens the sponsors from the main menu, once the grid shows every tile. */
    private void openSponsors(String login) throws Exception {
        main = login(login, login + "-pass");
        main.findViewById(R.id.homeSponsors).performClick();
        // Null lets any SponsorsFragment end the wait, including the first one shown.
        waitForGrid(null);
    }

    /** Waits for a SponsorsFragment other than the one given to show all its tiles. */
    private void waitForGrid(Fragment before) throws Exception {
        waitFor(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            RecyclerView grid = main.findViewById(R.id.zoneSponsors);
            // The fragment is compared by reference, so a wait that follows an action does not
            // pass on the grid that was already on screen. Comparing the child count with the item
            // count keeps the wait going until every tile is laid out.
            return shown instanceof SponsorsFragment && shown != before && grid != null && grid.getAdapter() != null
                    && grid.getChildCount() == grid.getAdapter().getItemCount();
        });
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View tile(int position) {
        // getChildAt counts laid-out children, which match adapter positions here because
        // waitForGrid waited for one child per item and all of them fit.
        return ((RecyclerView) main.findViewById(R.id.zoneSponsors)).getChildAt(position);
    }

    private int tiles() {
        return ((RecyclerView) main.findViewById(R.id.zoneSponsors)).getChildCount();
    }

    private void assertMarked(int position) {
        // A marked tile shows its active badge and draws its picture fully opaque.
        assertShown(tile(position).findViewById(R.id.active));
        assertEquals(1f, tile(position).findViewById(R.id.imgSponsor).getAlpha(), 0);
    }

    private void assertDimmed(int position) {
        assertEquals(View.GONE, tile(position).findViewById(R.id.active).getVisibility());
        // A dimmed tile hides the badge and draws its picture at 0.2 alpha; the delta of 0 asks
        // for these exact floats.
        assertEquals(0.2f, tile(position).findViewById(R.id.imgSponsor).getAlpha(), 0);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog, so after a second dialog opens this reads the newer one.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the work posted by the button's listener run before the test
        // checks its effects.
        idle();
    }

    /** Taps the tile of a sponsor and waits for its detail. */
    private void openDetail(int position) throws Exception {
        tile(position).performClick();
        // The detail takes the grid's place in the container, so the fragment's type is enough to
        // tell that it is shown.
        waitFor(() -> shown() instanceof DetailsSponsorFragment);
    }

    private List<JsonObject> campaignsOf(int sponsor) {
        return server.where("campaigns", "sponsor_id", sponsor);
    }

    /** Opens the creation panel and types the name and the address. */
    private void fillPanel(String name, String url) throws Exception {
        // The panel is opened first so its two fields can be typed into; setText fires the fields'
        // text watchers as typing would.
        main.findViewById(R.id.btnAddSponsor).performClick();
        ((EditText) main.findViewById(R.id.sponsorName)).setText(name);
        ((EditText) main.findViewById(R.id.sponsorUrl)).setText(url);
    }

    private void choosePicture() throws Exception {
        main.findViewById(R.id.btnGetPhoto).performClick();
        // Idling after pickPicture lets the chosen picture be applied to the panel before the
        // caller asserts on it.
        pickPicture(main);
        idle();
    }

    private JsonObject sponsorNamed(String name) {
        // Returns the first sponsor whose name matches exactly, or null when none does, which the
        // cancel test relies on.
        for (JsonObject sponsor : server.table("sponsors")) {
            if (sponsor.get("name").getAsString().equals(name)) {
                return sponsor;
            }
        }
        return null;
    }

    @Test
    public void theGridMarksTheRunningCampaignAndDimsTheOthers() throws Exception {
        openSponsors("rugby");
        // Three tiles: position 0 is the no-campaign tile, whose marker stays hidden while a
        // campaign runs, and each sponsor follows it.
        assertEquals(3, tiles());
        assertEquals(View.GONE, tile(0).findViewById(R.id.no_campaign).getVisibility());
        assertMarked(1);
        assertDimmed(2);
    }

    @Test
    public void activatingANewSponsorStoresItsPictureAndMakesItsCampaignTheOnlyOneRunning() throws Exception {
        openSponsors("rugby");
        // The spaces around the name check that it is stored trimmed, since sponsorNamed matches
        // it exactly.
        fillPanel(" Traiteur Martin ", "www.traiteur-martin.fr");
        choosePicture();
        // With a picture chosen, the bar swaps the photo button for the action buttons.
        assertShown(main.findViewById(R.id.btnBarAction));
        assertEquals(View.GONE, main.findViewById(R.id.btnBarPhoto).getVisibility());
        Fragment before = shown();
        main.findViewById(R.id.btnActivate).performClick();
        waitForGrid(before);

        JsonObject sponsor = sponsorNamed("Traiteur Martin");
        int id = sponsor.get("id").getAsInt();
        assertEquals("http://www.traiteur-martin.fr", sponsor.get("url").getAsString());
        String path = sponsor.get("path_image").getAsString();
        // The seven characters of "/media/" are skipped, leaving the file name that the server
        // keeps the uploaded bytes under.
        byte[] picture = server.media(path.substring(path.indexOf("/media/") + 7));
        // Only the first byte is checked; JPEG data always starts with 0xFF.
        assertEquals((byte) 0xFF, picture[0]);
        // Robolectric's MediaStore.getBitmap gives the app a 100 px square: scaled to 500 px.
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Decoding bounds only fills outWidth and outHeight without building a bitmap, which is
        // enough to check the 500 by 500 size.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, size);
        assertEquals(500, size.outWidth);
        assertEquals(500, size.outHeight);
        // The new sponsor's campaign runs and campaign 1, running before, is now off, so exactly
        // one campaign is active.
        assertEquals(1, campaignsOf(id).get(0).get("is_active").getAsInt());
        assertEquals(0, server.find("campaigns", 1).get("is_active").getAsInt());

        List<String> calls = server.received();
        // The creation call's path carries 1 rather than the new id, so it is found by its exact
        // text. The image upload and the campaign start must be the next two calls, in that order,
        // on the new id.
        int create = calls.indexOf("POST /api/1/sponsors/1/android");
        assertEquals("POST /api/1/sponsors/" + id + "/image", calls.get(create + 1));
        assertEquals("POST /api/1/sponsors/" + id + "/campaign", calls.get(create + 2));
        // The new sponsor is added as the fourth tile, at position 3, and is the marked one, while
        // the sponsor at 1 that was running before is now dimmed.
        assertEquals(4, tiles());
        assertDimmed(1);
        assertMarked(3);
    }

    @Test
    public void aBadAddressAsksWhetherToGoOnWithoutIt() throws Exception {
        openSponsors("rugby");
        fillPanel("Garage Nord", "pas une adresse");
        EditText url = main.findViewById(R.id.sponsorUrl);
        // The bad address turns the field's background into a ColorDrawable of disabledRed as soon
        // as it is typed.
        assertEquals(ContextCompat.getColor(main, R.color.disabledRed), ((ColorDrawable) url.getBackground()).getColor());
        choosePicture();

        main.findViewById(R.id.btnSave).performClick();
        assertEquals(main.getString(R.string.warning), title(dialog()));
        // In this warning the negative button backs out: the loader stays hidden and no creation
        // call reaches the server.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        settle();
        assertFalse(server.received().contains("POST /api/1/sponsors/1/android"));

        Fragment before = shown();
        main.findViewById(R.id.btnSave).performClick();
        // The positive button goes on without the address.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitForGrid(before);
        JsonObject sponsor = sponsorNamed("Garage Nord");
        // The sponsor is saved with an empty url and its picture. Save starts no campaign, so
        // campaign 1 keeps running and the new tile at 3 is dimmed.
        assertEquals("", sponsor.get("url").getAsString());
        assertTrue(sponsor.get("path_image").getAsString().contains("/media/"));
        assertTrue(campaignsOf(sponsor.get("id").getAsInt()).isEmpty());
        assertEquals(1, server.find("campaigns", 1).get("is_active").getAsInt());
        assertEquals(4, tiles());
        assertDimmed(3);
    }

    @Test
    public void thePanelWantsANameAndCancelDropsThePictureThenClosesIt() throws Exception {
        openSponsors("rugby");
        fillPanel("   ", "");
        View panel = main.findViewById(R.id.createPanel);
        // Moving the main looper's clock on by 400 ms lets the panel reach its open height before
        // the height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(panel.getLayoutParams().height > 0);
        // A name made only of spaces counts as empty, so both save and activate stay disabled.
        assertFalse(main.findViewById(R.id.btnSave).isEnabled());
        assertFalse(main.findViewById(R.id.btnActivate).isEnabled());

        ((EditText) main.findViewById(R.id.sponsorName)).setText("Fleuriste");
        assertTrue(main.findViewById(R.id.btnSave).isEnabled());
        choosePicture();
        // The first cancel only drops the picture: the preview's bitmap is null, the photo button
        // is back and the typed name stays.
        main.findViewById(R.id.btnCancel).performClick();
        assertNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.previewSponsor)).getDrawable()).getBitmap());
        assertShown(main.findViewById(R.id.btnBarPhoto));
        assertEquals(View.GONE, main.findViewById(R.id.btnBarAction).getVisibility());
        assertEquals("Fleuriste", text(R.id.sponsorName));

        // With no picture left, the second cancel closes the panel to height 0 and clears the
        // name. Nothing was sent, so no sponsor of that name exists.
        main.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, panel.getLayoutParams().height);
        assertEquals("", text(R.id.sponsorName));
        assertNull(sponsorNamed("Fleuriste"));
    }

    @Test
    public void theDetailOfTheRunningSponsorClosesItsCampaignAfterTheConfirmation() throws Exception {
        openSponsors("rugby");
        openDetail(1);
        assertEquals("Boulangerie du Stade", text(R.id.txtTitle));
        assertEquals(main.getString(R.string.since), text(R.id.titleDate));
        assertEquals("01/11/2026", text(R.id.txtDate));
        // The detail shows the running campaign's impressions on their own, a total over all the
        // sponsor's campaigns and the click count.
        assertEquals("2 campagne(s) activée(s)", text(R.id.txtActivate));
        assertEquals("700", text(R.id.txtImpressions));
        assertEquals("Total des impressions : 1800", text(R.id.txtCumul));
        assertEquals("64 clics", text(R.id.txtClicks));
        assertShown(main.findViewById(R.id.active));
        assertEquals(main.getString(R.string.close_campaign), text(R.id.btn1));

        main.findViewById(R.id.btn1).performClick();
        assertEquals(main.getString(R.string.confirm_close_campaign), title(dialog()));
        // Here the negative button confirms. Campaign 1 is then inactive with an end date set, the
        // grid is back and the no-campaign tile is marked.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitForGrid(null);
        JsonObject campaign = server.find("campaigns", 1);
        assertEquals(0, campaign.get("is_active").getAsInt());
        assertFalse(campaign.get("end_date").isJsonNull());
        assertShown(tile(0).findViewById(R.id.no_campaign));
        assertDimmed(1);
        assertDimmed(2);
    }

    @Test
    public void anEndedSponsorWithoutAddressShowsItsEndInParisTimeAndStartsTheOnlyRunningCampaign() throws Exception {
        // Sponsor 2's campaign gets an end time of 23:30. The test expects the detail to show the
        // next day: adding Paris's one hour ahead of UTC in that season gives 00:30.
        server.find("campaigns", 3).addProperty("end_date", "2026-10-31 23:30:00");
        openSponsors("rugby");
        openDetail(2);
        assertEquals(main.getString(R.string.ended_on), text(R.id.titleDate));
        assertEquals("01/11/2026", text(R.id.txtDate));
        assertEquals("1 campagne(s) activée(s)", text(R.id.txtActivate));
        assertEquals("900", text(R.id.txtImpressions));
        // With that sponsor's campaign ended, the total, the clicks and the active badge are
        // hidden, and the button offers to activate instead of to close.
        assertEquals(View.GONE, main.findViewById(R.id.txtCumul).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txtClicks).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.active).getVisibility());
        assertEquals(main.getString(R.string.activate), text(R.id.btn1));

        main.findViewById(R.id.btn1).performClick();
        assertEquals(main.getString(R.string.confirm_activate_campaign), title(dialog()));
        // Negative confirms again: sponsor 2 gets a second campaign and campaign 1 is turned off,
        // so tile 2 becomes the marked one.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitForGrid(null);
        assertEquals(2, campaignsOf(2).size());
        assertEquals(0, server.find("campaigns", 1).get("is_active").getAsInt());
        assertDimmed(1);
        assertMarked(2);

        openDetail(2);
        assertEquals(main.getString(R.string.since), text(R.id.titleDate));
        // The new campaign starts at 0 impressions, while the total now includes the ended
        // campaign's 900.
        assertEquals("0", text(R.id.txtImpressions));
        assertEquals("Total des impressions : 900", text(R.id.txtCumul));
    }

    @Test
    public void aSponsorIsDeletedWithItsCampaignsAfterTheConfirmation() throws Exception {
        openSponsors("rugby");
        openDetail(2);
        main.findViewById(R.id.btnDelete).performClick();
        assertEquals(main.getString(R.string.ask_delete_sponsor), title(dialog()));
        // Confirming removes sponsor 2 and its campaign 3 from the server and leaves two tiles:
        // the no-campaign tile and sponsor 1.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitForGrid(null);
        assertNull(server.find("sponsors", 2));
        assertNull(server.find("campaigns", 3));
        assertEquals(2, tiles());
    }

    @Test
    public void leavingTheDetailBeforeTheDeleteAnswersKeepsTheMenu() throws Exception {
        openSponsors("rugby");
        openDetail(2);
        main.findViewById(R.id.btnDelete).performClick();
        // No idle follows this click, so the delete is still pending when back is pressed. After
        // settle the delete has still gone through and the menu, not the grid, is shown.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        main.onBackPressed();
        settle();
        assertNull(server.find("sponsors", 2));
        assertTrue(shown() instanceof MainMenuFragment);
    }

    @Test
    public void leavingBeforeTheSaveAnswersKeepsTheMenuAndTheSponsor() throws Exception {
        openSponsors("rugby");
        fillPanel("Garage Nord", "");
        choosePicture();
        main.findViewById(R.id.btnSave).performClick();
        main.onBackPressed();
        // Applying the back transaction at once means the save answers after the sponsors fragment
        // has gone. The sponsor is still created and the menu stays.
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertNotNull(sponsorNamed("Garage Nord"));
        assertTrue(shown() instanceof MainMenuFragment);
    }

    @Test
    public void theNoCampaignTileClosesTheRunningCampaignAfterTheConfirmation() throws Exception {
        openSponsors("rugby");
        Fragment before = shown();
        tile(0).performClick();
        // This dialog carries its text as the message rather than as a title, so it is read from
        // android.R.id.message.
        assertEquals(main.getString(R.string.disable_sponsor), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitForGrid(before);
        // Closing from the no-campaign tile goes out as a DELETE on the campaign path.
        assertTrue(server.received().contains("DELETE /api/1/sponsors/1/campaign"));
        assertEquals(0, server.find("campaigns", 1).get("is_active").getAsInt());
        assertShown(tile(0).findViewById(R.id.no_campaign));
        assertDimmed(1);
    }

    @Test
    public void withNoCampaignRunningTheNoCampaignTileIsMarkedAndAsksNothing() throws Exception {
        // The foot club has one sponsor and no running campaign, so the no-campaign tile is
        // already marked. Clicking it opens no dialog and keeps the same fragment.
        openSponsors("foot");
        assertEquals(2, tiles());
        assertShown(tile(0).findViewById(R.id.no_campaign));
        assertDimmed(1);
        Fragment before = shown();
        tile(0).performClick();
        settle();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertSame(before, shown());
    }

    @Test
    public void aCampaignClosedElsewhereMeanwhileGivesTheErrorAndKeepsTheGrid() throws Exception {
        openSponsors("rugby");
        // Campaign 1 is turned off in the server's table after the grid has loaded, so the close
        // sent from the tile finds nothing running. The test expects the error toast, a hidden
        // loader on the tile and no change of screen.
        server.find("campaigns", 1).addProperty("is_active", 0);
        Fragment before = shown();
        tile(0).performClick();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> main.getString(R.string.err_desactivate_sponsor).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, tile(0).findViewById(R.id.loader).getVisibility());
        assertSame(before, shown());
    }
}
