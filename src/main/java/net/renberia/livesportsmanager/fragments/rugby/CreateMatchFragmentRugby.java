/*
 * Shows a form that creates a new rugby match or edits an existing one, then sends it to the
 * server. onCreateView first loads the sport's categories and then the club's own teams, one call
 * after the other. It fills the opponent suggestions from the shared ListMatchLoading team list,
 * either at once or when that list finishes loading. In edit mode it then pre-fills every input
 * through setInputs. Every input change calls checkSubmit, which enables the two send buttons only
 * when the form is complete and the kickoff lies in the future. createMatch turns the form into
 * request parameters with a UTC date and hour, then navigates on the answer.
 */
package net.renberia.livesportsmanager.fragments.rugby;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.TeamSpinnerAdapter;
import net.renberia.livesportsmanager.fragments.LiveFragment;
import net.renberia.livesportsmanager.fragments.MainMenuFragment;
import net.renberia.livesportsmanager.models.Category;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.models.TeamForList;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.ListMatchLoading;
import net.renberia.livesportsmanager.utils.Tools;
import net.renberia.livesportsmanager.views.DatePickerView;
import net.renberia.livesportsmanager.views.SpinnerSelectTeam;
import net.renberia.livesportsmanager.views.TimePickerView;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

/**
 * Holds form state that is shared by the view listeners, the network callbacks and the lifecycle
 * methods; mainActivity being null tells callbacks that the fragment is no longer attached.
 */
public class CreateMatchFragmentRugby extends Fragment {

