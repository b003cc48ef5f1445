/*
 * Shows one rugby team's statistics: a header with the team's name, category and picture, then
 * match totals, the win rate, the transfo and essai figures, home and away wins, and two bar
 * charts. Before onCreateView runs, the fragment must be attached to MainActivity and given a team
 * through setSelectedTeam, because onCreateView reads the user's sport id from the activity.
 * onCreateView shows the loader and calls loadStats, which requests the team's per-match Statistic
 * records asynchronously. The success callback sums those records, derives the ratios, fills the
 * labels and charts, and then hides the loader. The helper methods find their widgets through the
 * shared view field.
 */
package net.renberia.livesportsmanager.fragments.rugby;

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

public class StatTeamFragmentRugby extends Fragment {
    /**
     * Set in onAttach only when the host is a MainActivity, and cleared in onDetach. onCreateView
     * and the return button dereference it, so they need the fragment attached to MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * Set from outside through setSelectedTeam. loadStats reads its name, category, picto and id,
     * so it must be set before the view is created.
     */
    private Team selectedTeam;
    /**
     * Read from the current user in onCreateView and passed to MyAPI.init when loadStats builds
     * the request.
     */
    private int sportId;
    /**
     * Made visible before the request starts and hidden by both onSuccess and onFail, so it covers
     * the whole time the request runs.
     */
    private LinearLayout loader;
    /**
     * Inflated root that every helper uses for findViewById, so the helpers only work after
     * onCreateView has assigned it.
     */
    private View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view  = inflater.inflate(R.layout.fragment_stat_team_rugby, container, false);

