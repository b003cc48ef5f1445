/*
 * Part of the stand-in web service (see WebService): the club's teams that the parameters screen
 * adds and deletes.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

class Teams {

    Teams(WebService service) {
        // createTeam is decoded as MyResponse<Integer>: its data is the new team's id.
        service.route("POST", "teams", request -> {
            JsonObject team = new JsonObject();
            team.addProperty("club_id", request.number("club_id"));
            team.addProperty("category_id", request.number("category_id"));
            team.addProperty("name", request.text("name"));
            return WebService.data(new JsonPrimitive(service.insert("teams", team)));
        });
        // A deleted team leaves the lists of teams; the matches that it played keep its name.
        service.route("DELETE", "teams/{}", request -> {
            service.get("teams", request.param(0)).addProperty("deleted", true);
            return WebService.data(new JsonArray());
        });
    }
}