    /**
     * Lists the club's own teams as Team items, filled by the second network call.
     */
    private SpinnerSelectTeam selectTeam;
    /**
     * Suggests opponents from the shared TeamForList list; what is typed here is only text, and
     * the chosen team is kept in selectedOponent.
     */
    private AutoCompleteTextView oponent;
    /**
     * Set only when a suggestion is picked or by setInputs, and cleared on every text change, so
     * typed text alone never counts as an opponent.
     */
    private TeamForList selectedOponent;
    /**
     * type_match and day are sent together as one type_of_match value, and time holds the match
     * duration in minutes.
     */
    private EditText type_match, day, time;
    /**
     * date holds text in day/month/year form and time_match holds hour:minute; both are parsed
     * back in checkSubmit and createMatch.
     */
    private TextView date, time_match;
    /**
     * planify sends status 1 and activate sends status 2 after a confirmation dialog; only
     * checkSubmit ever enables them.
     */
    private Button planify, activate;
    /**
     * Position 0 means home, 1 away and 2 neutral; createMatch and setInputs both depend on this
     * order.
     */
    private Spinner localisation;
    private Switch share;
    /**
     * The match being edited, or null when a new one is being created.
     */
    private Match match;
    /**
     * Field initializers run while match is still null, so this always starts false and
     * teamSelectCount always starts at 1. setMatch recomputes both, so it must be called before
     * onCreateView for the screen to open in edit mode.
     */
    private boolean maj = (match != null);
    private MainActivity mainActivity;
    /**
     * Counts selection events on selectTeam; together with firstClick it decides whether an event
     * fills the duration or clears it.
     */
    private int teamSelectCount = (!maj) ? 1 : 0;
    /**
     * Filled by the first network call; the team spinner adapter is set only after it, so the
     * selection listeners always find it assigned.
     */
    private List<Category> categories;
    /**
     * Stays false until the first selection event on selectTeam has been handled.
     */
    private boolean firstClick;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_match_layout_rugby, null);

        selectTeam = (SpinnerSelectTeam) view.findViewById(R.id.selectTeam);
        oponent = (AutoCompleteTextView) view.findViewById(R.id.oponent);
        time = (EditText) view.findViewById(R.id.time);
        type_match = (EditText) view.findViewById(R.id.type_match);
        day = (EditText) view.findViewById(R.id.day);
        date = (TextView) view.findViewById(R.id.date);
        share = (Switch) view.findViewById(R.id.share);
        time_match = (TextView) view.findViewById(R.id.date_time);
        planify = (Button) view.findViewById(R.id.btnMiddle);
        activate = (Button) view.findViewById(R.id.btnSend);
        localisation = (Spinner) view.findViewById(R.id.localisation);

        // The array order fixes the meaning of positions 0, 1 and 2 used in createMatch and
        // setInputs.
        String[] locals = {"Domicile", "Extérieur", "Neutre"};
        localisation.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, locals));

        // In edit mode only the labels change; in create mode the placeholder over the team
        // spinner opens the spinner when tapped. While it is visible, checkSubmit keeps both
        // buttons disabled.
        if (maj) {
            ((TextView) view.findViewById(R.id.fragmentName)).setText(R.string.edit_match);
            activate.setText(R.string.launch);
            planify.setText(R.string.edit);
        } else {
            ((TextView) view.findViewById(R.id.fragmentName)).setText(R.string.new_match);
            view.findViewById(R.id.textPlaceholder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTeam.performClick();
                }
            });
        }

        // A hidden switch is still read by createMatch, so share is sent from whatever checked
        // state it holds.
        if (!mainActivity.getCurrentUser().getPermissions().contains("share")) {
            share.setVisibility(View.GONE);
        }

        // Categories are fetched first and teams only in its success callback, so category names
        // and durations exist before any team can be shown or selected.
        APIServices api = MyAPI.init(getContext(), Category.class, "basic", mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<List<Category>>> dataCall = api.getListCategories();
        // Hidden again once the opponent adapter is attached or when the team call fails.
        view.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<MyResponse<List<Category>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Category>> data) {
                // Left before the answer: onDetach has nulled mainActivity, and the form is gone.
                if (mainActivity == null) return;
                categories = data.getData();

                APIServices api = MyAPI.init(getContext(), Team.class, "basic", mainActivity.getCurrentUser().getSport_id());
                Call<MyResponse<List<Team>>> dataCall = api.getListTeamsClub(mainActivity.getCurrentUser().getClub_id());
                dataCall.enqueue(new APICallback<MyResponse<List<Team>>>(getContext(), null) {
                    @Override
                    public void onSuccess(MyResponse<List<Team>> data) {
                        if (mainActivity == null) return;
                        selectTeam.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, data.getData()));
                        // If the shared team list is already loaded it is used now; otherwise the
                        // same work runs from the load event, which checks isLoaded again first.
                        if (ListMatchLoading.isLoaded) {
                            // Copies each category's name into the matching shared TeamForList
                            // objects; a team whose category id matches none keeps its current
                            // name.
                            for (TeamForList team : ListMatchLoading.allTeams) {
                                for (Category category : categories) {
                                    if (team.getCategory_id() == category.getId()) {
                                        team.setCategory_name(category.getName());
                                        break;
                                    }
                                }
                            }

                            try {
                                // The loader is hidden only when the adapter is attached without
                                // an exception.
                                TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(getContext(), R.layout.item_team_for_list, ListMatchLoading.allTeams);
                                oponent.setAdapter(adapter);
                                view.findViewById(R.id.loader).setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Pre-filling must wait until both adapters are filled, because
                            // setInputs looks the two teams up inside them.
                            if (match != null) {
                                setInputs();
                                view.findViewById(R.id.textPlaceholder).setVisibility(View.GONE);
                                checkSubmit();
                            }
                        } else {
                            ListMatchLoading.setListTeamLoadedEvent(new ListMatchLoading.ListTeamLoaded() {
                                @Override
                                public void listTeamLoaded() {
                                    if (ListMatchLoading.isLoaded) {
                                        for (TeamForList team : ListMatchLoading.allTeams) {
                                            for (Category category : categories) {
                                                if (team.getCategory_id() == category.getId()) {
                                                    team.setCategory_name(category.getName());
                                                    break;
                                                }
                                            }
                                        }

                                        try {
                                            TeamSpinnerAdapter adapter = new TeamSpinnerAdapter(getContext(), R.layout.item_team_for_list, ListMatchLoading.allTeams);
                                            oponent.setAdapter(adapter);
                                            view.findViewById(R.id.loader).setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        if (match != null) {
                                            setInputs();
                                            view.findViewById(R.id.textPlaceholder).setVisibility(View.GONE);
                                            checkSubmit();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFail(boolean fromServer) {
                        // Hides the loader before the default failure handling in APICallback
                        // runs.
                        view.findViewById(R.id.loader).setVisibility(View.GONE);
                        super.onFail(fromServer);
                    }
                });
            }
        });

        selectTeam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Finds the category of the chosen team; its duration is the default match length.
                Category category = null;

                for (Category c : categories) {
                    if (c.getId() == ((Team) selectTeam.getAdapter().getItem(position)).getCategory_id()) {
                        category = c;
                        break;
                    }
                }

                // In create mode the counter starts at 1, so the first event (firstClick false, 1
                // < 2) only clears the duration and raises the count to 2; every later event fills
                // it. In edit mode it starts at 0, so the first event is skipped the same way and
                // the second fills it.
                if (firstClick || teamSelectCount >= (maj ? 1 : 2)) {
                    getView().findViewById(R.id.textPlaceholder).setVisibility(View.GONE);
                    time.setText(String.valueOf(category.getDuration()));
                    checkSubmit();

                    // In edit mode, the event seen while the count is 1 keeps the match's stored
                    // duration instead of the category default. Later changes of team use the
                    // category default.
                    if (maj) {
                        if (teamSelectCount == 1) {
                            time.setText(String.valueOf(match.getDuration()));
                        } else {
                            time.setText(String.valueOf(category.getDuration()));
                        }
                    }
                } else {
                    // Clearing the duration makes its watcher disable both buttons, because the
                    // text is empty.
                    time.setText("");
                }

                // Raised on every event, whichever branch ran.
                teamSelectCount++;
                firstClick = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                checkSubmit();
            }
        });

        // Runs the same duration logic as the selection listener for item clicks, and it also
        // advances the shared counter.
        selectTeam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = null;

                for (Category c : categories) {
                    if (c.getId() == ((Team) selectTeam.getAdapter().getItem(position)).getCategory_id()) {
                        category = c;
                        break;
                    }
                }

                if (firstClick || teamSelectCount >= (maj ? 1 : 2)) {
                    getView().findViewById(R.id.textPlaceholder).setVisibility(View.GONE);
                    time.setText(String.valueOf(category.getDuration()));
                    checkSubmit();

                    if (maj) {
                        if (teamSelectCount == 1) {
                            time.setText(String.valueOf(match.getDuration()));
                        } else {
                            time.setText(String.valueOf(category.getDuration()));
                        }
                    }
                } else {
                    time.setText("");
                }

                teamSelectCount++;
                firstClick = true;
            }
        });

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date already shown, so reopening it starts from the last
                // choice.
                DatePickerView datePicker = new DatePickerView();
                datePicker.setDate(date.getText().toString());
                datePicker.setDateSetListener(new DatePickerView.DateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Pads only the month: dayOfMonth 5 and month 3 give 5/03/ followed by the
                        // year, which the dd/MM/yyyy parsers still read.
                        date.setText(dayOfMonth + "/" + (month <= 9 ? "0" + month : month) + "/" + year);
                        checkSubmit();
                    }
                });
                datePicker.show(getFragmentManager(), "datePicker");
                // Runs while the dialog is still open, so it checks the date as it was before a
                // new one is chosen.
                checkSubmit();
            }
        });

        time_match.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerView timePicker = new TimePickerView();
                timePicker.setDate(time_match.getText().toString());
                timePicker.setTimeSetListener(new TimePickerView.TimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Pads only the minute: hour 9 and minute 5 give 9:05, and the HH:mm
                        // patterns still parse it.
                        time_match.setText(hourOfDay + ":" + (minute <= 9 ? "0" + minute : minute));
                        checkSubmit();
                    }
                });
                timePicker.show(getFragmentManager(), "timePicker");
            }
        });

        oponent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the picked team; the text watcher below clears selectedOponent on every
                // edit, so it counts only while the text stays as picked.
                selectedOponent = (TeamForList) oponent.getAdapter().getItem(position);
                checkSubmit();
            }
        });

        oponent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectedOponent = null;
                checkSubmit();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        planify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMatch(1);
            }
        });

        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a match is confirmed first; planning a match has no dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Commencer le match");
                alert.setMessage("Etes-vous sûr de vouloir commencer ce match ?");
                alert.setNegativeButton("Annuler", null);
                alert.setPositiveButton("Commencer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createMatch(2);
                    }
                });
                alert.create().show();
            }
        });

        // selectedOponent is still null here, so checkSubmit leaves the buttons disabled and never
        // reaches the kickoff comparison.
        if (match != null) {
            checkSubmit();
        }

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the live list when LiveFragment.nbMatches is not zero, otherwise to
                // the main menu.
                if (LiveFragment.nbMatches != 0) {
                    ((MainActivity) getActivity()).loadFragment(new LiveFragment(), "lives");
                } else {
                    ((MainActivity) getActivity()).loadFragment(new MainMenuFragment(), "mainMenu");
                }
            }
        });

        // Every setText on time, including those from the team listeners and setInputs, passes
        // through this watcher.
        time.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Non-numeric text makes parseInt throw. The exception is caught, so
                    // the buttons keep whatever state they had.
                    // An empty duration or one above 180 minutes disables submission
                    if (s.length() > 0 && Integer.parseInt(s.toString()) <= 180) {
                        checkSubmit();
                    } else {
                        planify.setBackgroundResource(R.color.disabledRed);
                        planify.setEnabled(false);
                        activate.setBackgroundResource(R.color.disabledRed);
                        activate.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    /**
     * Builds the request from the form; status 1 plans the match and status 2 starts it. It relies
     * on the state checkSubmit required: an opponent picked and a date and time filled.
     */
    private void createMatch(final int status) {
        // LinkedHashMap keeps the parameters in insertion order.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("manager_id", mainActivity.getCurrentUser().getManager_id() + "");
        params.put("share", (share.isChecked()) ? "1" : "0");

        // Team slot 1 is the home side. At home or neutral the club's team is team_id_1; away, the
        // opponent takes slot 1 and the club's team slot 2.
        if (localisation.getSelectedItemPosition() == 0 || localisation.getSelectedItemPosition() == 2) {
            params.put("team_id_1", String.valueOf(((Team) selectTeam.getSelectedItem()).getId()));
            params.put("team_id_2", String.valueOf(selectedOponent.getTeam_id()));
        } else if (localisation.getSelectedItemPosition() == 1) {
            params.put("team_id_1", String.valueOf(selectedOponent.getTeam_id()));
            params.put("team_id_2", String.valueOf(((Team) selectTeam.getSelectedItem()).getId()));
        }

        // team_manager always names the club's own team, whichever slot it is in; setInputs uses
        // it to tell the two teams apart.
        params.put("team_manager", String.valueOf(((Team) selectTeam.getSelectedItem()).getId()));
        params.put("match_status_id", String.valueOf(status));

        if (localisation.getSelectedItemPosition() == 2)
            params.put("neutral", "1");
        else
            params.put("neutral", "0");

        // The shown date is read as day/month/year and rewritten as year-month-day. With the time
        // added, 9:05 becomes 9:05:00, and that full string is parsed back into a local Date.
        SimpleDateFormat fAffichage = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        SimpleDateFormat fSend = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
        Date dateMatch = null;
        try {
            dateMatch = fAffichage.parse(date.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String dtStart = fSend.format(dateMatch) + " " + time_match.getText().toString() + ":00";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date the_date_match = null;
        try {
            the_date_match = format.parse(dtStart);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date the_date_match_UTC = null;
        try {
            // Passes the device zone id as source and UTC as target; date and hour below are both
            // formatted from this converted value.
            the_date_match_UTC = Tools.convertDate(the_date_match, TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        params.put("date", fSend.format(the_date_match_UTC));
        SimpleDateFormat fSend_hour = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
        params.put("hour", fSend_hour.format(the_date_match_UTC));

        String typeDay = type_match.getText().toString();
        // The match day is appended after a pipe only when filled, so type Championnat with day 7
        // is sent as Championnat|7, and setInputs splits it back on that pipe.
        if (!day.getText().toString().equals("")) {
            typeDay += "|" + day.getText().toString();
        }
        params.put("type_of_match", typeDay);

        params.put("duration", time.getText().toString());

        APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
        Call<ResponseBody> dataCall;
        // Editing updates the existing match by its id; otherwise a new match is created.
        if (maj) {
            dataCall = api.updateMatch(match.getIDMatch(), params);
        } else {
            dataCall = api.createMatch(params);
        }

        getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
            @Override
            public void onSuccess(ResponseBody data) {
                if (mainActivity == null) return;
                // Status 1 returns to the live list, and status 2 opens the match screen.
                if (status == 1) {
                    ((MainActivity) getActivity()).loadFragment(new LiveFragment(), "live");
                } else if (status == 2) {
                    Match newMatch = new Match();
                    try {
                        // Reads the new match id from the JSON body. In edit mode the existing
                        // match object is passed on instead, but the body must still parse: if it
                        // does not, the catch loads the live list.
                        JSONObject json = new JSONObject(data.string());
                        int newID = json.getInt("id");
                        newMatch.setIDMatch(newID);
                        getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        MatchFragmentRugby matchFragmentRugby = new MatchFragmentRugby();
                        matchFragmentRugby.setMatch(maj ? match : newMatch);
                        ((MainActivity) getActivity()).loadFragment(matchFragmentRugby, "match");
                    } catch (Exception e) {
                        ((MainActivity) getActivity()).loadFragment(new LiveFragment(), "match");
                    }
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                // Leaves the loader and stays on the form with a short error toast, so the user
                // can retry.
                if (mainActivity == null) return;
                getView().findViewById(R.id.loader).setVisibility(View.GONE);
                Toast.makeText(getContext(), "Impossible de créer ce match", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Enables both buttons only when an opponent is picked, the date, time and duration are
     * filled, the team placeholder is hidden and the kickoff is after now. The 180-minute limit is
     * checked only in the duration watcher.
     */
    private void checkSubmit() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH);
        Date now = new Date();
        Date kickoff = null;

        try {
            // A parse failure leaves kickoff null; when the date or time is empty, the checks
            // before the comparison already decide the result.
            kickoff = format.parse(this.date.getText().toString() + " " + time_match.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Because kickoff has no seconds, a kickoff in the current minute already compares as not
        // after now, which disables the buttons.
        if (selectedOponent == null || this.date.getText().toString().equals("") || time_match.getText().toString().equals("") || time.getText().toString().equals("") || getView().findViewById(R.id.textPlaceholder).getVisibility() != View.GONE || (now.compareTo(kickoff) >= 0)) {
            planify.setBackgroundResource(R.color.disabledRed);
            planify.setEnabled(false);
            activate.setBackgroundResource(R.color.disabledRed);
            activate.setEnabled(false);
        } else {
            planify.setBackgroundResource(R.color.colorPrimary);
            planify.setEnabled(true);
            activate.setBackgroundResource(R.color.colorPrimary);
            activate.setEnabled(true);
        }
    }

    /**
     * Fills the form from match. Both adapters must already be filled, so it runs only from the
     * team-list callbacks.
     */
    private void setInputs() {
        int homeId;
        // Despite the name, homeId is the club's managed team in either slot; where it really
        // plays is restored through localisation below.
        if (match.getMyTeamManager() == match.getIDTeam1()) {
            homeId = match.getIDTeam1();
        } else {
            homeId = match.getIDTeam2();
        }

        // If no team has this id, the spinner keeps its current selection.
        for (int i = 0; i < selectTeam.getAdapter().getCount(); i++) {
            if (((Team) selectTeam.getAdapter().getItem(i)).getId() == homeId) {
                selectTeam.setSelection(i);
                break;
            }
        }

        int oponentId;
        if (match.getMyTeamManager() == match.getIDTeam1()) {
            oponentId = match.getIDTeam2();
        } else {
            oponentId = match.getIDTeam1();
        }

        Log.e("teams", "home " + homeId + " out " + oponentId);

        for (int i = 0; i < oponent.getAdapter().getCount(); i++) {
            if (((TeamForList) oponent.getAdapter().getItem(i)).getTeam_id() == oponentId) {
                // setText fires the watcher that clears selectedOponent, so the opponent must be
                // stored after the text, not before.
                oponent.setText(oponent.getAdapter().getItem(i).toString());
                selectedOponent = (TeamForList) oponent.getAdapter().getItem(i);
                break;
            }
        }

        // Mirrors createMatch: neutral selects position 2, the club's team in slot 2 means away
        // (1), and otherwise the default home position stays.
        if (match.getNeutral() == 1) {
            localisation.setSelection(2);
        } else if (match.getIDTeam1() != match.getMyTeamManager()) {
            localisation.setSelection(1);
        }

        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        SimpleDateFormat formatHeure = new SimpleDateFormat("HH:mm", Locale.FRENCH);
        Date the_date_match = null;
        try {
            // Converts the stored UTC date back to the device zone, the reverse of the step in
            // createMatch.
            the_date_match = Tools.convertDate(match.getDate(), TimeZone.getTimeZone("UTC").getID(), TimeZone.getDefault().getID());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        date.setText(formatDate.format(the_date_match));
        time_match.setText(formatHeure.format(the_date_match));
        share.setChecked(match.getShare() == 1);

        // The pipe is escaped because split takes a regular expression. Championnat|7 gives two
        // parts; a value without a pipe gives one part and leaves day untouched.
        String[] typeMatchDay = match.getTypeOfMatch().split("\\|");
        if (typeMatchDay.length > 0) {
            type_match.setText(typeMatchDay[0]);
            if (typeMatchDay.length > 1) {
                day.setText(typeMatchDay[1]);
            }
        }
        // Set last, so the stored duration is the value the form ends on.
        time.setText(String.valueOf(match.getDuration()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mainActivity stays null for any other host, and the callbacks treat null as detached.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late network callbacks return early instead of touching a form that is
        // gone.
        mainActivity = null;
    }

    /**
     * Must be called before the view is created; passing null switches back to create mode with
     * the counter at 1.
     */
    public void setMatch(Match match) {
        this.match = match;
        this.maj = match != null;
        this.teamSelectCount = (!maj) ? 1 : 0;
    }
}
