/*
 * Binds a match's events to a RecyclerView as timeline rows, using one row layout for team 2's
 * events and another for all other events. Each row is a swipe layout whose pulled-out panel holds
 * edit and delete buttons: edit opens the event editor fragment, and delete calls the API and then
 * reloads the match screen. Rows set their own height from the comment's line count, load an
 * optional picture, and may prompt the user to share the match. Sharing uploads a screenshot, and
 * shared preferences record which matches were already shared so that each prompt is not offered
 * again.
 */
package net.renberia.livesportsmanager.adapters.foot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.foot.FragmentEventFoot;
import net.renberia.livesportsmanager.fragments.foot.MatchFragmentFoot;
import net.renberia.livesportsmanager.fragments.rugby.MatchFragmentRugby;
import net.renberia.livesportsmanager.models.Event;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Sport;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.AssetsPropertyReader;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.utils.ScreenshotHelper;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class EventRecyclerAdapterFoot extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and read by onCreateViewHolder to choose the row
     * layout.
     */
    private static final int LEFT_TYPE = 1;
    private static final int RIGHT_TYPE = 2;

    /**
     * Mutable copy of the match's event array, so rows can be removed after a delete.
     */
    private List<Event> mDataSet;
    private Context context;
    private Match match;
    private MainActivity mainActivity;

    /**
     * The row whose swipe panel is open now, or null; the swipe listeners keep at most one row
     * open at a time.
     */
    private SwipeLayout currentOpened;

    /**
     * Caches the row's child views, found once per inflated row, so binding does not search the
     * view tree again.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView picto;
        View cadrePicto;
        TextView chrono;
        View star;
        TextView title;
        TextView comment;
        FrameLayout imageHolder;
        ProgressBar loaderImage;
        ImageView image;
        TextView countLike;
        TextView countDislike;
        TextView countApplause;
        TextView countSweetWords;
        View update;
        View delete;
        View overlay;

        /**
         * The row's root view, which onBindViewHolder casts to SwipeLayout, so both row layouts
         * must have a SwipeLayout as their root.
         */
        View view;

        ViewHolder(View v) {
            super(v);
            picto = v.findViewById(R.id.imgAction);
            cadrePicto = v.findViewById(R.id.cadrePicto);
            chrono = v.findViewById(R.id.timeAction);
            star = v.findViewById(R.id.star);
            title = v.findViewById(R.id.titreAction);
            comment = v.findViewById(R.id.messageAction);

            imageHolder = v.findViewById(R.id.holderImage);
            loaderImage = v.findViewById(R.id.loaderImage);
            image = v.findViewById(R.id.image);
            countLike = v.findViewById(R.id.txtHappy);
            countDislike = v.findViewById(R.id.txtBad);
            countApplause = v.findViewById(R.id.txtApplause);
            countSweetWords = v.findViewById(R.id.txtSweetWords);

            update = v.findViewById(R.id.btnUpdate);
            delete = v.findViewById(R.id.btnDelete);
            overlay = v.findViewById(R.id.overlay);

            view = v;
        }
    }

    public EventRecyclerAdapterFoot(Match match, Context context, MainActivity mainActivity) {
        // Arrays.asList returns a fixed-size list whose remove throws, so it is wrapped in an
        // ArrayList for the delete path.
        this.mDataSet = new ArrayList<>(Arrays.asList(match.getEvents()));
        this.match = match;
        this.context = context;
        this.mainActivity = mainActivity;
    }

    @Override
    public int getItemViewType(int position) {
        // Only events of team 2 get RIGHT_TYPE; team 1 events and events with any other team id
        // fall back to LEFT_TYPE.
        return mDataSet.get(position).getIDTeam() == match.getIDTeam2() ? RIGHT_TYPE : LEFT_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v;
        // RIGHT_TYPE rows use the opponents layout and every other view type uses the home layout.
        if (viewType == RIGHT_TYPE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action_oponents, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action_home, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder generic_holder, int position) {
        final ViewHolder holder = (ViewHolder) generic_holder;
        // Reads the holder's current adapter position rather than the position argument.
        final Event event = mDataSet.get(generic_holder.getAdapterPosition());

        final SwipeLayout swipe = (SwipeLayout) holder.view;

        // Swiping is allowed only when the user has the "delete_event" permission, the match
        // status id is 2 and the event's info_temps is not 1. In any other case the edit and
        // delete buttons cannot be reached.
        swipe.setSwipeEnabled(mainActivity.getCurrentUser().getPermissions().contains("delete_event") &&
                match.getIDStatusMatch() == 2 && event.getInfo_temps() != 1);
        swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
        // The overlay view is the panel revealed by dragging from the right edge.
        swipe.addDrag(SwipeLayout.DragEdge.Right, holder.overlay);

        swipe.setClickToClose(true);
        // A tap opens the panel if swiping is allowed and this row is not already the open one;
        // setClickToClose lets a tap on an open row close it.
        swipe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentOpened != swipe
                        && swipe.isSwipeEnabled()) {
                    swipe.open();
                }
            }
        });

        swipe.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Closes any other open row first, so opening a second row shuts the first one.
                if (currentOpened != null
                        && currentOpened != swipe) {
                    currentOpened.close();
                }
                currentOpened = swipe;

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Clears the shared field only when this row was the open one, so closing a row
                // that was not tracked leaves another row's state intact.
                if (currentOpened == swipe) {
                    currentOpened = null;
                }

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });

        // Appends " : player" only when a player name is set and not empty; for example name
        // "Corner" with player "A" shows "Corner : A".
        holder.title.setText(event.getName() + ((event.getPlayer() != null && !event.getPlayer().equals("")) ? " : " + event.getPlayer() : ""));

        holder.comment.setText(event.getComment());
        // Posted so it runs after the text has been laid out, when getLineCount reflects the
        // wrapped lines rather than 0.
        holder.comment.post(new Runnable() {
            @Override
            public void run() {
                int nbLignes = holder.comment.getLineCount();

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.view.getLayoutParams();

                // Height is 73dp plus 17dp per comment line. For example, at density 2.0 a
                // two-line comment gives 146 + 2 × 34 = 214 px.
                params.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73, context.getResources()
                        .getDisplayMetrics()) +
                        (nbLignes * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                17, context.getResources().getDisplayMetrics())));

                // Adds another 200dp for the picture, so the example above becomes 214 + 400 = 614
                // px.
                if (event.hasImage()) {
                    params.height += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources()
                            .getDisplayMetrics());
                }

                holder.view.setLayoutParams(params);
            }
        });

        // The counts are joined to "" so setText receives a String; setText(int) would treat the
        // number as a string resource id.
        holder.countLike.setText("" + event.getLikeCounter());
        holder.countDislike.setText("" + event.getNotLikeCounter());
        holder.countApplause.setText("" + event.getApplause());
        holder.countSweetWords.setText("" + event.getSweet_words());

        // Holders are recycled, so the row background is reset to white, and the frame and clock
        // colours to the layout's, before the per-event colours are applied.
        holder.view.setBackgroundResource(android.R.color.white);
        holder.cadrePicto.setBackgroundResource(R.color.mouseGray);
        holder.chrono.setTextColor(ContextCompat.getColor(context, R.color.grayBlue));
        // A background_color of 1 colours the frame: green when the event belongs to the team this
        // manager runs, the primary colour for the other team, and the clock turns white in both
        // cases.
        if (event.getBackground_color() == 1 && match.getMyTeamManager() == event.getIDTeam()) {
            holder.cadrePicto.setBackgroundResource(R.color.greenFollowers);
            holder.chrono.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        } else if (event.getBackground_color() == 1) {
            holder.cadrePicto.setBackgroundResource(R.color.colorPrimary);
            holder.chrono.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        }

        // Checked after the colour rules, so an info_temps of 1 overrides them with a grey row,
        // grey frame and grey-blue clock.
        if (event.getInfo_temps() == 1) {
            holder.view.setBackgroundResource(R.color.mouseGray);
            holder.cadrePicto.setBackgroundResource(R.color.mouseGray);
            holder.chrono.setTextColor(ContextCompat.getColor(context, R.color.grayBlue));
        }

        holder.star.setVisibility(event.isHighlighted() ? View.VISIBLE : View.GONE);

        // Pictogram drawable is looked up by name: "<key name>_<sport id>"
        try {
            // Reflection finds the drawable field named from the lowercased key and sport id; for
            // example key "CORNER" with sport id 1 resolves to R.drawable.corner_1.
            holder.picto.setImageResource(R.drawable.class.getField(event.getKeyName().toLowerCase() + "_" +
                    mainActivity.getCurrentUser().getSport_id()).getInt(null));
        } catch (Exception e) {
            // A missing field raises an exception, which is printed and skipped, so binding
            // continues without changing the pictogram.
            e.printStackTrace();
        }

        // Runs after the reflective lookup, so INFORMATION events always show information_1 on a
        // white frame, whatever the sport id.
        if (event.getKeyName().equals("INFORMATION")) {
            holder.cadrePicto.setBackgroundResource(android.R.color.white);
            holder.chrono.setTextColor(ContextCompat.getColor(context, R.color.grayBlue));
            holder.picto.setImageResource(R.drawable.information_1);
        }

        if (event.hasImage()) {
            holder.imageHolder.setVisibility(View.VISIBLE);

            // The literal path "not_found" shows the placeholder drawable directly, without a
            // network request.
            if (event.getPathImage().equalsIgnoreCase("not_found")) {
                holder.image.setImageResource(R.drawable.not_found);
            } else {
                holder.loaderImage.setVisibility(View.VISIBLE);

                // Memory and network caching are both disabled, so every bind downloads the
                // picture again and a changed picture at the same path is shown. Failures fall
                // back to the placeholder.
                Picasso.with(context).load(event.getPathImage())
                        .error(R.drawable.not_found)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The spinner is hidden whether the load succeeds or fails.
                                holder.loaderImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                holder.loaderImage.setVisibility(View.GONE);
                            }
                        });
            }
        } else {
            // A recycled holder may still show the image of its previous event.
            holder.imageHolder.setVisibility(View.GONE);
        }

        // The clock text is set for every row, whatever its colours.
        holder.chrono.setText(event.getChrono());

        holder.update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Maps each event key to the form type FragmentEventFoot needs for editing; a key
                // missing from this map gives null.
                HashMap<String, FragmentEventFoot.EventType> eventTypes = new LinkedHashMap<>();
                eventTypes.put("BUT_VALIDE", FragmentEventFoot.EventType.TYPE_GOAL);
                eventTypes.put("BUT_REFUSE", FragmentEventFoot.EventType.TYPE_GOAL);
                eventTypes.put("BUT_CSC", FragmentEventFoot.EventType.TYPE_GOAL);
                eventTypes.put("CORNER", FragmentEventFoot.EventType.TYPE_GAME_FACT);
                eventTypes.put("COUP_FRANC", FragmentEventFoot.EventType.TYPE_GAME_FACT);
                eventTypes.put("PENALTY", FragmentEventFoot.EventType.TYPE_GAME_FACT);
                eventTypes.put("HORS_JEU", FragmentEventFoot.EventType.TYPE_GAME_FACT);
                eventTypes.put("BLESSURE", FragmentEventFoot.EventType.TYPE_GAME_FACT);
                eventTypes.put("TIR", FragmentEventFoot.EventType.TYPE_GAME_FACT);
                eventTypes.put("CARTON_ROUGE", FragmentEventFoot.EventType.TYPE_CARD);
                eventTypes.put("CARTON_JAUNE", FragmentEventFoot.EventType.TYPE_CARD);
                eventTypes.put("INFORMATION", FragmentEventFoot.EventType.TYPE_COMMENT);
                eventTypes.put("CHANGEMENT", FragmentEventFoot.EventType.TYPE_CHANGE);
                eventTypes.put("TIR_BUT_MARQUE", FragmentEventFoot.EventType.TYPE_SHOOT);
                eventTypes.put("TIR_BUT_MANQUE", FragmentEventFoot.EventType.TYPE_SHOOT);

                FragmentEventFoot fr = new FragmentEventFoot();
                // Puts the editor in update mode for this event before it is shown, then closes
                // the panel so the row is not left open behind the editor.
                fr.setUpdate(true, event);
                fr.setEventTypeMatch(eventTypes.get(event.getKeyName()), match);
                mainActivity.loadFragment(fr, "event");
                swipe.close();
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.delete_event);
                alert.setMessage(R.string.delete_event_ask);

                // A null listener lets Cancel just dismiss the dialog without any request.
                alert.setNegativeButton(R.string.cancel, null);
                alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deleting uses bearer authorisation, while shareEvent uses basic.
                        final APIServices api = MyAPI.init(context, Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                        Call<ResponseBody> dataCall = api.deleteEvent(event.getIDEvent());

                        dataCall.enqueue(new APICallback<ResponseBody>(context, null) {
                            @Override
                            public void onSuccess(ResponseBody data) {
                                // Removes the deleted event's row once the server has confirmed
                                // the delete; the holder may show another row by then.
                                mDataSet.remove(event);
                                notifyDataSetChanged();

								// Deleting a scored shot (TIR_BUT_MARQUE) also lowers the scoring
								// side's tab score by one before the reload. For example, 3-2 with
								// a team 1 event sends 2-2, and any other team id lowers team 2's
								// score.
								if (event.getKeyName().equals("TIR_BUT_MARQUE")) {
									APIServices api = MyAPI.init(context, Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
									Call<ResponseBody> dataCall;
									if (event.getIDTeam() == match.getIDTeam1())
										dataCall = api.updateScoreTab(match.getIDMatch(), match.getTab_score_team_1() - 1, match.getTab_score_team_2());
									else
										dataCall = api.updateScoreTab(match.getIDMatch(), match.getTab_score_team_1(), match.getTab_score_team_2() - 1);

									// Success and failure both reload the match screen, so the
									// user returns to it even if the score update fails.
									dataCall.enqueue(new APICallback<ResponseBody>(context, null) {
										@Override
										public void onSuccess(ResponseBody data) {
											// The reload opens the rugby or foot match fragment at
											// position 1, depending on the user's sport; for any
											// other sport id no fragment is loaded.
											if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
												MatchFragmentRugby matchFragmentRugby = new MatchFragmentRugby();
												matchFragmentRugby.setMatch(match);
												matchFragmentRugby.setCurrentPosition(1);
												((MainActivity)context).loadFragment(matchFragmentRugby, "match");
											} else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
												MatchFragmentFoot matchFragmentFoot = new MatchFragmentFoot();
												matchFragmentFoot.setMatch(match);
												matchFragmentFoot.setCurrentPosition(1);
												((MainActivity) context).loadFragment(matchFragmentFoot, "match");
											}
										}

										@Override
										public void onFail(boolean fromServer) {
											if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
												MatchFragmentRugby matchFragmentRugby = new MatchFragmentRugby();
												matchFragmentRugby.setMatch(match);
												matchFragmentRugby.setCurrentPosition(1);
												((MainActivity)context).loadFragment(matchFragmentRugby, "match");
											} else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
												MatchFragmentFoot matchFragmentFoot = new MatchFragmentFoot();
												matchFragmentFoot.setMatch(match);
												matchFragmentFoot.setCurrentPosition(1);
												((MainActivity) context).loadFragment(matchFragmentFoot, "match");
											}
										}
									});
								}
                                else if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
									MatchFragmentRugby matchFragmentRugby = new MatchFragmentRugby();
									matchFragmentRugby.setMatch(match);
									matchFragmentRugby.setCurrentPosition(1);
									((MainActivity)context).loadFragment(matchFragmentRugby, "match");
								} else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
									MatchFragmentFoot matchFragmentFoot = new MatchFragmentFoot();
									matchFragmentFoot.setMatch(match);
									matchFragmentFoot.setCurrentPosition(1);
									((MainActivity) context).loadFragment(matchFragmentFoot, "match");
								}
                            }
                        });
                    }
                });
                alert.create().show();
            }
        });

        // The first share prompt needs the match's share flag set to 1, exactly one event in the
        // match's own event array (not in the adapter list) and no entry in "shared_match". It can
        // appear on every bind until the user answers.
        if (match.getShare() == 1 && match.getEvents().length == 1 && !isShared(match.getIDMatch())) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Partagez le match");
            alert.setMessage("Voulez-vous partager ce match ?");

            alert.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The screenshot is taken of the pictogram frame of the row being bound.
                    shareEvent(holder.cadrePicto, event);
                }
            });

            alert.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining records the match as shared, so this prompt is not offered again.
                    setShared(match.getIDMatch());
                }
            });

            alert.show();
        }
        // The second prompt appears only for event type id 214, after the first share was recorded
        // and while the match is not yet in "shared_match_mi_temps".
        if (match.getShare() == 1 && event.getEvent_type_id() == 214 && isShared(match.getIDMatch()) && !isSharedMiTemps(match.getIDMatch())) {
            android.app.AlertDialog.Builder alertMiTemps = new android.app.AlertDialog.Builder(context);
            alertMiTemps.setTitle(R.string.title_share_mi_temps);
            alertMiTemps.setMessage(R.string.content_share_mi_temps);

            // The share action sits on the negative button and the refusal on the positive one, so
            // "share" uploads and "no" records the match.
            alertMiTemps.setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareEvent(holder.cadrePicto, event);
                }
            });
            alertMiTemps.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSharedMiTemps(match.getIDMatch());
                }
            });

            alertMiTemps.create().show();
        }

    }

    /**
     * Uploads a screenshot of the given view for the event, then marks the match as shared and
     * opens the share sheet with a link. It is reached only from the two share prompts.
     */
    private void shareEvent(View v, final Event event) {
        final APIServices api = MyAPI.init(context, Integer.class, "basic", mainActivity.getCurrentUser().getSport_id());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap screenEvent = ScreenshotHelper.getScreenShot(v);
        // The JPEG is compressed at quality 100 into memory; the bytes become the multipart form
        // field "splashscreen".
        screenEvent.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg", RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));

        Call<ResponseBody> call = api.shareEvent(
                mainActivity.getCurrentUser().getClub_id(),
                event.getIDEvent(),
                imagePart
        );
        call.enqueue(new APICallback<ResponseBody>(context, null) {
            @Override
            public void onSuccess(ResponseBody data) {
                String urlShare = new AssetsPropertyReader(context).getProperties("config.properties").getProperty("URLPathShare");
                // Event type 214 records the second prompt as done; any other event records the
                // first one.
                if (event.getEvent_type_id() == 214)
                    setSharedMiTemps(match.getIDMatch());
                else
                    setShared(match.getIDMatch());

                // The link is the configured URLPathShare base followed by the query; for example
                // club 5, sport 1 and event 99 give "<base>/?type=event&club=5&sport=1&id=99".
                String message = urlShare + "/?type=event&club=" + mainActivity.getCurrentUser().getClub_id() +
                        "&sport=" + mainActivity.getCurrentUser().getSport_id() +
                        "&id=" + event.getIDEvent();
                Tools.shareImage(null, context, message, "Partager cet évènnement de match");

            }
        });
    }

    /**
     * True when the stored list, for example "12;42;", holds the match id as a whole entry.
     */
    private boolean isShared(int idMatch) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String sharedMatch = prefs.getString("shared_match", null);
        // Prefixing ";" lets the first entry match too, and the trailing ";" stops partial
        // matches: ";12;42;" does not contain ";2;", so id 2 is not found.
        return sharedMatch != null && (";" + sharedMatch).contains(";" + idMatch + ";");
    }

    /**
     * Checks the same ";"-separated list format as isShared, but under the "shared_match_mi_temps"
     * key.
     */
    private boolean isSharedMiTemps(int idMatch) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String sharedMatch = prefs.getString("shared_match_mi_temps", null);
        return sharedMatch != null && (";" + sharedMatch).contains(";" + idMatch + ";");
    }

    /**
     * Adds "<id>;" to the stored list, for example "12;" becomes "12;42;".
     */
    private void setShared(int idMatch) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // apply() writes in the background; a missing key starts from "", so the first call stores
        // "42;".
        prefs.edit().putString("shared_match", prefs.getString("shared_match", "") + idMatch + ";").apply();
    }

    private void setSharedMiTemps(int idMatch) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Appends to the "shared_match_mi_temps" list in the same "<id>;" format that
        // isSharedMiTemps reads.
        prefs.edit().putString("shared_match_mi_temps", prefs.getString("shared_match_mi_temps", "") + idMatch + ";").apply();
    }


    @Override
    public int getItemCount() {
        // Counts the adapter's own list, which shrinks after a delete; the match's event array
        // keeps its original length.
        return mDataSet.size();
    }
}
