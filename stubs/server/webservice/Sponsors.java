/*
 * Part of the stand-in web service (see WebService): a club's sponsors, their pictures and their
 * campaigns, of which one at most runs in a club at a time.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

class Sponsors {

    private final WebService service;

    Sponsors(WebService service) {
        this.service = service;
        service.route("GET", "sponsors/{}", this::list);
        service.route("POST", "sponsors/{}/android", request -> {
            JsonObject sponsor = new JsonObject();
            sponsor.addProperty("club_id", request.param(0));
            sponsor.addProperty("team_id", 0);
            sponsor.addProperty("name", request.text("name"));
            sponsor.addProperty("url", request.text("url") == null ? "" : request.text("url"));
            sponsor.addProperty("path_image", "not_found");
            sponsor.addProperty("path_image_thumb", "not_found");
            sponsor.addProperty("counter", 0);
            sponsor.addProperty("counter_click", 0);
            sponsor.addProperty("is_active", 0);
            sponsor.addProperty("diffusion_type", request.text("diffusion_type"));
            return WebService.id(service.insert("sponsors", sponsor));
        });
        service.route("POST", "sponsors/{}/image", request -> {
            JsonObject sponsor = service.get("sponsors", request.param(0));
            if (request.file == null) {
                throw new WebService.HttpError(400);
            }
            String url = service.storeMedia("sponsor", request.file);
            sponsor.addProperty("path_image", url);
            sponsor.addProperty("path_image_thumb", url);
            return WebService.id(request.param(0));
        });
        service.route("POST", "sponsors/{}/campaign", request -> {
            JsonObject sponsor = service.get("sponsors", request.param(0));
            for (JsonObject other : service.where("sponsors", "club_id", sponsor.get("club_id").getAsInt())) {
                close(other);
            }
            JsonObject campaign = new JsonObject();
            campaign.addProperty("sponsor_id", request.param(0));
            campaign.addProperty("start_date", WebService.now());
            campaign.add("end_date", JsonNull.INSTANCE);
            campaign.addProperty("is_active", 1);
            campaign.addProperty("counter", 0);
            sponsor.addProperty("is_active", 1);
            return WebService.id(service.insert("campaigns", campaign));
        });
        service.route("DELETE", "sponsors/{}/campaign", request -> {
            JsonObject closed = close(service.get("sponsors", request.param(0)));
            if (closed == null) {
                throw new WebService.HttpError(404);
            }
            return WebService.id(closed.get("id").getAsInt());
        });
        service.route("DELETE", "sponsors/{}", request -> {
            JsonObject sponsor = service.get("sponsors", request.param(0));
            for (JsonObject campaign : service.where("campaigns", "sponsor_id", request.param(0))) {
                service.remove("campaigns", campaign);
            }
            service.remove("sponsors", sponsor);
            return WebService.id(request.param(0));
        });
    }

    /** The "no campaign" entry (id 0, the club's logo), then the club's sponsors with their campaigns. */
    private JsonObject list(WebService.Request request) {
        JsonObject club = service.get("clubs", request.param(0));
        JsonObject none = new JsonObject();
        none.addProperty("id", 0);
        none.add("club_id", club.get("id"));
        none.addProperty("name", "Aucune campagne");
        String logo = new Shapes(service).clubLogo(club);
        none.addProperty("path_image", logo);
        none.addProperty("path_image_thumb", logo);
        none.add("campaigns", new JsonArray());
        JsonArray sponsors = new JsonArray();
        sponsors.add(none);
        for (JsonObject row : service.where("sponsors", "club_id", club.get("id").getAsInt())) {
            JsonObject sponsor = WebService.copy(row);
            sponsor.add("campaigns", WebService.array(campaigns(row.get("id").getAsInt())));
            sponsors.add(sponsor);
        }
        return WebService.data(sponsors);
    }

    /** The sponsor's campaigns, newest first. */
    private List<JsonObject> campaigns(int sponsorId) {
        return WebService.newestFirst(service.where("campaigns", "sponsor_id", sponsorId), "start_date");
    }

    /** Ends the sponsor's running campaign now; returns it, or null when none runs. */
    private JsonObject close(JsonObject sponsor) {
        JsonObject running = null;
        for (JsonObject campaign : service.where("campaigns", "sponsor_id", sponsor.get("id").getAsInt())) {
            if (campaign.get("is_active").getAsInt() == 1) {
                campaign.addProperty("end_date", WebService.now());
                campaign.addProperty("is_active", 0);
                running = campaign;
            }
        }
        sponsor.addProperty("is_active", 0);
        return running;
    }
}
