/*
 * Part of the stand-in web service (see WebService): the club's dashboard, worked out from its
 * played matches and their events, its news, sponsors, the shares and the downloads of the fan
 * app. The fans' counters (followers, reactions, views, clicks, downloads) are the stored ones.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class Dashboard {

    /** The reactions counted over the matches, and the event's counter of each (shares apart). */
    private static final String[] REACTIONS = {"applause", "like", "dislike", "sweet_words", "share"};
    private static final String[] EVENT_COUNTERS = {"applause", "like_counter", "not_like_counter", "sweet_words"};

    private final WebService service;

    Dashboard(WebService service) {
        this.service = service;
        service.route("GET", "clubs/{}/dashboard", request -> {
            int club = request.param(0);
            JsonObject stats = new JsonObject();
            matches(club, stats);
            stats.add("news", news(club));
            stats.add("sponsors", sponsors(club));
            stats.add("download", downloads(club));
            return WebService.data(stats);
        });
    }

    /** The start of the club's current season: the end of the seasons before, or their last match. */
    private String seasonStart(int club) {
        String start = "";
        for (JsonObject season : service.where("seasons", "club_id", club)) {
            if (season.get("current").getAsBoolean()) {
                continue;
            }
            if (season.has("end_date")) {
                start = max(start, season.get("end_date").getAsString());
            }
            for (JsonObject match : service.where("matchs", "season_id", season.get("id").getAsInt())) {
                start = max(start, match.get("date").getAsString() + " " + match.get("hour").getAsString());
            }
        }
        return start;
    }

    private static String max(String a, String b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    private static JsonObject counters(String... keys) {
        JsonObject counters = new JsonObject();
        for (String key : keys) {
            counters.addProperty(key, 0f);
        }
        return counters;
    }

    private static void add(JsonObject to, String key, float value) {
        to.addProperty(key, to.get(key).getAsFloat() + value);
    }

    /** The matches, the supporters and the reactions over the club's played matches. */
    private void matches(int club, JsonObject stats) {
        int season = service.currentSeason(club).get("id").getAsInt();
        JsonObject all = counters(REACTIONS), current = counters(REACTIONS), best = counters(REACTIONS);
        JsonObject average = counters(REACTIONS);
        int count = 0, inSeason = 0, followers = 0, seasonFollowers = 0, most = -1;
        String mostDate = null;
        for (JsonObject match : service.where("matchs", "club_id", club)) {
            int status = match.get("match_status_id").getAsInt();
            if (status != 2 && status != 3) {
                continue;
            }
            boolean thisSeason = match.get("season_id").getAsInt() == season;
            int follower = match.get("follower").getAsInt();
            count++;
            inSeason += thisSeason ? 1 : 0;
            followers += follower;
            seasonFollowers += thisSeason ? follower : 0;
            if (follower > most) {
                most = follower;
                mostDate = match.get("date").getAsString();
            }
            JsonObject reactions = counters(REACTIONS);
            for (JsonObject event : service.where("events", "match_id", match.get("id").getAsInt())) {
                for (int i = 0; i < EVENT_COUNTERS.length; i++) {
                    add(reactions, REACTIONS[i], event.get(EVENT_COUNTERS[i]).getAsInt());
                }
                add(reactions, "share", service.where("shares", "event_id", event.get("id").getAsInt()).size());
            }
            for (String key : reactions.keySet()) {
                float value = reactions.get(key).getAsFloat();
                add(all, key, value);
                add(current, key, thisSeason ? value : 0);
                best.addProperty(key, Math.max(best.get(key).getAsFloat(), value));
            }
        }
        for (String key : all.keySet()) {
            average.addProperty(key, count == 0 ? 0 : all.get(key).getAsFloat() / count);
        }
        JsonObject matchs = new JsonObject();
        matchs.addProperty("count_all_matchs", count);
        matchs.addProperty("count_current_season", inSeason);
        stats.add("matchs", matchs);
        JsonObject supporters = new JsonObject();
        supporters.addProperty("count_all_followers", followers);
        supporters.addProperty("count_follower_current_season", seasonFollowers);
        supporters.addProperty("average_followers_by_match", count == 0 ? 0 : (double) followers / count);
        supporters.addProperty("max_followers_for_match", most);
        supporters.addProperty("max_followers_for_match_date", mostDate);
        if (mostDate != null) {
            // without a match there is no best match, whose date the app needs
            stats.add("supporters", supporters);
        }
        JsonObject reactions = new JsonObject();
        reactions.add("count_all_matchs", all);
        reactions.add("count_current_season", current);
        reactions.add("count_average_matchs", average);
        reactions.add("count_max_matchs", best);
        stats.add("reactions", reactions);
    }

    private JsonObject news(int club) {
        String start = seasonStart(club);
        List<JsonObject> news = service.where("news", "club_id", club);
        JsonObject average = counters("view", "like", "dislike", "share");
        JsonObject current = average.deepCopy();
        JsonObject answer = new JsonObject();
        int most = -1;
        for (JsonObject item : news) {
            int views = item.get("view_counter").getAsInt();
            boolean thisSeason = item.get("date").getAsString().compareTo(start) > 0;
            float[] values = {views, item.get("like_counter").getAsInt(), item.get("not_like_counter").getAsInt()};
            String[] keys = {"view", "like", "dislike"};
            for (int i = 0; i < keys.length; i++) {
                add(average, keys[i], values[i] / news.size());
                add(current, keys[i], thisSeason ? values[i] : 0);
            }
            if (views > most) {
                most = views;
                answer.add("max_views_for_news_title", item.get("title"));
            }
        }
        answer.addProperty("count_all_news", news.size());
        answer.addProperty("max_views_for_news", Math.max(most, 0));
        answer.add("count_average_news", average);
        answer.add("count_current_season", current);
        return answer;
    }

    private JsonObject sponsors(int club) {
        List<JsonObject> sponsors = service.where("sponsors", "club_id", club);
        JsonObject answer = new JsonObject();
        int views = 0, clicks = 0, most = -1;
        for (JsonObject sponsor : sponsors) {
            int counter = sponsor.get("counter").getAsInt();
            views += counter;
            clicks += sponsor.get("counter_click").getAsInt();
            if (counter > most) {
                most = counter;
                answer.add("max_sponsors_view_name", sponsor.get("name"));
            }
        }
        answer.addProperty("count_all_sponsors", sponsors.size());
        answer.addProperty("count_all_sponsors_view", views);
        answer.addProperty("max_sponsors_view", Math.max(most, 0));
        answer.addProperty("average_sponsors_view", sponsors.isEmpty() ? 0 : (float) views / sponsors.size());
        answer.addProperty("count_click_all_sponsors", clicks);
        return answer;
    }

    /** The downloads per month, oldest first, and their total; a club without any has no month. */
    private JsonObject downloads(int club) {
        List<JsonObject> months = new ArrayList<>(service.where("downloads", "club_id", club));
        months.sort((a, b) -> a.get("month").getAsString().compareTo(b.get("month").getAsString()));
        JsonArray details = new JsonArray();
        int android = 0, ios = 0;
        for (JsonObject month : months) {
            JsonObject detail = new JsonObject();
            detail.add("month", month.get("month"));
            detail.add("android", month.get("android"));
            detail.add("ios", month.get("ios"));
            details.add(detail);
            android += month.get("android").getAsInt();
            ios += month.get("ios").getAsInt();
        }
        JsonObject total = new JsonObject();
        total.addProperty("android", android);
        total.addProperty("ios", ios);
        JsonObject download = new JsonObject();
        download.add("total", total);
        download.add("details", details);
        return download;
    }
}
