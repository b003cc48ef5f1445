/*
 * Shows a form for creating a football match, or editing one when a match has been passed in, and
 * sends it to the server. When the view is built, the categories request runs first, and only its
 * success starts the club teams request. The team list from ListMatchLoading is then labelled with
 * category names and used for the opponent field, either right away or once that list finishes
 * loading. Every input change calls checkSubmit, which enables or disables the two submit buttons.
 * createMatch turns the inputs into a parameter map and calls either the create or the update
 * endpoint. setMatch must run before onCreateView, because the view reads maj when it is built.
 */
package net.renberia.livesportsmanager.fragments.foot;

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

public class CreateMatchFragmentFoot extends Fragment {

    /**
     * Stored only when the host context is a MainActivity, and set to null again in onDetach.
     * onCreateView reads it without a check, so the fragment has to be attached to a MainActivity.
     * The async callbacks compare it with null to learn whether the fragment is still attached.
     */
    private MainActivity mainActivity;
    /**
     * Null in create mode. When set, its id selects the update endpoint, and its fields fill the
     * form through setInputs.
     */
    private Match match;
    private AutoCompleteTextView oponent;
    private SpinnerSelectTeam selectTeam;
    private EditText time;
    private EditText type_match;
    private EditText day;
    private TextView date;
    private Button planify;
    private Button activate;
    private Switch prolongation, share;
    private TextView time_match;
    private View placeholder;
    private Spinner localisation;
    private List<Category> categories;

    /**
     * False until the first selection or click event on selectTeam. After that, every selection
     * writes a duration into the time field.
     */
    private boolean firstClick;
    /**
     * Set only when the user picks an entry from the opponent dropdown or setInputs finds the
     * stored opponent. Any typing clears it, so free text is never accepted as an opponent, and
     * checkSubmit requires it to be non-null.
     */
    private TeamForList selectedOponent;

    /**
     * Edit-mode flag. It chooses the button labels, the update or create call, and the
     * teamSelectCount threshold used in the selection listeners.
     */
    private boolean maj = false;

    /**
     * Counts the selection events on selectTeam, starting at 0 in edit mode and 1 in create mode.
     * One threshold is used for both modes, so the first event in either mode clears the duration
     * field.
     */
    private int teamSelectCount;

