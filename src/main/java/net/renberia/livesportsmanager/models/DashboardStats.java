/*
 * Holds dashboard figures grouped into nested sections: matches, supporters, sponsors, news,
 * reactions and downloads. CountReact is shared by Reactions and News to carry one value per
 * reaction kind. Most sections expose getters only, and nothing in these classes sets their
 * fields. The nested classes are inner rather than static, so creating one with new needs an
 * enclosing DashboardStats instance.
 */
package net.renberia.livesportsmanager.models;

import java.util.List;

public class DashboardStats {
    private Match matchs;
    private Supporter supporters;
    private Sponsor sponsors;
    private News news;
    private Reactions reactions;
    private Download download;

    public Match getMatchs() {
        return matchs;
    }

    public Supporter getSupporters() {
        return supporters;
    }

    public Sponsor getSponsors() {
        return sponsors;
    }

    public News getNews(){ return news; }

    public Reactions getReactions() {
        return reactions;
    }

    public void setReactions(Reactions reactions) {
        this.reactions = reactions;
    }

    public Download getDownload() {
        return download;
    }

    public void setDownload(Download download) {
        this.download = download;
    }

    /**
     * Two match counts: all matches and the current season.
     */
    public class Match {
        private int count_all_matchs;
        private int count_current_season;

        public int getCount_all_matchs() {
            return count_all_matchs;
        }

        public void setCount_all_matchs(int count_all_matchs) {
            this.count_all_matchs = count_all_matchs;
        }

        public int getCount_current_season() {
            return count_current_season;
        }

        public void setCount_current_season(int count_current_season) {
            this.count_current_season = count_current_season;
        }
    }

    /**
     * Four reaction snapshots of the same shape: the maximum, the current season, the overall
     * total and the average.
     */
    public class Reactions{
        private CountReact count_max_matchs;
        private CountReact count_current_season;
        private CountReact count_all_matchs;
        private CountReact count_average_matchs;

        public CountReact getCount_max_matchs() {
            return count_max_matchs;
        }

        public CountReact getCount_current_season() {
            return count_current_season;
        }

        public CountReact getCount_all_matchs() {
            return count_all_matchs;
        }

        public CountReact getCount_average_matchs() {
            return count_average_matchs;
        }
    }

    /**
     * The fields are floats so that averaged figures can keep fractions. Only getNews converts its
     * value to an integer.
     */
    public class CountReact{
        private float applause;
        private float dislike;
        private float like;
        private float view;
        private float news;
        private float share;
        private float sweet_words;

        public float getApplause() {
            return applause;
        }

        public float getDislike() {
            return dislike;
        }

        public float getLike() {
            return like;
        }

        public float getView() {
            return view;
        }

        /**
         * The cast truncates toward zero, so a stored 2.7 is returned as 2.
         */
        public int getNews() {
            return (int)news;
        }

        public float getShare() {
            return share;
        }

        public float getSweet_words() {
            return sweet_words;
        }
    }

    /**
     * The counts are integers and the average per match is a double. The date of the best-attended
     * match is kept as unparsed text.
     */
    public class Supporter{
        private int max_followers_for_match;
        private String max_followers_for_match_date;
        private int  count_all_followers;
        private int count_follower_current_season;
        private double average_followers_by_match;

        public double getAverage_followers_by_match() {
            return average_followers_by_match;
        }

        public int getCount_all_followers() {
            return count_all_followers;
        }

        public int getCount_follower_current_season() {
            return count_follower_current_season;
        }

        public String getMax_followers_for_match_date() {
            return max_followers_for_match_date;
        }

        public int getMax_followers_for_match() {
            return max_followers_for_match;
        }
    }

    /**
     * Sponsor totals for views and clicks, the average views as a float, and the name and view
     * count of the most viewed sponsor.
     */
    public class Sponsor{
        private int count_all_sponsors_view;
        private String max_sponsors_view_name;
        private float average_sponsors_view;
        private int max_sponsors_view;
        private int count_all_sponsors;
        private int count_click_all_sponsors;

        public int getCount_click_all_sponsors() {
            return count_click_all_sponsors;
        }

        public float getAverage_sponsors_view() {
            return average_sponsors_view;
        }

        public String getMax_sponsors_view_name() {
            return max_sponsors_view_name;
        }

        public int getCount_all_sponsors_view() {
            return count_all_sponsors_view;
        }

        public int getMax_sponsors_view() {
            return max_sponsors_view;
        }

        public int getCount_all_sponsors() {
            return count_all_sponsors;
        }
    }

    /**
     * A news count, the highest view count with its title, and reaction figures as CountReact for
     * the average and the current season.
     */
    public class News{
        private int count_all_news;
        private CountReact count_average_news;
        private CountReact count_current_season;
        private int max_views_for_news;
        private String max_views_for_news_title;

        public CountReact getCount_average_news() {
            return count_average_news;
        }

        public int getCount_all_news() {
            return count_all_news;
        }

        public String getMax_views_for_news_title() {
            return max_views_for_news_title;
        }

        public int getMax_views_for_news() {
            return max_views_for_news;
        }

        public CountReact getCount_current_season() {
            return count_current_season;
        }
    }

    /**
     * total holds the combined figures, and details holds one Plateform entry per item in the
     * list.
     */
    public class Download{
        private Plateform total;
        private List<Plateform> details;

        public List<Plateform> getDetails() {
            return details;
        }

        public Plateform getTotal() {
            return total;
        }
    }

    /**
     * iOS and Android counts with a month label kept as text. The same type serves both the total
     * and each detail entry.
     */
    public class Plateform{
        private int ios;
        private int android;
        private String month;

        public String getMonth() {
            return month;
        }

        public int getAndroid() {
            return android;
        }

        public int getIos() {
            return ios;
        }
    }

}
