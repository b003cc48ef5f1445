/*
 * Manages the teams of the current user's club. onCreateView loads the club's teams into a grid
 * and the categories into a spinner in parallel, behind one shared loader. Users with the
 * "admin_teams" permission can open an add-team form with a slide animation, and can tap a team to
 * delete it after confirmation. For other users the expand button is hidden and taps set nothing
 * off. The add button is enabled only when a non-blank name is typed and catHolder is hidden; the
 * name watcher and the spinner listener decide this together. After a successful create or delete,
 * a new ParametersFragment is loaded, so both lists are fetched again.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.TeamsStatsAdapter;
import net.renberia.livesportsmanager.models.Category;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.SlideAnimation;

import retrofit2.Call;

public class ParametersFragment extends Fragment {

    //Properties
    private ImageView expandMenuBtn;
    /**
     * Add-team form that expandMenu animates open and closed with SlideAnimation.
     */
    private LinearLayout formAddTeam;
    private Spinner categories;
    private EditText teamName;
    private GridView listTeams;
    /**
     * True while the add-team form is open. expandMenu flips it after starting the animation.
     */
    boolean expanded;
    private LinearLayout loader;
    /**
     * Shared by loadTeams and loadCategories. The first of the two requests to finish, in success
     * or failure, hides the loader and sets this flag, so the later completion leaves the loader
     * alone.
     */
    private boolean loadingDone;
    /**
     * Overlay above the category spinner. While it is visible no category counts as chosen, and
     * the text watcher keeps the add button disabled. Taps on it open the spinner.
     */
    private View catHolder;
    /**
     * Read from the current user in onCreateView and passed to every MyAPI.init call in this
     * fragment.
     */
    private int sportId;
    /**
     * Starts at zero for each new instance. Because create and delete both load a fresh
     * ParametersFragment, the count starts over after either.
     */
    private int categorySelectionCount = 0;
    /**
     * Set in onAttach and cleared in onDetach. onCreateView, addTeam and loadTeams read the
     * current user from it, and the request callbacks check it for null before loading a new
     * fragment.
     */
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_parameters, container, false);

        loadingDone = false;
        expandMenuBtn = view.findViewById(R.id.expandMenu);
        Button addTeamBtn = view.findViewById(R.id.addTeamBtn);
        listTeams = view.findViewById(R.id.listTeams);
        formAddTeam = view.findViewById(R.id.form);
        categories = view.findViewById(R.id.teamCat);
        teamName = view.findViewById(R.id.teamName);
        catHolder = view.findViewById(R.id.catHolder);
        loader = view.findViewById(R.id.loader);

        expanded = false;
        sportId = mainActivity.getCurrentUser().getSport_id();

        // The button starts with the disabled colour. The text watcher and the spinner listener
        // switch its colour and enabled state together afterwards.
        addTeamBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));

        expandMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandMenu();
            }
        });

        addTeamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTeam();
            }
        });

        // Set administration mode
        if (mainActivity.getCurrentUser().getPermissions().contains("admin_teams")) {
            listTeams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The grid adapter yields a Team for each position, and the tapped team goes
                    // to the confirmation dialog.
                    Team selectedTeam = (Team) adapterView.getItemAtPosition(position);
                    deleteTeamRequest(selectedTeam);
                }
            });
        } else {
            expandMenuBtn.setVisibility(View.GONE);
        }


        teamName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Needs at least one non-space character and a hidden catHolder. For example, "  "
                // trims to length 0 and keeps the button disabled.
                if (teamName.getText().toString().trim().length() >= 1 && catHolder.getVisibility() == View.GONE) {
                    addTeamBtn.setEnabled(true);
                    addTeamBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

                } else {
                    addTeamBtn.setEnabled(false);
                    addTeamBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));
                }
            }
        });//end textChange

        catHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categories.performClick();
            }
        });


        // Shown once for both loads; whichever request finishes first hides it through
        // loadingDone.
        loader.setVisibility(View.VISIBLE);

        loadTeams();
        loadCategories();

        categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                // The spinner reports a first selection by itself, without user input, so categorySelectionCount >
                // 1 marks a real choice. resetForms does not reset the counter, so every later
                // selection counts.
                categorySelectionCount++;

                // if it is the first time, spinner will not enter this condition // But if
                // you select first item, it will enter
                if (categorySelectionCount > 1) {

                    // Hiding catHolder records the real choice, which the text watcher checks too.
                    // The button is enabled here only if a name is already typed; a name typed
                    // later enables it through the watcher.
                    catHolder.setVisibility(View.GONE);
                    if (teamName.getText().toString().trim().length() >= 1) {
                        addTeamBtn.setEnabled(true);
                        addTeamBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Showing catHolder again means no category counts as chosen, so the watcher keeps
                // the button disabled.
                catHolder.setVisibility(View.VISIBLE);
            }

        });

        return view;
    }

    /**
     * Asks for confirmation before deleting. Only the positive button sends the request; the
     * negative button just closes the dialog.
     */
    private void deleteTeamRequest(final Team team) {

        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext()).setTitle("Suppression de l’équipe");

        // 2. Chain together various setter methods to set the dialog characteristics
        alert.setMessage("Etes-vous sûr de vouloir supprimer l’équipe « " + team.getName() + " » ?");

        // Add the buttons
        alert.setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // setting up a API
                APIServices apiServices = MyAPI.init(getContext(), Void.class, "bearer", sportId);
                Call<MyResponse<Object>> dataCall = apiServices.deleteTeam(team.getId());

                loader.setVisibility(View.VISIBLE);

                // queue sending
                dataCall.enqueue(new APICallback<MyResponse<Object>>(getContext(), null) {
                    @Override
                    public void onSuccess(MyResponse<Object> data) {
                        // On success the whole fragment is replaced, so loadTeams runs again and
                        // the list no longer contains the deleted team.
                        loader.setVisibility(View.GONE);
                        // Reload the parameters screen, unless the user has left it
                        if (mainActivity != null)
                            mainActivity.loadFragment(new ParametersFragment(), "parameters");
                    }

                    @Override
                    public void onFail(boolean fromServer) {
                        // On failure only the loader is hidden, and the list stays as it was.
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        });

        alert.setNegativeButton("Annuler", null);

        // 3. Get the AlertDialog from create()
        alert.create().show();
    }


    private void addTeam() {
        // récupérer le nom de l equipe
        // récuperer la catégorie de l equipe
        // creer equipe dans le club actuel
        String newTeamName = teamName.getText().toString();
        Category newTeamCategory = (Category) categories.getSelectedItem();

        HashMap<String, String> params = new HashMap<>();
        params.put("name", newTeamName);
        // Map values are strings. For club id 7 the entry is "club_id" mapped to "7".
        params.put("club_id", mainActivity.getCurrentUser().getClub_id() + "");
        params.put("category_id", newTeamCategory.getId() + "");


        // setting up a API
        APIServices apiServices = MyAPI.init(getContext(), Integer.class, "bearer", sportId);
        Call<MyResponse<Integer>> dataCall = apiServices.createTeam(params);

        loader.setVisibility(View.VISIBLE);

        // queue sending
        dataCall.enqueue(new APICallback<MyResponse<Integer>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<Integer> data) {
                loader.setVisibility(View.GONE);
                // Close current fragment, unless the user has left it
                if (mainActivity != null) {
                    // Removes this instance before loading a fresh one, so the new fragment
                    // refetches the teams and starts with a closed, empty form.
                    mainActivity.removeFragment(ParametersFragment.this);
                    mainActivity.loadFragment(new ParametersFragment(), "parameters");
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                loader.setVisibility(View.GONE);
            }
        });

    }


    private void expandMenu() {
        // Converts 160 dp to pixels for this screen; at a density factor of 2 this gives 320. The
        // form slides between 0 and that value over 300 ms with a linear interpolator, in both
        // directions.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());

        if (!expanded) {
            expandMenuBtn.setImageResource(R.drawable.icon_remove);
            Animation slideAnimation = new SlideAnimation(formAddTeam, 0, px);
            slideAnimation.setInterpolator(new LinearInterpolator());
            slideAnimation.setDuration(300);
            formAddTeam.setAnimation(slideAnimation);
            formAddTeam.startAnimation(slideAnimation);
        } else {
            expandMenuBtn.setImageResource(R.drawable.icon_add);
            Animation slideAnimation = new SlideAnimation(formAddTeam, px, 0);
            slideAnimation.setInterpolator(new LinearInterpolator());
            slideAnimation.setDuration(300);
            formAddTeam.setAnimation(slideAnimation);
            formAddTeam.startAnimation(slideAnimation);
            // Closing also clears the name and category, so reopening starts from an empty form.
            resetForms();
        }

        expanded = !expanded;
    }

    private void resetForms() {
        // Clearing the text fires the watcher, which disables the add button because the name is
        // now empty.
        teamName.setText("");
        categories.setSelection(-1);
        // With catHolder visible again, the add button stays disabled until a new spinner
        // selection hides it.
        catHolder.setVisibility(View.VISIBLE);
    }

    private void loadTeams() {

        // The club id comes from the current user, so the grid lists only that club's teams.
        int clubId = mainActivity.getCurrentUser().getClub_id();

        // setting up a API
        APIServices apiServices = MyAPI.init(getContext(), Team.class, "basic", sportId);
        Call<MyResponse<List<Team>>> dataCall = apiServices.getListTeamsClub(clubId);

        // queue sending
        dataCall.enqueue(new APICallback<MyResponse<List<Team>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Team>> data) {

                if (getContext() == null) // the user has left the screen
                    return;
                ArrayList<Team> dataTeams = (ArrayList<Team>) data.getData();

                // Each successful load replaces the grid adapter with one built from the fetched
                // list.
                listTeams.setAdapter(new TeamsStatsAdapter(dataTeams, getContext(), R.layout.item_team_layout));

                if (!loadingDone) {
                    loader.setVisibility(View.GONE);
                    loadingDone = true;
                }
            }

            @Override
            public void onFail(boolean fromServer) {

                // This runs before the context check, so loadingDone is still set after the user
                // has left.
                if (!loadingDone) {
                    loader.setVisibility(View.GONE);
                    loadingDone = true;
                }

                if (getContext() == null) // the user has left the screen
                    return;
                // The error message appears only while the fragment still has a context.
                Toast.makeText(getContext(), "Impossible de contacter le serveur.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadCategories() {

        // setting up a API
        APIServices apiServices = MyAPI.init(getContext(), Category.class, "basic", sportId);
        Call<MyResponse<List<Category>>> dataCall = apiServices.getListCategories();

        // queue sending
        dataCall.enqueue(new APICallback<MyResponse<List<Category>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Category>> data) {

                // A null response skips both the adapter setup and the loader flag.
                if (data != null) {

                    // Any exception while building the adapter is printed and ignored, and the
                    // loader below is still hidden.
                    try {
                        ArrayList<Category> categoriesData = (ArrayList<Category>) data.getData();
                        ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(getContext(), R.layout.spinner_item, categoriesData);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        categories.setAdapter(adapter);
                        // catHolder covers the spinner once it has items, so no category counts as
                        // chosen until the user picks one.
                        catHolder.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!loadingDone) {
                        loader.setVisibility(View.GONE);
                        loadingDone = true;
                    }
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                if (!loadingDone) {
                    loader.setVisibility(View.GONE);
                    loadingDone = true;
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // onCreateView reads the user from mainActivity, so the fragment must be attached to
        // MainActivity before its view is created.
        if (context instanceof MainActivity)
            this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Request callbacks that arrive after this see null and skip loading a new fragment.
        mainActivity = null;
    }

}
