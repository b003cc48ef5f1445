/*
 * Runs one football event form, either recording a new match event or editing an existing one.
 * Before the view is created, the caller hands over the match and the form kind through
 * setEventTypeMatch or setEventTypeAndMatch, plus setUpdate to edit. onCreateView then shows the
 * section for that kind, requests the server's event types and, when editing, fills and locks the
 * form. Button listeners set exclusive boolean fields that enable the notify button; its click
 * turns them into an event key, resolved to a server id by getIdEventType and sent by sendEvent.
 * sendProcess can first insert a missing REPRISE or DEBUT_DES_PROLONGATIONS, uploads an attached
 * picture and returns to the match screen.
 */
package net.renberia.livesportsmanager.fragments.foot;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.Event;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.EndMatchWaiter;
import net.renberia.livesportsmanager.utils.RoundedImageView;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Its state lives in fields written by the setters and the button listeners and read by the notify
 * handlers, so one instance serves one form. The setters must run before onCreateView, which
 * dereferences match and eventType, and mainActivity must be set by onAttach for the current
 * user's data.
 */
public class FragmentEventFoot extends Fragment {
    /**
     * At most one of the two is true: each team button sets its own flag and clears the other.
     * With neither set, a new event is sent with team_id 0.
     */
    private boolean team1Selected, team2Selected;
    /**
     * Card form choice; each card button sets its flag and clears the other, and the notify click
     * tests redCard first.
     */
    private boolean redCard, yellowCard;
    /**
     * Goal form choice: confirmed, refused or own goal (BUT_CSC); each of the three buttons sets
     * its flag and clears the other two.
     */
    private boolean validated, unvalidated, csc;
    /**
     * Game-fact and shootout choices. The game-fact buttons keep shot, corner, penalty, coupFranc,
     * hors_jeu and injury exclusive; the shootout buttons do the same for success, missed and
     * end_shoot. fillValues also sets the one matching the edited event's key.
     */
    private boolean shot, success, missed, end_shoot, corner, penalty, coupFranc, hors_jeu, injury;
    /**
     * Time form choice. setEventTypeMatch also sets half and resume from the match's events, and
     * sendEvent leaves team_id out whenever any of the three is true, whatever the form.
     */
    private boolean half, resume, end;
    /**
     * Root of the inflated layout, kept so late network answers can reach the form's views without
     * going through getView().
     */
    private View view;
    /**
     * Event being edited; read only on the edit path, in fillValues and in the update branch of
     * sendEvent.
     */
    private Event event;
    /**
     * Set in onAttach when the host is a MainActivity; supplies the current user, whose sport id,
     * manager id and permissions the requests and buttons use.
     */
    private MainActivity mainActivity;
    /**
     * Server event types, filled by the request in onCreateView. They stay null until it answers
     * and remain null if it fails; getIdEventType then returns -1 and sendEvent returns at once.
     */
    private List<net.renberia.livesportsmanager.models.EventType> eventsType;
    private Match match;
    /**
     * The nested enum that picks the form section, not the model class of the same simple name
     * used for eventsType.
     */
    private EventType eventType;
    /**
     * Period flags that getTimePassed recomputes from the match events on every clock tick.
     * setEventTypeAndMatch also sets halfProlog and repriseProl beforehand, and those earlier
     * values are what setupTypeTime reads while building the form, because the first tick only
     * runs after it returns.
     */
    private boolean halfBool = false, repriseHalf = false, prolongation = false, repriseProl = false, fin = false, finTempsRel = false, halfProlog = false;
    /**
     * Regular-time half-time recorded, and play resumed after it, as found by
     * setEventTypeAndMatch. sendProcess flips both when it inserts an automatic REPRISE, so the
     * nested send it triggers does not insert another one.
     */
    private boolean hasHalfTime, hasResumed;
    /**
     * True when match.getProlongation() is 1. Ending regular time then asks whether extra time
     * follows instead of closing the match directly.
     */
    private boolean prolongationsAllowed = false;
    /**
     * Set when the match events already contain FIN_DES_PROLONGATIONS.
     */
    private boolean prolongationsEnded;
    /**
     * The "no" answer to the end question, which during extra time is about a shootout. The "yes"
     * button clears it.
     */
    private boolean prolongationsNo;
    /**
     * Set when the events already contain DEBUT_DES_TIRS_AU_BUT; an end click then closes the
     * match through the first notify branch.
     */
    private boolean tabStarted;
    /**
     * Edit mode, set by setUpdate: onCreateView fills the form, and sendEvent updates event
     * instead of adding a new one.
     */
    private boolean update;
    /**
     * Picture attached to the event, taken from the crop result or from the edited event's image
     * once it is displayed. It is uploaded only after the event request succeeds; both delete
     * buttons set it back to null.
     */
    private Bitmap currentImage;
    /**
     * Clock of the time form, stopped in onDestroyView; null in the other forms.
     */
    private Handler timerHandler;
    /**
     * The tick task, kept so onDestroyView can remove it from timerHandler.
     */
    private Runnable timerRunnable;

