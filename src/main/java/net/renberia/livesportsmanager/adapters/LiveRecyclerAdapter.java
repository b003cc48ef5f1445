/*
 * Binds a list of matches to swipeable rows, split by status: status 1 shows a planned row with a
 * slide-out menu to start, edit or delete the match, and every other status shows a live row with
 * scores, followers and a clock. The clock text comes from getTimePassed, which replays the match
 * events to work out the minutes played. Each live row has a Runnable that reposts itself on the
 * shared handler every second until onViewRecycled removes it. Start and delete both send a new
 * status through the REST services; start then opens the sport's match screen, and delete removes
 * the row from the shared list. The current user's sport id picks the fragments and default logos,
 * and the user's permissions hide menu buttons.
 */
package net.renberia.livesportsmanager.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.foot.CreateMatchFragmentFoot;
import net.renberia.livesportsmanager.fragments.foot.MatchFragmentFoot;
import net.renberia.livesportsmanager.fragments.rugby.CreateMatchFragmentRugby;
import net.renberia.livesportsmanager.fragments.rugby.MatchFragmentRugby;
import net.renberia.livesportsmanager.models.Event;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Sport;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.utils.RoundedImageView;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class LiveRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row layout inflated for every holder; it must contain every id the ViewHolder looks up,
     * since binding uses those views without null checks.
     */
    private int resourceId;
    /**
     * Held by reference, not copied, so a successful delete also removes the match from the
     * caller's own list.
     */
    private List<Match> mDataset;
    private Context context;
    /**
     * Supplies the current user's sport id and permissions, read again at every bind and click,
     * and loads the match fragments.
     */
    private MainActivity mainActivity;
    /**
     * The one row whose menu is open, shared by all rows, so opening another row closes this one
     * first.
     */
    private SwipeLayout swipeOpened;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter; every live row's clock shares it.
     */
    private Handler timerHandler = new Handler();

    public LiveRecyclerAdapter(List<Match> mDataset, int resourceId, Context context, MainActivity mainActivity) {
        this.context = context;
        this.resourceId = resourceId;
        this.mDataset = mDataset;
        this.mainActivity = mainActivity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder, int position) {

        // The cast holds because onCreateViewHolder only returns this adapter's ViewHolder.
        final ViewHolder holder = (ViewHolder)generic_holder;

        final Match match = mDataset.get(position);

        holder.teamName1.setText(match.getClubTeam1());
        holder.teamName2.setText(match.getClubTeam2());

        holder.teamCat1.setText(match.getTeam1());
        holder.teamCat2.setText(match.getTeam2());

        // On check quel sport on regarde
        if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
            // Sets the sport's default logo first; a club logo, when one is given, replaces it
            // further down through Picasso.
            holder.logoTeam1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default_rugby));
            holder.logoTeam2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default_rugby));
        } else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
            holder.logoTeam1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default_foot));
            holder.logoTeam2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo_default_foot));
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The full menu is 200 dp in pixels; at a density of 2.0 this is 400 px, which the
        // permission checks below cut to thirds.
        int menuOptionsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);

        // 1 - a venir       2 - en cours

        // Partie à venir
        if (match.getIDStatusMatch() == 1) {

            holder.startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Commencer le match");
                    alert.setMessage("Etes-vous sûr de vouloir commencer ce match ?");
                    alert.setNegativeButton("Annuler", null);
                    alert.setPositiveButton("Commencer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            holder.loader.setVisibility(View.VISIBLE);
                            // startMatch hides this loader again on both success and failure.
                            startMatch(match, holder.loader);
                        }
                    });

                    alert.create().show();
                }
            });

            // A one-element array so the anonymous listeners can change it, since captured locals
            // must be final; it holds this row's open state for the tap toggle.
            final boolean[] opened = {false};

            // A tap toggles the menu, and when opening it closes whichever other row swipeOpened
            // holds.
            holder.swipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (opened[0]) {
                        holder.swipe.close();
                    } else {
                        if (swipeOpened != null && swipeOpened != holder.swipe) {
                            swipeOpened.close();
                        }

                        holder.swipe.open();
                        swipeOpened = holder.swipe;
                    }

                    opened[0] = !opened[0];
                }
            });

            // Ajout du listener pour l'ouverture/la fermeture d'un swipe. L'objectif est de n'ouvrir qu'un match à la fois
            holder.swipe.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {

                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    if (swipeOpened != null && swipeOpened != holder.swipe) {
                        swipeOpened.close();
                    }

                    // Keeps opened[0] in step when the row is dragged open rather than tapped, so
                    // the next tap closes it.
                    opened[0] = true;
                    swipeOpened = holder.swipe;
                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {
                    // Covers closing by a drag or by another row opening, so the next tap opens
                    // the menu again.
                    opened[0] = false;
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });

            // On vérifie si le membre a les droits pour s'occuper du match
            if (!mainActivity.getCurrentUser().getPermissions().contains("delete_match")) {
                ViewGroup.LayoutParams params = holder.menuOptions.getLayoutParams();
                // Without delete_match the menu keeps two of its three slots: 400 * 2 / 3 = 266 px
                // in integer arithmetic.
                params.width = menuOptionsWidth * 2 / 3;
                holder.menuOptions.setLayoutParams(params);

                holder.deleteBtn.setVisibility(View.GONE);
            }

            // Only users with update_live get the edit and delete listeners; the delete button may
            // already be hidden by the check above.
            if (mainActivity.getCurrentUser().getPermissions().contains("update_live")){

                // On ajoute un listener sur le bouton modifier
                holder.updateBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Quel sport ??
                        if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
                            // Rugby and foot each get their own creation fragment, given the
                            // existing match and loaded under the same tag; for any other sport id
                            // the tap does nothing.
                            CreateMatchFragmentRugby f = new CreateMatchFragmentRugby();
                            f.setMatch(match);
                            mainActivity.loadFragment(f, "addMatch");
                        } else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
                            CreateMatchFragmentFoot f = new CreateMatchFragmentFoot();
                            f.setMatch(match);
                            mainActivity.loadFragment(f, "addMatch");
                        }
                    }
                });

                // On ajoute un listener sur le bouton supprimer
                holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // On instancie l'objet communication
                                APIServices services = MyAPI.init(context, Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                                // On passe le statut du match à 4
                                Call<ResponseBody> call = services.setMatchStatus(match.getIDMatch(), 4);

                                // Only a successful answer removes the row; on any other outcome
                                // the list stays as it is.
                                call.enqueue(new APICallback<ResponseBody>(context, null) {

                                    @Override
                                    public void onSuccess(ResponseBody data) {
                                        // On supprime le match de la liste des matchs
                                        // Found by the match itself: by the answer, the row may
                                        // show another match or none.
                                        int pos = mDataset.indexOf(match);
                                        mDataset.remove(pos);
                                        notifyItemRemoved(pos);
                                        // Rebinds the rows from pos onward so that rows after the
                                        // removed one bind with their new positions.
                                        notifyItemRangeChanged(pos, mDataset.size());
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    }
                });
            } else {
                // Without update_live both edit and delete are hidden, leaving only start.
                holder.updateBtn.setVisibility(View.GONE);

                ViewGroup.LayoutParams params = holder.menuOptions.getLayoutParams();
                // This overrides any two-thirds width set above: 400 / 3 = 133 px, a single slot.
                params.width = menuOptionsWidth / 3;
                holder.menuOptions.setLayoutParams(params);

                holder.deleteBtn.setVisibility(View.GONE);
            }


            // Rows are reused between statuses, so each bind sets both blocks and the swipe flag;
            // the live branch sets them the other way round.
            holder.planned.setVisibility(View.VISIBLE);
            holder.live.setVisibility(View.GONE);
            holder.swipe.setSwipeEnabled(true);

            // On formate l'affichage de la date :
            SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
            SimpleDateFormat formatHeure = new SimpleDateFormat("HH:mm", Locale.FRENCH);

            // Date du match convertie de UTC vers le fuseau local
            Date dateMatch = null;
            try {
                // The stored match date is UTC and is shown in the device's zone. On
                // ParseException, dateMatch stays null.
                dateMatch = Tools.convertDate(match.getDate(), TimeZone.getTimeZone("UTC").getID(), TimeZone.getDefault().getID());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Both strings come from the converted date, the day as dd/MM/yyyy and the time as
            // HH:mm, and they fill the two slots of when_match in that order.
            String jour = formatDate.format(dateMatch);
            String heure = formatHeure.format(dateMatch);
            holder.timer.setText(context.getString(R.string.when_match, jour, heure));

        // Partie en direct
        } else {
            // Live rows open the sport's match screen on a tap instead of sliding out a menu.
            holder.swipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Quel sport ??
                    if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
                        MatchFragmentRugby matchFrag = new MatchFragmentRugby();
                        matchFrag.setMatch(match);
                        mainActivity.loadFragment(matchFrag, "liveMatch");
                    } else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
                        MatchFragmentFoot matchFrag = new MatchFragmentFoot();
                        matchFrag.setMatch(match);
                        mainActivity.loadFragment(matchFrag, "liveMatch");
                    }
                }
            });

            // On désactive le Swipe
            holder.swipe.setSwipeEnabled(false);

            holder.live.setVisibility(View.VISIBLE);
            holder.planned.setVisibility(View.GONE);

            // Scores are shown as plain numbers; the follower count is the single format argument
            // of match_followers_label.
            holder.score1.setText(String.valueOf(match.getScoreTeam1()));
            holder.score2.setText(String.valueOf(match.getScoreTeam2()));
            holder.followers.setText(context.getResources().getString(R.string.match_followers_label, match.getFollowers()));

            // On affiche le temps qui s'écoule
            holder.timer.setText(getTimePassed(match));

            // Mise à jour du timer chaque seconde, jusqu'au recyclage de la ligne
            holder.timerRunnable = new Runnable() {

                @Override
                public void run() {
                    // Each run works the time out again from the events rather than counting
                    // ticks, so a late tick still shows the right time.
                    holder.timer.setText(getTimePassed(match));
                    // Reposting itself keeps the clock going until onViewRecycled removes this
                    // runnable.
                    timerHandler.postDelayed(this, 1000);
                }
            };

            // The first tick comes one second after binding, because the text was already set just
            // above.
            timerHandler.postDelayed(holder.timerRunnable, 1000);
        }

        // Image team 1
        if (match.getLogoClubTeam1() != null && !match.getLogoClubTeam1().equalsIgnoreCase("")) {
            // Only a non-empty URL is loaded; if loading fails, Picasso shows the rugby logo for
            // rugby users and the foot logo for every other sport.
            Picasso
                    .with(context)
                    .load(match.getLogoClubTeam1())
                    .error(mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY ? R.drawable.logo_default_rugby : R.drawable.logo_default_foot)
                    .into(holder.logoTeam1);
        }

        // Image team 2
        if (match.getLogoClubTeam2() != null && !match.getLogoClubTeam2().equalsIgnoreCase("")) {
            Picasso
                    .with(context)
                    .load(match.getLogoClubTeam2())
                    .error(mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY ? R.drawable.logo_default_rugby : R.drawable.logo_default_foot)
                    .into(holder.logoTeam2);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The row's clock stops before the row shows another match.
        timerHandler.removeCallbacks(((ViewHolder) holder).timerRunnable);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Looks up the row's views once per inflated row so that binding reuses them; only live binds
     * set timerRunnable, and onViewRecycled removes it.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView teamName1;
        public TextView teamName2;
        TextView teamCat1;
        TextView teamCat2;
        TextView score1;
        TextView score2;
        public RoundedImageView logoTeam1;
        public RoundedImageView logoTeam2;
        public TextView timer;
        public TextView followers;
        LinearLayout planned;
        public LinearLayout live;
        SwipeLayout swipe;
        View deleteBtn;
        View updateBtn;
        View startBtn;
        View loader;
        View menuOptions;
        Runnable timerRunnable;

        ViewHolder(View row) {
            super(row);

            logoTeam1 = (RoundedImageView) row.findViewById(R.id.logoTeam1);
            logoTeam2 = (RoundedImageView) row.findViewById(R.id.logoTeam2);
            teamCat1 = (TextView) row.findViewById(R.id.teamCat1);
            teamCat2 = (TextView) row.findViewById(R.id.teamCat2);
            teamName1 = (TextView) row.findViewById(R.id.teamName1);
            teamName2 = (TextView) row.findViewById(R.id.teamName2);
            score1 = (TextView) row.findViewById(R.id.scoreTeam1);
            score2 = (TextView) row.findViewById(R.id.scoreTeam2);
            timer = (TextView) row.findViewById(R.id.timer);
            followers = (TextView) row.findViewById(R.id.followers);
            planned = (LinearLayout) row.findViewById(R.id.plannedBlock);
            live = (LinearLayout) row.findViewById(R.id.liveBlock);
            swipe = (SwipeLayout) row.findViewById(R.id.swipe);
            deleteBtn = row.findViewById(R.id.deleteMatch);
            updateBtn = row.findViewById(R.id.updateMatch);
            startBtn = row.findViewById(R.id.startLive);
            loader = row.findViewById(R.id.loader);
            menuOptions = row.findViewById(R.id.menuOptions);
        }
    }

    // -------------------- MEDIA TIMER --------------------

    private String getTimePassed(Match match) {

        // Time of match start
        long debut = 0;
        // Milliseconds of play done before the current period began, added to the time elapsed
        // since that period's start.
        long timeAfter2ndHTfirstPart = 0;
        // Length of one extra-time half, in minutes.
        int dureeProlong = 15;
        long now = 0;

        //Date d'aujourd'hui
        try {
            // Gets the same zone shift as the event dates below, so now - debut is still the real
            // time elapsed.
            now = Tools.convertDate(new Date(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID()).getTime();
        } catch (ParseException e2) {
            e2.printStackTrace();
        }

        // Integer halving: a 90-minute match gives 45, and an odd 75 gives 37.
        int miTemps = match.getDuration() / 2;

        boolean matchEnded = false;
        boolean prolongations = false;
        boolean prolongationHT = false;
        boolean regularTimeEnded = false;
        boolean mtProlongations = false;
        boolean secondePartie = false;
        boolean miTempsOk = false;

        // On récupère le temps entre le début du match et l'instant T (temps de jeu)
        for(int j = match.getEvents().length-1 ; j >= 0 ; j--) {
            // Walks the array from the last element to the first, so events nearer index 0 are
            // handled later and win whenever they set debut or the offset.
            Event e = match.getEvents()[j];

            // Conversion de la date de l'événement du fuseau local vers UTC
            try {
                // getDate parses the stored time anew at each call, so this write is lost: the event
                // keeps its UTC time read in the device zone, the same shift as now above.
                e.getDate().setTime(Tools.convertDate(e.getDate(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID()).getTime());
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // Début du match
            if (e.getKeyName().equals("DEBUT_DE_MATCH")) {
                debut = e.getDate().getTime();

                // mi-temps
            } else if (e.getKeyName().equals("MI_TEMPS") && !prolongations) {
                // Only a half-time reached before extra time begins counts as the regular one;
                // later ones go to the extra-time branch.
                miTempsOk = true;

                // Seconde mi-temps
            } else if (miTempsOk && e.getKeyName().equals("REPRISE") && !prolongations) {
                secondePartie = true;

                // On soustrait le temps de la première mi-temps via timeAfter2ndHTfirstPart
                debut = e.getDate().getTime();
                // For a 90-minute match, 45 * 60 * 1000 = 2,700,000 ms, so ten minutes after the
                // restart reads 55 minutes.
                timeAfter2ndHTfirstPart = miTemps * 60 * 1000;

                // début prolongations
            } else if (e.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                prolongations = true;

                // On soustrait le temps du match via timeAfter2ndHTfirstPart
                debut = e.getDate().getTime();
                // Extra time counts on from the full duration, e.g. 90 * 60000 = 5,400,000 ms.
                timeAfter2ndHTfirstPart = match.getDuration() * 60 * 1000;

                // fin temps règlementaie
            } else if (e.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE")) {
                regularTimeEnded = true;

                // mi temps prolongations
            } else if (prolongations && e.getKeyName().equals("MI_TEMPS") && !mtProlongations) {
                // Reached only once the walk has already met DEBUT_DES_PROLONGATIONS, since the
                // earlier MI_TEMPS branch takes every half-time before that.
                prolongationHT = true;

                // seconde mit-temps prolongations
            } else if (prolongations && e.getKeyName().equals("REPRISE") && miTempsOk && !mtProlongations) {
                mtProlongations = true;

                // On soustrait le temps du match via timeAfter2ndHTfirstPart
                debut = e.getDate().getTime();
                // (90 + 15) * 60000 = 6,300,000 ms, so the second extra-time half counts from 105
                // minutes.
                timeAfter2ndHTfirstPart = (match.getDuration() + dureeProlong) * 60 * 1000;

                // Fin du match
            } else if (e.getKeyName().equals("FIN_DE_MATCH") || e.getKeyName().equals("FIN_DES_PROLONGATIONS")) {
                matchEnded = true;
            }
        }

        // On récupère le temps écoulé depuis le début de la mi temps en cours
        long duree = now - debut;
        duree = duree + timeAfter2ndHTfirstPart; // correction du temps de la première période

        // Formats the elapsed milliseconds as a time of day in UTC so no zone offset is added:
        // 3,330,000 ms gives 00:55:30, and past 24 hours the hour field wraps around.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = df.format(duree);

        // en cas de mi temps, on retourne directement la durée de la première mi-temps
        if (miTempsOk && !prolongations && !secondePartie) {
            time = miTemps + ":00";

            // en cas de fin de match sans prolongations, on retourne directement la durée du match
        } else if (matchEnded && !prolongations) {
            // A finished match without extra time shows the full duration, e.g. 90:00.
            time = match.getDuration() + ":00";

            // en cas de mi-temps / prolongations
        } else if (prolongations && !mtProlongations && prolongationHT) {
            // During the extra-time break: 90 + 15 gives 105:00.
            time = (match.getDuration() + dureeProlong) + ":00";

            // fin du temps réglementaire / début prolongations
        } else if (regularTimeEnded && !prolongations) {
            time = match.getDuration() + ":00";

            // fin de match avec prolongations
        } else if (prolongations && matchEnded) {
            // Two extra-time halves of 15 minutes: 90 + 30 gives 120:00.
            time = (match.getDuration() + 30) + ":00";

            // Le match est en direct
        } else {
            // Hours fold into minutes, so 01:10:05 becomes 70:05; only the seconds get a leading
            // zero, so 00:05:07 becomes 5:07.
            String[] tokens = time.split(":");

            String hour = tokens[0];
            String min = tokens[1];
            String sec = tokens[2];

            int hours = Integer.parseInt(hour);
            int minutes = Integer.parseInt(min);
            int seconds = Integer.parseInt(sec);

            time = ((hours * 60) + minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds);
        }

        return time;
    }

    // -------------------- MATCHS --------------------

    /**
     * Appel WS pour démarrer le match
     */
    private void startMatch(final Match m, final View loader){
        // Sends status 2, which the bind's status note calls in progress; delete uses the same
        // setMatchStatus call with 4.
        APIServices apiServices = MyAPI.init(context, Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
        Call<ResponseBody> dataCall = apiServices.setMatchStatus(m.getIDMatch(), 2);

        dataCall.enqueue(new APICallback<ResponseBody>(context, null) {
            @Override
            public void onSuccess(ResponseBody data) {
                // With a null body no screen opens, but the loader is still hidden.
                if (data != null) {
                    // Quel sport ??
                    int idSport = mainActivity.getCurrentUser().getSport_id();
                    if (idSport == Sport.RUGBY) {
                        MatchFragmentRugby matchFragmentRugby = new MatchFragmentRugby();
                        matchFragmentRugby.setMatch(m);
                        mainActivity.loadFragment(matchFragmentRugby, "match");
                    } else if (idSport == Sport.FOOT) {
                        MatchFragmentFoot matchFragmentFoot = new MatchFragmentFoot();
                        matchFragmentFoot.setMatch(m);
                        mainActivity.loadFragment(matchFragmentFoot, "match");
                    }
                }
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                // The match was not started: the list stays, with the error dialog.
                loader.setVisibility(View.GONE);
                // The loader is hidden before the base failure handling runs.
                super.onFail(fromServer);
            }
        });
    }

    /**
     * Alerte suppression d'un match
     * @param yes Listener sur bouton YES
     * @param no Listener sur bouton NO
     * @return DialogBox
     */
    private AlertDialog deleteDialog(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no){
        // Returns the dialog without showing it, so the caller must call show; the yes listener
        // goes on the delete button and the no listener on cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.title_delete_match);
        builder.setMessage(R.string.content_delete_match);

        builder.setPositiveButton(R.string.delete, yes);
        builder.setNegativeButton(R.string.cancel, no);

        return builder.create();
    }
}
