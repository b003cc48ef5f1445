/*
 * Part of the stand-in web service (see WebService): the stored rows as the app's models read
 * them, with the names, logos and event types joined in.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class Shapes {

    private final WebService service;

    Shapes(WebService service) {
        this.service = service;
    }

    public String clubLogo(JsonObject club) {
        return service.mediaUrl(club.get("logo").getAsString());
    }

    /** A team of a club, as models.Team reads it. */
    public JsonObject team(JsonObject row) {
        JsonObject team = WebService.copy(row);
        team.addProperty("category_name", service.get("categories", row.get("category_id").getAsInt()).get("name").getAsString());
        return team;
    }

    /** A team of any club, as models.TeamForList reads it. */
    public JsonObject teamForList(JsonObject row) {
        JsonObject club = service.get("clubs", row.get("club_id").getAsInt());
        JsonObject team = new JsonObject();
        team.addProperty("team_id", row.get("id").getAsInt());
        team.add("club_id", row.get("club_id"));
        team.add("category_id", row.get("category_id"));
        team.add("club_name", club.get("name"));
        team.add("team_name", row.get("name"));
        team.addProperty("path_image", clubLogo(club));
        return team;
    }

    /** An event with its type's key, name and flags, as models.Event reads it. */
    public JsonObject event(JsonObject row) {
        JsonObject event = WebService.copy(row);
        JsonObject type = service.get("event_types", row.get("event_type_id").getAsInt());
        event.add("event_name", type.get("name"));
        event.add("event_key_name", type.get("key_name"));
        event.add("info_temps", type.get("info_temps"));
        event.add("background_color", type.get("background_color"));
        return event;
    }

    /** The match's events, newest first. */
    public List<JsonObject> events(int matchId) {
        return WebService.newestFirst(service.where("events", "match_id", matchId), "time");
    }

    /** A match with its teams, clubs and events (newest first), as models.Match reads it. */
    public JsonObject match(JsonObject row) {
        JsonObject match = WebService.copy(row);
        for (int side = 1; side <= 2; side++) {
            JsonObject team = service.get("teams", row.get("team_id_" + side).getAsInt());
            JsonObject club = service.get("clubs", team.get("club_id").getAsInt());
            match.add("club_id_team_" + side, club.get("id"));
            match.add("club_name_team_" + side, club.get("name"));
            match.add("team_" + side, team.get("name"));
            match.addProperty("club_logo_team_" + side, clubLogo(club));
        }
        JsonObject own = service.get("teams", row.get("team_manager").getAsInt());
        match.add("category_name", service.get("categories", own.get("category_id").getAsInt()).get("name"));
        JsonArray events = new JsonArray();
        for (JsonObject event : events(row.get("id").getAsInt())) {
            events.add(event(event));
        }
        match.add("events", events);
        return match;
    }
}
