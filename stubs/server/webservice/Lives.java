/*
 * Part of the stand-in web service (see WebService): the club's planned and running matches, and
 * creating, editing, starting, scoring, ending and deleting a match.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class Lives {

    private static final String[] NUMBERS = {"manager_id", "team_id_1", "team_id_2", "team_manager", "match_status_id", "neutral", "duration", "share", "prolongation"};
    private static final String[] TEXTS = {"date", "hour", "type_of_match"};

    private final WebService service;
    private final Shapes shapes;

    Lives(WebService service) {
        this.service = service;
        this.shapes = new Shapes(service);
        service.route("GET", "clubs/{}/lives", request -> {
            JsonArray matches = new JsonArray();
            for (JsonObject match : service.where("matchs", "club_id", request.param(0))) {
                int status = match.get("match_status_id").getAsInt();
                if (status == 1 || status == 2) {
                    matches.add(shapes.match(match));
                }
            }
            return WebService.data(matches);
        });
        service.route("GET", "matchs/{}", request -> WebService.data(shapes.match(service.get("matchs", request.param(0)))));
        service.route("POST", "matchs", request -> {
            JsonObject manager = request.bearer();
            int club = manager.get("club_id").getAsInt();
            JsonObject match = new JsonObject();
            match.addProperty("club_id", club);
            match.add("season_id", service.currentSeason(club).get("id"));
            for (String key : new String[]{"score_team_1", "score_team_2", "tab_score_team_1", "tab_score_team_2", "prolongation", "follower"}) {
                match.addProperty(key, 0);
            }
            store(match, request);
            int id = service.insert("matchs", match);
            started(match, manager);
            return WebService.id(id);
        });
        service.route("PATCH", "matchs/{}", request -> {
            JsonObject match = service.get("matchs", request.param(0));
            store(match, request);
            started(match, request.bearer());
            return WebService.id(match.get("id").getAsInt());
        });
        service.route("PATCH", "matchs/{}/status/{}", request -> {
            JsonObject match = service.get("matchs", request.param(0));
            // The end of a match sends its final scores with status 2, then with status 3.
            for (String key : new String[]{"score_team_1", "score_team_2"}) {
                if (request.text(key) != null && !request.text(key).matches("\\d+")) {
                    throw new WebService.HttpError(400);
                }
                if (request.text(key) != null) {
                    match.addProperty(key, request.number(key));
                }
            }
            match.addProperty("match_status_id", request.param(1));
            started(match, request.bearer());
            return WebService.id(match.get("id").getAsInt());
        });
        service.route("PATCH", "matchs/{}/tab_score_team_1/{}/tab_score_team_2/{}", request -> {
            request.bearer();
            JsonObject match = service.get("matchs", request.param(0));
            match.addProperty("tab_score_team_1", request.param(1));
            match.addProperty("tab_score_team_2", request.param(2));
            return WebService.id(match.get("id").getAsInt());
        });
    }

    /** Takes the match's fields from the body, where the app sends them all as strings. */
    private static void store(JsonObject match, WebService.Request request) {
        for (String key : NUMBERS) {
            if (request.text(key) != null) {
                match.addProperty(key, request.number(key));
            }
        }
        for (String key : TEXTS) {
            if (request.text(key) != null) {
                match.addProperty(key, request.text(key));
            }
        }
    }

    /** A running match gets the DEBUT_DE_MATCH event of its sport, stamped now, once. */
    private void started(JsonObject match, JsonObject manager) {
        if (match.get("match_status_id").getAsInt() != 2) {
            return;
        }
        int sport = service.get("clubs", match.get("club_id").getAsInt()).get("sport_id").getAsInt();
        for (JsonObject event : service.where("events", "match_id", match.get("id").getAsInt())) {
            if (service.eventKey(event).equals("DEBUT_DE_MATCH")) {
                return;
            }
        }
        for (JsonObject type : service.where("event_types", "sport_id", sport)) {
            if (type.get("key_name").getAsString().equals("DEBUT_DE_MATCH")) {
                JsonObject event = new JsonObject();
                event.add("match_id", match.get("id"));
                event.add("manager_id", manager.get("id"));
                event.add("event_type_id", type.get("id"));
                event.addProperty("team_id", 0);
                event.addProperty("time", WebService.now());
                event.addProperty("player", "");
                event.addProperty("comment", "");
                event.addProperty("highlighted", 0);
                event.addProperty("path_image", "not_found");
                event.addProperty("has_image", false);
                event.addProperty("chrono", "0'");
                event.addProperty("add_point", 0);
                service.insert("events", event);
            }
        }
    }
}
