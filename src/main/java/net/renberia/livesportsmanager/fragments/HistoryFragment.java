/*
 * Shows a club's past matches grouped under their seasons, filtered by season, team and opponent.
 * When the view is built, the season list and the team list are requested in parallel, and each
 * spinner gets an extra "all" entry with id 0 at the top. The season callback starts the first
 * search. The opponent autocomplete is filled from the shared team list in ListMatchLoading,
 * either at once or when that list reports it has loaded. Each search sends the club id and three
 * filter ids, where 0 means no filter, and shows the seasons found as header rows, each followed
 * by its matches. Opening a match hands the current filter to the detail fragment; setFilterInfos
 * marks it with dataSet so the list callbacks reapply it.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.HistoryMatchAdapter;
import net.renberia.livesportsmanager.adapters.TeamSpinnerAdapter;
import net.renberia.livesportsmanager.models.IItem;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Season;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.models.TeamForList;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.ListMatchLoading;
import net.renberia.livesportsmanager.utils.SlideAnimation;

import retrofit2.Call;

/**
 * Fragment where you can filter and search seasons list
 */
public class HistoryFragment extends Fragment {

    private TextView placeHolderEmpty;
    private LinearLayout formFilter;
    private ImageView expandMenuBtn;
    private Spinner seasonSelector;
    private Spinner teamSelector;
    /**
     * Once loaded, this holds the club's seasons with the "all" entry at index 0, so each returned
     * season sits one position later than in the response.
     */
    private List<Season> seasons;
    private List<Team> teams;
    private ListView matchsListView;
    /**
     * Starts false, with the form collapsed; expandMenu uses it to choose the slide direction and
     * then flips it.
     */
    private boolean menuExpanded;

    private View loader;

    /**
     * Last opponent picked from the suggestions; at filter time it only counts if the input still
     * has text.
     */
    private TeamForList oponent;
    private AutoCompleteTextView oponentInput;

    /**
     * Set only by setFilterInfos; while true, the season and team callbacks restore filterSeason,
     * filterTeam and oponent instead of using their defaults.
     */
    private boolean dataSet;
    private Season filterSeason;
    private Team filterTeam;

    MainActivity mainActivity;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HistoryFragment() {}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        loader = view.findViewById(R.id.loader);
        Button filterBtn = (Button) view.findViewById(R.id.filterBtn);
        seasonSelector = (Spinner) view.findViewById(R.id.selectSeason);
        teamSelector = (Spinner) view.findViewById(R.id.selectTeam);
        oponentInput = (AutoCompleteTextView) view.findViewById(R.id.adversarySelect);
        expandMenuBtn = (ImageView) view.findViewById(R.id.expandMenu);
        formFilter = (LinearLayout) view.findViewById(R.id.formFilter);
        matchsListView = (ListView) view.findViewById(R.id.listMatchs);
        placeHolderEmpty = (TextView) view.findViewById(R.id.placeHolderEmpty);


        // mainActivity has to be set already; onAttach runs before onCreateView and fills it when
        // the host is a MainActivity. The season and team requests run in parallel and may finish
        // in either order. The search started from the season callback reads the restored filterTeam
        // field, not the team spinner, so the order does not matter.
        setSeasonsSelection();
        setTeamsSelection();
        setOponentSelection();

        expandMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandMenu();
            }
        });

        // expandMenu toggles, so after the search starts this slides the form shut when it was
        // open.
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterSeasons();

                expandMenu();

                // Hides the soft keyboard through the window token of the fragment's root view.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            }
        });


        matchsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Rows are either season headers, which report isSection and ignore clicks, or
            // matches.
            final IItem item = (IItem) matchsListView.getAdapter().getItem(position);

            if (!item.isSection()) {
                MatchDetailFragment detailsFragment = new MatchDetailFragment();

                Match m = (Match) item;

                detailsFragment.setMatch(m);

                // Saves the current spinner choices into the fields so the detail fragment gets
                // the same filter; either can be null while its list has not arrived.
                filterSeason =  (Season) seasonSelector.getSelectedItem();
                filterTeam =  (Team) teamSelector.getSelectedItem();

                detailsFragment.setFilterInfos(filterSeason, filterTeam, oponent);

                mainActivity.loadFragment(detailsFragment, "detailsHistory");
            }
            }
        });

        oponentInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only a picked suggestion sets the opponent; typing text without picking one
                // keeps the previous value.
                oponent = (TeamForList) oponentInput.getAdapter().getItem(position);

            }
        });



        return view;
    }



    /**
     * Search matches historic
     */
    private void filterSeasons(){
        Season selectedSeason = (Season) seasonSelector.getSelectedItem();
        Team selectedTeam = (Team) teamSelector.getSelectedItem();

        int selectedOpponent = 0;

        // The opponent filter needs both non-empty text and a picked suggestion. Clearing the text
        // resets oponent to null, so it is neither searched nor passed on. For example, pick a
        // club and then erase the input: the search sends opponent 0.
        if (oponentInput.getText().length() > 0 && oponent != null)
            selectedOpponent = oponent.getClub_id();
        else
            oponent = null;

        // A list that has not arrived, or whose request failed, has no selection and counts as
        // its "all" entry.
        setSelectedSeason(
                selectedSeason == null ? 0 : selectedSeason.getId(),
                selectedTeam == null ? 0 : selectedTeam.getId(),
                selectedOpponent
        );

    }

    /**
     * Load auto complete opponent select if team's list loaded
     */
    private void setOponentSelection(){
        try {
            // If the shared team list is not ready, a listener is registered that calls this
            // method again once it has loaded.
            if (ListMatchLoading.isLoaded){
                TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(
                        getContext(),
                        R.layout.item_team_for_list,
                        ListMatchLoading.allTeams
                );

                oponentInput.setAdapter(adapter);

                // Puts the saved opponent's text back into the input and moves the cursor to its
                // end.
                if (dataSet && oponent != null) {
                    oponentInput.setText(oponent.toString());
                    oponentInput.setSelection(oponent.toString().length() );
                }

            }else{
                ListMatchLoading.setListTeamLoadedEvent(new ListMatchLoading.ListTeamLoaded() {
                    @Override
                    public void listTeamLoaded() {
                        setOponentSelection();
                    }
                });
            }
        }catch (Exception e){
            // Any exception is logged and not rethrown, which leaves the input without
            // suggestions.
            Log.e("ErrorActivity",e.getMessage());
            Log.e("ErrorActivity","Team list not loaded yet");
        }
    }

    /**
     * Load the club's seasons list
     */
    private void setSeasonsSelection(){
        loader.setVisibility(View.VISIBLE);
        // Builds a bearer-auth client for the user's sport, then asks for every season of the
        // user's club.
        APIServices apiServices = MyAPI.init(getContext(), Season.class, "bearer",  this.mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<List<Season>>> dataCall = apiServices.getSeasons(mainActivity.getCurrentUser().getClub_id());

        dataCall.enqueue(new APICallback<MyResponse<List<Season>>>(getContext(), null){
            @Override
            public void onSuccess(MyResponse<List<Season>> data) {
                // The response can arrive after the fragment is detached, when getContext() is
                // null. In that case nothing is shown and no search is started.
                if (getContext() == null)
                    return;
                seasons = data.getData();

                // The "all" entry has id 0, which the search treats as no season filter.
                Season all = new Season();
                all.setName("Toutes les saisons");
                all.setId(0);
                seasons.add(0, all);
                ArrayAdapter adapter = new ArrayAdapter<Season>(getContext(),
                        R.layout.spinner_item, seasons);
                seasonSelector.setAdapter(adapter);
                // By default the first returned season is selected, not the "all" entry, unless the
                // club has no season yet.
                seasonSelector.setSelection(seasons.size() > 1 ? 1 : 0);

                if (dataSet){
                    // Selects the saved season at its position in the list, which includes the
                    // "all" entry.
                    int position = seasons.indexOf(filterSeason);
                    seasonSelector.setSelection(position);



                    // Searches with the saved filter fields rather than the spinners, because the
                    // team spinner may still be empty.
                    setSelectedSeason(
                            filterSeason == null ? 0 : filterSeason.getId(),
                            filterTeam == null ? 0 : filterTeam.getId(),
                            oponent != null ? oponent.getClub_id() : 0
                    );
                }else {
                    // Searches the default selection with no team or opponent filter. For example,
                    // with [all, A (id 7), B] selected at position 1, the search sends season 7,
                    // team 0 and opponent 0.
                    setSelectedSeason(((Season) seasonSelector.getSelectedItem()).getId(), 0, 0);
                }


                loader.setVisibility(View.GONE);

            }
            @Override
            public void onFail(boolean fromServer){
                loader.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Load matches of the searched season
     */
    private void setSelectedSeason(int seasonId, int teamId, int oponentId){

        // The loader view is shared by all three requests and by the result adapter.
        loader.setVisibility(View.VISIBLE);

        APIServices services = MyAPI.init(getContext(), Season.class, "bearer", this.mainActivity.getCurrentUser().getSport_id());
        // The response is a list of seasons, each carrying the matches that passed the filter.
        Call<MyResponse<List<Season>>> call = services.getSeasonSearch(mainActivity.getCurrentUser().getClub_id(),
                seasonId, teamId, oponentId);

        call.enqueue(new APICallback<MyResponse<List<Season>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Season>> data) {

                // Nothing is shown once the fragment is detached.
                if (getContext() == null)
                    return;
                final List<Season> foundSeasons = data.getData();

                // Flattens the result into one list. For example, season A with two matches and
                // season B with one give [A, m1, m2, B, m3].
                ArrayList<IItem> items = new ArrayList<>();

                for (Season s: foundSeasons) {

                    items.add(s);

                    items.addAll(s.getMatchs());

                }

                // The empty-state text is shown only when no season came back at all.
                placeHolderEmpty.setVisibility(foundSeasons.isEmpty() ? View.VISIBLE : View.GONE);

                // The loader is handed to the adapter and is not hidden here on success.
                ArrayAdapter adapter = new HistoryMatchAdapter(
                        items,
                        getContext(),
                        R.layout.item_match_history,
                        loader
                );

                matchsListView.setAdapter(adapter);

            }

            @Override
            public void onFail(boolean fromServer){

                loader.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Load club's teams selection list
     */
    private void setTeamsSelection(){
        loader.setVisibility(View.VISIBLE);
        APIServices apiServices = MyAPI.init(getContext(), Team.class, "bearer", this.mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<List<Team>>> dataCall = apiServices.getListTeamsClub(mainActivity.getCurrentUser().getClub_id());

        dataCall.enqueue(new APICallback<MyResponse<List<Team>>>(getContext(), null){
            @Override
            public void onSuccess(MyResponse<List<Team>> data) {
                if (getContext() == null)
                    return;
                teams = data.getData();

                // Same "all" convention as seasons: id 0 at index 0, meaning no team filter.
                Team all = new Team();
                all.setId(0);
                all.setName("Toutes les équipes");
                teams.add(0, all);
                ArrayAdapter adapter = new ArrayAdapter<Team>(getContext(),
                        R.layout.spinner_item,teams);
                teamSelector.setAdapter(adapter);
                // Only restores the team selection; the search itself is started by the season
                // callback.
                if (dataSet && filterTeam != null){
                    int position = teams.indexOf(filterTeam);
                    teamSelector.setSelection(position);
                }

                loader.setVisibility(View.GONE);

            }
            @Override
            public void onFail(boolean fromServer){
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Expand the filter menu
     */
    private void expandMenu(){

        Animation animation;
        // Converts 210 dp to pixels for the current screen density; this is the height the form
        // slides between.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, getResources().getDisplayMetrics());

        if(!menuExpanded){
            expandMenuBtn.setImageResource(R.drawable.icon_remove);
            animation = new SlideAnimation(formFilter, 0, px);
        }else{
            expandMenuBtn.setImageResource(R.drawable.icon_add);
            animation = new SlideAnimation(formFilter, px, 0);
        }

        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(300);

        formFilter.setAnimation(animation);
        formFilter.startAnimation(animation);

        // The state flips after the animation starts, so the next call slides the other way.
        menuExpanded = !menuExpanded;

    }

    /**
     * Restores the filter used before opening a match detail
     */
    public void setFilterInfos(Season filterSeason, Team filterTeam, TeamForList oponent){
        // Only stores the values; the season and team callbacks apply them when their lists
        // arrive.
        dataSet = true;
        this.filterSeason = filterSeason;
        this.filterTeam = filterTeam;
        this.oponent = oponent;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView reads the user from mainActivity, so it needs a MainActivity host; with any
        // other host the field stays null.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending callbacks check getContext() for null instead of this field before touching the
        // views.
        this.mainActivity = null;
    }

}
