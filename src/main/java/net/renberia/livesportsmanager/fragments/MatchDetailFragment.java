/*
 * Shows one match. onCreateView binds the header views, sets sport-specific default logos and
 * wires the back button. fillInfosMatch then fetches the full match by id and, on success, fills
 * scores, teams, date, match type, followers and the extra-time or shootout markers. After that,
 * fillEvents attaches the event list adapter. The match given to setMatch must be in place before
 * the view is created, because its id drives the request, and the response then replaces it.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.foot.EventRecyclerAdapterFoot;
import net.renberia.livesportsmanager.adapters.rugby.EventRecyclerAdapterRugby;
import net.renberia.livesportsmanager.models.Event;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Season;
import net.renberia.livesportsmanager.models.Sport;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.models.TeamForList;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.RoundedImageView;

import retrofit2.Call;

public class MatchDetailFragment extends Fragment{


    /**
     * Starts as the match passed to setMatch, used only for its id. Once the request succeeds it
     * is replaced by the fetched match, and that fetched copy is what fillEvents hands to the
     * adapters.
     */
    private Match match;
    private TextView clubName1;
    private TextView clubName2;
    private TextView teamName1;
    private TextView teamName2;
    private TextView score1;
    private TextView score2;
    private TextView date;
    private TextView type;
    private TextView followers;
    private RoundedImageView logo1;
    private RoundedImageView logo2;

    private RecyclerView listEvents;
    /**
     * Root view kept so the request callback can look up the extra-time and shootout views after
     * onCreateView has returned.
     */
    private View v;
    private View loaderMatch;

    //Filters parameters
    private Season filterSeason;
    /**
     * Filter values received through setFilterInfos, kept only to give back to a new
     * HistoryFragment when the back button is pressed.
     */
    private TeamForList oponent;
    private Team filterTeam;


    /**
     * Set in onAttach when the host is MainActivity and cleared in onDetach. onCreateView reads
     * the current user's sport from it, so the fragment must be hosted by MainActivity.
     */
    MainActivity mainActivity;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_match_details, container, false);
        clubName1 = v.findViewById(R.id.text_club_team_1);
        clubName2 = v.findViewById(R.id.text_club_team_2);
        teamName1 = v.findViewById(R.id.text_name_team_1);
        teamName2 = v.findViewById(R.id.text_name_team_2);
        score1 = v.findViewById(R.id.text_score_team_1);
        score2 = v.findViewById(R.id.text_score_team_2);
        date = v.findViewById(R.id.text_date_jour_match);
        type = v.findViewById(R.id.text_type_of_match);
        followers = v.findViewById(R.id.text_followers);
        logo1 = v.findViewById(R.id.logo_club_team_1);
        logo2 = v.findViewById(R.id.logo_club_team_2);
        listEvents= v.findViewById(R.id.listEvents);
        loaderMatch = v.findViewById(R.id.loaderMatch);

        // These default logos stay in place until Picasso loads the club logos. A sport other than
        // rugby or football keeps whatever the layout defines.
        if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY){
            logo1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default_rugby));
            logo2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default_rugby));
        } else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT){
            logo1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default_foot));
            logo2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_default_foot));
        }


        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //On  back to History fragemnt with filters response
                HistoryFragment historyFragment = new HistoryFragment();
                // Passes back the season, team and opponent stored by setFilterInfos, so the
                // history screen receives the same filters it had.
                historyFragment.setFilterInfos(filterSeason, filterTeam, oponent);
                mainActivity.loadFragment(historyFragment, "history");
            }
        });

        //load infos match
        fillInfosMatch();

        return v;

    }


    /**
     * Load match details from the API and fill the views
     */
    private void fillInfosMatch() {

        // setting up a API
        APIServices services = MyAPI.init(getContext(), Match.class, "basic", mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<Match>> call = services.getMatch(match.getIDMatch());
        // The loader stays visible until onSuccess or onFail hides it.
        this.loaderMatch.setVisibility(View.VISIBLE);
        //send the request
        call.enqueue(new APICallback<MyResponse<Match>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<Match> data) {
                // The response can arrive after the fragment is detached, when getContext() is
                // null. In that case nothing is shown.
                if (getContext() == null)
                    return;
                match = data.getData();
                loaderMatch.setVisibility(View.GONE);


                Picasso.with(getContext()).load(match.getLogoClubTeam1()).into(logo1);
                Picasso.with(getContext()).load(match.getLogoClubTeam2()).into(logo2);
                clubName1.setText(match.getClubTeam1());
                clubName2.setText(match.getClubTeam2());
                teamName1.setText(match.getTeam1());
                teamName2.setText(match.getTeam2());
                score1.setText(match.getScoreTeam1() + "");
                score2.setText(match.getScoreTeam2() + "");
                // Uses French weekday and month names, with the time written as hours, a literal
                // "h", then minutes.
                SimpleDateFormat formatter = new SimpleDateFormat("'Le' EEEE d MMMM yyyy '-' HH'h'mm", Locale.FRENCH);
                date.setText(formatter.format(match.getDate()));


                // The type field holds up to two parts separated by "|". For "Championnat|J12" the
                // result is "Championnat - J12". For "|J12" the first part is empty, so only "J12"
                // is shown. String.split drops trailing empty parts, so "Championnat|" gives just
                // "Championnat".
                String[] typeMatchDay = match.getTypeOfMatch().split("\\|");
                String typeOfMatch = "";
                if (typeMatchDay.length > 0 && typeMatchDay[0].length() > 0) {
                    typeOfMatch += typeMatchDay[0];
                }

                if (typeMatchDay.length > 1) {
                    if (typeOfMatch.length() > 0) {
                        typeOfMatch += " - ";
                    }
                    typeOfMatch += typeMatchDay[1];
                }

                type.setText(typeOfMatch);
                followers.setText(getString(R.string.match_followers_label, match.getFollowers()));

                //Detect Prolongation + TAB TAB

                boolean prolongation = false;
                boolean shoot = false;
                // Scans every event key name. An extra-time start sets prolongation and a shootout
                // start sets shoot, whatever their order in the list.
                for (Event event : data.getData().getEvents()) {
                    if (event.getKeyName().equals("DEBUT_DES_PROLONGATIONS")) {
                        prolongation = true;
                    } else if (event.getKeyName().equals("DEBUT_DES_TIRS_AU_BUT")) {
                        shoot = true;
                    }
                }

                // The extra-time label shows only when there was no shootout, since the shootout
                // block takes its place. Both are hidden when neither event occurred.
                v.findViewById(R.id.text_prolongation).setVisibility((prolongation && !shoot) ? View.VISIBLE : View.GONE);
                v.findViewById(R.id.tabTab).setVisibility(shoot ? View.VISIBLE : View.GONE);

                if (shoot) {
                    ((TextView) v.findViewById(R.id.tir_score_1)).setText("( " + match.getTab_score_team_1());
                    ((TextView) v.findViewById(R.id.tir_score_2)).setText(match.getTab_score_team_2() + " )");
                }

                // Runs only after match holds the fetched data, because the adapters read its
                // events.
                fillEvents();

            }

            @Override
            public void onFail(boolean fromServer) {
                // On failure only the loader is hidden. The views keep their layout text and
                // default logos, and no event list is set.
                loaderMatch.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fill events list using match attributes events
     */
    private void fillEvents() {

        // Stays null when the sport is neither rugby nor football, in which case the list receives
        // a null adapter.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = null;

        if(mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
            adapter = new EventRecyclerAdapterRugby(match, getContext(), mainActivity);
        }
        else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
            adapter = new EventRecyclerAdapterFoot(match, getContext(), mainActivity);
        }

        listEvents.setAdapter(adapter);
        listEvents.setLayoutManager(new LinearLayoutManager(getActivity()));
    }


    /**
     * Setter of match
     * @param match
     */
    public void setMatch(Match match) {
        // Must be called before the view is created, since fillInfosMatch reads this match's id.
        this.match = match;
    }


    /**
     * Setter of filter parameters
     * @param filterSeason Season
     * @param filterTeam Team
     * @param oponent Opponent
     */
    public void setFilterInfos(Season filterSeason, Team filterTeam, TeamForList oponent) {
        this.filterSeason = filterSeason;
        this.filterTeam = filterTeam;
        this.oponent = oponent;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host leaves mainActivity null.
        if (context instanceof MainActivity)
            this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mainActivity = null;
    }
}
