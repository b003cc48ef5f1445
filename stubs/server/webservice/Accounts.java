/*
 * Part of the stand-in web service (see WebService): login, a club's maintenance state, the splash
 * video, and the lists of teams and categories.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class Accounts {

    private final WebService service;
    private final Shapes shapes;

    Accounts(WebService service) {
        this.service = service;
        this.shapes = new Shapes(service);
        service.route("POST", "login", this::login);
        service.route("GET", "general/maintenance/{}", request -> {
            JsonObject club = service.get("clubs", request.param(0));
            JsonObject answer = new JsonObject();
            answer.add("maintenance_manager", club.get("maintenance_manager"));
            answer.add("message", club.get("maintenance_message"));
            return answer;
        });
        service.route("GET", "general/splashscreen", request -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("video", service.mediaUrl(service.get("general", 1).get("splash_video").getAsString()));
            return answer;
        });
        service.route("GET", "teams", request -> {
            JsonArray teams = new JsonArray();
            for (JsonObject team : service.table("teams")) {
                if (!team.has("deleted") && service.get("clubs", team.get("club_id").getAsInt()).get("sport_id").getAsInt() == request.sport) {
                    teams.add(shapes.teamForList(team));
                }
            }
            return WebService.data(teams);
        });
        service.route("GET", "clubs/{}/teams", request -> {
            JsonArray teams = new JsonArray();
            for (JsonObject team : service.where("teams", "club_id", request.param(0))) {
                if (!team.has("deleted")) {
                    teams.add(shapes.team(team));
                }
            }
            return WebService.data(teams);
        });
        service.route("GET", "categories", request ->
                WebService.data(WebService.array(service.where("categories", "sport_id", request.sport))));
    }

    /** The manager's User, with a new session's token, or connected false. */
    private JsonObject login(WebService.Request request) {
        JsonObject user = new JsonObject();
        user.addProperty("connected", false);
        for (JsonObject manager : service.table("managers")) {
            if (manager.get("login").getAsString().equals(request.text("login"))
                    && manager.get("password").getAsString().equals(request.text("password"))) {
                JsonObject club = service.get("clubs", manager.get("club_id").getAsInt());
                user.addProperty("connected", true);
                user.addProperty("access_token", service.openSession(manager));
                user.addProperty("logo", shapes.clubLogo(club));
                user.add("club_name", club.get("name"));
                user.add("club_id", club.get("id"));
                user.add("sport_id", club.get("sport_id"));
                user.add("manager_id", manager.get("id"));
                user.add("list_permission", manager.get("list_permission"));
            }
        }
        return WebService.data(user);
    }
}