        final ImageButton returnBtn = (ImageButton) view.findViewById(R.id.returnBtn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this screen with a fresh StatisticsFragment under the tag "statistics".
                mainActivity.loadFragment(new StatisticsFragment(), "statistics");
            }
        });

        // Must be read before loadStats below, because the API service is built with this sport
        // id.
        this.sportId = mainActivity.getCurrentUser().getSport_id();

        loader = (LinearLayout) view.findViewById(R.id.loader);

        // The loader stays visible until the asynchronous callback hides it.
        loader.setVisibility(View.VISIBLE);
        this.loadStats(this.selectedTeam);




        return view;
    }

    /**
     * Fills the team header at once, then enqueues the statistics request. Every number on the
     * screen is computed in the callback from the list of per-match records.
     */
    private void loadStats(final Team team) {
        final TextView teamName = (TextView) view.findViewById(R.id.teamName);
        final TextView teamCatName = (TextView) view.findViewById(R.id.teamCategoryName);
        final ImageView teamCat = (ImageView) view.findViewById(R.id.teamCategory);
        final TextView totalMatches = (TextView) view.findViewById(R.id.totalMatches);
        final TextView labelWins = (TextView) view.findViewById(R.id.labelWins);
        final TextView labelLost = (TextView) view.findViewById(R.id.labelLost);
        final TextView labelNul = (TextView) view.findViewById(R.id.labelNul);
        final TextView percentWin = (TextView) view.findViewById(R.id.percentWin);
        final TextView percentStat1 = (TextView) view.findViewById(R.id.percentStat1);
        final TextView percentStat2 = (TextView) view.findViewById(R.id.percentStat2);
        final TextView percentStat3 = (TextView) view.findViewById(R.id.percentStat3);
        final TextView scoreHome = (TextView) view.findViewById(R.id.scoreHome);
        final TextView scoreOutside = (TextView) view.findViewById(R.id.scoreOutsite);


        // toUpperCase is called directly on the name and the category name, so neither may be
        // null.
        teamName.setText(team.getName().toUpperCase());
        teamCatName.setText(team.getCategory_name().toUpperCase());
        Picasso.with(getContext()).load(team.getPicto()).into(teamCat);

        APIServices apiServices = MyAPI.init(getActivity(), Statistic.class, "basic", sportId);
        final Call<MyResponse<List<Statistic>>> dataCall = apiServices.getTeamStatistics(team.getId());
        // enqueue returns at once. The callbacks run later, possibly after the user has left this
        // screen.
        dataCall.enqueue(new APICallback<MyResponse<List<Statistic>>>(getContext(), null){
            @Override
            public void onSuccess(MyResponse<List<Statistic>> data){
                // Accumulator for the per-match sums. Only its totals are read afterwards.
                Statistic statGeneral = new Statistic();
                int countVictoryHome = 0;
                int countVictoryOutside = 0;

                List<Statistic> stats = data.getData();
                for (int i = 0; i < stats.size(); i++){
                    // A win counts as a home win only when home is exactly 1. Every other win
                    // counts as an away win, whatever its outside value. Example: records (home 1,
                    // win), (home 0, win) and (home 1, no win) give one home win and one away win.
                    if(stats.get(i).getHome() == 1 && stats.get(i).getVictory() == 1)
                        countVictoryHome++;
                    else if(stats.get(i).getVictory() == 1)
                        countVictoryOutside++;
                    statGeneral.setVictory(statGeneral.getVictory() + stats.get(i).getVictory());
                    statGeneral.setDefeat(statGeneral.getDefeat() + stats.get(i).getDefeat());
                    statGeneral.setNul(statGeneral.getNul() + stats.get(i).getNul());
                    statGeneral.setCount_essai(statGeneral.getCount_essai() + stats.get(i).getCount_essai());
                    statGeneral.setCount_fault(statGeneral.getCount_fault() + stats.get(i).getCount_fault());
                    statGeneral.setCount_transfo(statGeneral.getCount_transfo() + stats.get(i).getCount_transfo());
                    statGeneral.setScore(statGeneral.getScore() + stats.get(i).getScore());
                    statGeneral.setScore_adverse(statGeneral.getScore_adverse() + stats.get(i).getScore_adverse());
                    // Summing the home and outside flags gives the number of home and away
                    // matches, which become the denominators shown in scoreHome and scoreOutside.
                    statGeneral.setHome(statGeneral.getHome() + stats.get(i).getHome());
                    statGeneral.setOutside(statGeneral.getOutside() + stats.get(i).getOutside());
                }

                // A match counts once through its victory, defeat or nul value. With an empty list
                // the total is 0, and every ratio below keeps its 0 default.
                int totalMatchVal = statGeneral.getVictory() + statGeneral.getDefeat() + statGeneral.getNul();
                long percentWinVal = 0;
                long percentTransform = 0;
                double essaiPerMatch = 0;
                double faultPerMatch = 0;
                if (totalMatchVal != 0){
                    // Adding 0.0 forces floating-point division before rounding. Example: 7
                    // victories out of 10 matches gives 70.
                    percentWinVal = Math.round((statGeneral.getVictory() + 0.0) / totalMatchVal * 100);
                    // The transfo count is divided by the essai count, not by the number of
                    // matches. Example: 6 transfo out of 8 essai gives 75.
                    percentTransform = Math.round((statGeneral.getCount_transfo() + 0.0) / statGeneral.getCount_essai() * 100);
                    // Per-match averages. Example: 12 essai over 10 matches gives 1.2, shown with
                    // one decimal.
                    essaiPerMatch = (statGeneral.getCount_essai() + 0.0) / totalMatchVal;
                    faultPerMatch = (statGeneral.getCount_fault() + 0.0) / totalMatchVal;
                }

                // getString and getContext need the fragment to be attached. If the response
                // arrives after detach, the exception is caught and printed, so the loader is
                // still hidden below.
                try {
                    totalMatches.setText(getString(R.string.stat_total_match_label, totalMatchVal));
                    labelWins.setText(getString(R.string.stat_match_victory_label, statGeneral.getVictory()));
                    labelLost.setText(getString(R.string.stat_match_defeat_label, statGeneral.getDefeat()));
                    labelNul.setText(getString(R.string.stat_match_nul_label, statGeneral.getNul()));

                    percentWin.setText(percentWinVal + "%");
                    percentStat1.setText(percentTransform + "%");
                    // String.format uses the default locale, which may produce a decimal comma.
                    // The replace turns "1,2" into "1.2".
                    percentStat2.setText(String.format("%.1f",essaiPerMatch).replace(",", "."));
                    percentStat3.setText(String.format("%.1f",faultPerMatch).replace(",", "."));

                    // Shows home wins over home matches, for example "3/5".
                    scoreHome.setText(countVictoryHome + "/" + statGeneral.getHome());
                    scoreOutside.setText(countVictoryOutside + "/" + statGeneral.getOutside());

                    setHomeOutsideData(statGeneral, countVictoryHome, countVictoryOutside);
                    // Both charts plot the records in the order the server returned them, one bar
                    // per record.
                    setConquestChart(stats);
                    setDefenseChart(stats);

                }catch (Exception ex){
                    ex.printStackTrace();
                }

                // Runs after the try block, so the loader is hidden even when filling the views
                // failed.
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer){
                // On failure only the loader is hidden, and the labels keep their layout defaults.
                loader.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Turns wins into percentages of home and away matches with float division, and skips the
     * division when a count is 0 so that bar shows 0. Example: 3 wins out of 5 home matches gives
     * 60. The values feed progress bars with the default 0 to 100 range.
     */
    private void setHomeOutsideData(Statistic stat, int victoryHome, int victoryOutside) {
        int percentHome = 0;
        int percentOutside = 0;
        if (stat.getHome() != 0)
            percentHome = Math.round((victoryHome + 0F) / stat.getHome() * 100);
        if (stat.getOutside() != 0)
             percentOutside = Math.round((victoryOutside + 0F) / stat.getOutside() * 100);

        final TextView homeProgressVal = (TextView) view.findViewById(R.id.homeProgressVal);
        final TextView outsideProgressVal = (TextView) view.findViewById(R.id.outsideProgressVal);
        homeProgressVal.setText(percentHome + "%");
        outsideProgressVal.setText(percentOutside + "%");

        final ProgressBar homeProgress = (ProgressBar) view.findViewById(R.id.homeProgress);
        // Rotating the home bar by 180 degrees makes it fill from the opposite end, mirroring the
        // away bar. The home bar is driven by secondary progress, the away bar by primary
        // progress.
        homeProgress.setRotation(180F);
        homeProgress.setSecondaryProgress(percentHome);

        final ProgressBar outsideProgress = (ProgressBar) view.findViewById(R.id.outsideProgress);
        outsideProgress.setProgress(percentOutside);
    }

    /**
     * Draws one green bar per match record, with the record's index as x and its score as height.
     * Axis labels, the x axis, the description and the legend are turned off, leaving only bars
     * and their values.
     */
    private void setConquestChart(List<Statistic> stats) {
        final BarChart conquestChart = (BarChart) view.findViewById(R.id.conquestChart);
        ArrayList<BarEntry> entries = new ArrayList<>();

        for (int i = 0; i < stats.size(); i++) {
            entries.add(new BarEntry(i, stats.get(i).getScore()));
        }

        BarDataSet dataset = new BarDataSet(entries, "");
        dataset.setValueFormatter(new MyValueFormatterChart(""));
        dataset.setColor(ContextCompat.getColor(getContext(), R.color.greenChart));

        conquestChart.getAxisLeft().setDrawLabels(false);
        conquestChart.getAxisRight().setDrawLabels(false);
        conquestChart.getXAxis().setEnabled(false);
        conquestChart.getDescription().setText("");
        conquestChart.getLegend().setEnabled(false);
        conquestChart.setData(new BarData(dataset));
        // Setting the text size after setData still takes effect, because the chart holds this
        // same data set and invalidate redraws it afterwards.
        dataset.setValueTextSize(8);
        conquestChart.setMinOffset(0);
        conquestChart.invalidate();
    }

    /**
     * Same layout as the conquest chart, but plots each record's score_adverse in the primary
     * colour.
     */
    private void setDefenseChart(List<Statistic> stats) {
        final BarChart defenseChart = (BarChart) view.findViewById(R.id.defenseChart);
        ArrayList<BarEntry> entries = new ArrayList<>();

        for (int i = 0; i < stats.size(); i++) {
            entries.add(new BarEntry(i, stats.get(i).getScore_adverse()));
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
        defenseChart.setMinOffset(0);
        dataset.setValueTextSize(8);
        defenseChart.invalidate();
    }

    /**
     * Must be called before the fragment's view is created, because onCreateView passes this team
     * straight to loadStats.
     */
    public void setSelectedTeam(Team team) {
        this.selectedTeam = team;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mainActivity null, so onCreateView would then throw when it reads
        // the current user.
        if(context instanceof MainActivity){
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once the fragment is detached.
        this.mainActivity = null;
    }
}
