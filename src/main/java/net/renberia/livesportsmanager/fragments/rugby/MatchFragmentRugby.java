/*
 * Shows a live rugby match: a header with scores, team names, a competition label, the follower
 * count and logos, a two-page pager of match content, and a clock with a progress timeline.
 * onCreateView measures the screen, calls refresh to fetch the latest match from the API, and then
 * starts a one-second timer that redraws the clock; onDestroyView stops that timer. The clock is
 * derived entirely from the match's event list. getTimePassed walks the events to set the phase
 * flags and returns the elapsed seconds, and setTimeline reads those flags to choose between a
 * running clock and a fixed phase time and to place the cursor. setMatch must be called before the
 * view is created, because refresh reads the match ID.
 */
package net.renberia.livesportsmanager.fragments.rugby;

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
import java.util.Date;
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

public class MatchFragmentRugby extends Fragment
{
    private MainActivity mainActivity;
    private Match match;
    private ViewPager viewPager;
    private Button tab1, tab2;
    /**
     * currentPosition is the pager page, 0 or 1, that is restored after each refresh. widthScreen
     * is the display width in pixels, which is the full span of the timeline cursor.
     */
    private int currentPosition = 0, widthScreen;
    private View view;
    private DisplayMetrics metrics;
    /**
     * Phase flags. Every call to getTimePassed clears them all and sets them again, and
     * setTimeline reads them right after that call.
     */
    private boolean half = false;
    private boolean repriseHalf = false;
    private boolean prolongation = false;
    private boolean repriseProl = false;
    private boolean fin = false;
    private boolean finTempsRel = false;
    private boolean halfProlog = false;
    /**
     * Timer on the UI thread. Its runnable reposts itself every second until onDestroyView removes
     * it.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.live_layout_rugby, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tab1 = (Button) view.findViewById(R.id.tab1);
        tab2 = (Button) view.findViewById(R.id.tab2);
        // The context is cast to Activity to read the size of the default display.
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthScreen = size.x;
        metrics = getContext().getResources().getDisplayMetrics();


        // refresh reads the view field, so it can only run after inflation has assigned it.
        refresh();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe recolours the tabs the same way a tab click does and records the page,
                // so the next refresh reopens that page.
                if (position == 0)
                {
                    tab1.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    tab2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                    tab1.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                    tab2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    currentPosition = 0;
                }
                else
                {
                    tab2.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    tab1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                    tab2.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                    tab1.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    currentPosition = 1;
                }
                viewPager.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        timerHandler = new Handler();
        // The first tick comes one second after creation. Each run redraws the clock and then
        // schedules the next run.
        timerRunnable = new Runnable() {
            @Override
            public void run()
            {
                setTimeline();
                timerHandler.postDelayed(this, 1000);
            }
        };
        timerHandler.postDelayed(timerRunnable, 1000);

        tab1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tab1.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                tab2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                tab1.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGray));
                tab2.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                // When the page actually changes, setCurrentItem also fires onPageSelected, which
                // records currentPosition.
                viewPager.setCurrentItem(0, true);
                // The pager has no adapter until the match has loaded.
                if (viewPager.getAdapter() != null)
                    viewPager.getAdapter().notifyDataSetChanged();
            }
        });

        tab2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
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
     * Reloads the match, then repaints the header and the pager. The loader is shown first and is
     * hidden on both success and failure. When there is no context, or no services are built,
     * nothing is fetched and the loader stays visible. The method needs onCreateView to have run,
     * because it uses view.
     */
    public void refresh()
    {
        final LinearLayout loader = (LinearLayout) view.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        if (getContext() != null)
        {
            // Services are built for the Match model and the current user's sport, read through
            // the attached MainActivity.
            APIServices apiServices = MyAPI.init(getActivity(), Match.class, "basic", mainActivity.getCurrentUser().getSport_id());

            if (apiServices != null)
            {
                Call<MyResponse<Match>> dataCall = apiServices.getMatch(this.match.getIDMatch());

                dataCall.enqueue(new APICallback<MyResponse<Match>>(getContext(), null)
                {
                    @Override
                    public void onSuccess(MyResponse<Match> data)
                    {
                        // Nothing is shown once the user has left the screen.
                        if (getContext() == null)
                            return;
                        // A null response keeps the previous match, which is then drawn again.
                        if (data != null){
                            MatchFragmentRugby.this.match = data.getData();

                            // A share value of 1 forces page 1 and overrides the saved position.
                            if (MatchFragmentRugby.this.match.getShare() == 1)
                            {
                                currentPosition = 1;
                            }
                        }

                        // Every refresh builds a new adapter with the latest match, and the saved
                        // page is restored onto it.
                        viewPager.setAdapter(new PagerNotificationsAdapter(getFragmentManager(), getContext(), MatchFragmentRugby.this.match));
                        viewPager.setCurrentItem(currentPosition);

                        // Any exception while the header is being filled is printed and swallowed,
                        // so the loader below is still hidden.
                        try
                        {
                            ((TextView) view.findViewById(R.id.scoreTeam1)).setText(String.valueOf(match.getScoreTeam1()));
                            ((TextView) view.findViewById(R.id.scoreTeam2)).setText(String.valueOf(match.getScoreTeam2()));
                            ((TextView) view.findViewById(R.id.teamName1)).setText(match.getClubTeam1());
                            ((TextView) view.findViewById(R.id.teamName2)).setText(match.getClubTeam2());
                            // The match type holds up to two parts separated by a vertical bar.
                            // For example, Top 14|Round 5 becomes "Top 14 - Round 5". |Round 5
                            // gives "Round 5" alone, because the empty first part is skipped. Top
                            // 14 gives "Top 14".
                            String[] typeMatchDay = MatchFragmentRugby.this.match.getTypeOfMatch().split("\\|");
                            String typeOfMatch = "";

                            if (typeMatchDay.length > 0 && typeMatchDay[0].length() > 0)
                            {
                                typeOfMatch += typeMatchDay[0];
                            }

                            if (typeMatchDay.length > 1)
                            {
                                if (typeOfMatch.length() > 0)
                                {
                                    typeOfMatch += " - ";
                                }

                                typeOfMatch += typeMatchDay[1];
                            }
                            ((TextView) view.findViewById(R.id.meeting)).setText(typeOfMatch);
                            ((TextView) view.findViewById(R.id.followers)).setText(getContext().getResources().getString(R.string.match_followers_label, match.getFollowers()));

                            ImageView logoTeam1 = (ImageView) view.findViewById(R.id.logoTeam1);
                            ImageView logoTeam2 = (ImageView) view.findViewById(R.id.logoTeam2);
                            // A logo is loaded only when its URL is non-empty; otherwise the image
                            // view keeps whatever the layout set.
                            if (MatchFragmentRugby.this.match.getLogoClubTeam1() != null && !MatchFragmentRugby.this.match.getLogoClubTeam1().equals("")) {
                                Picasso.with(getContext()).load(MatchFragmentRugby.this.match.getLogoClubTeam1()).into(logoTeam1);
                            }

                            if (MatchFragmentRugby.this.match.getLogoClubTeam2() != null && !MatchFragmentRugby.this.match.getLogoClubTeam2().equals("")) {
                                Picasso.with(getContext()).load(MatchFragmentRugby.this.match.getLogoClubTeam2()).into(logoTeam2);
                            }

                            // Draws the clock right away instead of waiting for the next timer
                            // tick.
                            setTimeline();

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        loader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFail(boolean fromServer)
                    {
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void setTimeline()
    {
        // The elapsed milliseconds are formatted as a UTC clock so the value reads as a duration,
        // and they are then turned into minutes and seconds below.
        DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
        // This call also resets and sets the phase flags, so it must come before any flag is read
        // in this method.
        long interval = (getTimePassed() * 1000);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatted = df.format(interval);

        // miTemps is half of the regulation duration in minutes, so 40 for a duration of 80.
        // dureeProlong is one 15-minute extra-time half, and the 30 below covers both halves.
        int miTemps = (this.match.getDuration()/2);
        int dureeProlong = 15;

        // The clock runs unless regulation is at half time and has not restarted. In that case it
        // is frozen at the half, for example 40:00 for an 80-minute match.
        if (!half || prolongation || repriseHalf)
        {
            // Fixed readings are checked in this order, shown for an 80-minute match: 80:00 after
            // the end of the match without extra time, 95:00 at the extra-time break, 80:00 at the
            // end of regulation without extra time, and 110:00 after extra time.
            if (fin && !prolongation){
                ((TextView) view.findViewById(R.id.timer)).setText(this.match.getDuration() + ":00");
            }
            else if (prolongation && !repriseProl && halfProlog){
                ((TextView) view.findViewById(R.id.timer)).setText((this.match.getDuration() + dureeProlong) + ":00");
            }
            else if (finTempsRel && !prolongation){
                ((TextView) view.findViewById(R.id.timer)).setText(this.match.getDuration() + ":00");
            }
            else if (prolongation && fin){
                ((TextView) view.findViewById(R.id.timer)).setText((this.match.getDuration() + 30) + ":00");
            }
            else
            {
                // Hours are folded into minutes so the clock can go past 60, and seconds are
                // padded with a zero. For example, 3725 s formats as 01:02:05 and is shown as
                // 62:05.
                StringTokenizer tokenizer = new StringTokenizer(formatted, ":");
                int hours = Integer.parseInt(tokenizer.nextToken());
                int minutes = Integer.parseInt(tokenizer.nextToken());
                int sec = Integer.parseInt(tokenizer.nextToken());
                ((TextView) view.findViewById(R.id.timer)).setText((hours*60) + minutes + ":" + (sec < 10 ? "0"+sec : sec));
            }
        }
        else
        {
            ((TextView) view.findViewById(R.id.timer)).setText(miTemps + ":00");
        }

        int progress;

        // In regulation, progress is the elapsed seconds over the full duration: 2400 s of an
        // 80-minute match is 2400/4800, which gives 50. In extra time, the regulation seconds are
        // taken off and the rest is measured against 30 minutes: 5700 s gives 900/1800, which also
        // gives 50.
        if (!prolongation)
        {
            progress = (int)(((double)getTimePassed() / (this.match.getDuration() * 60)) * 100);
        }
        else
        {
            //prolongations
            progress = (int) (((double)(getTimePassed() - (this.match.getDuration() * 60)) / (30*60)) * 100);
        }

        ((ProgressBar) view.findViewById(R.id.timeline)).setProgress(progress);

        View cursor = view.findViewById(R.id.timeCursor);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cursor.getLayoutParams();
        // The cursor is pulled left by 4dp, converted to pixels. With a width of 1080, a density
        // of 2.625 (so px is 10) and a progress of 50, the margin is 540 - 10 = 530.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        int cursorMargin = (int) ((((double) progress/100) * widthScreen) - px);

        // The margin is capped so the cursor stops at the right edge.
        if (cursorMargin > widthScreen - px)
        {
            cursorMargin = widthScreen - px;
        }

        // Phase overrides come next. After the end of the match, or after regulation with no extra
        // time, the cursor goes to the right end and the bar is full. At either break that has not
        // restarted, the cursor sits in the middle and the bar is at half. Because && binds
        // tighter than ||, the second test reads as two separate break cases.
        if (fin || (finTempsRel && !prolongation))
        {
            cursorMargin = widthScreen - px;
            ((ProgressBar) view.findViewById(R.id.timeline)).setProgress(100);
        }

        else if (half && !repriseHalf || (halfProlog && !repriseProl))
        {
            cursorMargin = (widthScreen/2) - px;
            ((ProgressBar) view.findViewById(R.id.timeline)).setProgress(50);
        }

        else if (repriseProl)
        {
            ((ProgressBar) view.findViewById(R.id.timeline)).setProgress(progress);
        }

        params.leftMargin = cursorMargin;
        cursor.setLayoutParams(params);
    }

    // Seconds of play elapsed, derived from the match events; also updates the phase flags
    private long getTimePassed()
    {
        // Every flag starts false on each call, so the phases reflect only the current event list.
        halfProlog = false;
        finTempsRel = false;
        fin = false;
        repriseProl = false;
        prolongation = false;
        repriseHalf = false;
        half = false;
        int miTemps = (this.match.getDuration()/2);
        int dureeProlong = 15;
        long now = 0;
        Date dateNow = new Date();

        try
        {
            // The current time, converted by Tools.convertDate from the device zone to UTC. On a
            // ParseException, now stays 0.
            now = (Tools.convertDate(dateNow, TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID())).getTime();

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // debut is the moment the current period started, and addTime is the play already
        // completed before it, both in milliseconds. With no start event, debut stays 0.
        long debut = 0;
        long addTime = 0;

        // Events are visited from the last index to the first, and this order decides how they are
        // read. A REPRISE counts as the second-half restart only if a MI_TEMPS was visited before
        // it. Once DEBUT_DES_PROLONGATIONS has been visited, later MI_TEMPS and REPRISE events are
        // read as the extra-time break and restart.
        for (int i = this.match.getEvents().length-1; i >= 0; i--)
        {
            Event event = this.match.getEvents()[i];
            try
            {
                // The converted time is written back into the Date object held by the event
                // itself.
                event.getDate().setTime((Tools.convertDate(event.getDate(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID())).getTime());
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            if (event.getKeyName().equals("DEBUT_DE_MATCH"))
            {
                debut = event.getDate().getTime();
            }
            else if (event.getKeyName().equals("MI_TEMPS") && !prolongation)
            {
                half = true;

            }
            else if (half && event.getKeyName().equals("REPRISE") && !prolongation)
            {
                // Second half: counting restarts from this event, with the first half already
                // counted, which is 40 minutes for an 80-minute match.
                repriseHalf = true;
                debut = event.getDate().getTime();
                addTime = miTemps*60000;
            }
            else if (event.getKeyName().equals("DEBUT_DES_PROLONGATIONS"))
            {
                // Extra time: counting restarts here on top of the full regulation duration.
                prolongation = true;
                debut = event.getDate().getTime();
                addTime = this.match.getDuration()*60000;
            }
            else if (event.getKeyName().equals("FIN_DU_TEMPS_REGLEMENTAIRE"))
            {
                finTempsRel = true;
            }
            else if (prolongation && event.getKeyName().equals("MI_TEMPS") && !repriseProl)
            {
                halfProlog = true;
            }
            else if (prolongation && event.getKeyName().equals("REPRISE") && half && !repriseProl)
            {
                // The restart of extra time also needs half, which only a regulation MI_TEMPS
                // sets. It adds one 15-minute extra-time half to the regulation duration.
                repriseProl = true;
                debut = event.getDate().getTime();
                addTime = (this.match.getDuration()+ dureeProlong)*60000;
            }
            else if (event.getKeyName().equals("FIN_DE_MATCH") || event.getKeyName().equals("FIN_DES_PROLONGATIONS"))
            {
                fin = true;
            }
        }

        // For example, with a duration of 80 and a REPRISE 10 minutes ago, duree is 600000 and
        // addTime is 2400000. That gives 3000 seconds, shown as 50:00.
        long duree = (now-debut);

        return (duree+addTime)/1000;
    }

    /**
     * The page to open after the next successful refresh, unless the match's share value forces
     * page 1.
     */
    public void setCurrentPosition(int currentPosition)
    {
        this.currentPosition = currentPosition;
    }

    /**
     * Must be called before onCreateView. refresh reads the match ID, and the timer reads this
     * match's events until the fetch replaces it.
     */
    public void setMatch(Match match) {
        this.match = match;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // Only a MainActivity host is kept. refresh reads the current user's sport through it.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The clock stops with its view; the next onCreateView starts a new one.
        timerHandler.removeCallbacks(timerRunnable);
    }
}