    /**
     * Fields start out null here, so maj is always false and teamSelectCount is 1 at this point.
     * Only setMatch switches the fragment to edit mode.
     */
    public CreateMatchFragmentFoot() {
        maj = match != null;
        teamSelectCount = maj ? 0 : 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The callbacks below capture this same view to show and hide the loader after their
        // requests finish.
        View view = inflater.inflate(R.layout.create_match_layout_foot, null);
        selectTeam = (SpinnerSelectTeam)view.findViewById(R.id.selectTeam);

        oponent = (AutoCompleteTextView)view.findViewById(R.id.oponent);
        time = (EditText)view.findViewById(R.id.time);
        type_match = (EditText)view.findViewById(R.id.type_match);
        day = (EditText)view.findViewById(R.id.day);
        date = (TextView)view.findViewById(R.id.date);
        prolongation = (Switch)view.findViewById(R.id.prolongation);
        share = (Switch)view.findViewById(R.id.share);
        time_match = (TextView)view.findViewById(R.id.date_time);
        planify = (Button)view.findViewById(R.id.btnMiddle);
        activate = (Button)view.findViewById(R.id.btnSend);
        placeholder = view.findViewById(R.id.textPlaceholder);
        localisation = (Spinner) view.findViewById(R.id.localisation);

        // The index order matters: 0 is home, 1 is away, 2 is neutral. createMatch and setInputs
        // both use these positions.
        String [] locals = {"Domicile", "Extérieur", "Neutre"};
        localisation.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, locals));

        // In create mode the placeholder covers the team spinner until a team is chosen, so a tap
        // on it opens the spinner. checkSubmit keeps the buttons disabled while the placeholder is
        // visible.
        if(maj) {
            ((TextView)view.findViewById(R.id.fragmentName)).setText(R.string.edit_match);
            activate.setText(R.string.launch);
            planify.setText(R.string.edit);
        }else{
            ((TextView)view.findViewById(R.id.fragmentName)).setText(R.string.new_match);
            view.findViewById(R.id.textPlaceholder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectTeam.performClick();
                }
            });
        }

        // Without the "share" permission the switch is hidden, but createMatch still sends its
        // checked state.
        if(!mainActivity.getCurrentUser().getPermissions().contains("share")) {
            share.setVisibility(View.GONE);
        }

        // Categories are loaded before teams because the selection listeners and the opponent
        // labels both look up a team's category by id.
        APIServices api = MyAPI.init(getContext(), Category.class, "basic", mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<List<Category>>> dataCall = api.getListCategories();
        view.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<MyResponse<List<Category>>>(getContext(), null) {
            @Override
            public void onSuccess(final MyResponse<List<Category>> data) {
                // Left before the answer: onDetach has nulled mainActivity, and the form is gone.
                if(mainActivity == null) return;
                categories = data.getData();
                APIServices api = MyAPI.init(getContext(), Team.class, "basic", mainActivity.getCurrentUser().getSport_id());
                Call<MyResponse<List<Team>>> dataCall = api.getListTeamsClub(mainActivity.getCurrentUser().getClub_id());
                dataCall.enqueue(new APICallback<MyResponse<List<Team>>>(getContext(), null) {
                    @Override
                    public void onSuccess(final MyResponse<List<Team>> data) {
                        if(mainActivity == null) return;
                        // Setting the adapter makes the spinner fire an automatic selection, which
                        // the teamSelectCount rule below treats as not coming from the user.
                        selectTeam.setAdapter(new ArrayAdapter(getContext(), R.layout.spinner_item, data.getData()));
                        // If the shared team list has already loaded, it is labelled and attached
                        // now; otherwise the same steps run in the loaded event. A team whose
                        // category_id matches no category keeps its current category name.
                        if(ListMatchLoading.isLoaded) {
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
                            }catch(Exception e){e.printStackTrace();}
                            // In edit mode the stored match is applied only after both adapters
                            // have content, because setInputs searches them for the two team ids.
                            if(match != null){
                                setInputs();
                                view.findViewById(R.id.textPlaceholder).setVisibility(View.GONE);
                                checkSubmit();
                            }
                        }else{
                            // Registered only when the list is not loaded yet. The callback checks
                            // isLoaded again before doing the same labelling and setup as the
                            // branch above.
                            ListMatchLoading.setListTeamLoadedEvent(new ListMatchLoading.ListTeamLoaded() {
                                @Override
                                public void listTeamLoaded() {
                                    if(ListMatchLoading.isLoaded) {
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
                                        }catch(Exception e){e.printStackTrace();}
                                        if(match != null){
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
                        // The loader is hidden before the base class handles the failure. A failed
                        // categories request leaves the loader visible, because only the teams
                        // request overrides onFail.
                        view.findViewById(R.id.loader).setVisibility(View.GONE);
                        super.onFail(fromServer);
                    }
                });
            }
        });

        // Spinners fire a selection when their adapter is set and again on setSelection.
        // teamSelectCount counts these calls so that automatic selections do not overwrite the
        // duration.
        selectTeam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
                // Finds the category of the selected team by id; its duration becomes the default
                // match length.
                Category category = null;
                for (Category c : categories) {
                    if (c.getId() == ((Team) selectTeam.getAdapter().getItem(i)).getCategory_id()) {
                        category = c;
                        break;
                    }
                }
                // Create mode: the count starts at 1 and the threshold is 2. The adapter's
                // automatic selection sees 1, clears the time field and sets firstClick, so every
                // later selection writes the category duration. Edit mode: the count starts at 0
                // and the threshold is 1. The first event clears the field, and the next one, at
                // count 1, writes the stored match duration in place of the category one. Any
                // event after that writes the category duration.
                if(firstClick || teamSelectCount >= (maj ? 1 : 2)) {
                    view.findViewById(R.id.textPlaceholder).setVisibility(View.GONE);
                    time.setText(String.valueOf(category.getDuration()));
                    checkSubmit();
                    if(maj){
                        if(teamSelectCount == 1){
                            time.setText(String.valueOf(match.getDuration()));
                        }else{
                            time.setText(String.valueOf(category.getDuration()));
                        }
                    }
                }else {
                    time.setText("");
                }
                // Both listeners advance the counter and set firstClick on every event, whichever
                // branch ran.
                teamSelectCount++;
                firstClick = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                checkSubmit();
            }
        });

        // Same rule as onItemSelected, and it shares the same counter, so every click also
        // advances teamSelectCount.
        selectTeam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same category lookup as onItemSelected. The view's field is reached through
                // getView() because the parameter named view shadows it here.
                Category category = null;
                for (Category c : categories) {
                    if (c.getId() == ((Team) selectTeam.getAdapter().getItem(i)).getCategory_id()) {
                        category = c;
                        break;
                    }
                }
                if(firstClick || teamSelectCount >= (maj ? 1 : 2)) {
                    getView().findViewById(R.id.textPlaceholder).setVisibility(View.GONE);
                    time.setText(String.valueOf(category.getDuration()));
                    checkSubmit();
                    if(maj){
                        if(teamSelectCount == 1){
                            time.setText(String.valueOf(match.getDuration()));
                        }else{
                            time.setText(String.valueOf(category.getDuration()));
                        }
                    }
                }else {
                    time.setText("");
                }
                teamSelectCount++;
                firstClick = true;
            }
        });

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerView datePicker = new DatePickerView();
                datePicker.setDate(date.getText().toString());
                datePicker.setDateSetListener(new DatePickerView.DateSetListener(){
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The day is not padded and the month is padded when it is 9 or less, so
                        // day 5 with month 3 gives "5/03/" followed by the year.
                        // SimpleDateFormat's dd still parses the single digit in checkSubmit and
                        // createMatch.
                        date.setText(dayOfMonth + "/" + (month <= 9 ? ("0" + month) : month) + "/" + year);
                        checkSubmit();
                    }
                });
                datePicker.show(getFragmentManager(), "datePicker");
                // Runs while the dialog is only being shown, so it checks the date already in the
                // field. The listener checks again once a date is picked.
                checkSubmit();
            }
        });

        time_match.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerView timePicker = new TimePickerView();
                timePicker.setDate(time_match.getText().toString());
                timePicker.setTimeSetListener(new TimePickerView.TimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // The hour is not padded and the minute is, so 9 and 5 give "9:05", which
                        // the HH:mm parsing in checkSubmit accepts.
                        time_match.setText(hour + ":" + (minute <= 9 ? ("0" + minute) : minute));
                        checkSubmit();
                    }
                });
                timePicker.show(getFragmentManager(), "timePicker");
            }
        });

        oponent.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // AutoCompleteTextView replaces the text before it calls this listener, so the
                // text watcher has already cleared selectedOponent and this assignment is the one
                // that stays.
                selectedOponent = (TeamForList)oponent.getAdapter().getItem(position);
                checkSubmit();
            }
        });

        oponent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including a dropdown choice or setInputs filling the field, clears the
                // chosen opponent until a new list item is picked.
                selectedOponent = null;
                checkSubmit();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        planify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Status 1 saves the match as planned without starting it.
                createMatch(1);
            }
        });

        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Commencer le match");
                alert.setMessage("Etes-vous sûr de vouloir commencer ce match ?");
                alert.setNegativeButton("Annuler", null);
                alert.setPositiveButton("Commencer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Status 2 starts the match, and only after the user confirms in the
                        // dialog.
                        createMatch(2);
                    }
                });

                alert.create().show();
            }
        });

        // In edit mode the fields are still empty at this point, so the buttons start disabled.
        // The check runs again after setInputs fills them.
        if(match != null){
            checkSubmit();
        }

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes back to the live list when LiveFragment.nbMatches is not zero, and
                // to the main menu otherwise.
                if(LiveFragment.nbMatches != 0) {
                    ((MainActivity)getActivity()).loadFragment(new LiveFragment(), "lives");
                }else{
                    ((MainActivity)getActivity()).loadFragment(new MainMenuFragment(), "mainMenu");
                }
            }
        });

        // An empty duration or one over 180 disables both buttons. Non-numeric text makes parseInt
        // throw, which is caught, so the buttons keep their current state.
        time.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                try {
                    // For example, "200" disables both buttons and "90" hands the decision to
                    // checkSubmit. checkSubmit does not check the 180 limit itself, so this
                    // watcher is the only place the limit is applied.
                    if (s.length() <= 0 || Integer.parseInt(s.toString()) > 180) {
                        planify.setBackgroundResource(R.color.disabledRed);
                        planify.setEnabled(false);
                        activate.setBackgroundResource(R.color.disabledRed);
                        activate.setEnabled(false);
                    } else {
                        checkSubmit();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        return view;
    }

    /**
     * status goes into match_status_id: 1 from the plan button, 2 from the confirmed start. The
     * method reads the form directly, so it relies on checkSubmit having enabled the buttons, with
     * an opponent, date and time set.
     */
    private void createMatch(final int status){
        // The LinkedHashMap keeps the parameters in the order they are added.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("manager_id", "" + mainActivity.getCurrentUser().getManager_id());

        // At home or on neutral ground the club's own team is team 1; away, the opponent is team
        // 1. team_manager always names the club's own team, so setInputs can later tell which side
        // is which.
        if(localisation.getSelectedItemPosition() == 0 || localisation.getSelectedItemPosition() == 2){
            params.put("team_id_1", String.valueOf(((Team) selectTeam.getSelectedItem()).getId()));
            params.put("team_id_2", String.valueOf(selectedOponent.getTeam_id()));
        }else if(localisation.getSelectedItemPosition() == 1){
            params.put("team_id_1", String.valueOf(selectedOponent.getTeam_id()));
            params.put("team_id_2", String.valueOf(((Team) selectTeam.getSelectedItem()).getId()));
        }
        params.put("team_manager", String.valueOf(((Team)selectTeam.getSelectedItem()).getId()));
        params.put("match_status_id", String.valueOf(status));
        if(localisation.getSelectedItemPosition() == 2){
            params.put("neutral", "1");
        }else{
            params.put("neutral", "0");
        }


        // The displayed day/month/year and H:mm values are joined into "yyyy-MM-dd H:mm:00", read
        // as local time, and converted to UTC before sending. For example, time "9:05" becomes
        // "9:05:00", which the HH pattern accepts.
        SimpleDateFormat fAffichage = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        SimpleDateFormat fSend = new SimpleDateFormat("yyyy-MM-dd", Locale.FRENCH);
        Date dateMatch = null;
        try {
            dateMatch = fAffichage.parse(date.getText().toString());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        String dtStart = fSend.format(dateMatch) + " " + time_match.getText().toString() + ":00";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date the_date_match = null;
        try {
            the_date_match = format.parse(dtStart);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        Date the_date_match_UTC = null;
        try {
            // Tools.convertDate is given the device's default zone id as the source and "UTC" as
            // the target.
            the_date_match_UTC = Tools.convertDate(the_date_match, TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // The date and the hour are both formatted from the same converted instant, so a zone
        // shift that crosses midnight changes the sent date as well.
        params.put("date", fSend.format(the_date_match_UTC));
        SimpleDateFormat fSend_hour = new SimpleDateFormat("HH:mm:ss", Locale.FRENCH);
        params.put("hour", fSend_hour.format(the_date_match_UTC));
        // The match type and the optional day number are joined with "|", for example type "Coupe"
        // and day "3" give "Coupe|3". setInputs splits on the same character.
        String typeDay = type_match.getText().toString();
        if(!day.getText().toString().equals("")){
            typeDay += "|" + day.getText().toString();
        }
        params.put("type_of_match", typeDay);
        params.put("duration", time.getText().toString());
        params.put("share", share.isChecked() ? "1" : "0");
        params.put("prolongation", prolongation.isChecked() ? "1" : "0");

        // Write calls use bearer authentication, while the list requests in onCreateView use
        // basic.
        APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
        Call<ResponseBody> dataCall;
        if(maj){
            // Edit mode sends the same parameters to the update endpoint together with the stored
            // match id.
            dataCall = api.updateMatch(match.getIDMatch(), params);
        }else {
            dataCall = api.createMatch(params);
        }
        getView().findViewById(R.id.loader).setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
            @Override
            public void onSuccess(ResponseBody data) {
                if(mainActivity == null) return;
                // Status 1 returns to the live list. Status 2 reads "id" from the JSON response to
                // open the match screen, passing the stored match instead in edit mode. If the
                // body cannot be read or parsed, it falls back to the live list.
                if(status == 1) {
                    ((MainActivity) getActivity()).loadFragment(new LiveFragment(), "live");
                }else if(status == 2){
                    Match newMatch = new Match();
                    try {
                        int newID = new JSONObject(data.string()).getInt("id");
                        newMatch.setIDMatch(newID);
                        getView().findViewById(R.id.loader).setVisibility(View.GONE);
                        MatchFragmentFoot matchFragmentFoot = new MatchFragmentFoot();
                        matchFragmentFoot.setMatch(maj ? match : newMatch);
                        ((MainActivity) getActivity()).loadFragment(matchFragmentFoot, "match");
                    }catch(Exception e){
                        ((MainActivity) getActivity()).loadFragment(new LiveFragment(), "match");
                    }
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                if(mainActivity == null) return;
                getView().findViewById(R.id.loader).setVisibility(View.GONE);
                Toast.makeText(getContext(), "Impossible de créer ce match", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both buttons are enabled only when an opponent was picked from the list, the date, time and
     * duration are filled in, the placeholder is gone, and the kickoff is strictly later than now.
     * The date and time checks come first in the || chain, so an empty value disables the buttons
     * before kickoff is compared.
     */
    private void checkSubmit(){
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRENCH);
        Date now = new Date();
        Date kickoff = null;
        try {
            // The date and time fields are joined as "dd/MM/yyyy HH:mm"; if parsing fails, the
            // exception is printed and kickoff stays null.
            kickoff = format.parse(this.date.getText().toString() + " " + time_match.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(selectedOponent == null || this.date.getText().toString().equals("") || time_match.getText().toString().equals("")
                || time.getText().toString().equals("")
                || (placeholder.getVisibility() != View.GONE || now.compareTo(kickoff) >= 0)){
            planify.setBackgroundResource(R.color.disabledRed);
            planify.setEnabled(false);
            activate.setBackgroundResource(R.color.disabledRed);
            activate.setEnabled(false);
        }else{
            planify.setBackgroundResource(R.color.colorPrimary);
            planify.setEnabled(true);
            activate.setBackgroundResource(R.color.colorPrimary);
            activate.setEnabled(true);
        }

    }

    /**
     * The stored match keeps its teams as team 1 and team 2. The side equal to getMyTeamManager is
     * the club's own team and the other side is the opponent. For example, if team 2 is the
     * managed team, homeId is team 2 and oponentId is team 1.
     */
    private void setInputs(){ //Une fois les catégories et équipes chargées
        int homeId;
        if(match.getMyTeamManager() == match.getIDTeam1()){
            homeId = match.getIDTeam1();
        }else{
            homeId = match.getIDTeam2();
        }
        for(int i = 0; i < selectTeam.getAdapter().getCount(); i++){
            if(((Team)selectTeam.getAdapter().getItem(i)).getId() == homeId){
                // When it is applied, this selection goes through the teamSelectCount rule in
                // onItemSelected.
                selectTeam.setSelection(i);
                break;
            }
        }

        int oponentId;
        if(match.getMyTeamManager() == match.getIDTeam1()){
            oponentId = match.getIDTeam2();
        }else{
            oponentId = match.getIDTeam1();
        }
        Log.e("teams", "home " + homeId + " out " + oponentId);
        for(int i = 0; i < oponent.getAdapter().getCount(); i++){
            if(((TeamForList)oponent.getAdapter().getItem(i)).getTeam_id() == oponentId){
                // setText runs the opponent watcher, which clears selectedOponent, so the
                // assignment on the next line has to come after it.
                oponent.setText(oponent.getAdapter().getItem(i).toString());
                selectedOponent = (TeamForList) oponent.getAdapter().getItem(i);
                break;
            }
        }

        // Neutral selects position 2, and a managed team that is not team 1 selects away (1).
        // Otherwise the spinner stays at its default position 0, home.
        if(match.getNeutral() == 1) {
            localisation.setSelection(2);
        }else{
            if(match.getIDTeam1() != match.getMyTeamManager()){
                localisation.setSelection(1);
            }
        }

        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        SimpleDateFormat formatHeure = new SimpleDateFormat("HH:mm", Locale.FRENCH);
        Date the_date_match = null;
        try {
            // The stored date is read as UTC and converted to the device zone, the reverse of the
            // conversion in createMatch.
            the_date_match = Tools.convertDate(match.getDate(), TimeZone.getTimeZone("UTC").getID(), TimeZone.getDefault().getID());
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        date.setText(formatDate.format(the_date_match));
        time_match.setText(formatHeure.format(the_date_match));

        share.setChecked(match.getShare()== 1);
        prolongation.setChecked(match.getProlongation() == 1);

        // The pipe is escaped because split takes a regular expression. A value without "|" fills
        // only the type field.
        String [] typeMatchDay = match.getTypeOfMatch().split("\\|");
        if(typeMatchDay.length > 0) {
            type_match.setText(typeMatchDay[0]);
            if(typeMatchDay.length > 1){
                day.setText(typeMatchDay[1]);
            }
        }
        // Written last, the stored duration replaces any category default that an earlier
        // selection event put into the field.
        time.setText(String.valueOf(match.getDuration()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host context leaves mainActivity unchanged.
        if(context instanceof MainActivity){
            mainActivity = (MainActivity)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that finish after this see null and return without touching the view.
        mainActivity = null;
    }

    /**
     * This must be called before the view is created, since onCreateView reads maj. The counter is
     * reset to the starting value for the chosen mode, so the selection rule behaves as described
     * in onItemSelected.
     */
    public void setMatch(Match match) {
        this.match = match;
        maj = match != null;
        teamSelectCount = maj ? 0 : 1;
    }
}
