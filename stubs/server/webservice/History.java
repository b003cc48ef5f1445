/*
 * Part of the stand-in web service (see WebService): the club's seasons, and its finished matches
 * by season, found by season, team of the club and opponent club.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class History {

    private final WebService service;
    private final Shapes shapes;

    History(WebService service) {
        this.service = service;
        this.shapes = new Shapes(service);
        service.route("GET", "clubs/{}/seasons", request -> WebService.data(WebService.array(seasons(request.param(0)))));
        service.route("GET", "clubs/{}/seasons_search/{}/{}/{}", request -> {
            int season = request.param(1);
            int team = request.param(2);
            int opponent = request.param(3);
            JsonArray found = new JsonArray();
            for (JsonObject row : seasons(request.param(0))) {
                if (season != 0 && row.get("id").getAsInt() != season) {
                    continue;
                }
                List<JsonObject> matches = new ArrayList<>();
                for (JsonObject match : service.where("matchs", "season_id", row.get("id").getAsInt())) {
                    int other = match.get("team_id_1").getAsInt() == match.get("team_manager").getAsInt() ? 2 : 1;
                    int otherClub = service.get("teams", match.get("team_id_" + other).getAsInt()).get("club_id").getAsInt();
                    if (match.get("club_id").getAsInt() == request.param(0) && match.get("match_status_id").getAsInt() == 3
                            && (team == 0 || match.get("team_id_1").getAsInt() == team || match.get("team_id_2").getAsInt() == team)
                            && (opponent == 0 || otherClub == opponent)) {
                        matches.add(match);
                    }
                }
                if (matches.isEmpty()) {
                    continue;
                }
                matches.sort((a, b) -> (b.get("date").getAsString() + b.get("hour").getAsString())
                        .compareTo(a.get("date").getAsString() + a.get("hour").getAsString()));
                JsonObject shown = WebService.copy(row);
                JsonArray list = new JsonArray();
                for (JsonObject match : matches) {
                    list.add(shapes.match(match));
                }
                shown.add("matchs", list);
                found.add(shown);
            }
            return WebService.data(found);
        });
    }

    /** The club's seasons, the current one first, then the newest first. */
    private List<JsonObject> seasons(int club) {
        List<JsonObject> seasons = new ArrayList<>(service.where("seasons", "club_id", club));
        seasons.sort((a, b) -> a.get("current").getAsBoolean() != b.get("current").getAsBoolean()
                ? (a.get("current").getAsBoolean() ? -1 : 1) : b.get("id").getAsInt() - a.get("id").getAsInt());
        return seasons;
    }
}
