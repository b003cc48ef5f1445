/*
 * Shows a football team's season statistics: the team header, win, draw and loss counts, per-match
 * averages, home and away win rates, and two per-match score bar charts. onCreateView wires the
 * return button, reads the sport id from the host activity's current user, shows the loader and
 * hands the team given to setSelectedTeam to loadStats. loadStats fills the header at once and
 * sends an API request; when it succeeds, the match list is summed into one Statistic. The UI is
 * then filled from those totals, and setHomeOutsideData, setConquestChart and setDefenseChart are
 * called before the loader is hidden. The host must be a MainActivity, and setSelectedTeam must be
 * called before the view is created.
 */
package net.renberia.livesportsmanager.fragments.foot;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.StatisticsFragment;
import net.renberia.livesportsmanager.models.Statistic;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.MyValueFormatterChart;

import retrofit2.Call;

public class StatTeamFragmentFoot extends Fragment {
    /**
     * Set in onAttach only when the host is a MainActivity and cleared in onDetach; onCreateView
     * and the return button both dereference it.
     */
    private MainActivity mainActivity;
    private View view;
    /**
     * Read once by onCreateView, so it has to be assigned through setSelectedTeam before the
     * fragment's view is built.
     */
    private Team selectedTeam;
    /**
     * Taken from the current user and passed to MyAPI.init to build the statistics service.
     */
    private int sportId;
    private LinearLayout loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.fragment_stat_team_foot, container, false);

        //get button
        ImageButton returnBtn = view.findViewById(R.id.returnBtn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.loadFragment(new StatisticsFragment(),"statistics");
            }
        });

        this.sportId = this.mainActivity.getCurrentUser().getSport_id();
        // Stays visible until the success callback in loadStats hides it.
        this.loader         = view.findViewById(R.id.loader);
        this.loader.setVisibility(View.VISIBLE);

        //load data
        this.loadStats(this.selectedTeam);

        return this.view;
    }

    /**
     * Header fields are filled right away from the Team object, while the numeric fields wait for
     * the asynchronous statistics call.
     */
    private void loadStats(Team team){
        //Initialisation des champs
        TextView teamName = view.findViewById(R.id.teamName);
        TextView teamCatName = view.findViewById(R.id.teamCategoryName);
        ImageView teamCat = view.findViewById(R.id.teamCategory);
        TextView totalMatches = view.findViewById(R.id.totalMatches);
        TextView labelWins = view.findViewById(R.id.labelWins);
        TextView labelLost = view.findViewById(R.id.labelLost);
        TextView labelNul = view.findViewById(R.id.labelNul);
        TextView percentWin = view.findViewById(R.id.percentWin);
        TextView percentStat1 = view.findViewById(R.id.percentStat1);
        TextView percentStat2 = view.findViewById(R.id.percentStat2);
        TextView percentStat3 = view.findViewById(R.id.percentStat3);
        TextView percentStat4 = view.findViewById(R.id.percentStat4);
        TextView scoreHome = view.findViewById(R.id.scoreHome);
        TextView scoreOutside = view.findViewById(R.id.scoreOutsite);

        //On met les données de l'équipe dans les champs
        teamName.setText(team.getName().toUpperCase());
        teamCatName.setText(team.getCategory_name().toUpperCase());

        Picasso.with(getContext())
                .load(team.getPicto())
                .into(teamCat);


        // The request uses the Statistic model, the "basic" argument and the user's sport id; the
        // response is a MyResponse wrapping one Statistic per match.
        APIServices apiServices = MyAPI.init(getActivity(), Statistic.class, "basic", this.sportId);
        Call<MyResponse<List<Statistic>>> dataCall = apiServices.getTeamStatistics(team.getId());
        dataCall.enqueue(new APICallback<MyResponse<List<Statistic>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Statistic>> data) {
                // Used only as an accumulator: after the loop each counter holds the sum of that
                // field over every returned match.
                Statistic statGeneral = new Statistic();
                int countVictoryHome = 0;
                int countVictoryOutside = 0;
                List<Statistic> stats = data.getData();

                //On cumule les stats de tous les matchs
                for(int i = 0; i<stats.size(); i++){
                    // A win counts as a home win when the home flag is 1; any other win counts as
                    // an away win, whatever its outside flag says.
                    if( stats.get(i).getHome() == 1 && stats.get(i).getVictory() == 1 ){
                        countVictoryHome++;
                    }else if( stats.get(i).getVictory() == 1 ){
                        countVictoryOutside++;
                    }
                    statGeneral.setVictory(statGeneral.getVictory() + stats.get(i).getVictory());
                    statGeneral.setDefeat(statGeneral.getDefeat() + stats.get(i).getDefeat());
                    statGeneral.setNul(statGeneral.getNul() + stats.get(i).getNul());
                    statGeneral.setScore(statGeneral.getScore() + stats.get(i).getScore());
                    statGeneral.setScore_adverse(statGeneral.getScore_adverse() + stats.get(i).getScore_adverse());
                    statGeneral.setHome(statGeneral.getHome() + stats.get(i).getHome());
                    statGeneral.setOutside(statGeneral.getOutside() + stats.get(i).getOutside());
                    statGeneral.setCount_carton_jaune(statGeneral.getCount_carton_jaune() + stats.get(i).getCount_carton_jaune());
                    statGeneral.setCount_carton_rouge(statGeneral.getCount_carton_rouge() + stats.get(i).getCount_carton_rouge());
                    statGeneral.setCount_but_marque(statGeneral.getCount_but_marque() + stats.get(i).getCount_but_marque());
                    statGeneral.setCount_but_encaisse(statGeneral.getCount_but_encaisse() + stats.get(i).getCount_but_encaisse());
                }
                // Calcul total match
                int totalMatchVal = statGeneral.getVictory() + statGeneral.getDefeat() + statGeneral.getNul();

                //Calc stats
                long percentWinVal = 0;
                double yellowPerMatch = 0;
                double redPerMatch = 0;
                double marquePerMatch = 0;
                double encaissePerMatch = 0;

                // With no counted matches, every rate stays 0 instead of becoming NaN from a
                // division by zero.
                if( totalMatchVal != 0){
                    // The win rate is rounded to a whole percent; for example, 7 wins out of 12
                    // gives 58.33, which prints as "58%".
                    percentWinVal = Math.round(((0D+statGeneral.getVictory())/totalMatchVal)*100);
                    yellowPerMatch = (0D + statGeneral.getCount_carton_jaune()) / totalMatchVal;
                    redPerMatch = (0D + statGeneral.getCount_carton_rouge()) / totalMatchVal;
                    marquePerMatch = (0D + statGeneral.getCount_but_marque()) / totalMatchVal;
                    encaissePerMatch = (0D + statGeneral.getCount_but_encaisse()) / totalMatchVal;
                }

                // Any exception while filling the views (for example getString once the fragment
                // is detached) is printed, and the loader is still hidden afterwards.
                try {
                    //On injecte les données
                    totalMatches.setText(getString(R.string.stat_total_match_label, totalMatchVal));
                    labelWins.setText(getString(R.string.stat_match_victory_label, statGeneral.getVictory()));
                    labelLost.setText(getString(R.string.stat_match_defeat_label, statGeneral.getDefeat()));
                    labelNul.setText(getString(R.string.stat_match_nul_label, statGeneral.getNul()));

                    percentWin.setText(percentWinVal + "%");
                    // "%.1f" follows the default locale, so a comma decimal separator is turned
                    // into a dot; for example, 17 goals over 12 matches gives 1.4167, shown as
                    // "1.4".
                    percentStat1.setText(String.format("%.1f", marquePerMatch).replace(",", "."));
                    percentStat2.setText(String.format("%.1f", encaissePerMatch).replace(",", "."));
                    percentStat3.setText(String.format("%.1f", yellowPerMatch).replace(",", "."));
                    percentStat4.setText(String.format("%.1f", redPerMatch).replace(",", "."));

                    // Shown as home wins over home matches, for example "3/6"; the away field does
                    // the same with outside matches.
                    scoreHome.setText(countVictoryHome + "/" + statGeneral.getHome());
                    scoreOutside.setText(countVictoryOutside + "/" + statGeneral.getOutside());
                    setHomeOutsideData(statGeneral, countVictoryHome, countVictoryOutside);
                    setConquestChart(stats);
                    setDefenseChart(stats);
                }catch(Exception e){
                    e.printStackTrace();
                }
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Turns the home and away win counts into whole percentages, guarding against zero matches;
     * for example, 3 wins in 6 home matches gives 50.
     */
    private void setHomeOutsideData(Statistic stat, int victoryHome, int victoryOutside){
        //on calc les pourcentages
        int percentHome = 0;
        int percentOutside = 0;
        if( stat.getHome() != 0 ) percentHome = Math.round(((0f+victoryHome)/stat.getHome())*100);
        if( stat.getOutside() != 0 ) percentOutside = Math.round(((0f+victoryOutside)/stat.getOutside())*100);

        TextView homeProgressVal = view.findViewById(R.id.homeProgressVal);
        TextView outsideProgressVal = view.findViewById(R.id.outsideProgressVal);
        homeProgressVal.setText(percentHome+"%");
        outsideProgressVal.setText(percentOutside+"%");

        ProgressBar homeProgress = view.findViewById(R.id.homeProgress);
        // The home bar is rotated 180 degrees so it fills in the opposite direction to the away
        // bar, and it uses secondary progress while the away bar uses primary progress.
        homeProgress.setRotation(180);
        homeProgress.setSecondaryProgress(percentHome);

        ProgressBar outsideProgress = view.findViewById(R.id.outsideProgress);
        outsideProgress.setProgress(percentOutside);
    }

    /**
     * Draws one bar per match at x index i, with the team's score in that match as its height, in
     * the order the API returned the matches.
     */
    private void setConquestChart(List<Statistic> stats){
        BarChart conquestChart      = view.findViewById(R.id.conquestChart);
        ArrayList<BarEntry> entries = new ArrayList<>();

        for(int i = 0; i<stats.size(); i++){
            entries.add(new BarEntry(i, stats.get(i).getScore() ));
        }

        BarDataSet dataset = new BarDataSet(entries, "");
        dataset.setValueFormatter(new MyValueFormatterChart(""));
        dataset.setColor(ContextCompat.getColor(getContext(), R.color.greenChart));
        // Axis labels, the x axis, the description and the legend are all turned off, so only the
        // bars and their formatted values show.
        conquestChart.getAxisLeft().setDrawLabels(false);
        conquestChart.getAxisRight().setDrawLabels(false);
        conquestChart.getXAxis().setEnabled(false);
        conquestChart.getDescription().setText("");
        conquestChart.getLegend().setEnabled(false);
        conquestChart.setData(new BarData(dataset));
        // This is set after the data set is attached, which still works because BarData keeps a
        // reference to the same data set; invalidate then redraws with it.
        dataset.setValueTextSize(8f);
        conquestChart.setMinOffset(0f);
        conquestChart.invalidate();
    }
    /**
     * Mirrors setConquestChart, but each bar holds the opponent's score in that match and uses the
     * primary colour.
     */
    private void setDefenseChart(List<Statistic> stats){
        BarChart defenseChart      = view.findViewById(R.id.defenseChart);
        ArrayList<BarEntry> entries = new ArrayList<>();

        for(int i = 0; i<stats.size(); i++){
            entries.add(new BarEntry(i, stats.get(i).getScore_adverse() ));
        }

        BarDataSet dataset = new BarDataSet(entries, "");
        dataset.setValueFormatter(new MyValueFormatterChart(""));
        dataset.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        defenseChart.getAxisRight().setDrawLabels(false);
        defenseChart.getAxisLeft().setDrawLabels(false);
        defenseChart.getXAxis().setEnabled(false);
        defenseChart.getDescription().setText("");
        defenseChart.getLegend().setEnabled(false);
        defenseChart.setData(new BarData(dataset));
        defenseChart.setMinOffset(0f);
        dataset.setValueTextSize(8f);
        defenseChart.invalidate();
    }

    /**
     * Must be called before the fragment is shown, because onCreateView passes this team straight
     * to loadStats.
     */
    public void setSelectedTeam(Team selectedTeam){
        this.selectedTeam = selectedTeam;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mainActivity null, and onCreateView would then fail when it reads
        // the current user.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here means a statistics response that arrives later must not
        // reach for the activity.
        this.mainActivity = null;
    }
}