    /**
     * Fits the bitmap to 500 px on its longer side and keeps the aspect ratio; smaller images are
     * enlarged as well. For 1000×600 the ratio is 2.0, which gives 500×300. For 400×800 it is 1.6,
     * which gives 250×500. Any square becomes 500×500, and the int cast truncates the shorter
     * side.
     */
    private static Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width > height) {
            float ratio = ((float) width / 500);
            width = 500;
            height = (int)(height / ratio);
        } else if (height > width) {
            float ratio = ((float) height / 500);
            height = 500;
            width = (int)(width / ratio);
        } else {
            height = 500;
            width = 500;
        }

        // The last argument turns on filtering while resizing, which smooths the scaled picture.
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Builds the form. setupAsType runs first so the section's listeners exist, and fillValues
     * runs last so that in edit mode it can override them and lock the buttons. The event-types
     * request runs in parallel, and its answer may arrive after the view has been returned.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root element gets no parent to resolve its
        // layout attributes against.
        view = inflater.inflate(R.layout.add_event_layout_foot, null);

        // The picture area stays hidden until a picture is cropped or the edited event's image
        // loads.
        view.findViewById(R.id.swipe).setVisibility(View.GONE);

        setupAsType(view);

        final RoundedImageView pictoTeam1 = (RoundedImageView) view.findViewById(R.id.pictoTeam1);

        // Team logos are fetched without using or storing the HTTP cache; if loading fails, the
        // default football logo is shown instead.
        Picasso.with(getContext()).load(match.getLogoClubTeam1()).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(pictoTeam1, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                pictoTeam1.setImageResource(R.drawable.logo_default_foot);
            }
        });

        final RoundedImageView pictoTeam2 = (RoundedImageView) view.findViewById(R.id.pictoTeam2);

        Picasso.with(getContext()).load(match.getLogoClubTeam2()).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).into(pictoTeam2, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                pictoTeam2.setImageResource(R.drawable.logo_default_foot);
            }
        });

        ((TextView) view.findViewById(R.id.team1Name)).setText(match.getClubTeam1());
        ((TextView) view.findViewById(R.id.teamName1)).setText(match.getClubTeam1());
        ((TextView) view.findViewById(R.id.team2Name)).setText(match.getClubTeam2());
        ((TextView) view.findViewById(R.id.teamName2)).setText(match.getClubTeam2());


        // Leaving without saving rebuilds the match screen around the same match object.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatchFragmentFoot matchFragmentFoot = new MatchFragmentFoot();
                matchFragmentFoot.setMatch(match);
                ((MainActivity) getActivity()).loadFragment(matchFragmentFoot, "match");
            }
        });

        // Loads the sport's event types. Every send needs this list to turn a key such as "CORNER"
        // into a server id.
        APIServices api = MyAPI.init(getContext(), net.renberia.livesportsmanager.models.EventType.class, "basic", mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<List<net.renberia.livesportsmanager.models.EventType>>> dataCall = api.getEventsType();
        final View loader = view.findViewById(R.id.loader);
        // The loader is hidden on both outcomes, so after a failure the list stays null with no
        // spinner showing.
        loader.setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<MyResponse<List<net.renberia.livesportsmanager.models.EventType>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<net.renberia.livesportsmanager.models.EventType>> data) {
                eventsType = data.getData();
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                loader.setVisibility(View.GONE);
            }
        });



        // Edit mode fills and locks the form only after the section's listeners are installed.
        if (update) {
            fillValues(view);
        }

        return view;
    }

    /**
     * Copies the edited event into the form and locks everything except the text fields, the
     * highlight switch and the picture. Team and action buttons lose their clicks and are dimmed
     * to half opacity. The flags matching the event are set so the section's notify handler picks
     * the same key again, and the notify label becomes the edit action.
     */
    private void fillValues(View view) {
        view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
        view.findViewById(R.id.notify).setEnabled(true);

        ((TextView) view.findViewById(R.id.player)).setText(event.getPlayer());
        ((TextView) view.findViewById(R.id.comment)).setText(event.getComment());

        if (event.getKeyName().equals("CHANGEMENT")) {
            // Either side of "<out> sort <in> entre" may be empty
            String[] change = event.getPlayer().split(" sort ", -1);
            // For "Dupont sort Martin entre" the split gives ["Dupont", "Martin entre"], so the
            // outgoing name is Dupont and the incoming one Martin. "Martin entre" gives a single
            // piece, read as the incoming player. The -1 limit keeps an empty trailing piece, so
            // "Dupont sort " yields an empty incoming name.
            if (change.length > 1) {
                ((TextView) view.findViewById(R.id.playerSortant)).setText(change[0]);
                ((TextView) view.findViewById(R.id.playerEntrant)).setText(change[1].split(" entre")[0]);
            } else {
                ((TextView) view.findViewById(R.id.playerEntrant)).setText(change[0].split(" entre")[0]);
            }

        }

        // Only team and action are locked: the edit request in sendEvent carries player, comment
        // and highlight, never the team or the type.
        view.findViewById(R.id.team2).setClickable(false);
        view.findViewById(R.id.team2).setAlpha(0.5f);

        view.findViewById(R.id.team1).setClickable(false);
        view.findViewById(R.id.team1).setAlpha(0.5f);

        view.findViewById(R.id.corner).setClickable(false);
        view.findViewById(R.id.corner).setAlpha(0.5f);

        view.findViewById(R.id.coupFranc).setClickable(false);
        view.findViewById(R.id.coupFranc).setAlpha(0.5f);

        view.findViewById(R.id.penalty).setClickable(false);
        view.findViewById(R.id.penalty).setAlpha(0.5f);

        view.findViewById(R.id.hors_jeu).setClickable(false);
        view.findViewById(R.id.hors_jeu).setAlpha(0.5f);

        view.findViewById(R.id.blessing).setClickable(false);
        view.findViewById(R.id.blessing).setAlpha(0.5f);

        view.findViewById(R.id.shot).setClickable(false);
        view.findViewById(R.id.shot).setAlpha(0.5f);

        view.findViewById(R.id.goalConfirmed).setClickable(false);
        view.findViewById(R.id.goalConfirmed).setAlpha(0.5f);

        view.findViewById(R.id.goalRefused).setClickable(false);
        view.findViewById(R.id.goalRefused).setAlpha(0.5f);

        view.findViewById(R.id.goalCSC).setClickable(false);
        view.findViewById(R.id.goalCSC).setAlpha(0.5f);

        view.findViewById(R.id.tirAuButGoal).setClickable(false);
        view.findViewById(R.id.tirAuButGoal).setAlpha(0.5f);

        view.findViewById(R.id.tirAuButMissed).setClickable(false);
        view.findViewById(R.id.tirAuButMissed).setAlpha(0.5f);

        view.findViewById(R.id.yellow_card).setClickable(false);
        view.findViewById(R.id.yellow_card).setAlpha(0.5f);

        view.findViewById(R.id.red_card).setClickable(false);
        view.findViewById(R.id.red_card).setAlpha(0.5f);

        // Marks the event's team on its button; when the team id matches neither side of the
        // match, no team is marked.
        if (event.getIDTeam() == match.getIDTeam1()) {
            view.findViewById(R.id.team1).setBackgroundResource(R.drawable.background_selected);
            team1Selected = true;
        }
        else if (event.getIDTeam() == match.getIDTeam2()) {
            view.findViewById(R.id.team2).setBackgroundResource(R.drawable.background_selected);
            team2Selected = true;
        }

        ((Switch) view.findViewById(R.id.highlight)).setChecked(event.isHighlighted());

        // The picture is fetched without memory or network caching. Once it is shown, its bitmap
        // becomes currentImage, so saving the edit uploads it again unless it is deleted. If
        // loading fails, the not_found drawable goes into the view, but the picture area stays
        // hidden and currentImage stays unchanged.
        if (event.hasImage()) {
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageAction);
            final View swipe = view.findViewById(R.id.swipe);
            Picasso.with(getContext()).load(event.getPathImage())
                    .error(R.drawable.not_found)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                            currentImage = drawable.getBitmap();
                            swipe.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        // Sets the one flag that the section's notify handler tests for this key. Keys without a
        // case, such as CHANGEMENT, INFORMATION or the time keys, set no flag; the change and
        // comment handlers send their key without testing any.
        switch (event.getKeyName()) {
            case "CARTON_JAUNE":
                view.findViewById(R.id.yellow_card).setBackgroundResource(R.drawable.background_selected);
                yellowCard = true;
                break;
            case "CARTON_ROUGE":
                view.findViewById(R.id.red_card).setBackgroundResource(R.drawable.background_selected);
                redCard = true;
                break;
            case "BUT_VALIDE":
                view.findViewById(R.id.goalConfirmed).setBackgroundResource(R.drawable.background_selected);
                validated = true;
                break;
            case "BUT_REFUSE":
                view.findViewById(R.id.goalRefused).setBackgroundResource(R.drawable.background_selected);
                unvalidated = true;
                break;
            case "BUT_CSC":
                view.findViewById(R.id.goalCSC).setBackgroundResource(R.drawable.background_selected);
                csc = true;
                break;
            case "CORNER":
                view.findViewById(R.id.corner).setBackgroundResource(R.drawable.background_selected);
                corner = true;
                break;
            case "TIR":
                view.findViewById(R.id.shot).setBackgroundResource(R.drawable.background_selected);
                shot = true;
                break;
            case "COUP_FRANC":
                view.findViewById(R.id.coupFranc).setBackgroundResource(R.drawable.background_selected);
                coupFranc = true;
                break;
            case "PENALTY":
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.background_selected);
                penalty = true;
                break;
            case "HORS_JEU":
                view.findViewById(R.id.hors_jeu).setBackgroundResource(R.drawable.background_selected);
                hors_jeu = true;
                break;
            case "BLESSURE":
                view.findViewById(R.id.blessing).setBackgroundResource(R.drawable.background_selected);
                injury = true;
                break;
            case "TIR_BUT_MARQUE":
                view.findViewById(R.id.tirAuButGoal).setBackgroundResource(R.drawable.background_selected);
                success = true;
                break;
            case "TIR_BUT_MANQUE":
                view.findViewById(R.id.tirAuButMissed).setBackgroundResource(R.drawable.background_selected);
                missed = true;
                break;
        }

        view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
        view.findViewById(R.id.notify).setEnabled(true);

        ((Button) view.findViewById(R.id.notify)).setText("Modifier");
    }

    /**
     * Shows one section and installs its listeners, chosen through the nested enum. Each of the
     * seven constants has a branch, and each setup method installs its own team and notify
     * listeners.
     */
    private void setupAsType(View view) {
        if (eventType.isTypeOf(EventType.TYPE_GOAL)) {
            setupTypeGoal(view);
            ((TextView) view.findViewById(R.id.actionName)).setText(R.string.goal);

        } else if (eventType.isTypeOf(EventType.TYPE_GAME_FACT)) {
            setupTypeGameFact(view);
            ((TextView) view.findViewById(R.id.actionName)).setText(R.string.gameFacts);

        } else if (eventType.isTypeOf(EventType.TYPE_CARD)) {
            setupTypeCard(view);
            ((TextView) view.findViewById(R.id.actionName)).setText(R.string.carton);

        } else if (eventType.isTypeOf(EventType.TYPE_CHANGE)) {
            setupTypeChange(view);
            ((TextView) view.findViewById(R.id.actionName)).setText(R.string.changement);

        } else if (eventType.isTypeOf(EventType.TYPE_TIME)) {
            setupTypeTime(view);
            ((TextView) view.findViewById(R.id.actionName)).setText(R.string.info_temp);

        } else if (eventType.isTypeOf(EventType.TYPE_COMMENT)) {
            setupTypeComment(view);
            ((TextView) view.findViewById(R.id.actionName)).setText(R.string.commentaire);
        }
        else if (eventType.isTypeOf(EventType.TYPE_SHOOT)) {
            setupTypeShoot(view);
            ((TextView) view.findViewById(R.id.actionName)).setText(R.string.tirs_au_but);
        }


    }

    /**
     * Shootout form: scored, missed or end of the shootout. Notify is enabled once an outcome and
     * a team are chosen, except that ending the shootout needs no team. The click sends
     * TIR_BUT_MARQUE, TIR_BUT_MANQUE or FIN_DES_TIRS_AU_BUT, and sendProcess runs the follow-ups
     * for the first and last.
     */
    private void setupTypeShoot(final View view) {
        view.findViewById(R.id.tirAuBut).setVisibility(View.VISIBLE);
        view.findViewById(R.id.comment).setVisibility(View.VISIBLE);

        view.findViewById(R.id.tirAuButGoal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                success = true;
                end_shoot = missed = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.tirAuButMissed).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.tirAuButGoalEnd).setBackgroundResource(R.drawable.edit_text_background);

                if (!(team1Selected || team2Selected)) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.disabledRed);
                    view.findViewById(R.id.notify).setEnabled(false);
                } else {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.tirAuButMissed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                missed = true;
                end_shoot = success = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.tirAuButGoal).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.tirAuButGoalEnd).setBackgroundResource(R.drawable.edit_text_background);

                if (!(team1Selected || team2Selected)) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.disabledRed);
                    view.findViewById(R.id.notify).setEnabled(false);
                } else {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // The end of the shootout concerns no team, so notify is enabled straight away.
        view.findViewById(R.id.tirAuButGoalEnd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end_shoot = true;
                missed = success = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.tirAuButMissed).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.tirAuButGoal).setBackgroundResource(R.drawable.edit_text_background);

                view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                view.findViewById(R.id.notify).setEnabled(true);
            }
        });

        // Choosing team 1 re-evaluates notify: it stays disabled until one of the three outcomes
        // is chosen.
        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);

                if (!(missed || end_shoot || success)) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.disabledRed);
                    view.findViewById(R.id.notify).setEnabled(false);
                } else {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Choosing team 2 enables notify when an outcome is already chosen; this listener never
        // disables it.
        view.findViewById(R.id.team2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = false;
                team2Selected = true;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team1).setBackgroundResource(R.color.separator);

                if (missed || end_shoot || success) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Sends the chosen outcome; with no outcome chosen, the click does nothing.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (success)
                    sendEvent(getIdEventType("TIR_BUT_MARQUE"));
                else if (missed)
                    sendEvent(getIdEventType("TIR_BUT_MANQUE"));
                else if (end_shoot)
                    sendEvent(getIdEventType("FIN_DES_TIRS_AU_BUT"));
            }
        });
    }

    /**
     * Goal form: a team plus confirmed, refused or own goal. Whichever of the two choices comes
     * second enables notify; nothing in this form disables it again.
     */
    private void setupTypeGoal(final View view) {
        view.findViewById(R.id.goals).setVisibility(View.VISIBLE);

        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);

                if (validated || csc || unvalidated) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.team2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = false;
                team2Selected = true;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team1).setBackgroundResource(R.color.separator);

                if (validated || csc || unvalidated) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.goalConfirmed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validated = true;
                unvalidated = csc = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.goalRefused).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.goalCSC).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.goalRefused).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unvalidated = true;
                validated = csc = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.goalConfirmed).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.goalCSC).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.goalCSC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                csc = true;
                validated = unvalidated = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.goalConfirmed).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.goalRefused).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Maps the goal choice to BUT_VALIDE, BUT_REFUSE or BUT_CSC.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validated)
                    sendEvent(getIdEventType("BUT_VALIDE"));
                else if (unvalidated)
                    sendEvent(getIdEventType("BUT_REFUSE"));
                else if (csc)
                    sendEvent(getIdEventType("BUT_CSC"));
            }
        });
    }

    /**
     * Game-fact form: corner, penalty, free kick, shot, offside or injury for a team. Each fact
     * button sets its own flag, clears the other five and resets the other five buttons'
     * backgrounds. Notify is enabled once both a team and a fact are set.
     */
    private void setupTypeGameFact(final View view) {
        view.findViewById(R.id.gameFacts).setVisibility(View.VISIBLE);

        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);

                if (corner || penalty || coupFranc || injury || shot || hors_jeu) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.team2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = false;
                team2Selected = true;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team1).setBackgroundResource(R.color.separator);

                if (corner || penalty || coupFranc|| injury || shot || hors_jeu) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.corner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                corner = true;
                penalty = coupFranc= injury = shot = hors_jeu = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.coupFranc).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.blessing).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.shot).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.hors_jeu).setBackgroundResource(R.drawable.edit_text_background);


                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.penalty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penalty = true;
                corner = coupFranc = injury = shot = hors_jeu = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.corner).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.coupFranc).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.blessing).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.shot).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.hors_jeu).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.coupFranc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coupFranc = true;
                corner = penalty = injury = shot = hors_jeu = false;

                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.corner).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.blessing).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.shot).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.hors_jeu).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.blessing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                injury = true;
                corner = penalty = coupFranc = shot = hors_jeu = false;

                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.corner).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.coupFranc).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.shot).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.hors_jeu).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.shot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shot = true;
                corner = penalty = coupFranc = injury = hors_jeu = false;

                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.corner).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.coupFranc).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.blessing).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.hors_jeu).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.hors_jeu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hors_jeu = true;
                corner = penalty = coupFranc = injury = shot = false;

                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.corner).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.coupFranc).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.blessing).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.shot).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Sends the chosen fact's key. Injury is tested last, but the order does not change the
        // result, because the buttons and fillValues leave at most one fact flag set.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (corner)
                    sendEvent(getIdEventType("CORNER"));
                else if (penalty)
                    sendEvent(getIdEventType("PENALTY"));
                else if (coupFranc)
                    sendEvent(getIdEventType("COUP_FRANC"));
                else if (shot)
                    sendEvent(getIdEventType("TIR"));
                else if (hors_jeu)
                    sendEvent(getIdEventType("HORS_JEU"));
                else if (injury)
                    sendEvent(getIdEventType("BLESSURE"));
            }
        });
    }

    /**
     * Card form: yellow or red for a team, enabled by the same two-choice rule as the goal form.
     */
    private void setupTypeCard(final View view) {
        view.findViewById(R.id.cards).setVisibility(View.VISIBLE);

        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);

                if (redCard || yellowCard) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.team2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = false;
                team2Selected = true;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team1).setBackgroundResource(R.color.separator);

                if (redCard || yellowCard) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.yellow_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yellowCard = true;
                redCard = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.red_card).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.red_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redCard = true;
                yellowCard = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.yellow_card).setBackgroundResource(R.drawable.edit_text_background);

                if (team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (redCard)
                    sendEvent(getIdEventType("CARTON_ROUGE"));
                else if (yellowCard)
                    sendEvent(getIdEventType("CARTON_JAUNE"));
            }
        });
    }

    /**
     * Substitution form: the single player field is hidden, and outgoing and incoming fields are
     * used instead. Picking a team is the only requirement for notify, and sendEvent builds the
     * player text from the two fields.
     */
    private void setupTypeChange(final View view) {
        view.findViewById(R.id.changement).setVisibility(View.VISIBLE);
        view.findViewById(R.id.player).setVisibility(View.GONE);

        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);
                view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                view.findViewById(R.id.notify).setEnabled(true);
            }
        });

        view.findViewById(R.id.team2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = false;
                team2Selected = true;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team1).setBackgroundResource(R.color.separator);
                view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                view.findViewById(R.id.notify).setEnabled(true);
            }
        });

        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(getIdEventType("CHANGEMENT"));
            }
        });
    }

    /**
     * Time form: half-time, resume or end, with a running clock and score fields that the end
     * branches send. It sets labels and disables buttons from the period fields set by
     * setEventTypeAndMatch, starts the clock and loads the two large team logos. Notify is wired
     * to a chain of checks that picks the period event and, for endings, saves the typed score
     * first.
     */
    private void setupTypeTime(final View view) {
        view.findViewById(R.id.highlight).setVisibility(View.GONE);
        view.findViewById(R.id.times).setVisibility(View.VISIBLE);
        view.findViewById(R.id.timer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.labelTimer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.selectTeam).setVisibility(View.GONE);
        view.findViewById(R.id.player).setVisibility(View.GONE);

        ((EditText) view.findViewById(R.id.scoreTeam1)).setText(String.valueOf(match.getScoreTeam1()));
        ((EditText) view.findViewById(R.id.scoreTeam2)).setText(String.valueOf(match.getScoreTeam2()));

        TextView labelEnd = (TextView) view.findViewById(R.id.endMatchLabel);
        TextView labelResume = (TextView) view.findViewById(R.id.resume_label);


        // During extra time, the end button ends extra time. After regular time has ended without
        // extra time starting, the resume button starts extra time.
        if (match.isProlongations()) {
            labelEnd.setText(R.string.end_match_prolong);
        }
        if (match.isMatchEnded()) {
            if (!match.isProlongations()) {
                labelResume.setText(R.string.prolongationsStart_label);
            }

        }

        // During extra time with no regular-time half-time flag, resume keeps its plain label but
        // is disabled and dimmed.
        if (match.isProlongations() && !hasHalfTime) {
            labelResume.setText(R.string.resume);
            view.findViewById(R.id.resume).setEnabled(false);
            view.findViewById(R.id.resume).setAlpha(0.3f);
        }

        // End and half-time are disabled while a resume is pending: after a half-time not yet
        // resumed, after regular time ended without extra time started, or at the extra-time break
        // before its resume.
        if ((hasHalfTime && !hasResumed) || (match.isMatchEnded() && !match.isProlongations()) || (halfProlog && !repriseProl)) {
            view.findViewById(R.id.end_match).setEnabled(false);
            view.findViewById(R.id.end_match).setAlpha(0.3f);
            view.findViewById(R.id.half_time).setEnabled(false);
            view.findViewById(R.id.half_time).setAlpha(0.3f);
        }

        // A one-element array, because locals captured by the anonymous listeners below must be
        // effectively final. It records whether the extra-time question has been answered.
        final boolean[] prolongationsAnswered = {false};

        // Created on the main thread, so the runnable and its view updates run there.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // The elapsed duration is formatted as a time of day in UTC, so hours, minutes and
                // seconds come out with no zone offset added.
                DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);


                long interval = getTimePassed() * 1000;

                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                // Example: 3725 seconds becomes 3,725,000 ms, formatted as "01:02:05".
                String formatted = df.format(interval);
                // Half the match duration in whole minutes; a duration of 90 gives 45.
                int miTemps = match.getDuration() / 2;
                int dureeProlong = 15;

                // During a break or after an end, the clock shows the fixed minute where play
                // stopped. With a duration of 90 that is 45:00 at half-time, 90:00 at the end of
                // regular time, 105:00 at the extra-time break and 120:00 after extra time ends.
                // Otherwise the clock counts from the events.
                if (halfBool && !prolongation && !repriseHalf) {
                    ((TextView) view.findViewById(R.id.timer)).setText(miTemps + ":00");
                } else if (fin && !prolongation) {
                    ((TextView) view.findViewById(R.id.timer)).setText(match.getDuration() + ":00");
                } else if (prolongation && !repriseProl && halfProlog) {
                    ((TextView) view.findViewById(R.id.timer)).setText(match.getDuration() + dureeProlong + ":00");
                } else if (finTempsRel && !prolongation) {
                    ((TextView) view.findViewById(R.id.timer)).setText(match.getDuration() + ":00");
                } else if (prolongation && fin) {
                    ((TextView) view.findViewById(R.id.timer)).setText((match.getDuration() + 30) + ":00");
                } else {
                    // The formatted tokens are read back as numbers so minutes can go past 59:
                    // "01:02:05" is shown as 62:05, with seconds padded to two digits.
                    StringTokenizer tokenizer = new StringTokenizer(formatted, ":");
                    int hours = Integer.parseInt(tokenizer.nextToken());
                    int minutes = Integer.parseInt(tokenizer.nextToken());
                    int sec = Integer.parseInt(tokenizer.nextToken());

                    ((TextView) view.findViewById(R.id.timer)).setText((hours * 60 + minutes) + ":" + (sec < 10 ? ("0" + sec) : sec));
                }

                // Re-posts itself every second until onDestroyView, and each tick recomputes
                // everything from the match events.
                timerHandler.postDelayed(this, 1000);
            }
        };

        // The first tick runs right away, and each tick schedules the next.
        timerHandler.postDelayed(timerRunnable, 0);

        // Choosing half-time hides the score and extra-time panels that an earlier end choice may
        // have opened.
        view.findViewById(R.id.half_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                half = true;
                resume = end = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.resume).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.end_match).setBackgroundResource(R.drawable.edit_text_background);

                view.findViewById(R.id.majScore).setVisibility(View.GONE);
                view.findViewById(R.id.prolongations).setVisibility(View.GONE);

                if (half || end || resume) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resume = true;
                half = end = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.half_time).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.end_match).setBackgroundResource(R.drawable.edit_text_background);

                view.findViewById(R.id.majScore).setVisibility(View.GONE);
                view.findViewById(R.id.prolongations).setVisibility(View.GONE);

                if (half || end || resume) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Choosing the end shows the score panel at once when "no" is already selected, and during
        // extra time relabels the question as a shootout. When extra time is allowed, it shows the
        // question and keeps notify disabled until it is answered. Otherwise it enables notify and
        // shows the score panel.
        view.findViewById(R.id.end_match).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag reads "selected" only after a "no" click; a "yes" click sets it back to
                // "unselected".
                if (view.findViewById(R.id.prolongationsNo).getTag().equals("selected")) {
                    view.findViewById(R.id.majScore).setVisibility(View.VISIBLE);
                }

                end = true;
                half = resume = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.resume).setBackgroundResource(R.drawable.edit_text_background);
                view.findViewById(R.id.half_time).setBackgroundResource(R.drawable.edit_text_background);
                final View menuProlongations = view.findViewById(R.id.prolongations);
                TextView labelProlongations = (TextView) view.findViewById(R.id.labelProlongations);

                if (match.isProlongations()) {
                    labelProlongations.setText(R.string.tirs_au_but);
                }

                if (prolongationsAllowed) {
                    menuProlongations.setVisibility(View.VISIBLE);
                    if (!prolongationsAnswered[0]) {
                        view.findViewById(R.id.notify).setBackgroundResource(R.color.disabledRed);
                        view.findViewById(R.id.notify).setEnabled(false);
                    }

                } else {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                    view.findViewById(R.id.majScore).setVisibility(View.VISIBLE);
                }

                // end has just been set, so both answer listeners are installed again on every end
                // click.
                if (half || end || resume) {
                    // Answering yes: during extra time it asks for a shootout, so the score panel
                    // stays up for the final extra-time score; before extra time, extra time
                    // follows and no score is needed yet. The score fields are reset to the stored
                    // score.
                    view.findViewById(R.id.prolongationsYes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.findViewById(R.id.prolongationsNo).setTag("unselected");
                            if (match.isProlongations()) {
                                view.findViewById(R.id.majScore).setVisibility(View.VISIBLE);
                            } else
                            view.findViewById(R.id.majScore).setVisibility(View.GONE);
                            v.setBackgroundResource(R.drawable.background_selected_white);
                            view.findViewById(R.id.prolongationsNo).setBackgroundResource(R.drawable.edit_text_background);

                            view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                            view.findViewById(R.id.notify).setEnabled(true);
                            ((EditText) view.findViewById(R.id.scoreTeam1)).setText("" + match.getScoreTeam1());
                            ((EditText) view.findViewById(R.id.scoreTeam2)).setText("" + match.getScoreTeam2());
                            prolongationsNo = false;
                            prolongationsAnswered[0] = true;
                        }
                    });

                    // Answering no ends the match, so the score panel is shown for the final
                    // score.
                    view.findViewById(R.id.prolongationsNo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.findViewById(R.id.prolongationsNo).setTag("selected");
                            view.findViewById(R.id.majScore).setVisibility(View.VISIBLE);
                            v.setBackgroundResource(R.drawable.background_selected_white);
                            view.findViewById(R.id.prolongationsYes).setBackgroundResource(R.drawable.edit_text_background);

                            view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                            view.findViewById(R.id.notify).setEnabled(true);

                            prolongationsNo = true;
                            prolongationsAnswered[0] = true;
                        }
                    });
                }
            }
        });

        // Fetches the first logo on a background thread and shows it in the time panel's own image
        // view. Any failure, or an undecodable stream, leaves the view as it was.
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;

                try {
                    URL url = new URL(match.getLogoClubTeam1());
                    try (InputStream in = url.openConnection().getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception ex) {
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    ((ImageView) view.findViewById(R.id.logoTeam1)).setImageBitmap(bitmap);
                }
            }
        }.execute();

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;

                try {
                    URL url = new URL(match.getLogoClubTeam2());
                    try (InputStream in = url.openConnection().getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } catch (Exception ex) {
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    ((ImageView) view.findViewById(R.id.logoTeam2)).setImageBitmap(bitmap);
                }
            }
        }.execute();

        // Branches are tested in order, and the first match wins. Ending closes the match when
        // extra time is not allowed, a shootout has started, or extra time ended and "no" was
        // answered. Otherwise, ending regular time after "yes" sends FIN_DU_TEMPS_REGLEMENTAIRE;
        // ending during extra time saves the score and then closes the match or starts the
        // shootout; ending with "no" closes the match. Without end, the order is half-time,
        // shootout start, extra-time start, then plain resume.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: extra time is allowed and none has been played. End with "no" fails
                // this test, skips the next two branches and reaches the fourth. End with "yes"
                // reaches the second and sends FIN_DU_TEMPS_REGLEMENTAIRE.
                if (end && (!prolongationsAllowed || tabStarted || (prolongationsEnded && prolongationsNo))) {
                    // The score fields are sent as typed. On success the same strings are parsed
                    // into the match before the end event is sent, so EndMatchWaiter gets the new
                    // score.
                    HashMap<String, String> params = new LinkedHashMap<>();
                    params.put("score_team_1", ((EditText) view.findViewById(R.id.scoreTeam1)).getText().toString());
                    params.put("score_team_2", ((EditText) view.findViewById(R.id.scoreTeam2)).getText().toString());


                    APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                    Call<ResponseBody> dataCall = api.updateScore(match.getIDMatch(), params);
                    getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                        @Override
                        public void onSuccess(ResponseBody data) {
                            match.setScoreTeam1(Integer.parseInt(params.get("score_team_1")));
                            match.setScoreTeam2(Integer.parseInt(params.get("score_team_2")));
                            // FIN_DE_MATCH goes through sendEvent like any other event.
                            // EndMatchWaiter then runs on the thread-pool executor with the
                            // updated match and the host activity.
                            sendEvent(getIdEventType("FIN_DE_MATCH"));
                            new EndMatchWaiter(match, getContext(), (MainActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(boolean fromServer) {
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }
                    });
                } else if (end && !prolongationsNo && !match.isProlongations()) {
                    // Regular time ends with extra time to follow; setEventTypeAndMatch and the
                    // clock read this event later.
                    sendEvent(getIdEventType("FIN_DU_TEMPS_REGLEMENTAIRE"));
                } else if (end && match.isProlongations()) {
                    HashMap<String, String> params = new LinkedHashMap<>();
                    params.put("score_team_1", ((EditText) view.findViewById(R.id.scoreTeam1)).getText().toString());
                    params.put("score_team_2", ((EditText) view.findViewById(R.id.scoreTeam2)).getText().toString());


                    APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                    Call<ResponseBody> dataCall = api.updateScore(match.getIDMatch(), params);
                    getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                        @Override
                        public void onSuccess(ResponseBody data) {
                            // The match that is closed later carries the score sent now.
                            match.setScoreTeam1(Integer.parseInt(params.get("score_team_1")));
                            match.setScoreTeam2(Integer.parseInt(params.get("score_team_2")));
                            // During extra time, prolongationsNo means no shootout, so the match
                            // is closed. Otherwise extra time is closed and, a second later, the
                            // shootout start is sent.
                            if (prolongationsNo) {
                                sendEvent(getIdEventType("FIN_DE_MATCH"));
                                new EndMatchWaiter(match, getContext(), (MainActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }else {
                                sendEvent(getIdEventType("FIN_DES_PROLONGATIONS"));
                                // Cleared so the delayed shootout start is sent with an empty
                                // player and comment; because end is set, it carries no team_id
                                // either.
                                team1Selected = team2Selected = false;
                                ((EditText) view.findViewById(R.id.comment)).setText("");
                                ((EditText) view.findViewById(R.id.player)).setText("");
                                // The one-second wait runs off the main thread, and onPostExecute
                                // then sends the event back on the main thread.
                                new AsyncTask<Void, Void, Void>(){

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        sendEvent(getIdEventType("DEBUT_DES_TIRS_AU_BUT"));
                                    }
                                }.execute();
                            }
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(boolean fromServer) {
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }
                    });
                } else if (end && prolongationsAllowed && prolongationsNo) {
                    // Reached with "no" outside extra time when the first branch did not apply,
                    // meaning extra time is allowed, has not ended and no shootout has started. It
                    // saves the score and closes the match.
                    HashMap<String, String> params = new LinkedHashMap<>();
                    params.put("score_team_1", ((EditText) view.findViewById(R.id.scoreTeam1)).getText().toString());
                    params.put("score_team_2", ((EditText) view.findViewById(R.id.scoreTeam2)).getText().toString());


                    APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                    Call<ResponseBody> dataCall = api.updateScore(match.getIDMatch(), params);
                    getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                        @Override
                        public void onSuccess(ResponseBody data) {
                            match.setScoreTeam1(Integer.parseInt(params.get("score_team_1")));
                            match.setScoreTeam2(Integer.parseInt(params.get("score_team_2")));
                            sendEvent(getIdEventType("FIN_DE_MATCH"));
                            new EndMatchWaiter(match, getContext(), (MainActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(boolean fromServer) {
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }
                    });
                } else if (half) {
                    sendEvent(getIdEventType("MI_TEMPS"));
                } else if (resume && (prolongationsAllowed && prolongationsEnded)) {
                    // Resuming after extra time has ended starts the shootout.
                    sendEvent(getIdEventType("DEBUT_DES_TIRS_AU_BUT"));
                } else if (resume && !match.isProlongations() && match.isMatchEnded()) {
                    // Resuming after regular time has ended, with extra time not yet begun, starts
                    // extra time.
                    sendEvent(getIdEventType("DEBUT_DES_PROLONGATIONS"));
                } else if (resume) {
                    sendEvent(getIdEventType("REPRISE"));
                }

            }
        });
    }

    /**
     * Free comment form, sent as INFORMATION. Choosing a team is optional, and notify follows the
     * comment text. Users with add_event_img see the photo button. With add_event_img_full it
     * toggles a bar of take and pick buttons; otherwise it opens the cropper directly. The cropped
     * picture arrives in onActivityResult.
     */
    private void setupTypeComment(final View view) {
        if (mainActivity.getCurrentUser().getPermissions().contains("add_event_img")) {
            view.findViewById(R.id.photo).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);
            }
        });

        view.findViewById(R.id.team2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = false;
                team2Selected = true;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team1).setBackgroundResource(R.color.separator);
            }
        });

        final SwipeLayout swipe = (SwipeLayout) view.findViewById(R.id.swipe);

        // A click on the open layout closes it, and the click listener below toggles it, tracking
        // the state in its own open field.
        swipe.setClickToClose(true);
        swipe.setShowMode(SwipeLayout.ShowMode.LayDown);

        view.findViewById(R.id.swipe).setOnClickListener(new View.OnClickListener() {
            boolean open;
            @Override
            public void onClick(View v) {
                if (open) {
                    swipe.close();
                } else {
                    swipe.open();
                }

                open = !open;
            }
        });

        view.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainActivity.getCurrentUser().getPermissions().contains("add_event_img_full"))
                {
                    if (view.findViewById(R.id.btnBarPhoto).getVisibility() == View.GONE)
                        view.findViewById(R.id.btnBarPhoto).setVisibility(View.VISIBLE);
                    else
                        view.findViewById(R.id.btnBarPhoto).setVisibility(View.GONE);
                } else {
                    // Starts the crop screen with this fragment as the result target, so its
                    // onActivityResult receives the picture. Rotation and flipping are off, and
                    // the crop window starts with no padding.
                    CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowFlipping(false)
                            .setInitialCropWindowPaddingRatio(0.0f)
                            .setAllowRotation(false)
                            .setActivityTitle("Editer l'image")
                            .start(getContext(), FragmentEventFoot.this);
                }
            }
        });

        // The same cropper, except rotation stays allowed.
        view.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAllowFlipping(false)
                        .setInitialCropWindowPaddingRatio(0.0f)
                        .setActivityTitle("Editer l'image")
                        .start(getContext(), FragmentEventFoot.this);
            }
        });

        view.findViewById(R.id.btnGetPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAllowFlipping(false)
                        .setInitialCropWindowPaddingRatio(0.0f)
                        .setAllowRotation(false)
                        .setActivityTitle("Editer l'image")
                        .start(getContext(), FragmentEventFoot.this);
            }
        });

        // Both delete buttons drop the picture, so the next successful send uploads nothing.
        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImage = null;
                ((ImageView) view.findViewById(R.id.imageAction)).setImageBitmap(null);
                view.findViewById(R.id.swipe).setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.btnDeletePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImage = null;
                ((ImageView) view.findViewById(R.id.imageAction)).setImageBitmap(null);
                view.findViewById(R.id.swipe).setVisibility(View.GONE);
            }
        });

        ((EditText) view.findViewById(R.id.comment)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty comment disables notify; any character enables it.
                if (s.length() != 0) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                } else {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.disabledRed);
                    view.findViewById(R.id.notify).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(getIdEventType("INFORMATION"));
            }
        });
    }

    /**
     * Sends one event of the given server type id. In create mode it gathers manager, match, type,
     * team, highlight, player and comment, creates the addEvent call and passes it to sendProcess,
     * possibly after the share dialog. In edit mode it sends player, comment and highlight to
     * updateEvent, uploads currentImage under the edited id when one is set, and returns to the
     * match screen at position 1.
     */
    private void sendEvent(int type) {
        // Without the event types, no id is known: nothing is sent until they are in.
        if (eventsType == null)
            return;

        Switch highlight = (Switch) view.findViewById(R.id.highlight);

        if (!update) {
            HashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("manager_id", "" + mainActivity.getCurrentUser().getManager_id());
            params.put("match_id", String.valueOf(match.getIDMatch()));
            params.put("event_type_id", String.valueOf(type));

            // half and resume can also be set by setEventTypeMatch, and then team_id is left out
            // for any form.
            if (!(half || resume || end)) {
                if (team1Selected) {
                    params.put("team_id", String.valueOf(match.getIDTeam1()));
                } else if (team2Selected) {
                    params.put("team_id", String.valueOf(match.getIDTeam2()));
                } else {
                    // No team chosen, so the team is sent as 0.
                    params.put("team_id", "0");
                }
            }

            params.put("highlighted", highlight.isChecked() ? "1" : "0");

            int teamId = team1Selected ? match.getIDTeam1() : match.getIDTeam2();

            params.put("time", String.valueOf(teamId));

            params.put("player", ((EditText) getView().findViewById(R.id.player)).getText().toString());

            // For a substitution, the player text is rebuilt in the form that fillValues splits:
            // "Dupont" and "Martin" give "Dupont sort Martin entre". An empty side drops its part,
            // so "Martin" alone gives "Martin entre".
            if (type == getIdEventType("CHANGEMENT")) {
                String sortant = ((EditText) getView().findViewById(R.id.playerSortant)).getText().toString();
                String entrant = ((EditText) getView().findViewById(R.id.playerEntrant)).getText().toString();

                if (sortant.length() != 0)
                    sortant = sortant + " sort ";

                if (entrant.length() != 0)
                    entrant = entrant + " entre";

                params.put("player", sortant + entrant);
            }

            params.put("comment", ((EditText) getView().findViewById(R.id.comment)).getText().toString());

            APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
            // The call is only created here; sendProcess enqueues it, possibly after an automatic
            // event.
            final Call<ResponseBody> dataCall = api.addEvent(params);
            // The loader is shown before any dialog, and sendProcess's callbacks hide it again.
            getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);

            // Half-time with the share permission first asks whether to share. halfBool is set
            // only by the time form's clock, from a MI_TEMPS already in the events. Both answers
            // continue with the same sendProcess call.
            if (!halfBool && type == getIdEventType("MI_TEMPS") && mainActivity.getCurrentUser().getPermissions().contains("share")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Partager");
                builder.setMessage("Voulez-vous partager ce match ?");
                builder.setPositiveButton("Partager", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendProcess(type, dataCall);
                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendProcess(type, dataCall);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                sendProcess(type, dataCall);
            }
        } else {
            HashMap<String, String> params = new LinkedHashMap<String, String>();

            if (type == getIdEventType("CHANGEMENT")) {
                String sortant = ((EditText) getView().findViewById(R.id.playerSortant)).getText().toString();
                String entrant = ((EditText) getView().findViewById(R.id.playerEntrant)).getText().toString();

                if (sortant.length() != 0)
                    sortant = sortant + " sort ";

                if (entrant.length() != 0)
                    entrant = entrant + " entre";

                params.put("player", sortant + entrant);
            } else {
                params.put("player", ((EditText) getView().findViewById(R.id.player)).getText().toString());
            }

            params.put("comment", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
            params.put("highlighted", highlight.isChecked() ? "1" : "0");

            APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
            // Updates the existing event by its id; team and type are not part of an edit.
            final Call<ResponseBody> dataCall = api.updateEvent(event.getIDEvent(), params);
            getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
            dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                @Override
                public void onSuccess(ResponseBody data) {
                    // The picture is uploaded only after the text update succeeds, as a multipart
                    // JPEG part named "splashscreen" at quality 100. The form returns to the match
                    // screen whether the upload succeeds or fails.
                    if (currentImage != null) {
                        APIServices services = MyAPI.init(getContext(), Event.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg", RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));
                        Call<ResponseBody> imageCall = services.addEventsImage(event.getIDEvent(), imagePart);
                        imageCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                            @Override
                            public void onSuccess(ResponseBody data) {
                                MatchFragmentFoot matchFragment = new MatchFragmentFoot();
                                matchFragment.setMatch(match);
                                matchFragment.setCurrentPosition(1);
                                ((MainActivity) getActivity()).loadFragment(matchFragment, "match");
                            }

                            @Override
                            public void onFail(boolean fromServer) {
                                MatchFragmentFoot matchFragment = new MatchFragmentFoot();
                                matchFragment.setMatch(match);
                                matchFragment.setCurrentPosition(1);
                                ((MainActivity) getActivity()).loadFragment(matchFragment, "match");
                            }
                        });
                    } else {
                        MatchFragmentFoot matchFragment = new MatchFragmentFoot();
                        matchFragment.setMatch(match);
                        matchFragment.setCurrentPosition(1);
                        ((MainActivity) getActivity()).loadFragment(matchFragment, "match");
                    }
                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                }

                @Override
                public void onFail(boolean fromServer) {
                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Enqueues a prepared event call, first inserting a missing period event when needed: REPRISE
     * after a half-time with no resume, or DEBUT_DES_PROLONGATIONS once regular time has ended
     * without extra time. Neither is inserted for itself or for INFORMATION. The insert goes
     * through sendEvent and a nested sendProcess, which no longer inserts because the flags were
     * flipped first. On success it uploads the picture, runs the shootout follow-ups and returns
     * to the match screen.
     */
    private void sendProcess(final int type, Call<ResponseBody> dataCall) {
        // Example: a half-time is recorded and a CORNER is sent. hasHalfTime and hasResumed flip,
        // and REPRISE is built from the same team, player and comment fields and enqueued. The
        // calling thread then sleeps a second and the fields are cleared; only after that is the
        // corner's call enqueued.
        if (hasHalfTime && !hasResumed && (type != getIdEventType("REPRISE")) && type != getIdEventType("INFORMATION")) {
            hasResumed = true;
            hasHalfTime = false;
            sendEvent(getIdEventType("REPRISE"));
            try {
                // Blocks the calling thread for a second, so the inserted event's request is
                // enqueued a second ahead of this one.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            team2Selected = team1Selected = false;
            ((EditText) getView().findViewById(R.id.comment)).setText("");
            ((EditText) getView().findViewById(R.id.player)).setText("");
        } else if (match.isMatchEnded() && !match.isProlongations() && (type != getIdEventType("DEBUT_DES_PROLONGATIONS")) && type != getIdEventType("INFORMATION")) {
            // Set before sending, so the nested sendProcess does not insert the extra-time start a
            // second time.
            match.setProlongations(true);
            sendEvent(getIdEventType("DEBUT_DES_PROLONGATIONS"));
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            team2Selected = team1Selected = false;
            ((EditText) getView().findViewById(R.id.comment)).setText("");
            ((EditText) getView().findViewById(R.id.player)).setText("");
        }

        dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
            @Override
            public void onSuccess(ResponseBody data) {
                // Built once, so the upload callbacks and the branches below return to the same
                // screen object.
                final MatchFragmentFoot matchFragmentFoot = new MatchFragmentFoot();
                matchFragmentFoot.setMatch(match);
                // The new event's id comes from the "id" field of the response. When there is an
                // image, navigation waits for the image upload to answer instead of happening in
                // the branches below.
                if (currentImage != null) {
                    APIServices services= MyAPI.init(getContext(), Event.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                    try {

                        // Reads the response body once and takes the new event's id from it for
                        // the picture upload.
                        JSONObject resp = new JSONObject(data.string());
                        ByteArrayOutputStream stream=new ByteArrayOutputStream();
                        currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg", RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));
                        Call<ResponseBody> imageCall = services.addEventsImage(resp.getInt("id"), imagePart);
                        imageCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                            @Override
                            public void onSuccess(ResponseBody data) {
                                matchFragmentFoot.setCurrentPosition(1);
                                mainActivity.loadFragment(matchFragmentFoot, "match");
                            }

                            // The event is recorded: after the error the form goes back as well.
                            @Override
                            public void onFail(boolean fromServer) {
                                super.onFail(fromServer);
                                matchFragmentFoot.setCurrentPosition(1);
                                mainActivity.loadFragment(matchFragmentFoot, "match");
                            }
                        });
                    } catch (JSONException | IOException e1) {
                        // If the response body cannot be read or parsed, the image upload is
                        // skipped, and the form goes back to the recorded event.
                        e1.printStackTrace();
                        matchFragmentFoot.setCurrentPosition(1);
                        mainActivity.loadFragment(matchFragmentFoot, "match");
                    }
                }

                // Ending the shootout closes the match at once with FIN_DE_MATCH and
                // EndMatchWaiter.
                if (type == getIdEventType("FIN_DES_TIRS_AU_BUT")) {
                    sendEvent(getIdEventType("FIN_DE_MATCH"));
                    new EndMatchWaiter(match, getContext(), (MainActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (type == getIdEventType("TIR_BUT_MARQUE")) {
                    // A shootout goal adds one to the selected team's shootout score, or to team 2
                    // when team 1 is not selected, and sends both scores. Example: at 3–2 with
                    // team 1 selected, it sends 4 and 2.
                    int score1 = match.getTab_score_team_1();
                    int score2 = match.getTab_score_team_2();

                    if (team1Selected)
                        score1++;
                    else
                        score2++;

                    APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                    Call<ResponseBody> scoreTabCall = api.updateScoreTab(match.getIDMatch(), score1, score2);
                    scoreTabCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                        @Override
                        public void onSuccess(ResponseBody data) {
                            // With a picture attached, the upload callback handles the return to
                            // the match screen instead.
                            if (currentImage == null) {
                                matchFragmentFoot.setCurrentPosition(1);
                                ((MainActivity) getActivity()).loadFragment(matchFragmentFoot, "match");
                            }
                        }
                    });
                } else {
                    // The end of extra time stays on the form, as the end of the shootout does:
                    // DEBUT_DES_TIRS_AU_BUT is sent from it a second later and then goes back.
                    if (currentImage == null && type != getIdEventType("FIN_DES_PROLONGATIONS")) {
                        matchFragmentFoot.setCurrentPosition(1);
                        mainActivity.loadFragment(matchFragmentFoot, "match");
                    }
                }
                // The form's own view: after an automatic REPRISE or DEBUT_DES_PROLONGATIONS,
                // whose answer has already left the form, getView() is null here.
                view.findViewById(R.id.loader).setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                // The form's own view, as in onSuccess.
                view.findViewById(R.id.loader).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Receives the cropper's result: loads the cropped file as a bitmap, scales it to 500 px on
     * the long side, shows it and reveals the picture area. Cancelled crops and other request
     * codes are ignored. A file that cannot be read shows a toast and keeps the previous picture.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), result.getUri());
                currentImage = scaleBitmap(bitmap);
                ((ImageView) view.findViewById(R.id.imageAction)).setImageBitmap(currentImage);
                view.findViewById(R.id.swipe).setVisibility(View.VISIBLE);
            } catch (IOException e) {
                Toast.makeText(getContext(), "Impossible d'importer l'image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Seconds elapsed in the match, counted from the latest period start; also updates the period flags
    private long getTimePassed() {
        // All seven flags are reset first, so each tick derives them only from the current events.
        halfProlog = false;
        finTempsRel = false;
        fin = false;
        repriseProl = false;
        prolongation = false;
        repriseHalf = false;
        halfBool = false;

        long debut = 0, now;
        int miTemps = match.getDuration() / 2;
        int dureeProlong = 15;
        long addTime = 0;

        now = System.currentTimeMillis();

        // Walks from the last index down to 0. Branches that test prolongation, halfBool or
        // repriseProl see only entries at higher indexes, and the lowest-index entry that sets
        // debut wins. Trace for [REPRISE, MI_TEMPS, DEBUT_DE_MATCH]: index 2 sets debut to the
        // kick-off and index 1 sets halfBool. Index 0 then sets repriseHalf, moves debut to the
        // resume time and sets addTime to miTemps minutes.
        for (int i = match.getEvents().length - 1; i >= 0; i--) {
            Event e = match.getEvents()[i];
            if (e.getKeyName().equals("DEBUT_DE_MATCH")) {
                try {
                    // Each event date goes through Tools.convertDate with "UTC" and "Europe/Paris"
                    // before being compared with the device clock. A parse failure leaves debut
                    // and addTime unchanged.
                    debut = Tools.convertDate(e.getDate(), "UTC", "Europe/Paris").getTime();
                } catch (ParseException e1) {
                }
            } else if (e.getKeyName().equals("MI_TEMPS") && !prolongation) {
                halfBool = true;
            } else if (halfBool && e.getKeyName().equals("REPRISE") && !prolongation) {
                repriseHalf = true;
                try {
                    debut = Tools.convertDate(e.getDate(), "UTC", "Europe/Paris").getTime();
                    // The second half starts at miTemps minutes; a duration of 90 gives 2,700,000
                    // ms.
                    addTime = 60 * 1000 * miTemps;
                } catch (ParseException e1) {
                }
            } else if (e.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                prolongation = true;
                try {
                    debut = Tools.convertDate(e.getDate(), "UTC", "Europe/Paris").getTime();
                    // Extra time starts at the full duration; 90 minutes gives 5,400,000 ms.
                    addTime = 60 * 1000 * match.getDuration();
                } catch (ParseException e1) {
                }
            } else if (e.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE")) {
                finTempsRel = true;
            } else if (prolongation && e.getKeyName().equals("MI_TEMPS") && !repriseProl) {
                halfProlog = true;
            } else if (prolongation && e.getKeyName().equals("REPRISE") && halfBool && !repriseProl) {
                repriseProl = true;
                try {
                    debut = Tools.convertDate(e.getDate(), "UTC", "Europe/Paris").getTime();
                    // The second half of extra time starts at the duration plus 15 minutes, which
                    // is 105 for a duration of 90.
                    addTime = 60 * 1000 * (match.getDuration() + dureeProlong);
                } catch (ParseException e1) {
                }
            } else if (e.getKeyName().equals("FIN_DE_MATCH") || e.getKeyName().equals("FIN_DES_PROLONGATIONS")) {
                fin = true;
            }
        }

        // Example: 600,000 ms since the resume plus 2,700,000 ms gives 3300 s, which the clock
        // shows as 55:00.
        long duree = (now - debut);
        return (duree + addTime) / 1000;
    }

    /**
     * Looks up a server event type id by key in the list loaded in onCreateView. Returns -1 when
     * no loaded type has this key, or while the list is not loaded (before its answer, or after it
     * failed).
     */
    public int getIdEventType(String keyName) {
        if (eventsType == null)
            return -1;
        // A linear scan in list order; the first type whose key_name equals the key wins.
        for (net.renberia.livesportsmanager.models.EventType e : eventsType) {
            if (keyName.equals(e.getKey_name()))
                return e.getId();
        }

        return -1;
    }

    /**
     * Sets the form kind and the match without the period analysis of setEventTypeAndMatch. It
     * sets half or resume when the events contain MI_TEMPS or REPRISE, and sendEvent then leaves
     * team_id out. It must run before onCreateView.
     */
    public void setEventTypeMatch(EventType eventType, Match match) {
        this.eventType = eventType;
        this.match = match;

        for (Event event : match.getEvents()) {
            if (event.getKeyName().equals("MI_TEMPS"))
                half = true;
            if (event.getKeyName().equals("REPRISE"))
                resume = true;
        }
    }

    /**
     * Keeps the host only when it is a MainActivity. Other hosts leave mainActivity null, and
     * onCreateView needs it for the event-types request.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The time form's clock stops with its view.
        if (timerHandler != null)
            timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Sets the form kind and the match and derives the period state from the events. It writes
     * into the match itself through setMatchEnded and setProlongations, so anything holding the
     * same object sees the change. The loop runs in array order: once DEBUT_DES_PROLONGATIONS is
     * reached, later MI_TEMPS and REPRISE entries set halfProlog and repriseProl instead of
     * hasHalfTime and hasResumed. It must run before onCreateView.
     */
    public void setEventTypeAndMatch(EventType eventType, Match match) {
        this.eventType = eventType;
        this.match = match;

        prolongationsAllowed = match.getProlongation() == 1;

        Event[] events = match.getEvents();

        for (Event e : events) {
            Log.e("events", e.getKeyName());
            if (e.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE")) {
                match.setMatchEnded(true);
            } else if (e.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                match.setProlongations(true);
            } else if (e.getKeyName().equals("FIN_DES_PROLONGATIONS")) {
                prolongationsEnded = true;
            } else if (e.getKeyName().equals("DEBUT_DES_TIRS_AU_BUT")) {
                tabStarted = true;
            } else if (e.getKeyName().equals("MI_TEMPS") && !match.isProlongations()) {
                hasHalfTime = true;
            } else if (e.getKeyName().equals("MI_TEMPS") && match.isProlongations()) {
                halfProlog = true;
            } else if (e.getKeyName().equals("REPRISE") && !match.isProlongations()) {
                hasResumed = true;
            } else if (e.getKeyName().equals("REPRISE") && match.isProlongations()) {
                repriseProl = true;
            }
        }
    }

    /**
     * Switches to edit mode for the given event; onCreateView checks update to decide whether to
     * fill the form, so this must come first.
     */
    public void setUpdate(boolean update, Event event) {
        this.event = event;
        this.update = update;
    }

    /**
     * Form kinds. Each constant carries a distinct string, so isTypeOf is true only when both
     * sides are the same constant.
     */
    public enum EventType {
        TYPE_GOAL("goal"),
        TYPE_GAME_FACT("game_fact"),
        TYPE_CARD("card"),
        TYPE_CHANGE("change"),
        TYPE_TIME("time"),
        TYPE_COMMENT("comment"),
        TYPE_SHOOT("shoot");

        private String type;

        EventType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public boolean isTypeOf(EventType type) {
            return this.type.equals(type.getType());
        }
    }
}
