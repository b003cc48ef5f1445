/*
 * Shows a club's teams in a grid with per-team statistics, and lets users holding the reset_season
 * permission archive the current season under a new name. onCreateView builds everything and reads
 * the sport and club from the current user of the host MainActivity, so onAttach must have run
 * with a MainActivity host first. Team loading and season creation each send an asynchronous
 * request, show the shared loader while it runs and hide it again in their callbacks. A
 * collapsible form holds the season name field and its confirm button; expandMenu toggles it and
 * the expanded flag tracks it.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.TeamsStatsAdapter;
import net.renberia.livesportsmanager.fragments.foot.StatTeamFragmentFoot;
import net.renberia.livesportsmanager.fragments.rugby.StatTeamFragmentRugby;
import net.renberia.livesportsmanager.models.Sport;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.SlideAnimation;

import retrofit2.Call;

public class StatisticsFragment extends Fragment {

    private MainActivity mainActivity;
    private ImageView expandMenuBtn;
    private GridView listTeams;
    /**
     * True while the season form is open; expandMenu flips it each time it starts an animation,
     * not when the animation ends.
     */
    private boolean expanded;
    private EditText seasonName;
    private LinearLayout formSeason, loader;
    /**
     * Copied from the current user once per view creation and reused by both the team request and
     * the season request.
     */
    private int sportId, clubId;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);

        expandMenuBtn = (ImageView) view.findViewById(R.id.expandMenu);
        Button seasonBtn = (Button) view.findViewById(R.id.addTeamBtn);
        listTeams = (GridView) view.findViewById(R.id.listTeams);
        formSeason = (LinearLayout) view.findViewById(R.id.form);
        seasonName = (EditText) view.findViewById(R.id.seasonName);
        loader = (LinearLayout) view.findViewById(R.id.loader);

        // Relies on mainActivity, which onAttach only sets when the host is a MainActivity.
        sportId = mainActivity.getCurrentUser().getSport_id();
        clubId = mainActivity.getCurrentUser().getClub_id();

        expanded = false;

        expandMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandMenu();
            }
        });

        seasonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newSeason();
            }
        });

        seasonName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so the button is enabled and colorPrimary exactly while
                // the field is non-empty, and disabled and disabledRed otherwise; typing one
                // letter enables it and deleting it disables it again. The programmatic clear in
                // expandMenu goes through here too.
                seasonBtn.setEnabled(seasonName.getText().length() > 0);
                seasonBtn.setBackgroundColor(ContextCompat.getColor(getContext(), seasonName.getText().length() > 0 ? R.color.colorPrimary : R.color.disabledRed));
            }
        });

        // The sport is read again from the current user on each click rather than taken from
        // sportId; a sport matching neither constant opens nothing. The chosen statistics fragment
        // gets the Team before it is loaded under the tag teamStats.
        listTeams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Team selectedTeam = (Team) adapterView.getItemAtPosition(i);
                // sport 1 = rugby, sport 2 = football
                if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
                    StatTeamFragmentRugby teamFragment = new StatTeamFragmentRugby();
                    teamFragment.setSelectedTeam(selectedTeam);
                    mainActivity.loadFragment(teamFragment, "teamStats");
                } else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
                    StatTeamFragmentFoot teamFragment = new StatTeamFragmentFoot();
                    teamFragment.setSelectedTeam(selectedTeam);
                    mainActivity.loadFragment(teamFragment, "teamStats");
                }
            }
        });

        loader.setVisibility(View.VISIBLE);
        loadTeams();

        // Without the reset_season permission the toggle is hidden, so the season form cannot be
        // opened from it.
        if (!mainActivity.getCurrentUser().getPermissions().contains("reset_season"))
            expandMenuBtn.setVisibility(View.GONE);

        return view;
    }

    /**
     * Asks for confirmation first; only the positive button sends the request, and the negative
     * button just dismisses the dialog.
     */
    private void newSeason() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).setTitle("Nouvelle saison");
        alert.setMessage("Etes-vous sûr de vouloir démarrer une nouvelle saison ?");

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The client is built with Void.class, the bearer scheme and the user's sport; the
                // body of a successful response is never read.
                APIServices apiServices = MyAPI.init(getContext(), Void.class, "bearer", sportId);
                HashMap<String, String> params = new LinkedHashMap<>();
                // The name is the single parameter and is taken from the field at the moment the
                // user confirms.
                params.put("name", seasonName.getText().toString());
                Call<MyResponse<Object>> dataCall = apiServices.postNewSeason(clubId, params);
                loader.setVisibility(View.VISIBLE);
                dataCall.enqueue(new APICallback<MyResponse<Object>>(getContext(), null) {
                    @Override
                    public void onSuccess(MyResponse<Object> data) {
                        // Once the fragment is detached, the form is not collapsed and no toast
                        // is shown.
                        if (getContext() == null)
                            return;
                        // read the name before collapsing the menu clears the field
                        String name = seasonName.getText().toString();
                        loader.setVisibility(View.GONE);
                        expandMenu();
                        Toast.makeText(getContext(), "La saison " + name + " a bien été archivée", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFail(boolean fromServer) {
                        // On failure only the loader is hidden: the form stays open with its text,
                        // and no message is shown, unlike in loadTeams.
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        });

        alert.setNegativeButton(R.string.no, null);
        alert.create().show();
    }

    /**
     * Opens or closes the season form by running a SlideAnimation on formSeason between 0 and
     * 140dp, with a linear rate over 300 ms, and swaps the toggle icon to match.
     */
    private void expandMenu() {
        // Converts 140dp to pixels for this screen, for example 280 px at a density of 2.0 and 420
        // px at 3.0.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
        Animation animation;
        if (!expanded) {
            expandMenuBtn.setImageResource(R.drawable.icon_remove);
            animation = new SlideAnimation(formSeason, 0, px);
        } else {
            // Closing the form clears the name, and the text watcher then disables the submit
            // button.
            seasonName.setText("");
            expandMenuBtn.setImageResource(R.drawable.icon_add);
            animation = new SlideAnimation(formSeason, px, 0);
        }

        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(300);
        formSeason.setAnimation(animation);
        formSeason.startAnimation(animation);
        // The flag flips as soon as the animation starts, so the next call always runs the
        // opposite direction.
        expanded = !expanded;
    }

    /**
     * Fetches the club's teams with the basic scheme and fills the grid with a TeamsStatsAdapter
     * using item_team_layout.
     */
    private void loadTeams() {
        final APIServices apiServices = MyAPI.init(getContext(), Team.class, "basic", sportId);
        Call<MyResponse<List<Team>>> dataCall = apiServices.getListTeamsClub(clubId);
        loader.setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<MyResponse<List<Team>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Team>> data) {
                // A null response leaves the grid as it was but still hides the loader.
                if (data != null) {
                    ArrayList<Team> dataTeams = (ArrayList<Team>) data.getData();
                    // The adapter is skipped once the fragment is detached, since it needs a
                    // Context.
                    if (getContext() != null)
                        listTeams.setAdapter(new TeamsStatsAdapter(dataTeams, getContext(), R.layout.item_team_layout));
                }
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                loader.setVisibility(View.GONE);
                // The toast only shows while the fragment is attached; the loader is hidden either
                // way.
                if (getContext() != null)
                    Toast.makeText(getContext(), "Impossible de contacter le serveur.", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other host mainActivity stays null, and onCreateView depends on it.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no reference to the activity is kept; callbacks that arrive later
        // check getContext() instead of this field.
        mainActivity = null;
    }
}
