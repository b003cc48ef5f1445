/*
 * Builds the form that adds or edits one event of a rugby match, and posts that event to the
 * server through the app's REST services. The caller first passes in the form kind and the match,
 * and for an edit also the stored event. onCreateView then inflates one shared layout, hides what
 * the chosen kind does not use, wires that kind's selection buttons and fetches the server's list
 * of event types. Every send button ends in sendEvent, which turns a key name into a server id
 * through that list, posts a new event or an edit, uploads any attached picture and returns to the
 * match screen. The time form also runs a once-a-second clock, whose value getTimePassed rebuilds
 * from the match's events, and it can post final scores before the end-of-match event.
 */
package net.renberia.livesportsmanager.fragments.rugby;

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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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
 * Screen state lives in fields shared by the anonymous listeners: each form's buttons set flags,
 * and sendEvent reads them when notify is pressed. setEventTypeMatch, and for an edit setUpdate,
 * must run before the view is created, because onCreateView reads eventType, match and update
 * straight away.
 */
public class FragmentEventRugby extends Fragment {
    /**
     * Set in onAttach only when the host is a MainActivity, and cleared in onDetach. The user,
     * sport id and permissions are read through it with no null check, so the form relies on such
     * a host while attached.
     */
    private MainActivity mainActivity;
    /**
     * Which of the six forms to build. This is the nested enum at the end of the class, not the
     * server model of the same name whose list is held in eventsType.
     */
    private EventType eventType;
    /**
     * Team choice: each team button sets its own flag and clears the other, so the listeners leave
     * at most one of the two true. In an edit, fillValues sets the one matching the stored event.
     */
    private boolean team1Selected;
    private boolean team2Selected;

    /**
     * Action choice of the transformation form. Its three buttons act like radio buttons and leave
     * at most one true; notify tests them in the order drop, penalty, transfo.
     */
    private boolean drop;
    private boolean penalty;
    private boolean transfo;

    /**
     * Card choice of the card form. The three card buttons leave at most one true, and notify
     * tests red first, then white, then yellow.
     */
    private boolean redCard;
    private boolean whiteCard;
    private boolean yellowCard;
    /**
     * Set by setEventTypeMatch when the match already holds a MI_TEMPS event. Together with
     * hasReprise it decides which time buttons are disabled, and whether sendEvent first posts an
     * automatic REPRISE.
     */
    private boolean hasMiTemps;
    /**
     * Set by setEventTypeMatch when a REPRISE event exists. sendEvent also sets it just before
     * posting the automatic REPRISE, so that REPRISE is posted only once.
     */
    private boolean hasReprise;

    /**
     * Time-form choice among half time, resume and end of match, set one at a time by their
     * buttons. While any of them is true, sendEvent leaves team_id out of a new event.
     */
    private boolean half;
    private boolean resume;
    private boolean end;

    /**
     * Match phase flags. getTimePassed resets them all and rebuilds them on each call, and the
     * clock then reads them to choose between a frozen display and a running one.
     */
    private boolean halfBool = false;
    private boolean repriseHalf = false;
    private boolean prolongation = false;
    private boolean repriseProl = false;
    private boolean fin = false;
    private boolean finTempsRel = false;
    private boolean halfProlog = false;

    /**
     * The match the form works on. Its events feed setEventTypeMatch and getTimePassed, its ids
     * and scores go into the requests, and backToMatch hands it to the match screen.
     */
    private Match match;
    private View view;
    /**
     * True when editing event: fillValues prefills the form, and sendEvent calls updateEvent
     * instead of addEvent.
     */
    private boolean update;
    private Event event;
    /**
     * Server event types, null until the getEventsType request succeeds. getIdEventType searches
     * this list, and sendEvent sends nothing while it is null.
     */
    private List<net.renberia.livesportsmanager.models.EventType> eventsType;

    /**
     * Picture to upload once the event is saved. It is set by a crop result (already scaled) or,
     * in an edit, by the loaded existing image, and either delete button clears it.
     */
    private Bitmap currentImage;
    // Clock of the time form, stopped in onDestroyView; null in the other forms.
    private Handler timerHandler;
    /**
     * The clock task, kept so that onDestroyView can remove it from timerHandler.
     */
    private Runnable timerRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout holds the controls of all six forms, and setupAsType hides those the chosen
        // kind does not use. The picture strip stays hidden until an image is present.
        final View view = inflater.inflate(R.layout.add_event_layout_rugby, null);
        view.findViewById(R.id.swipe).setVisibility(View.GONE);
        this.setupAsType(view);

        // Kept in a field for sendEvent, onActivityResult and the later callbacks, which use it as
        // the form's root.
        this.view = view;

