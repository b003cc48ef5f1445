/*
 * Shows one football match live: the fragment loads the match by id through the API, fills a score
 * header and a two-page pager, and runs a clock and progress cursor that tick once per second.
 * refresh() swaps in the server copy of the match and rebuilds the pager. setTimeline() calls
 * getTimePassed(), which walks the match events, resets and recomputes the phase flags and returns
 * the elapsed seconds. setTimeline then uses those flags to show either a frozen clock or a
 * running one. setMatch must be called before the view is created, and the fragment must be
 * attached to MainActivity, because refresh reads both.
 */
package net.renberia.livesportsmanager.fragments.foot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.PagerNotificationsAdapter;
import net.renberia.livesportsmanager.models.Event;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.Tools;

import retrofit2.Call;

public class MatchFragmentFoot extends Fragment{
    private View view;
    private Match match;
    private ViewPager viewPager;
    private Button tab1;
    private Button tab2;
    /**
     * Index of the selected pager page (0 or 1); it is reapplied after refresh builds a new
     * adapter, so the user stays on the same tab.
     */
    private int currentPosition = 0;
    /**
     * Screen width in pixels, used as the full length of the timeline when placing the cursor.
     */
    private int widthScreen;
    /**
     * Phase flags for the match clock. getTimePassed clears them all on each call and sets them
     * again from the events, so they only hold valid values right after that call.
     */
    private boolean half = false, repriseHalf = false;
    private boolean prolongation = false, repriseProl = false;
    private boolean fin = false, finTempsRel = false;
    private boolean halfProlog = false;
    private MainActivity mainActivity;
    private DisplayMetrics metrics;
    /**
     * The handler and runnable form a one-second repeating tick; onDestroyView removes the
     * runnable from the handler.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.live_layout_foot, null);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tab1 = (Button)view.findViewById(R.id.tab1);
        tab2 = (Button)view.findViewById(R.id.tab2);
        // The context is cast to Activity to read the display size, so the fragment must be hosted
        // by an Activity.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthScreen = size.x;
        metrics = getContext().getResources().getDisplayMetrics();
        // Starts the first load right away. The loader stays visible until the API call succeeds
        // or fails.
        refresh();

        /**
         * listen for whenever page is changed or scrolled.
         */
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Repaints the tabs the same way the tab click listeners do, so a swipe and a tap
                // leave the same look; the selected tab gets a white background and dark text.
                if (position == 0) {
                    tab1.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    tab2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));

                    tab1.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                    tab2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    currentPosition = 0;
                } else {
                    tab2.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    tab1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));

                    tab2.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                    tab1.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    currentPosition = 1;
                }
                // Page changes only happen once refresh has set an adapter, so the adapter is not
                // null here.
                viewPager.getAdapter().notifyDataSetChanged();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        /**
         * Timer to refresh timeline
         */
        timerHandler = new Handler();
        // Each tick recomputes the elapsed time from the event dates rather than adding a second,
        // so the clock corrects itself after a delay or a refresh.
        timerRunnable = new Runnable() {

            @Override
            public void run() {
                setTimeline();

                // Reposts itself so the tick continues until the callbacks are removed.
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.postDelayed(timerRunnable, 1000);
        /**
         * When the user clicks on the first tab
         */
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                tab2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));

                tab1.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                tab2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                // The page change also fires onPageSelected, which repeats these colours and
                // stores the position.
                viewPager.setCurrentItem(0, true);
                // The pager has no adapter until the match has loaded.
                if (viewPager.getAdapter() != null)
                    viewPager.getAdapter().notifyDataSetChanged();

            }
        });
        /**
         * When the user clicks on the second tab
         */
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab2.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                tab1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));

                tab2.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                tab1.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                viewPager.setCurrentItem(1, true);
                if (viewPager.getAdapter() != null)
                    viewPager.getAdapter().notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * Reloads the match from the API and updates the header and pager
     */
    public void refresh(){
        // The loader is shown on every call and hidden in both onSuccess and onFail.
        final LinearLayout loader = (LinearLayout) view.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        // Without a context, for example after detach, nothing is requested and the loader stays
        // visible.
        if(getContext() != null) {
            // mainActivity is only set in onAttach when the host is a MainActivity; the current
            // user's sport id is passed to the API setup.
            APIServices apiServices = MyAPI.init(getActivity(), Match.class, "basic", mainActivity.getCurrentUser().getSport_id());
            if (apiServices != null) {
                // match must already hold at least the id, given through setMatch, because the
                // request is built from it.
                Call<MyResponse<Match>> dataCall = apiServices.getMatch(match.getIDMatch());

                dataCall.enqueue(new APICallback<MyResponse<Match>>(getContext(), null) {

                    @Override
                    public void onSuccess(MyResponse<Match> data) {
                        // A null response keeps the previous match object, and the header is
                        // redrawn from that.
                        if(data != null)
                            match = data.getData();
                        //verify if tab exist and show score if yes
                        boolean tab = false;
                        // A penalty shoot-out start event makes the shoot-out score visible and
                        // hides the extra-time label. Scores are wrapped as "(3" and "4)" to read
                        // "(3 4)" beside the main score.
                        for (Event event : match.getEvents()) {
                            if (event.getKeyName().equals("DEBUT_DES_TIRS_AU_BUT")) {
                                tab = true;
                                break;
                            }
                        }
                        if (tab) {
                            view.findViewById(R.id.tabTab).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.label_prolongation).setVisibility(View.GONE);
                            ((TextView) view.findViewById(R.id.tab_score_1)).setText("(" + match.getTab_score_team_1());
                            ((TextView) view.findViewById(R.id.tab_score_2)).setText(match.getTab_score_team_2() + ")");
                        }
                        boolean tir_au_buts = false;
                        if(match.getEvents() != null && match.getEvents().length > 0) {
                            for (Event event : match.getEvents()) {
                                if (event.getKeyName().equals("DEBUT_DES_TIRS_AU_BUT")) {
                                    tir_au_buts = true;
                                    break;
                                }
                            }
                        }
                        // Extra time is recognised by its start event alone; the label is shown
                        // only when no shoot-out has begun.
                        boolean extraTimeStarted = false;
                        if(match.getEvents() != null && match.getEvents().length > 0) {
                            for (Event event : match.getEvents()) {
                                if (event.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                                    extraTimeStarted = true;
                                    break;
                                }
                            }
                        }
                        try {
                            //match with extra time
                            if (extraTimeStarted && !tir_au_buts) {
                                view.findViewById(R.id.label_prolongation).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.label_prolongation).setVisibility(View.GONE);
                            }
                            //init the "pager" adapter
                            viewPager.setAdapter(new PagerNotificationsAdapter(getFragmentManager(), getContext(), match));
                            // A new adapter resets the pager to page 0, so the saved position is
                            // restored here.
                            viewPager.setCurrentItem(currentPosition);

                            ((TextView) view.findViewById(R.id.scoreTeam1)).setText(String.valueOf(match.getScoreTeam1()));
                            ((TextView) view.findViewById(R.id.scoreTeam2)).setText(String.valueOf(match.getScoreTeam2()));
                            ((TextView) view.findViewById(R.id.teamName1)).setText(match.getClubTeam1());
                            ((TextView) view.findViewById(R.id.teamName2)).setText(match.getClubTeam2());
                            // The type string holds up to two parts split by "|". For example,
                            // "Coupe|Journée 3" gives "Coupe - Journée 3", "|Journée 3" gives
                            // "Journée 3", and "Coupe|" gives just "Coupe", because split drops
                            // trailing empty parts.
                            String[] typeMatchDay = match.getTypeOfMatch().split("\\|");
                            String typeOfMatch = "";
                            if (typeMatchDay.length > 0 && typeMatchDay[0].length() > 0)
                                typeOfMatch += typeMatchDay[0];
                            if (typeMatchDay.length > 1) {
                                if (typeOfMatch.length() > 0)
                                    typeOfMatch += " - ";
                                typeOfMatch += typeMatchDay[1];
                            }
                            ((TextView) view.findViewById(R.id.meeting)).setText(typeOfMatch);
                            ((TextView) view.findViewById(R.id.followers)).setText(getContext().getResources().getString(R.string.match_followers_label, match.getFollowers()));
                            ImageView logoTeam1 = (ImageView) view.findViewById(R.id.logoTeam1);
                            ImageView logoTeam2 = (ImageView) view.findViewById(R.id.logoTeam2);
                            // Logos are loaded only for non-empty URLs, so an empty value leaves
                            // the layout's default image in place.
                            if (match.getLogoClubTeam1() != null && !match.getLogoClubTeam1().equals("")) {
                                Picasso.with(getContext()).load(match.getLogoClubTeam1()).into(logoTeam1);
                            }
                            if (match.getLogoClubTeam2() != null && !match.getLogoClubTeam2().equals("")) {
                                Picasso.with(getContext()).load(match.getLogoClubTeam2()).into(logoTeam2);
                            }
                            // Draws the clock at once instead of waiting up to one second for the
                            // next tick.
                            setTimeline();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        loader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFail(boolean fromServer) {
                        // Hides the loader before handing the failure to the base callback.
                        loader.setVisibility(View.GONE);
                        super.onFail(fromServer);
                    }
                });

            }
        }
    }

    /**
     * Redraws the timer text, the progress bar and the cursor position from the match events.
     */
    private void setTimeline(){
        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
        // Must run before the flag checks below, since getTimePassed sets the flags. For example,
        // 3725 s gives 3,725,000 ms, which is formatted in UTC as "01:02:05".
        long elapsedMillis = getTimePassed() * 1000;
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String datetime = df.format(elapsedMillis);
        //half == true when one half is disputed
        //repriseHalf == true when the time of half is disputed
        int miTemps = match.getDuration() / 2;
        // Each extra-time half is taken as 15 minutes. At a 90-minute duration, the extra-time
        // break shows 105:00 and the end after extra time shows 120:00.
        int dureeProlong = 15;
        // The first matching branch freezes the clock at a phase boundary: at half time it shows
        // the half duration (45:00 for 90 minutes); after the end of the match or of normal time
        // it shows the full duration.
        if(half && !prolongation && !repriseHalf ) {
            ((TextView)view.findViewById(R.id.timer)).setText(miTemps + ":00" );

        }else if(fin && !prolongation) {
            ((TextView)view.findViewById(R.id.timer)).setText(match.getDuration() + ":00");
        }else if(prolongation && !repriseProl && halfProlog){
            ((TextView)view.findViewById(R.id.timer)).setText(( match.getDuration() + dureeProlong) + ":00");
        }else if(finTempsRel && !prolongation){
            ((TextView)view.findViewById(R.id.timer)).setText(match.getDuration() + ":00");
        }else if(prolongation && fin){
            ((TextView)view.findViewById(R.id.timer)).setText((match.getDuration()+30)  + ":00");
        } else {
            // The running clock turns "HH:mm:ss" into total minutes and zero-padded seconds, so
            // "01:02:05" becomes "62:05".
            StringTokenizer st = new StringTokenizer(datetime, ":");

            int hours = Integer.parseInt(st.nextToken());
            int minutes = Integer.parseInt(st.nextToken());
            int sec = Integer.parseInt(st.nextToken());

            ((TextView)view.findViewById(R.id.timer)).setText((hours*60+minutes)+":"+(sec<10 ? "0"+sec : sec));
        }
        int progress;
        // In normal time, progress is the share of the full duration. For example, 2700 s of a
        // 90-minute match gives 2700 / 5400 * 100 = 50.
        if(!prolongation){
            progress = (int)(getTimePassed() / (match.getDuration() * 60.) * 100);

        }else{
            // In extra time, progress restarts from zero over 30 minutes counted past the normal
            // duration. For example, 6300 s at 90 minutes gives (6300 - 5400) / 1800 * 100 = 50.
            progress =(int) ((getTimePassed() - (match.getDuration() * 60)) / (60 * 30.) * 100);
        }
        ((ProgressBar)view.findViewById(R.id.timeline)).setProgress(progress);
        View cursor = view.findViewById(R.id.timeCursor);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cursor.getLayoutParams();
        // The cursor is shifted left by 4 dp converted to pixels, 8 px at density 2, so that its
        // centre sits on the progress point.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        // For example, a width of 1080 at progress 50 with px 8 gives 540 - 8 = 532. The next
        // check keeps the cursor from running past the right edge.
        int cursorMargin = (int)(widthScreen*(progress/100.)-px);
        if(cursorMargin > widthScreen - px)
            cursorMargin = widthScreen-px;
        // Phase overrides: after the end the bar is pinned to 100 and the cursor to the right
        // edge; during either break both are pinned to the middle (50).
        if(fin || (finTempsRel && !prolongation)) {
            cursorMargin = widthScreen - px;
            ((ProgressBar) view.findViewById(R.id.timeline)).setProgress(100);

        }else if((half && !repriseHalf) || (halfProlog && !repriseProl)) {
            cursorMargin = (widthScreen / 2) - px;
            ((ProgressBar) view.findViewById(R.id.timeline)).setProgress(50);

        }else if(repriseProl){
            ((ProgressBar)view.findViewById(R.id.timeline)).setProgress(progress);
        }
        // The cursor moves by its left margin, so its parent must be a LinearLayout, as the cast
        // above requires.
        params.leftMargin = cursorMargin;
        cursor.setLayoutParams(params);

    }

    /**
     * Returns the seconds elapsed on the match clock: the time since the last restart event found,
     * plus the minutes played before that restart.
     */
    private long getTimePassed(){
        // All flags are cleared first, so each tick reflects only the current events and never
        // keeps a phase from an earlier call.
        halfProlog = false;
        finTempsRel = false;
        fin = false;
        repriseProl = false;
        prolongation = false;
        repriseHalf= false;
        half = false;

        int miTemps = match.getDuration() / 2;
        int dureeProlong = 15;
        // If no start event sets debut, it stays 0 and the result counts from the epoch.
        long now = System.currentTimeMillis();
        long debut = 0;
        long addTime = 0;
        Event event;
        // The array is walked from its last element to its first. A restart only counts once a
        // break flag was set by an element with a higher index, and later matches in the walk
        // overwrite debut and addTime.
        for(int i = match.getEvents().length-1; i>=0; i--){
            event = match.getEvents()[i];
            // The event date is converted by Tools.convertDate with "UTC" and "Europe/Paris", and
            // its millisecond value is used as the clock start.
            if(event.getKeyName().equals("DEBUT_DE_MATCH")) {
                try {
                    debut = Tools.convertDate(event.getDate(), "UTC", "Europe/Paris").getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else if(event.getKeyName().equals("MI_TEMPS") && !prolongation){
                // Before extra time has been seen, a MI_TEMPS marks the normal half-time break.
                half = true;
            }else if(half && event.getKeyName().equals("REPRISE")&& !prolongation){
                // A second-half restart carries the first half forward. At 90 minutes, addTime is
                // 45 * 60 * 1000 = 2,700,000 ms, so ten minutes after the restart the result is
                // 3300 s, shown as 55:00.
                repriseHalf = true;
                try {
                    debut = Tools.convertDate(event.getDate(), "UTC", "Europe/Paris").getTime();
                addTime = 60 * 1000 * miTemps;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else if(event.getKeyName().equals("DEBUT_DES_PROLONGATIONS")){
                // Extra time restarts the clock from its start event with the whole normal
                // duration already counted.
                prolongation = true;
                try {
                    debut = Tools.convertDate(event.getDate(), "UTC", "Europe/Paris").getTime();

                addTime = match.getDuration() * 60 * 1000;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else if(event.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE")){
                // End of normal time freezes the clock at the full duration, unless extra time has
                // also been seen.
                finTempsRel = true;
            }else if(prolongation && event.getKeyName().equals("MI_TEMPS") && !repriseProl){
                // Once extra time has been seen, a MI_TEMPS marks the break between the two
                // extra-time halves.
                halfProlog = true;
            }else if(prolongation && event.getKeyName().equals("REPRISE")&& half && !repriseProl){
                // The second extra-time half counts from its restart, with the duration plus 15
                // minutes already played.
                repriseProl = true;
                try {
                    debut = Tools.convertDate(event.getDate(), "UTC", "Europe/Paris").getTime();

                // At 90 minutes this gives 105 * 60 * 1000 = 6,300,000 ms.
                addTime = (match.getDuration() + dureeProlong) * 60 * 1000;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }else if(event.getKeyName().equals("FIN_DE_MATCH") || event.getKeyName().equals("FIN_DES_PROLONGATIONS"))
                fin= true;
        }

        // Elapsed milliseconds since the chosen start; addTime then adds the part of the match
        // played before it.
        long duree = now - debut;

        return (duree + addTime) / 1000;
    }


    /**
     * Sets which pager page refresh restores after it rebuilds the adapter.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Must be called before the view is created, since refresh reads the match id.
     */
    public void setMatch(Match match) {
        this.match = match;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave mainActivity null, and refresh needs it.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the once-per-second tick so it does not keep updating views that have been
        // destroyed.
        super.onDestroyView();
        // The clock stops with its view; the next onCreateView starts a new one.
        timerHandler.removeCallbacks(timerRunnable);
    }
}
