/*
 * Shows a match's events in a RecyclerView, one row per event, placed on the left or right side by
 * team, and lets the user update, delete or share them. Binding fills each row's text, colours,
 * pictogram and optional remote image. It also sets up a swipe that reveals update and delete
 * buttons, with the open row shared across rows in currentOpened. Deleting calls the API, then
 * drops the event from the adapter's own list and reloads the match fragment. Binding can also
 * prompt to share the match, and shared match ids are remembered as ";"-separated lists in
 * SharedPreferences.
 */
package net.renberia.livesportsmanager.adapters.rugby;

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
import net.renberia.livesportsmanager.fragments.rugby.FragmentEventRugby;
import net.renberia.livesportsmanager.fragments.rugby.MatchFragmentRugby;
import net.renberia.livesportsmanager.models.Event;
import net.renberia.livesportsmanager.models.Match;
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

public class EventRecyclerAdapterRugby extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Swipe row currently open, or null. It is shared by the listeners of every bound row, so
     * opening one row can close another.
     */
    private SwipeLayout currentOpened;
    /**
     * A mutable copy of the match's events, so a delete can remove one row. match.getEvents()
     * keeps its original length, and the share prompt below counts that array, not this list.
     */
    private List<Event> mDataSet;
    private Match match;
    private Context context;
    private MainActivity mainActivity;
    /**
     * View types chosen in getItemViewType and used to pick the row layout.
     */
    private static final int LEFT_TYPE = 1;
    private static final int RIGHT_TYPE = 2;

    public EventRecyclerAdapterRugby(Match match, Context context, MainActivity mainActivity) {
        mDataSet = new ArrayList<>(Arrays.asList(match.getEvents()));
        this.match = match;
        this.context = context;
        this.mainActivity = mainActivity;
    }

    @Override
    public int getItemViewType(int position) {
        // Events of team 2 go to the right-hand layout. Every other team id, including 0 for
        // general information, goes to the left.
        return mDataSet.get(position).getIDTeam() == match.getIDTeam2() ? RIGHT_TYPE : LEFT_TYPE;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // The opponents layout is used for right-side rows and the home layout for all others.
        // Both must supply the ids read by ViewHolder and have a SwipeLayout root.
        if (viewType == RIGHT_TYPE)
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_action_oponents, parent, false);
        else
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_action_home, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {

        final ViewHolder holder = (ViewHolder) genericHolder;
        // The event is read at the holder's current adapter position rather than the bind position
        // argument.
        Event event = mDataSet.get(genericHolder.getAdapterPosition());
        final SwipeLayout swipe = (SwipeLayout) holder.view;
        // The swipe, and so the update and delete buttons, is enabled only when the user has the
        // "delete_event" permission, the match status is 2 and the event's info_temps is not 1.
        swipe.setSwipeEnabled(mainActivity.getCurrentUser().getPermissions().contains("delete_event") && match.getIDStatusMatch() == 2 && event.getInfo_temps() != 1);
        swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
        // The overlay holding the update and delete buttons is pulled out from the right edge. A
        // tap on an open row closes it.
        swipe.addDrag(SwipeLayout.DragEdge.Right, holder.overlay);
        swipe.setClickToClose(true);
        swipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the row only when swiping is allowed and it is not already the open
                // one.
                if (currentOpened != swipe && swipe.isSwipeEnabled())
                    swipe.open();
            }
        });
        swipe.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Opening a row closes the one opened before, so at most one row stays open.
                if (currentOpened != null && currentOpened != swipe)
                    currentOpened.close();
                currentOpened = swipe;
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Only the recorded row clears the field, so a late close of an older row does not
                // forget a newer open one.
                if (currentOpened == swipe)
                    currentOpened = null;
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }
        });

        // The title is "name : player" when a player is set and non-empty, otherwise the name
        // alone.
        holder.title.setText(event.getName() + (event.getPlayer() != null && !event.getPlayer().equals("")?" : "+event.getPlayer() : ""));
        holder.comment.setText(event.getComment());

        // The comment's line count is only known after layout, so the row height is set in a
        // runnable posted to the comment view.
        holder.comment.post(new Runnable() {
            @Override
            public void run() {
                int nbLignes = holder.comment.getLineCount();

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.view.getLayoutParams();
                // Height is 73dp plus 17dp per comment line, converted with the screen density.
                // For example, 3 lines give 73 + 51 = 124dp, and 324dp when the event has an
                // image.
                params.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73, context.getResources().getDisplayMetrics()) + nbLignes * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, context.getResources().getDisplayMetrics()));
                if (event.hasImage()) {
                    params.height += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics());
                }
                holder.view.setLayoutParams(params);
            }
        });
        // The counters are turned into strings first, because setText with a bare int would be
        // read as a resource id.
        holder.countLike.setText("" + event.getLikeCounter());
        holder.countDislike.setText("" + event.getNotLikeCounter());
        holder.countApplause.setText("" + event.getApplause());
        holder.countSweetWords.setText("" + event.getSweet_words());
        // Holders are recycled, so the row background is reset to white, and the frame and clock
        // colours and the picto to the layout's, before the per-event ones are applied.
        holder.view.setBackgroundResource(android.R.color.white);
        holder.cadrePicto.setBackgroundResource(R.color.mouseGray);
        holder.chrono.setTextColor(ContextCompat.getColor(context, R.color.grayBlue));
        holder.picto.setImageDrawable(null);
        // Background flag 1 colours the pictogram frame and turns the clock white. The frame is
        // green when the event's team is the one the user manages, and the primary colour
        // otherwise.
        if (event.getBackground_color() == 1 && match.getMyTeamManager() == event.getIDTeam()) {
            holder.cadrePicto.setBackgroundResource(R.color.greenFollowers);
            holder.chrono.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        }

        else if (event.getBackground_color() == 1) {
            holder.cadrePicto.setBackgroundResource(R.color.colorPrimary);
            holder.chrono.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        }
        // Events with info_temps 1 override the colours above, making the whole row and the frame
        // grey.
        if(event.getInfo_temps() == 1) {
            holder.cadrePicto.setBackgroundResource(R.color.mouseGray);
            holder.view.setBackgroundResource(R.color.mouseGray);
            holder.chrono.setTextColor(ContextCompat.getColor(context, R.color.grayBlue));
        }
        // An INFORMATION event with no team gets a white row and the first information pictogram.
        // One with a team keeps its colours and gets the second pictogram.
        if (event.getKeyName().equals("INFORMATION") && event.getIDTeam() == 0) {
            holder.cadrePicto.setBackgroundResource(android.R.color.white);
            holder.view.setBackgroundResource(android.R.color.white);
            holder.chrono.setTextColor(ContextCompat.getColor(context, R.color.grayBlue));
            holder.picto.setImageResource(R.drawable.information_1);
        }

        else if (event.getKeyName().equals("INFORMATION") && event.getIDTeam() != 0) {
           holder.picto.setImageResource(R.drawable.information_2);
        }
        holder.star.setVisibility(event.isHighlighted() ? View.VISIBLE : View.GONE);
        // Pictogram drawable is looked up by name: "<event key>_<sport id>"
        try {
            // The field name is built from the lower-cased key and the sport id, e.g. key "ESSAI"
            // with sport 3 gives "essai_3". When the field exists it replaces any pictogram set
            // above. When it does not, the exception is printed and the earlier pictogram, or
            // none, stays.
            holder.picto.setImageResource(R.drawable.class.getField(event.getKeyName().toLowerCase() + "_" + mainActivity.getCurrentUser().getSport_id()).getInt(null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (event.hasImage()) {
            holder.imageHolder.setVisibility(View.VISIBLE);

            // The "not_found" path (any case) shows the local placeholder without a network load.
            if (event.getPathImage().equalsIgnoreCase("not_found")) {
                holder.image.setImageResource(R.drawable.not_found);
            } else {
                holder.loaderImage.setVisibility(View.VISIBLE);
                // Caching is turned off in memory and on the network, so each bind downloads the
                // image again. The spinner shows until Picasso reports success or error, and a
                // failure shows the placeholder.
                Picasso.with(context)
                        .load(event.getPathImage())
                        .error(R.drawable.not_found)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {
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
        holder.chrono.setText(event.getChrono());

        holder.update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the event's key name to the form type FragmentEventRugby should open.
                // Several keys share a type, and a key missing from the map yields a null type.
                HashMap<String, FragmentEventRugby.EventType> eventTypes = new LinkedHashMap<>();
                eventTypes.put("ESSAI", FragmentEventRugby.EventType.TYPE_TRY);
                eventTypes.put("TRANSFORMATION", FragmentEventRugby.EventType.TYPE_TRANSFO);
                eventTypes.put("DROP", FragmentEventRugby.EventType.TYPE_TRANSFO);
                eventTypes.put("PENALITE", FragmentEventRugby.EventType.TYPE_TRANSFO);
                eventTypes.put("CARTON_JAUNE", FragmentEventRugby.EventType.TYPE_CARD);
                eventTypes.put("CARTON_ROUGE", FragmentEventRugby.EventType.TYPE_CARD);
                eventTypes.put("CARTON_BLANC", FragmentEventRugby.EventType.TYPE_CARD);
                eventTypes.put("INFORMATION", FragmentEventRugby.EventType.TYPE_COMMENT);
                eventTypes.put("CHANGEMENT", FragmentEventRugby.EventType.TYPE_CHANGE);
                eventTypes.put("DEBUT_DE_MATCH", FragmentEventRugby.EventType.TYPE_TIME);
                eventTypes.put("FIN_DE_MATCH", FragmentEventRugby.EventType.TYPE_TIME);
                eventTypes.put("REPRISE", FragmentEventRugby.EventType.TYPE_TIME);
                eventTypes.put("MI_TEMPS", FragmentEventRugby.EventType.TYPE_TIME);
                FragmentEventRugby fr = new FragmentEventRugby();
                // The form is opened in update mode for this event, then the swipe row is closed
                // so it is not left open behind the new fragment.
                fr.setUpdate(true, event);
                fr.setEventTypeMatch(eventTypes.get(event.getKeyName()), match);
                mainActivity.loadFragment(fr, "event");
                swipe.close();
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is confirmed first. The neutral button dismisses the dialog without any
                // call.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Suppression de l'évènement");
                alert.setMessage("Êtes vous sûr de vouloir supprimer cet évènement ?");
                alert.setNeutralButton("Annuler", null);
                alert.setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete request is asynchronous with bearer auth. The local list is
                        // only changed in onSuccess, so a failed call leaves the row in place.
                        APIServices api = MyAPI.init(context, Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                        Call<ResponseBody> dataCall = api.deleteEvent(event.getIDEvent());
                        dataCall.enqueue(new APICallback<ResponseBody>(context, null) {

                            @Override
                            public void onSuccess(ResponseBody data) {

                                // After the server confirms, the deleted event's row is removed
                                // (the holder may show another row by then). The match fragment
                                // is then reloaded at position 1.
                                mDataSet.remove(event);
                                notifyDataSetChanged();
                                MatchFragmentRugby matchFragmentRugby = new MatchFragmentRugby();
                                matchFragmentRugby.setMatch(match);
                                matchFragmentRugby.setCurrentPosition(1);

                                ((MainActivity) context).loadFragment(matchFragmentRugby, "match");

                            }
                        });

                    }
                });

                alert.create().show();
            }
        });

        // The share prompt shows when the match's share flag is 1, the match holds exactly one
        // event and its id is not in the shared list. It is raised from binding, so it comes back
        // on each rebind until an answer is recorded.
        if (match.getShare() == 1 && match.getEvents().length == 1 && !isShared(match.getIDMatch())) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Partagez le match");
            alert.setMessage("Voulez-vous partager ce match ?");
            alert.setPositiveButton("Oui", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // "Yes" uploads a screenshot of this row's pictogram frame. The id is recorded
                    // only once the upload succeeds.
                    shareEvent(holder.cadrePicto, event);
                }
            });

            alert.setNegativeButton("Non", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // "No" records the match as shared so the prompt is not shown again.
                    setShared(match.getIDMatch());
                }
            });
            alert.show();
        }
        // A second prompt applies to events of type 9, once the first share is recorded and before
        // this one is. Here the share action sits on the negative button and "no" on the positive
        // one.
        if (match.getShare() == 1 && event.getEvent_type_id() == 9 && isShared(match.getIDMatch()) && !isSharedMiTemps(match.getIDMatch())) {
            android.app.AlertDialog.Builder alertMiTemps = new android.app.AlertDialog.Builder(context);
            alertMiTemps.setTitle(R.string.title_share_mi_temps);
            alertMiTemps.setMessage(R.string.content_share_mi_temps);
            alertMiTemps.setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    shareEvent(holder.cadrePicto, event);
                }
            });
            alertMiTemps.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setSharedMiTemps(match.getIDMatch());
                }
            });
            alertMiTemps.create().show();
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Captures the given view as a bitmap and compresses it to JPEG at quality 100 in memory. The
     * bytes are sent as multipart part "splashscreen" with the club and event ids, using basic
     * auth. On success it records the match in the type-9 list or the general list, then hands a
     * link to Tools.shareImage. For example, base URL B, club 5, sport 2 and event 77 give
     * "B/?type=event&club=5&sport=2&id=77".
     */
    private void shareEvent(View v, final Event event) {
        APIServices api = MyAPI.init(context, Integer.class, "basic", mainActivity.getCurrentUser().getSport_id());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        Bitmap screenEvent = ScreenshotHelper.getScreenShot(v);
        screenEvent.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg", RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray()));
        Call<ResponseBody> call = api.shareEvent(mainActivity.getCurrentUser().getClub_id(), event.getIDEvent(), imagePart);
        call.enqueue(new APICallback<ResponseBody>(context, null) {
            @Override
            public void onSuccess(ResponseBody data) {
                // The link's base comes from the URLPathShare key of the config.properties asset.
                String urlShare = new AssetsPropertyReader(context).getProperties("config.properties").getProperty("URLPathShare");

                if (event.getEvent_type_id() == 9) {
                    setSharedMiTemps(match.getIDMatch());
                } else {
                    setShared(match.getIDMatch());
                }
                String message = urlShare + "/?type=event&club=" + mainActivity.getCurrentUser().getClub_id() + "&sport=" + mainActivity.getCurrentUser().getSport_id() + "&id=" + event.getIDEvent();
                Tools.shareImage(null, context, message, "Partager cet évènnement de match");

            }
        });
    }

    /**
     * A missing preference means not shared. Otherwise the stored list, for example "12;42;", is
     * tested for the id as a whole entry.
     */
    private boolean isSharedMiTemps(int idMatch) {
        String sharedMatch = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("shared_match_mi_temps", null);
        // The ";" prefix lets the first entry match too. With "12;42;", id 42 matches ";12;42;"
        // but id 2 does not.
        return sharedMatch != null && (";" + sharedMatch).contains(";" + idMatch + ";");
    }

    /**
     * Records the match in the type-9 list, kept apart from the general share list.
     */
    private void setSharedMiTemps(int idMatch) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Adds "<id>;" to the stored list.
        prefs.edit().putString("shared_match_mi_temps", prefs.getString("shared_match_mi_temps", "") + idMatch + ";").apply();
    }

    /**
     * Same whole-entry test as isSharedMiTemps, against the general "shared_match" list.
     */
    private boolean isShared(int idMatch) {
        String sharedMatch = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("shared_match", null);
        return sharedMatch != null && (";" + sharedMatch).contains(";" + idMatch + ";");
    }

    private void setShared(int idMatch) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Appends "<id>;" to the list, starting from "" when none is stored. Duplicates are not
        // checked, and a repeated id does not change the lookup.
        prefs.edit().putString("shared_match", prefs.getString("shared_match", "") + idMatch + ";").apply();
    }

    /**
     * Caches the row's child views once per inflated layout so binding does not search for them
     * again.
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
         * The root view, which binding casts to SwipeLayout and whose height the posted runnable
         * resizes.
         */
        View view;

        ViewHolder(View v) {
            super(v);
            picto = (ImageView) v.findViewById(R.id.imgAction);
            cadrePicto = v.findViewById(R.id.cadrePicto);
            chrono = (TextView) v.findViewById(R.id.timeAction);
            star = v.findViewById(R.id.star);
            title = (TextView) v.findViewById(R.id.titreAction);
            comment = (TextView) v.findViewById(R.id.messageAction);
            imageHolder = (FrameLayout) v.findViewById(R.id.holderImage);
            loaderImage = (ProgressBar) v.findViewById(R.id.loaderImage);
            image = (ImageView) v.findViewById(R.id.image);
            countLike = (TextView) v.findViewById(R.id.txtHappy);
            countDislike = (TextView) v.findViewById(R.id.txtBad);
            countApplause = (TextView) v.findViewById(R.id.txtApplause);
            countSweetWords = (TextView) v.findViewById(R.id.txtSweetWords);
            update = v.findViewById(R.id.btnUpdate);
            delete = v.findViewById(R.id.btnDelete);
            overlay = v.findViewById(R.id.overlay);
            view = v;
        }
    }

}
