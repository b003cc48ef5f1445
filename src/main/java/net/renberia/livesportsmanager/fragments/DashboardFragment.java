/*
 * Shows a club's statistics dashboard. On view creation it shows a loader, wires six collapsible
 * sections, and asynchronously requests dashboard statistics for the current user's club. The
 * success callback fills each section's text fields through per-section setters, draws the
 * download data into a grouped bar chart and a pie chart, then hides the loader. The accordion
 * keeps at most one section open, because expandContent collapses every section before opening the
 * tapped one. The host activity is captured in onAttach and must be a MainActivity, because
 * onCreateView reads the current user from it before the request is sent.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.DashboardStats;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;

import retrofit2.Call;

public class DashboardFragment extends Fragment {
    /**
     * Set in onAttach only when the host is a MainActivity and stays null otherwise, yet
     * onCreateView dereferences it without a check.
     */
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // The loader stays visible until either the success or the failure callback hides it.
        v.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        /* Gestion de l'ouverture et de la fermeture des blocs */
        buildAccordeon(v);

        // The service is built with the user's sport id, while the dashboard request below is
        // keyed by the user's club id.
        APIServices services = MyAPI.init(getContext(), DashboardStats.class, "bearer",
                mainActivity.getCurrentUser().getSport_id());

        Call<MyResponse<DashboardStats>> call = services.getDashboard(mainActivity.getCurrentUser().getClub_id());
        // enqueue returns at once and calls back later, so the fragment may already have left the
        // screen by then; both callbacks check for that first, before touching the view.
        call.enqueue(new APICallback<MyResponse<DashboardStats>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<DashboardStats> data) {
                if (getContext() == null) // the user has left the screen
                    return;
                if (data != null) {
                    // The payload is unwrapped from the response; each section setter below checks
                    // its own section for null before writing.
                    DashboardStats stats = data.getData();
                    /* On met à jour les statistiques */
                    /* TELECHARGEMENTS */
                    if(stats.getDownload() != null && (stats.getDownload().getTotal().getAndroid() + stats.getDownload().getTotal().getIos()) == 0){
                        // When the Android and iOS totals sum to zero, the download block stays
                        // closed. The sponsors block opens instead, and the download header loses
                        // its click listener so it can no longer be expanded. For example, totals
                        // of 0 and 0 take this branch, while 3 and 1 open the download block.
                        expandContent((ImageView) v.findViewById(R.id.arrowSponsors), v.findViewById(R.id.sponsorsContainer), v);
                        v.findViewById(R.id.headerDL).setOnClickListener(null);
                        Toast.makeText(DashboardFragment.this.getContext(), "Impossible de récupérer les informations de téléchargement", Toast.LENGTH_SHORT).show();
                    }else{
                        expandContent((ImageView) v.findViewById(R.id.arrowDL), v.findViewById(R.id.DLContainer), v);
                    }

                    // Both charts share one try, so a month string that fails to parse in the bar
                    // chart also skips the pie chart; the count setters below still run.
                    try {
                        populateDataChart(v, stats.getDownload());
                        populatePieChart(v, stats.getDownload());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Each setter below ignores a null section, leaving that block with its layout
                    // defaults.
                    setDownloadCount(v, stats.getDownload());

                    /* REACTIONS */
                    setReactionsCount(v, stats.getReactions());

                    /* ACTUALITES */
                    setNewsCount(v, stats.getNews());

                    /* MATCHS */
                    setMatchCount(v, stats.getMatchs());

                    /* SPONSORS */
                    setSponsorsCount(v, stats.getSponsors());

                    /* SUPPORTERS */
                    setSupportersCount(v, stats.getSupporters());
                }

                // Also reached when data is null, so the loader never stays up after a successful
                // response.
                v.findViewById(R.id.loader).setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                if (getContext() == null) // the user has left the screen
                    return;
                // Only a generic toast is shown; every section keeps its layout defaults.
                Toast.makeText(DashboardFragment.this.getContext(), "Fail", Toast.LENGTH_SHORT).show();
                v.findViewById(R.id.loader).setVisibility(View.GONE);
            }
        });

        return v;
    }

    /**
     * Fills the six sponsor fields: total count, total views, peak and average views, the name of
     * the most viewed sponsor, and the click count. Concatenating with an empty string turns each
     * number into its decimal text.
     */
    private void setSponsorsCount(View v, DashboardStats.Sponsor sponsors) {
        if (sponsors != null) {
            ((TextView) v.findViewById(R.id.sponsorsCount)).setText(sponsors.getCount_all_sponsors() + "");
            ((TextView) v.findViewById(R.id.sponsorsViewCount)).setText(sponsors.getCount_all_sponsors_view() + "");
            ((TextView) v.findViewById(R.id.sponsorsMaxView)).setText(sponsors.getMax_sponsors_view() + "");
            ((TextView) v.findViewById(R.id.sponsorsAvgView)).setText(sponsors.getAverage_sponsors_view() + "");
            ((TextView) v.findViewById(R.id.maxViewSponsorName)).setText(sponsors.getMax_sponsors_view_name());
            ((TextView) v.findViewById(R.id.sponsorsClickCount)).setText(sponsors.getCount_click_all_sponsors() + "");
        }
    }

    private void setSupportersCount(View v, DashboardStats.Supporter supporter) {
        if (supporter != null) {
            ((TextView) v.findViewById(R.id.supportersTotal)).setText(supporter.getCount_all_followers() + "");
            ((TextView) v.findViewById(R.id.supporterAvgMatch)).setText(supporter.getAverage_followers_by_match() + "");
            ((TextView) v.findViewById(R.id.supporterMax)).setText(supporter.getMax_followers_for_match() + "");
            ((TextView) v.findViewById(R.id.supporterTotalSeason)).setText(supporter.getCount_follower_current_season() + "");

            // The server date is read as year-month-day and shown as day/month/year. On a parse
            // failure the stack trace is printed and the date field keeps its layout text, while
            // the four counts above are already set.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            try {
                date = formatter.parse(supporter.getMax_followers_for_match_date());
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
                ((TextView) v.findViewById(R.id.maxSupportersDate)).setText(df.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds each of the six section headers to expandContent with that section's arrow and
     * container. The root view is passed along so expandContent can reach every other section.
     */
    private void buildAccordeon(final View view) {
        final ImageView arrowDl = (ImageView) view.findViewById(R.id.arrowDL);
        final View DLContent = view.findViewById(R.id.DLContainer);
        View headerDL = view.findViewById(R.id.headerDL);

        final ImageView arrowMatch = (ImageView) view.findViewById(R.id.arrowMatchs);
        final View matchContent = view.findViewById(R.id.matchContainer);
        View headerMatch = view.findViewById(R.id.headerMatchs);

        final ImageView arrowMatchReact = (ImageView) view.findViewById(R.id.arrowReactions);
        final View matchReactContent = view.findViewById(R.id.reactionsContainer);
        View headerMatchReact = view.findViewById(R.id.headerReactions);

        final ImageView arrowCommunity = (ImageView) view.findViewById(R.id.arrowCommunity);
        final View communityContent = view.findViewById(R.id.communityContainer);
        View headerCommunity = view.findViewById(R.id.headerCommunity);

        final ImageView arrowSponsors = (ImageView) view.findViewById(R.id.arrowSponsors);
        final View sponsorsContent = view.findViewById(R.id.sponsorsContainer);
        View headerSponsors = view.findViewById(R.id.headerSponsors);

        final ImageView arrowSupporters = (ImageView) view.findViewById(R.id.arrowSupporters);
        final View supportersContent = view.findViewById(R.id.supportersContainer);
        View headerSupporters = view.findViewById(R.id.headerSupporters);

        headerDL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandContent(arrowDl, DLContent, view);
            }
        });

        headerCommunity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandContent(arrowCommunity, communityContent, view);
            }
        });

        headerMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandContent(arrowMatch, matchContent, view);
            }
        });

        headerSponsors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandContent(arrowSponsors, sponsorsContent, view);
            }
        });

        headerSupporters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandContent(arrowSupporters, supportersContent, view);
            }
        });

        headerMatchReact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandContent(arrowMatchReact, matchReactContent, view);
            }
        });
    }

    /**
     * Accordion toggle: it remembers whether the target was open, closes all six sections and sets
     * every arrow to the closed icon, then reopens the target only if it had been closed. Tapping
     * an open section therefore closes it and leaves none open, while tapping a closed one opens
     * it alone.
     */
    private void expandContent(ImageView arrow, View content, View v) {

        // Must be read before the reset below, which would otherwise always make it false and
        // prevent a section from ever closing on a second tap.
        boolean isVisible = content.getVisibility() == View.VISIBLE;

        final ImageView arrowDl = (ImageView) v.findViewById(R.id.arrowDL);
        final View DLContent = v.findViewById(R.id.DLContainer);

        final ImageView arrowMatch = (ImageView) v.findViewById(R.id.arrowMatchs);
        final View matchContent = v.findViewById(R.id.matchContainer);

        final ImageView arrowMatchReact = (ImageView) v.findViewById(R.id.arrowReactions);
        final View matchReactContent = v.findViewById(R.id.reactionsContainer);

        final ImageView arrowCommunity = (ImageView) v.findViewById(R.id.arrowCommunity);
        final View communityContent = v.findViewById(R.id.communityContainer);

        final ImageView arrowSponsors = (ImageView) v.findViewById(R.id.arrowSponsors);
        final View sponsorsContent = v.findViewById(R.id.sponsorsContainer);

        final ImageView arrowSupporters = (ImageView) v.findViewById(R.id.arrowSupporters);
        final View supportersContent = v.findViewById(R.id.supportersContainer);

        arrowDl.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close));
        arrowMatch.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close));
        arrowCommunity.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close));
        arrowSponsors.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close));
        arrowSupporters.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close));
        arrowMatchReact.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.close));

        DLContent.setVisibility(View.GONE);
        matchContent.setVisibility(View.GONE);
        matchReactContent.setVisibility(View.GONE);
        communityContent.setVisibility(View.GONE);
        sponsorsContent.setVisibility(View.GONE);
        supportersContent.setVisibility(View.GONE);

        if (!isVisible) {
            content.setVisibility(View.VISIBLE);
            arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.open));
        }
    }

    /**
     * Sets the all-time and current-season match counts, shrinking the font for numbers longer
     * than five digits so they fit.
     */
    private void setMatchCount(View v, DashboardStats.Match matchs) {
        if (matchs != null) {
            ((TextView) v.findViewById(R.id.nbMatchs)).setText(matchs.getCount_all_matchs() + "");

            // The font shrinks by 5sp per digit beyond five, so 7 digits give 45 - 5 * 2 = 35sp.
            // Values of five digits or fewer keep the layout's size.
            int nbChar = String.valueOf(matchs.getCount_all_matchs()).length();

            if (nbChar > 5)
                ((TextView) v.findViewById(R.id.nbMatchs)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 45f - (5 * (nbChar - 5)));

            ((TextView) v.findViewById(R.id.nbMatchsSeason)).setText(matchs.getCount_current_season() + "");

            nbChar = String.valueOf(matchs.getCount_current_season()).length();

            if (nbChar > 5)
                ((TextView) v.findViewById(R.id.nbMatchsSeason)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 45f - (5 * (nbChar - 5)));
        }
    }

    /**
     * Shows the most viewed news with its view count and title, the news count, then the average
     * and current-season view, like, dislike and share figures.
     */
    private void setNewsCount(View v, DashboardStats.News news) {
        if (news != null) {
            ((TextView) v.findViewById(R.id.nbViewMax)).setText(news.getMax_views_for_news() + "");
            ((TextView) v.findViewById(R.id.newsCount)).setText(news.getCount_all_news() + "");
            ((TextView) v.findViewById(R.id.maxViewNewTitle)).setText(news.getMax_views_for_news_title());

            ((TextView) v.findViewById(R.id.newsAvgView)).setText(news.getCount_average_news().getView() + "");
            ((TextView) v.findViewById(R.id.newsAvgLikes)).setText(news.getCount_average_news().getLike() + "");
            ((TextView) v.findViewById(R.id.newsAvgDislike)).setText(news.getCount_average_news().getDislike() + "");
            ((TextView) v.findViewById(R.id.newsAvgShare)).setText(news.getCount_average_news().getShare() + "");

            ((TextView) v.findViewById(R.id.newsSeasonView)).setText(news.getCount_current_season().getView() + "");
            ((TextView) v.findViewById(R.id.newsSeasonLikes)).setText(news.getCount_current_season().getLike() + "");
            ((TextView) v.findViewById(R.id.newsSeasonDislikes)).setText(news.getCount_current_season().getDislike() + "");
            ((TextView) v.findViewById(R.id.newsSeasonShare)).setText(news.getCount_current_season().getShare() + "");
        }
    }

    /**
     * Fills four rows of five reaction kinds: all-time, per-match average, current season and
     * per-match maximum. All rows except the averages are cast to int, dropping any fraction, so
     * 12.0 shows as 12. Averages are printed as returned, decimals included.
     */
    private void setReactionsCount(View v, DashboardStats.Reactions reactions) {
        if (reactions != null) {
            ((TextView) v.findViewById(R.id.allApplause)).setText((int) reactions.getCount_all_matchs().getApplause() + "");
            ((TextView) v.findViewById(R.id.allLike)).setText((int) reactions.getCount_all_matchs().getLike() + "");
            ((TextView) v.findViewById(R.id.allDislike)).setText((int) reactions.getCount_all_matchs().getDislike() + "");
            ((TextView) v.findViewById(R.id.allSweetWords)).setText((int) reactions.getCount_all_matchs().getSweet_words() + "");
            ((TextView) v.findViewById(R.id.allShare)).setText((int) reactions.getCount_all_matchs().getShare() + "");

            ((TextView) v.findViewById(R.id.avgMatchApplause)).setText(reactions.getCount_average_matchs().getApplause() + "");
            ((TextView) v.findViewById(R.id.avgMatchLikes)).setText(reactions.getCount_average_matchs().getLike() + "");
            ((TextView) v.findViewById(R.id.avgMatchDislikes)).setText(reactions.getCount_average_matchs().getDislike() + "");
            ((TextView) v.findViewById(R.id.avgMatchSweetWords)).setText(reactions.getCount_average_matchs().getSweet_words() + "");
            ((TextView) v.findViewById(R.id.avgMatchShare)).setText(reactions.getCount_average_matchs().getShare() + "");

            ((TextView) v.findViewById(R.id.seasonMatchApplause)).setText((int) reactions.getCount_current_season().getApplause() + "");
            ((TextView) v.findViewById(R.id.seasonMatchLikes)).setText((int) reactions.getCount_current_season().getLike() + "");
            ((TextView) v.findViewById(R.id.seasonMatchDislikes)).setText((int) reactions.getCount_current_season().getDislike() + "");
            ((TextView) v.findViewById(R.id.seasonMatchSweetWords)).setText((int) reactions.getCount_current_season().getSweet_words() + "");
            ((TextView) v.findViewById(R.id.seasonMatchShare)).setText((int) reactions.getCount_current_season().getShare() + "");

            ((TextView) v.findViewById(R.id.maxLike)).setText((int) reactions.getCount_max_matchs().getLike() + "");
            ((TextView) v.findViewById(R.id.maxDislike)).setText((int) reactions.getCount_max_matchs().getDislike() + "");
            ((TextView) v.findViewById(R.id.maxApplause)).setText((int) reactions.getCount_max_matchs().getApplause() + "");
            ((TextView) v.findViewById(R.id.maxSweetWords)).setText((int) reactions.getCount_max_matchs().getSweet_words() + "");
            ((TextView) v.findViewById(R.id.maxShare)).setText((int) reactions.getCount_max_matchs().getShare() + "");
        }
    }

    /**
     * Shows total downloads and the Android and iOS shares. Android's share is truncated and iOS
     * takes the remainder, so the two sum to 100. For example, Android 1 of 3 gives 33% and iOS
     * 67%.
     */
    private void setDownloadCount(View v, DashboardStats.Download values) {
        if (values != null) {
            // Both stay 0% when the total is zero, which also keeps the division below from
            // running on zero.
            int percentAndroid = 0;
            int percentIos = 0;

            int total = values.getTotal().getAndroid() + values.getTotal().getIos();

            if (total != 0) {
                // The 1.0f factor forces float division; plain integer division would give 0 for
                // any share below the whole.
                percentAndroid = (int) ((values.getTotal().getAndroid() * 1.0f / total) * 100);
                percentIos = 100 - percentAndroid;

                // si nb download est plus grand que 5 caractere on de-grossie la police
                int nbChar = String.valueOf(total).length();

                // Uses the same shrink rule as the match counts, so a 6-digit total gets 40sp. A
                // zero total never reaches this, and the field keeps its layout size.
                if (nbChar > 5)
                    ((TextView) v.findViewById(R.id.totalDownload)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 45f - (5 * (nbChar - 5)));
            }

            ((TextView) v.findViewById(R.id.totalDownload)).setText(total + "");
            ((TextView) v.findViewById(R.id.percentAndroid)).setText(percentAndroid + "%");
            ((TextView) v.findViewById(R.id.percentIos)).setText(percentIos + "%");
        }
    }

    /**
     * Builds a grouped bar chart of monthly downloads, with one Android and one iOS bar per month
     * and a month/year label under each group. A month string not in year-month form throws
     * ParseException out to the caller.
     */
    private void populateDataChart(View v, DashboardStats.Download stats) throws ParseException {
        if (stats != null) {
            BarChart chart = (BarChart) v.findViewById(R.id.chart);
            ArrayList<BarEntry> entriesAndroid = new ArrayList<>();
            ArrayList<BarEntry> entriesIos = new ArrayList<>();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM", Locale.FRENCH);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy", Locale.FRENCH);
            // One label per month, indexed the same as the entries, so IndexAxisValueFormatter
            // maps group i to label i.
            String[] xLabels = new String[stats.getDetails().size()];

            // The loop's first pass overwrites this slot, which an empty month list does not have.
            if (xLabels.length > 0)
                xLabels[0] = "";

            for (int i = 0; i < stats.getDetails().size(); i++) {
                // The x value i + 1 is overwritten when groupBars lays out the groups, so only the
                // order of the entries matters.
                entriesIos.add(new BarEntry(i + 1, stats.getDetails().get(i).getIos()));
                entriesAndroid.add(new BarEntry(i + 1, stats.getDetails().get(i).getAndroid()));
                // Reformats the year-month string into a two-digit month, a slash and a two-digit
                // year for the axis label at index i.
                xLabels[i] = dateFormat.format(formatter.parse(stats.getDetails().get(i).getMonth()));
            }

            BarDataSet datasetAndroid = new BarDataSet(entriesAndroid, "Android");
            BarDataSet datasetIos = new BarDataSet(entriesIos, "iOs");

            datasetAndroid.setColor(ContextCompat.getColor(getContext(), R.color.greenChart));
            datasetIos.setColor(ContextCompat.getColor(getContext(), R.color.blueChart));

            datasetAndroid.setHighlightEnabled(false);
            datasetIos.setHighlightEnabled(false);

            datasetAndroid.setValueTextSize(8f);
            datasetIos.setValueTextSize(8f);

            datasetAndroid.setValueTextColor(ContextCompat.getColor(getContext(), R.color.greyTextDashboard));
            datasetIos.setValueTextColor(ContextCompat.getColor(getContext(), R.color.greyTextDashboard));

            // Hides the value label of zero bars and shows the rest as whole numbers.
            datasetAndroid.setValueFormatter(new ValueFormatter());
            datasetIos.setValueFormatter(new ValueFormatter());

            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            // The axis runs from 0 to the month count. With groups starting at 0 and each one unit
            // wide, group i spans i to i + 1, and all groups fit exactly.
            chart.getXAxis().setAxisMinimum(0f);
            chart.getXAxis().setAxisMaximum(entriesIos.size());
            chart.getXAxis().setLabelCount(entriesIos.size());

            // Centering puts each index label under the middle of its group instead of at its left
            // edge.
            chart.getXAxis().setCenterAxisLabels(true);
            chart.getXAxis().setGridColor(ContextCompat.getColor(getContext(), android.R.color.white));
            chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xLabels));

            chart.getAxisLeft().setAxisMinimum(0f);

            chart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.greyTextDashboard));
            chart.getXAxis().setTextSize(6f);

            chart.getAxisLeft().setDrawAxisLine(false);
            chart.getAxisLeft().setDrawLabels(false);
            chart.getAxisLeft().setEnabled(false);

            chart.getAxisRight().setDrawLabels(false);
            chart.getAxisRight().setEnabled(false);

            chart.getLegend().setEnabled(false); // Hide the legend

            chart.getDescription().setEnabled(false);
            chart.setScaleEnabled(false);

            BarData data = new BarData(datasetAndroid, datasetIos);

            // These values must satisfy (barWidth + barSpace) * 2 + groupSpace = 1 so that each
            // group is one x unit wide and matches the axis range above. Changing one needs the
            // others adjusted.
            float groupSpace = 0.06f;
            float barSpace = 0.02f; // x2 dataset
            float barWidth = 0.45f; // x2 dataset
            // (0.45 + 0.02) * 2 + 0.06 = 1.00 -> interval per "group"

            data.setBarWidth(barWidth); // set the width of each bar

            // The data must be set before groupBars, which repositions the entries already held by
            // the chart.
            chart.setData(data);

            // Groups are laid out starting at x = 0, then invalidate redraws the chart with the
            // new positions.
            chart.groupBars(0, groupSpace, barSpace); // perform the "explicit grouping"
            chart.invalidate(); // refresh
        }
    }

    /**
     * Draws the overall iOS-versus-Android split as a ring. With value text size 0, entry labels
     * off and no legend, only the colored slices show. Slice colors follow entry order, iOS blue
     * then Android green, matching the bar chart's dataset colors.
     */
    private void populatePieChart(View v, DashboardStats.Download download) {
        if (download == null)
            return;

        PieChart chart = (PieChart) v.findViewById(R.id.partsDownload);

        ArrayList<PieEntry> entries = new ArrayList<>();

        entries.add(new PieEntry(download.getTotal().getIos(), 0));
        entries.add(new PieEntry(download.getTotal().getAndroid(), 1));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setColors(ContextCompat.getColor(getContext(), R.color.blueChart), ContextCompat.getColor(getContext(), R.color.greenChart));

        PieData data = new PieData(dataSet);
        chart.setData(data);

        chart.setTransparentCircleRadius(0);
        chart.getLegend().setEnabled(false);

        dataSet.setValueTextSize(0);

        chart.getDescription().setEnabled(false);
        chart.setDrawEntryLabels(false);
        chart.setHoleRadius(60);
        chart.setRotationEnabled(false);

        chart.invalidate();
    }

    /**
     * Captures the host only when it is a MainActivity. onCreateView runs after onAttach and reads
     * the current user from this field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns an empty string for 0, so months without downloads show no label over the bar. Any
     * other value is cast to int, so 12.7 shows as 12.
     */
    private class ValueFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return value == 0 ? "" : (int) value + "";
        }
    }
}
