/*
 * Part of the stand-in web service (see WebService): a team's statistics, one per finished match of
 * the club's current season, worked out from the stored matches and their events, and the closing
 * of the current season.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class Statistics {

    private final WebService service;

    Statistics(WebService service) {
        this.service = service;
        service.route("GET", "teams/{}/statistics", this::statistics);
        service.route("POST", "clubs/{}/season", request -> {
            JsonObject current = service.currentSeason(request.param(0));
            current.addProperty("name", request.text("name"));
            current.addProperty("current", false);
            current.addProperty("end_date", WebService.now());
            JsonObject next = new JsonObject();
            next.addProperty("club_id", request.param(0));
            next.addProperty("name", "Saison en cours");
            next.addProperty("current", true);
            next.addProperty("start_date", WebService.now());
            service.insert("seasons", next);
            return WebService.data(new JsonArray());
        });
    }

    private JsonObject statistics(WebService.Request request) {
        int team = request.param(0);
        JsonObject season = service.currentSeason(service.get("teams", team).get("club_id").getAsInt());
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject match : service.where("matchs", "season_id", season.get("id").getAsInt())) {
            if (match.get("match_status_id").getAsInt() == 3
                    && (match.get("team_id_1").getAsInt() == team || match.get("team_id_2").getAsInt() == team)) {
                matches.add(match);
            }
        }
        matches.sort((a, b) -> (a.get("date").getAsString() + a.get("hour").getAsString())
                .compareTo(b.get("date").getAsString() + b.get("hour").getAsString()));
        JsonArray statistics = new JsonArray();
        for (JsonObject match : matches) {
            int side = match.get("team_id_1").getAsInt() == team ? 1 : 2;
            int score = match.get("score_team_" + side).getAsInt();
            int adverse = match.get("score_team_" + (3 - side)).getAsInt();
            boolean neutral = match.get("neutral").getAsInt() == 1;
            JsonObject statistic = new JsonObject();
            statistic.addProperty("score", score);
            statistic.addProperty("score_adverse", adverse);
            statistic.addProperty("victory", score > adverse ? 1 : 0);
            statistic.addProperty("defeat", score < adverse ? 1 : 0);
            statistic.addProperty("nul", score == adverse ? 1 : 0);
            statistic.addProperty("home", !neutral && side == 1 ? 1 : 0);
            statistic.addProperty("outside", !neutral && side == 2 ? 1 : 0);
            statistic.addProperty("count_but_marque", score);
            statistic.addProperty("count_but_encaisse", adverse);
            int tries = 0, transformations = 0, yellow = 0, red = 0, cards = 0;
            for (JsonObject event : service.where("events", "match_id", match.get("id").getAsInt())) {
                if (event.get("team_id").getAsInt() != team) {
                    continue;
                }
                String key = service.eventKey(event);
                tries += key.equals("ESSAI") ? 1 : 0;
                transformations += key.equals("TRANSFORMATION") ? 1 : 0;
                yellow += key.equals("CARTON_JAUNE") ? 1 : 0;
                red += key.equals("CARTON_ROUGE") ? 1 : 0;
                cards += key.startsWith("CARTON_") ? 1 : 0;
            }
            statistic.addProperty("count_essai", tries);
            statistic.addProperty("count_transfo", transformations);
            statistic.addProperty("count_carton_jaune", yellow);
            statistic.addProperty("count_carton_rouge", red);
            statistic.addProperty("count_fault", cards);
            statistics.add(statistic);
        }
        return WebService.data(statistics);
    }
}