        final RoundedImageView pictoTeam1 = view.findViewById(R.id.pictoTeam1);
        // NO_CACHE and NO_STORE make Picasso skip reading and writing its disk cache, so a logo
        // changed on the server shows at once. On a load error the default rugby logo takes its
        // place.
        Picasso.with(this.getContext())
                .load(match.getLogoClubTeam1())
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(pictoTeam1, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError() {
                        pictoTeam1.setImageResource(R.drawable.logo_default_rugby);
                    }
                });

        // Same loading, with the same fallback, for the second team's logo.
        final RoundedImageView pictoTeam2 = view.findViewById(R.id.pictoTeam2);
        Picasso.with(this.getContext())
                .load(match.getLogoClubTeam2())
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(pictoTeam2, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError() {
                        pictoTeam2.setImageResource(R.drawable.logo_default_rugby);
                    }
                });



        ((TextView)view.findViewById(R.id.team1Name)).setText(match.getClubTeam1());
        ((TextView)view.findViewById(R.id.teamName1)).setText(match.getClubTeam1());
        ((TextView)view.findViewById(R.id.team2Name)).setText(match.getClubTeam2());
        ((TextView)view.findViewById(R.id.teamName2)).setText(match.getClubTeam2());

        // Cancel leaves the form without sending anything.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToMatch();
            }
        });

        // The server's event types are fetched each time the form opens, because any send needs
        // their ids. The request runs in the background, so notify pressed before the answer comes
        // does nothing.
        APIServices api = MyAPI.init(getContext(), net.renberia.livesportsmanager.models.EventType.class, "bearer", mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<List<net.renberia.livesportsmanager.models.EventType>>> dataCall = api.getEventsType();

        // The loader covers the form until the request answers either way. On failure eventsType
        // stays null and no event can be sent from this form.
        view.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<MyResponse<List<net.renberia.livesportsmanager.models.EventType>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<net.renberia.livesportsmanager.models.EventType>> data) {
                view.findViewById(R.id.loader).setVisibility(View.GONE);
                eventsType = data.getData();
            }

            @Override
            public void onFail(boolean fromServer) {
                view.findViewById(R.id.loader).setVisibility(View.GONE);
            }
        });

        // Edit mode prefills after the kind's setup. The setup listeners therefore stay attached,
        // while fillValues greys out and locks the team and action buttons.
        if(update) {
            this.fillValues(view);
        }

        return view;
    }

    /**
     * Checks the chosen kind against each constant in turn, calls that kind's setup and then
     * titles the form. isTypeOf compares the constants' type strings, which are all distinct, so
     * exactly one branch runs for each of the six constants.
     */
    private void setupAsType(final View view) {
        if(eventType.isTypeOf(EventType.TYPE_TRY)){
            setupTypeTry(view);
            ((TextView)view.findViewById(R.id.actionName)).setText(R.string.essai);
        } else if(eventType.isTypeOf(EventType.TYPE_TRANSFO)){
            setupTypeTransfo(view);
            ((TextView)view.findViewById(R.id.actionName)).setText(R.string.action);
        } else if(eventType.isTypeOf(EventType.TYPE_CARD)){
            setupTypeCard(view);
            ((TextView)view.findViewById(R.id.actionName)).setText(R.string.carton);
        } else if(eventType.isTypeOf(EventType.TYPE_CHANGE)){
            setupTypeChange(view);
            ((TextView)view.findViewById(R.id.actionName)).setText(R.string.changement);
        } else if(eventType.isTypeOf(EventType.TYPE_TIME)){
            setupTypeTime(view);
            ((TextView)view.findViewById(R.id.actionName)).setText(R.string.info_temp);
        } else if(eventType.isTypeOf(EventType.TYPE_COMMENT)){
            setupTypeComment(view);
            ((TextView)view.findViewById(R.id.actionName)).setText(R.string.commentaire);
        }
    }

    /**
     * Try form: only the two team buttons and the text fields are left. Notify becomes usable once
     * a team is picked, and it posts an ESSAI event.
     */
    private void setupTypeTry(View view) {
        view.findViewById(R.id.timer).setVisibility(View.GONE);
        view.findViewById(R.id.drop).setVisibility(View.GONE);
        view.findViewById(R.id.penalty).setVisibility(View.GONE);
        view.findViewById(R.id.transfo).setVisibility(View.GONE);
        view.findViewById(R.id.white_card).setVisibility(View.GONE);
        view.findViewById(R.id.yellow_card).setVisibility(View.GONE);
        view.findViewById(R.id.red_card).setVisibility(View.GONE);
        view.findViewById(R.id.half_time).setVisibility(View.GONE);
        view.findViewById(R.id.resume).setVisibility(View.GONE);
        view.findViewById(R.id.end_match).setVisibility(View.GONE);
        view.findViewById(R.id.majScore).setVisibility(View.GONE);

        view.findViewById(R.id.swipe).setVisibility(View.GONE);

        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(getIdEventType("ESSAI"));
            }
        });

        // Picking a team highlights it, greys the other and enables notify, since a try needs
        // nothing else.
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


    }

    /**
     * Prefills the form from event for an edit. The team and action buttons are greyed out and
     * made unclickable, because an edit sends only player, comment and highlight; the stored team
     * and action are still shown as selected.
     */
    private void fillValues(final View view) {
        view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
        view.findViewById(R.id.notify).setEnabled(true);

        ((TextView)view.findViewById(R.id.player)).setText(event.getPlayer());
        ((TextView)view.findViewById(R.id.comment)).setText(event.getComment());

        view.findViewById(R.id.team2).setClickable(false);
        view.findViewById(R.id.team2).setAlpha(0.5f);
        view.findViewById(R.id.team1).setClickable(false);
        view.findViewById(R.id.team1).setAlpha(0.5f);
        view.findViewById(R.id.drop).setClickable(false);
        view.findViewById(R.id.drop).setAlpha(0.5f);
        view.findViewById(R.id.penalty).setClickable(false);
        view.findViewById(R.id.penalty).setAlpha(0.5f);
        view.findViewById(R.id.transfo).setClickable(false);
        view.findViewById(R.id.transfo).setAlpha(0.5f);
        view.findViewById(R.id.white_card).setClickable(false);
        view.findViewById(R.id.white_card).setAlpha(0.5f);
        view.findViewById(R.id.yellow_card).setClickable(false);
        view.findViewById(R.id.yellow_card).setAlpha(0.5f);
        view.findViewById(R.id.red_card).setClickable(false);
        view.findViewById(R.id.red_card).setAlpha(0.5f);

        ((Switch)view.findViewById(R.id.highlight)).setChecked(event.isHighlighted());

        // The team whose id equals the event's team id is marked. An event that matches neither
        // team leaves both unmarked and both flags false.
        if(event.getIDTeam() == match.getIDTeam1()){
            view.findViewById(R.id.team1).setBackgroundResource(R.drawable.background_selected);
            team1Selected = true;
        } else if(event.getIDTeam() == match.getIDTeam2()){
            view.findViewById(R.id.team2).setBackgroundResource(R.drawable.background_selected);
            team2Selected = true;
        }

        // The existing picture is loaded with both caches skipped. On success its bitmap becomes
        // currentImage and the strip is shown, so saving the edit sends that bitmap again through
        // addEventsImage. On error the not_found image is displayed and currentImage stays null.
        if(event.hasImage()){
            final ImageView imageView = (ImageView)view.findViewById(R.id.imageAction);
            final View swipe = view.findViewById(R.id.swipe);
            Picasso.with(getContext()).load(event.getPathImage())
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .error(R.drawable.not_found)
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // Picasso has set a BitmapDrawable on the view by the time this runs,
                            // and that drawable's bitmap becomes the image to send again.
                            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                            currentImage = drawable.getBitmap();
                            swipe.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        // Only the key names of kicks and cards are marked here. Kinds such as ESSAI, CHANGEMENT
        // or INFORMATION match no case, so no action button is highlighted for them.
        switch (event.getKeyName()){
            case "TRANSFORMATION":
                view.findViewById(R.id.transfo).setBackgroundResource(R.drawable.background_selected);
                transfo = true;
                break;
            case "DROP":
                view.findViewById(R.id.drop).setBackgroundResource(R.drawable.background_selected);
                drop = true;
                break;
            case "PENALITE":
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.background_selected);
                penalty = true;
                break;
            case "CARTON_JAUNE":
                view.findViewById(R.id.yellow_card).setBackgroundResource(R.drawable.background_selected);
                yellowCard = true;
                break;
            case "CARTON_ROUGE":
                view.findViewById(R.id.red_card).setBackgroundResource(R.drawable.background_selected);
                redCard = true;
                break;
            case "CARTON_BLANC":
                view.findViewById(R.id.white_card).setBackgroundResource(R.drawable.background_selected);
                whiteCard = true;
                break;
        }

        // In an edit, notify is usable at once and labelled Modifier, because no further choice is
        // needed.
        view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
        view.findViewById(R.id.notify).setEnabled(true);
        ((Button)view.findViewById(R.id.notify)).setText("Modifier");
    }

    /**
     * Transformation form for kicked points: the user picks a team and one of drop, penalty or
     * transformation. Notify is enabled only when both are chosen, whichever is picked first.
     */
    private void setupTypeTransfo(View view) {
        view.findViewById(R.id.timer).setVisibility(View.GONE);
        view.findViewById(R.id.drop).setVisibility(View.VISIBLE);
        view.findViewById(R.id.penalty).setVisibility(View.VISIBLE);
        view.findViewById(R.id.transfo).setVisibility(View.VISIBLE);
        view.findViewById(R.id.white_card).setVisibility(View.GONE);
        view.findViewById(R.id.yellow_card).setVisibility(View.GONE);
        view.findViewById(R.id.red_card).setVisibility(View.GONE);
        view.findViewById(R.id.half_time).setVisibility(View.GONE);
        view.findViewById(R.id.resume).setVisibility(View.GONE);
        view.findViewById(R.id.end_match).setVisibility(View.GONE);
        view.findViewById(R.id.majScore).setVisibility(View.GONE);

        view.findViewById(R.id.swipe).setVisibility(View.GONE);

        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);

                // Notify is enabled only if an action is already chosen; the action buttons make
                // the mirror check on the team flags.
                if(drop || penalty || transfo) {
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

                if(drop || penalty || transfo) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Radio-like choice: this button sets its own flag, clears the other two and restyles all
        // three buttons to match.
        view.findViewById(R.id.drop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drop = true;
                penalty = transfo = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.transfo).setBackgroundResource(R.drawable.edit_text_background_white);

                if(team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Same pattern for penalty: its own flag is set, and drop and transformation are cleared
        // and restyled.
        view.findViewById(R.id.penalty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penalty = true;
                drop = transfo = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.drop).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.transfo).setBackgroundResource(R.drawable.edit_text_background_white);

                if(team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Same pattern for transformation, clearing drop and penalty.
        view.findViewById(R.id.transfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transfo = true;
                drop = penalty = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.drop).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.penalty).setBackgroundResource(R.drawable.edit_text_background_white);

                if(team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Posts the event type of the chosen kick. When no action flag is set, nothing is sent.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drop) {
                    sendEvent(getIdEventType("DROP"));
                } else if(penalty) {
                    sendEvent(getIdEventType("PENALITE"));
                } else if(transfo) {
                    sendEvent(getIdEventType("TRANSFORMATION"));
                }
            }
        });
    }

    /**
     * Card form: the user picks a team and one card colour. Unlike the other forms, this setup
     * hides no card buttons, so they keep the visibility the layout gives them.
     */
    private void setupTypeCard(View view) {
        view.findViewById(R.id.timer).setVisibility(View.GONE);
        view.findViewById(R.id.drop).setVisibility(View.GONE);
        view.findViewById(R.id.penalty).setVisibility(View.GONE);
        view.findViewById(R.id.transfo).setVisibility(View.GONE);
        view.findViewById(R.id.half_time).setVisibility(View.GONE);
        view.findViewById(R.id.resume).setVisibility(View.GONE);
        view.findViewById(R.id.end_match).setVisibility(View.GONE);
        view.findViewById(R.id.majScore).setVisibility(View.GONE);

        // As in the transformation form, notify waits until both a team and a card are chosen.
        view.findViewById(R.id.team1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                team1Selected = true;
                team2Selected = false;
                v.setBackgroundResource(R.drawable.background_selected);
                view.findViewById(R.id.team2).setBackgroundResource(R.color.separator);

                if(redCard || yellowCard || whiteCard)
                {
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

                if(redCard || yellowCard || whiteCard)
                {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Each card button sets its own flag, clears the other two and restyles all three, then
        // enables notify if a team is already picked.
        view.findViewById(R.id.white_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whiteCard = true;
                yellowCard = redCard = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.yellow_card).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.red_card).setBackgroundResource(R.drawable.edit_text_background_white);

                if(team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.yellow_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yellowCard = true;
                whiteCard = redCard = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.white_card).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.red_card).setBackgroundResource(R.drawable.edit_text_background_white);

                if(team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        view.findViewById(R.id.red_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redCard = true;
                whiteCard = yellowCard = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.white_card).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.yellow_card).setBackgroundResource(R.drawable.edit_text_background_white);

                if(team1Selected || team2Selected) {
                    view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                    view.findViewById(R.id.notify).setEnabled(true);
                }
            }
        });

        // Posts the event of whichever card flag is set. With none set, nothing is sent.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(redCard) {
                    sendEvent(getIdEventType("CARTON_ROUGE"));
                } else if(whiteCard) {
                    sendEvent(getIdEventType("CARTON_BLANC"));
                } else if(yellowCard) {
                    sendEvent(getIdEventType("CARTON_JAUNE"));
                }
            }
        });
    }

    /**
     * Substitution form: only a team is needed. Choosing one enables notify, which posts a
     * CHANGEMENT event.
     */
    private void setupTypeChange(View view) {
        view.findViewById(R.id.timer).setVisibility(View.GONE);
        view.findViewById(R.id.drop).setVisibility(View.GONE);
        view.findViewById(R.id.penalty).setVisibility(View.GONE);
        view.findViewById(R.id.transfo).setVisibility(View.GONE);
        view.findViewById(R.id.white_card).setVisibility(View.GONE);
        view.findViewById(R.id.yellow_card).setVisibility(View.GONE);
        view.findViewById(R.id.red_card).setVisibility(View.GONE);
        view.findViewById(R.id.half_time).setVisibility(View.GONE);
        view.findViewById(R.id.resume).setVisibility(View.GONE);
        view.findViewById(R.id.end_match).setVisibility(View.GONE);
        view.findViewById(R.id.majScore).setVisibility(View.GONE);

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

        // The player and comment fields go along in sendEvent's parameters; the event kind is
        // fixed here.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEvent(getIdEventType("CHANGEMENT"));
            }
        });

    }

    /**
     * Time form: it hides the team, player and highlight controls, shows the running clock and
     * offers half time, resume and end of match. Which of the three stay enabled follows the match
     * history that setEventTypeMatch recorded.
     */
    private void setupTypeTime(final View view) {
        view.findViewById(R.id.highlight).setVisibility(View.GONE);
        view.findViewById(R.id.selectTeam).setVisibility(View.GONE);
        view.findViewById(R.id.drop).setVisibility(View.GONE);
        view.findViewById(R.id.penalty).setVisibility(View.GONE);
        view.findViewById(R.id.transfo).setVisibility(View.GONE);
        view.findViewById(R.id.white_card).setVisibility(View.GONE);
        view.findViewById(R.id.yellow_card).setVisibility(View.GONE);
        view.findViewById(R.id.red_card).setVisibility(View.GONE);
        view.findViewById(R.id.majScore).setVisibility(View.GONE);
        view.findViewById(R.id.player).setVisibility(View.GONE);

        // After a half time with no resume, only resume stays usable. After both, only end of
        // match stays usable. With no half time yet, all three remain enabled.
        if(hasMiTemps && !hasReprise) {
            view.findViewById(R.id.end_match).setAlpha(0.3f);
            view.findViewById(R.id.end_match).setEnabled(false);

            view.findViewById(R.id.half_time).setAlpha(0.3f);
            view.findViewById(R.id.half_time).setEnabled(false);
        } else if (hasMiTemps && hasReprise) {
            view.findViewById(R.id.resume).setAlpha(0.3f);
            view.findViewById(R.id.resume).setEnabled(false);

            view.findViewById(R.id.half_time).setAlpha(0.3f);
            view.findViewById(R.id.half_time).setEnabled(false);
        }

        ((EditText)view.findViewById(R.id.scoreTeam1)).setText(String.valueOf(match.getScoreTeam1()));
        ((EditText)view.findViewById(R.id.scoreTeam2)).setText(String.valueOf(match.getScoreTeam2()));


        // Created while onCreateView runs on the main thread, so the clock's ticks run on that
        // thread and may update the views directly.
        timerHandler = new Handler();
        // Re-posts itself every 1000 ms until onDestroyView removes it. Each tick calls
        // getTimePassed, which rebuilds the phase flags read just below.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // The elapsed time is formatted as a UTC time of day. For 2 700 s the interval is
                // 2 700 000 ms, which formats as "00:45:00"; the last branch below turns that into
                // 0 * 60 + 45 minutes and shows "45:00".
                DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
                long interval = getTimePassed() * 1000;
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formatted = df.format(interval);
                // Half the match duration in minutes, by integer division: a duration of 80 gives
                // 40, and so does 81. A half-time freeze then shows "40:00".
                final int miTemps = match.getDuration()/2;
                // Each extra-time half counts as 15 minutes in the frozen displays below.
                int dureeProlong = 15;

                // The frozen displays are tested in this order and take priority over the running
                // clock. For an 80-minute match: half time shows 40:00, end of match or end of
                // regulation time shows 80:00, extra-time half time shows 95:00 and the end after
                // extra time shows 110:00.
                if(halfBool && !prolongation && !repriseHalf){
                    //miTemps
                    ((TextView)view.findViewById(R.id.timer)).setText(miTemps+":"+"00");
                } else if(fin && !prolongation) {
                    //fin match
                    ((TextView)view.findViewById(R.id.timer)).setText(match.getDuration() + ":" + "00");
                } else if(prolongation && !repriseProl && halfProlog) {
                    ((TextView)view.findViewById(R.id.timer)).setText((match.getDuration() + dureeProlong) + ":" + "00");
                } else if(finTempsRel && !prolongation) {
                    ((TextView)view.findViewById(R.id.timer)).setText(match.getDuration()+ ":" + "00");
                } else if(prolongation && fin) {
                    int dureeFinProlong = 30;
                    ((TextView)view.findViewById(R.id.timer)).setText((match.getDuration() + dureeFinProlong) + ":" + "00");
                } else {
                    // The formatted string always has three numeric fields, so the tokenizer
                    // yields exactly three. Hours are folded into minutes, so "01:25:07" shows as
                    // 85:07, and seconds below 10 get a leading zero.
                    StringTokenizer tokenizer = new StringTokenizer(formatted, ":");
                    int hours = Integer.parseInt(tokenizer.nextToken());
                    int minutes = Integer.parseInt(tokenizer.nextToken());
                    int sec = Integer.parseInt(tokenizer.nextToken());
                    ((TextView)view.findViewById(R.id.timer)).setText(hours * 60 + minutes + ":" + (sec < 10 ? "0"+sec : sec));
                }

                // Each tick schedules the next one, so the clock keeps running until onDestroyView
                // removes the task.
                timerHandler.postDelayed(this, 1000);
            }
        };
        // The first tick runs as soon as the main thread is free, so the clock shows before a full
        // second has passed.
        timerHandler.postDelayed(timerRunnable, 0);

        // The three time choices act like radio buttons. Only end of match shows the score fields
        // for entering final scores; half time and resume hide them.
        view.findViewById(R.id.half_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                half = true;
                resume = end = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.resume).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.end_match).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.majScore).setVisibility(View.GONE);

                view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                view.findViewById(R.id.notify).setEnabled(true);
            }
        });

        view.findViewById(R.id.resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resume = true;
                half = end = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.half_time).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.end_match).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.majScore).setVisibility(View.GONE);

                view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                view.findViewById(R.id.notify).setEnabled(true);
            }
        });

        view.findViewById(R.id.end_match).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end = true;
                half = resume = false;
                v.setBackgroundResource(R.drawable.background_selected_white);
                view.findViewById(R.id.resume).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.half_time).setBackgroundResource(R.drawable.edit_text_background_white);
                view.findViewById(R.id.majScore).setVisibility(View.VISIBLE);
                view.findViewById(R.id.notify).setBackgroundResource(R.color.colorPrimary);
                view.findViewById(R.id.notify).setEnabled(true);
            }
        });

        // The logos for the score area are downloaded by plain URL on a background thread. Any
        // failure, including a bad URL or an undecodable stream, leaves bmp null, and the image
        // view keeps what it had.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;
                try
                {
                    java.net.URL url = new java.net.URL(match.getLogoClubTeam1());
                    try (java.io.InputStream in = url.openConnection().getInputStream()) {
                        bmp = BitmapFactory.decodeStream(in);
                    }

                } catch (Exception ex) {

                }
                return bmp;
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    ((ImageView)view.findViewById(R.id.logoTeam1)).setImageBitmap(result);
                }
            }
        }.execute();

        // Same download for the second team's logo.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bmp = null;
                try
                {
                    java.net.URL url = new java.net.URL(match.getLogoClubTeam2());
                    try (java.io.InputStream in = url.openConnection().getInputStream()) {
                        bmp = BitmapFactory.decodeStream(in);
                    }

                } catch (Exception ex) {

                }
                return bmp;
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    ((ImageView)view.findViewById(R.id.logoTeam2)).setImageBitmap(result);
                }
            }
        }.execute();

        // End of match first stores the typed scores with updateScore and posts FIN_DE_MATCH only
        // after that succeeds. Half time and resume post their own event directly.
        view.findViewById(R.id.notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(end) {
                    // The typed texts are sent exactly as entered, and onSuccess parses the same
                    // strings into the match.
                    HashMap<String, String> params = new LinkedHashMap<>();
                    params.put("score_team_1", ((EditText)view.findViewById(R.id.scoreTeam1)).getText().toString());
                    params.put("score_team_2", ((EditText)view.findViewById(R.id.scoreTeam2)).getText().toString());

                    APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                    Call<ResponseBody> dataCall = api.updateScore(match.getIDMatch(), params);

                    getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {

                        @Override
                        public void onSuccess(ResponseBody data) {
                            // The local match is updated before FIN_DE_MATCH is posted, so the
                            // match that backToMatch later passes on carries the new scores.
                            match.setScoreTeam1(Integer.parseInt(params.get("score_team_1")));
                            match.setScoreTeam2(Integer.parseInt(params.get("score_team_2")));
                            sendEvent(getIdEventType("FIN_DE_MATCH"));
                            // EndMatchWaiter is run on the thread-pool executor, so it runs
                            // alongside other AsyncTasks rather than waiting behind them in the
                            // serial queue.
                            new EndMatchWaiter(match, getContext(), (MainActivity)getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            view.findViewById(R.id.loader).setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(boolean fromServer) {
                            // A failed score update only hides the loader: no event is posted and
                            // the form stays open.
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }
                    });
                } else if(half) {
                    sendEvent(getIdEventType("MI_TEMPS"));
                } else if(resume) {
                    sendEvent(getIdEventType("REPRISE"));
                }
            }
        });

    }

    /**
     * Comment form: free text, with an optional team and an optional picture. The text watcher
     * enables notify only while the comment is non-empty, and notify posts an INFORMATION event.
     */
    private void setupTypeComment(final View view) {
        view.findViewById(R.id.timer).setVisibility(View.GONE);
        view.findViewById(R.id.majScore).setVisibility(View.GONE);
        view.findViewById(R.id.drop).setVisibility(View.GONE);
        view.findViewById(R.id.penalty).setVisibility(View.GONE);
        view.findViewById(R.id.transfo).setVisibility(View.GONE);
        view.findViewById(R.id.white_card).setVisibility(View.GONE);
        view.findViewById(R.id.yellow_card).setVisibility(View.GONE);
        view.findViewById(R.id.red_card).setVisibility(View.GONE);
        view.findViewById(R.id.half_time).setVisibility(View.GONE);
        view.findViewById(R.id.resume).setVisibility(View.GONE);
        view.findViewById(R.id.end_match).setVisibility(View.GONE);

        // The picture button appears only for users with the add_event_img permission.
        if(mainActivity.getCurrentUser().getPermissions().contains("add_event_img")){
            view.findViewById(R.id.photo).setVisibility(View.VISIBLE);
        }

        // Picking a team is optional here and does not change notify.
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

        // The picture strip is a SwipeLayout, and clicks on it toggle it open and closed.
        final SwipeLayout swipe = view.findViewById(R.id.swipe);
        swipe.setClickToClose(true);
        swipe.setShowMode(SwipeLayout.ShowMode.LayDown);

        view.findViewById(R.id.swipe).setOnClickListener(new View.OnClickListener() {
            // Open state kept by this listener and flipped on each click.
            boolean open = false;

            @Override
            public void onClick(View v) {
                if(open) {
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
                // With the add_event_img_full permission, the button toggles a bar offering camera
                // and gallery. Otherwise it opens the cropper directly.
                if(mainActivity.getCurrentUser().getPermissions().contains("add_event_img_full")){
                    //on peut prendre la photo
                    if(view.findViewById(R.id.btnBarPhoto).getVisibility() == View.GONE){
                        view.findViewById(R.id.btnBarPhoto).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.btnBarPhoto).setVisibility(View.GONE);
                    }
                } else {
                    // The fragment itself is passed to start, so the crop result comes back to
                    // this fragment's onActivityResult.
                    CropImage.activity().
                            setGuidelines(CropImageView.Guidelines.ON).
                            setAllowFlipping(false).
                            setInitialCropWindowPaddingRatio(0).
                            setActivityTitle("Editer l'image").
                            start(getContext(), FragmentEventRugby.this);
                }

            }
        });

        view.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               CropImage.activity().
                       setGuidelines(CropImageView.Guidelines.ON).
                       setAllowFlipping(false).
                       setInitialCropWindowPaddingRatio(0).
                       setActivityTitle("Editer l'image").
                       start(getContext(), FragmentEventRugby.this);
            }
        });
        view.findViewById(R.id.btnGetPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cropper, but with rotation turned off.
                CropImage.activity().
                        setGuidelines(CropImageView.Guidelines.ON).
                        setAllowFlipping(false).
                        setInitialCropWindowPaddingRatio(0).
                        setAllowRotation(false).
                        setActivityTitle("Editer l'image").
                        start(getContext(), FragmentEventRugby.this);
            }
        });
        // Both delete buttons drop the picture so that nothing is uploaded, clear the preview and
        // hide the strip.
        view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImage = null;
                ((ImageView)view.findViewById(R.id.imageAction)).setImageBitmap(null);
                view.findViewById(R.id.swipe).setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.btnDeletePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImage = null;
                ((ImageView)view.findViewById(R.id.imageAction)).setImageBitmap(null);
                view.findViewById(R.id.swipe).setVisibility(View.GONE);
            }
        });

        ((EditText)view.findViewById(R.id.comment)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Notify follows the comment text: it is usable while the text is non-empty, and
                // disabled and shown in the disabled colour once the text is emptied.
                if(s.length() != 0) {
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
     * Scales the bitmap so its longer side becomes 500 pixels, keeping the aspect ratio; smaller
     * images are enlarged. 2000×1000 gives ratio 4 and 500×250. 1000×3000 gives ratio 6 and
     * 166×500, since the division is truncated. 300×200 gives ratio 0.6 and 500×333. A square
     * becomes 500×500.
     */
    private static Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width > height) {
            // landscape
            float ratio = (float) width / 500;
            width = 500;
            height = (int)(height / ratio);
        } else if (height > width) {
            // portrait
            float ratio = (float) height / 500;
            height = 500;
            width = (int)(width / ratio);
        } else {
            // square
            height = 500;
            width = 500;
        }

        // The filter flag smooths the scaled result.
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop is handled. A cancelled crop, or any other request code, leaves
        // the form unchanged.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            final CropImage.ActivityResult result = CropImage.getActivityResult(data);
            try {
                // The cropped file is read back as a full bitmap and scaled before it is shown, so
                // the upload is at most 500 pixels on its longer side.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), result.getUri());
                currentImage = scaleBitmap(bitmap);

                ((ImageView)view.findViewById(R.id.imageAction)).setImageBitmap(currentImage);
                view.findViewById(R.id.swipe).setVisibility(View.VISIBLE);
            } catch (IOException e) {
                // On a read failure, any previous picture stays in place.
                Toast.makeText(getContext(), "Impossible d'importer l'image", Toast.LENGTH_SHORT).show();
            }
       }
    }

    /**
     * Posts the event for eventTypeId. A new event goes to addEvent with team, highlight, player
     * and comment. An edit goes to updateEvent with only player, comment and highlight, and
     * eventTypeId is not used. In both cases an attached picture is then uploaded for the saved
     * event, and most paths end in backToMatch.
     */
    private void sendEvent(int eventTypeId) {
        // Without the event types, no id is known: nothing is sent until they are in.
        if(eventsType == null) {
            return;
        }
        // Read by both the new-event branch and the edit branch.
        final Switch highlight = view.findViewById(R.id.highlight);

        if(!update) {
            HashMap<String, String> params = new LinkedHashMap<>();
            params.put("manager_id", "" + mainActivity.getCurrentUser().getManager_id());
            params.put("match_id", String.valueOf(match.getIDMatch()));
            params.put("event_type_id", String.valueOf(eventTypeId));

            // Time events carry no team_id at all. Other kinds send the selected team, or "0" when
            // none is picked, which the comment form allows.
            if (!half && !resume && !end) {
                if (team1Selected) {
                    params.put("team_id", String.valueOf(match.getIDTeam1()));
                } else if (team2Selected) {
                    params.put("team_id", String.valueOf(match.getIDTeam2()));
                } else {
                    params.put("team_id", "0");
                }
            }
            // The highlight switch is sent as "1" or "0".
            params.put("highlighted", highlight.isChecked() ? "1" : "0");

            params.put("time", String.valueOf(team1Selected ? match.getIDTeam1() : match.getIDTeam2()));
            params.put("player", ((EditText) getView().findViewById(R.id.player)).getText().toString());
            params.put("comment", ((EditText) getView().findViewById(R.id.comment)).getText().toString());

            // The call is built here but enqueued only in one of the branches below. If an
            // automatic REPRISE is needed, that REPRISE is enqueued first.
            APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
            final Call<ResponseBody> dataCall = api.addEvent(params);

            // The loader is shown now and hidden by whichever callback answers.
            getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);

            // When the match is at half time with no resume, sending any event other than REPRISE
            // or INFORMATION first posts a REPRISE. hasReprise is set before the nested call, and
            // the nested call's own type is REPRISE, so it does not come back here. Its request is
            // enqueued before this event's.
            if (hasMiTemps && !hasReprise && eventTypeId != getIdEventType("REPRISE") && eventTypeId != getIdEventType("INFORMATION")) {
                hasReprise = true;
                sendEvent(this.getIdEventType("REPRISE"));
            }
            // The first MI_TEMPS of a match shows a share question to users with the share
            // permission. Both dialog buttons enqueue the same request with the same handling, and
            // nothing is sent until one of them is pressed.
            if (!hasMiTemps && eventTypeId == getIdEventType("MI_TEMPS")) {
                if (mainActivity.getCurrentUser().getPermissions().contains("share")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Partager");
                    builder.setMessage("Voulez-vous partager ce match ?");
                    builder.setPositiveButton("Partager", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                @Override
                                public void onSuccess(ResponseBody data) {
                                    // With a picture, the new event's id is read from the "id"
                                    // field of the JSON body, and the picture is uploaded as a
                                    // JPEG multipart part. The match screen opens after that
                                    // upload whether it succeeds or fails, and also when the body
                                    // cannot be read or parsed.
                                    if (currentImage != null) {
                                        APIServices services = MyAPI.init(getContext(), Event.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                                        JSONObject resp = null;
                                        try {
                                            resp = new JSONObject(data.string());
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            // JPEG, as the part's type and name declare it.
                                            currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                                            // The part is sent under the form field name
                                            // splashscreen with the file name splashscreen.jpg.
                                            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg",
                                                    RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));
                                            Call<ResponseBody> imageCall = services.addEventsImage(resp.getInt("id"), imagePart);
                                            imageCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                                @Override
                                                public void onSuccess(ResponseBody data) {
                                                    backToMatch();
                                                }

                                                @Override
                                                public void onFail(boolean fromServer) {
                                                    backToMatch();
                                                }
                                            });
                                        } catch (JSONException | IOException e) {
                                            e.printStackTrace();
                                            backToMatch();
                                        }
                                    } else {
                                        backToMatch();
                                    }

                                    // The loader is hidden once the upload has been started, not
                                    // when it finishes.
                                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                                }

                                @Override
                                public void onFail(boolean fromServer) {
                                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Annuler enqueues the same request with the same handling as
                            // Partager.
                            dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                @Override
                                public void onSuccess(ResponseBody data) {
                                    if (currentImage != null) {
                                        APIServices services = MyAPI.init(getContext(), Event.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                                        JSONObject resp = null;
                                        try {
                                            resp = new JSONObject(data.string());

                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                                            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg",
                                                    RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));
                                            Call<ResponseBody> imageCall = services.addEventsImage(resp.getInt("id"), imagePart);
                                            imageCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                                @Override
                                                public void onSuccess(ResponseBody data) {
                                                    backToMatch();
                                                }

                                                @Override
                                                public void onFail(boolean fromServer) {
                                                    backToMatch();
                                                }
                                            });
                                        } catch (JSONException | IOException e) {
                                            e.printStackTrace();
                                            backToMatch();
                                        }
                                    } else {
                                        backToMatch();
                                    }

                                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                                }

                                @Override
                                public void onFail(boolean fromServer) {
                                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    builder.create().show();
                } else {
                    // Without the share permission, the first MI_TEMPS is sent at once, with the
                    // same handling as through the dialog.
                    dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                        @Override
                        public void onSuccess(ResponseBody data) {
                            if (currentImage != null) {
                                APIServices services = MyAPI.init(getContext(), Event.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                                JSONObject resp = null;
                                try {
                                    resp = new JSONObject(data.string());

                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                                    MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg",
                                            RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));
                                    Call<ResponseBody> imageCall = services.addEventsImage(resp.getInt("id"), imagePart);
                                    imageCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                        @Override
                                        public void onSuccess(ResponseBody data) {
                                            backToMatch();
                                        }

                                        @Override
                                        public void onFail(boolean fromServer) {
                                            backToMatch();
                                        }
                                    });
                                } catch (JSONException | IOException e) {
                                    e.printStackTrace();
                                    backToMatch();
                                }
                            } else {
                                backToMatch();
                            }

                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }

                        @Override
                        public void onFail(boolean fromServer) {
                            getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                // The path for all other new events, including the automatic REPRISE posted above.
                dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                    @Override
                    public void onSuccess(ResponseBody data) {
                        // Same picture upload as in the branches above.
                        if (currentImage != null) {
                            APIServices services = MyAPI.init(getContext(), Event.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                            JSONObject resp = null;
                            try {
                                resp = new JSONObject(data.string());

                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                                MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg",
                                        RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));
                                Call<ResponseBody> imageCall = services.addEventsImage(resp.getInt("id"), imagePart);
                                imageCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                    @Override
                                    public void onSuccess(ResponseBody data) {
                                        backToMatch();
                                    }

                                    @Override
                                    public void onFail(boolean fromServer) {
                                        backToMatch();
                                    }
                                });
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                                backToMatch();
                            }
                        } else if (eventTypeId != getIdEventType("REPRISE") || !hasReprise) {
                            // The answer of the event goes back to the match, not that of the
                            // automatic REPRISE sent before it (hasReprise set), which would open
                            // the match screen a second time.
                            backToMatch();
                        }

                        // The form's own view: the answer of an automatic REPRISE may come after
                        // that of its event has left the form, when getView() is null.
                        view.findViewById(R.id.loader).setVisibility(View.GONE);
                    }

                    @Override
                    public void onFail(boolean fromServer) {
                        // The form's own view, as in onSuccess.
                        view.findViewById(R.id.loader).setVisibility(View.GONE);
                    }
                });
            }
        } else {

            // An edit changes only the text fields and the highlight. Team, action and event type
            // stay as stored on the server.
            HashMap<String, String> params = new LinkedHashMap<>();
            params.put("player", ((EditText) getView().findViewById(R.id.player)).getText().toString());
            params.put("comment", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
            params.put("highlighted", highlight.isChecked() ? "1" : "0");

            APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
            Call<ResponseBody> dataCall = api.updateEvent(event.getIDEvent(), params);

            getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
            dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                @Override
                public void onSuccess(ResponseBody data) {
                    // The loader is hidden before the picture upload starts.
                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                    if (currentImage != null) {
                        APIServices services = MyAPI.init(getContext(), Event.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg",
                                RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));

                        // The picture goes to the existing event's id, so the response body does
                        // not need to be parsed.
                        Call<ResponseBody> imageCall = services.addEventsImage(event.getIDEvent(), imagePart);
                        imageCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                            @Override
                            public void onSuccess(ResponseBody data) {
                                backToMatch();
                            }

                            @Override
                            public void onFail(boolean fromServer) {
                                // A failed upload during an edit gets only the base failure
                                // handling and the form stays open, unlike the new-event paths,
                                // which return to the match.
                                super.onFail(fromServer);
                            }
                        });
                    } else {
                        backToMatch();
                    }

                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                }

                @Override
                public void onFail(boolean fromServer) {
                    getView().findViewById(R.id.loader).setVisibility(View.GONE);
                    // A failed edit still returns to the match screen.
                    backToMatch();
                }
            });
        }
    }

    /**
     * Opens a fresh match screen for the same match object, at position 1, through
     * MainActivity.loadFragment under the tag "match".
     */
    private void backToMatch() {
        MatchFragmentRugby matchFragmentRugby = new MatchFragmentRugby();
        matchFragmentRugby.setMatch(match);
        matchFragmentRugby.setCurrentPosition(1);
        ((MainActivity)getActivity()).loadFragment(matchFragmentRugby, "match");
    }

    /**
     * Returns the elapsed match time in whole seconds, and as a side effect rebuilds the phase
     * flags that the clock reads. Each time a phase restarts, debut moves to that restart's date
     * and addTime to the minutes played before it, so the result is the time since the latest
     * restart plus those minutes.
     */
    private long getTimePassed() {
        // Every flag is reset first, so each call reflects only the events present now.
        halfProlog = false;
        finTempsRel = false;
        fin = false;
        repriseProl = false;
        prolongation = false;
        repriseHalf = false;
        halfBool = false;
        // Half the duration, by integer division, as in the clock.
        final int miTemps = match.getDuration()/2;
        int dureeProlong = 15;
        long actuelle = System.currentTimeMillis();
        long debut = 0;
        long addTime = 0;
        // The array is walked from its last element to its first, and several conditions depend on
        // what was met earlier in this walk. A REPRISE counts as the second-half restart only
        // after a MI_TEMPS, and a MI_TEMPS met after DEBUT_DES_PROLONGATIONS counts as the
        // extra-time half time.
        for(int i=match.getEvents().length - 1; i >= 0; i--) {
            Event e = match.getEvents()[i];
            Date date = e.getDate();
            try {
                // The UTC-to-Europe/Paris result is kept in date, which the lines below read
                // (getDate parses anew at each call). On a ParseException date stays unconverted.
                date = Tools.convertDate(e.getDate(), "UTC", "Europe/Paris");
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            // With no DEBUT_DE_MATCH event and no restart, debut stays 0, and the result counts
            // from the epoch.
            if(e.getKeyName().equals("DEBUT_DE_MATCH")) {
                debut = date.getTime();
            } else if (e.getKeyName().equals("MI_TEMPS") && !prolongation) {
                halfBool = true;
            } else if (halfBool && e.getKeyName().equals("REPRISE") && !prolongation) {
                repriseHalf = true;
                debut = date.getTime();
                // The second half starts at half the duration: for 80 minutes, addTime is 40 × 60
                // 000 = 2 400 000 ms.
                addTime = miTemps*60000;
            } else if (e.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                prolongation = true;
                debut = date.getTime();
                // Extra time starts after the full duration, which is 80 × 60 000 ms for an
                // 80-minute match.
                addTime = match.getDuration()*60000;
            } else if (e.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE")) {
                // End of regulation time only sets its flag; debut and addTime keep their earlier
                // values.
                finTempsRel = true;
            } else if (prolongation && e.getKeyName().equals("MI_TEMPS") && !repriseProl) {
                halfProlog = true;
            } else if (prolongation && e.getKeyName().equals("REPRISE") && halfBool && !repriseProl) {
                repriseProl = true;
                debut = date.getTime();
                // The second extra-time half starts at the duration plus 15 minutes, which is 95
                // minutes for an 80-minute match.
                addTime = (match.getDuration() + dureeProlong)*60000;
            } else if (e.getKeyName().equals("FIN_DE_MATCH") || e.getKeyName().equals("FIN_DES_PROLONGATIONS")) {
                // Both end events set the same flag, and the clock tells them apart through
                // prolongation.
                fin = true;
            }
        }

        // Example: a second half restarted 5 minutes ago in an 80-minute match gives (300 000 + 2
        // 400 000) / 1000 = 2 700 s, shown as 45:00. Integer division drops any fraction of a
        // second.
        return (actuelle - debut + addTime) / 1000;
    }

    /**
     * Linear lookup of a server event-type id by key name. Returns -1 when no entry matches, and
     * while eventsType is null: it stays null until getEventsType succeeds in onCreateView.
     */
    public int getIdEventType(String keyName) {
        if(eventsType == null) {
            return -1;
        }
        for(net.renberia.livesportsmanager.models.EventType e : eventsType) {
            // Key names are compared exactly and the first matching entry wins, so a later entry
            // with the same key name is never returned.
            if(keyName.equals(e.getKey_name())) {
                return e.getId();
            }
        }

        return -1;
    }

    /**
     * Stores the form kind and the match, and records whether the match already has a MI_TEMPS and
     * a REPRISE. These flags are only ever set to true here, never cleared. Must be called before
     * the view is created.
     */
    public void setEventTypeMatch(EventType eventType, Match match) {
        this.eventType = eventType;
        this.match = match;

        for (Event e : match.getEvents()) {
            if(e.getKeyName().equals("MI_TEMPS")) {
                hasMiTemps = true;
            }
            if(e.getKeyName().equals("REPRISE")) {
                hasReprise = true;
            }
        }
    }

    /**
     * When update is true, event must be non-null, because fillValues reads it directly.
     */
    public void setUpdate(boolean update, Event event) {
        // Stored as given. With update false, event is not read by fillValues or sendEvent.
        this.event = event;
        this.update = update;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With any other host, mainActivity stays null.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity once detached.
        mainActivity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The time form's clock stops with its view.
        if (timerHandler != null) {
            // Removing the pending tick stops the chain, because each tick is what schedules the
            // next one.
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    /**
     * Form kinds chosen by the caller. Each constant carries a distinct type string.
     */
    public enum EventType {
        TYPE_TRY("try"), TYPE_TRANSFO("transfo"), TYPE_CARD("card"), TYPE_CHANGE("change"), TYPE_TIME("time"), TYPE_COMMENT("comment");
        private String type;

        EventType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Compares the type strings. Since they are distinct, this is true only for the same
         * constant.
         */
        public boolean isTypeOf(EventType type) {
            return this.type.equals(type.getType());
        }
    }
}
