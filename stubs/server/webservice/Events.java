/*
 * Part of the stand-in web service (see WebService): the event types of a sport, recording,
 * editing and deleting a match's events with their points and pictures, and sharing an event.
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

class Events {

    private final WebService service;
    private final Shapes shapes;

    Events(WebService service) {
        this.service = service;
        this.shapes = new Shapes(service);
        service.route("GET", "events_type", request -> {
            JsonArray types = new JsonArray();
            for (JsonObject type : service.where("event_types", "sport_id", request.sport)) {
                types.add(type);
            }
            return WebService.data(types);
        });
        service.route("POST", "events", request -> {
            JsonObject manager = request.bearer();
            JsonObject match = service.get("matchs", request.number("match_id"));
            JsonObject type = service.get("event_types", request.number("event_type_id"));
            JsonObject event = new JsonObject();
            event.add("match_id", match.get("id"));
            event.add("manager_id", manager.get("id"));
            event.add("event_type_id", type.get("id"));
            event.addProperty("team_id", request.number("team_id"));
            event.addProperty("time", WebService.now());
            event.addProperty("player", text(request, "player"));
            event.addProperty("comment", text(request, "comment"));
            event.addProperty("highlighted", request.number("highlighted"));
            event.addProperty("path_image", "not_found");
            event.addProperty("has_image", false);
            event.add("add_point", type.get("add_point"));
            int id = service.insert("events", event);
            event.addProperty("chrono", chrono(match, type));
            score(match, event, 1);
            return WebService.id(id);
        });
        service.route("PATCH", "events/{}", request -> {
            request.bearer();
            JsonObject event = service.get("events", request.param(0));
            event.addProperty("player", text(request, "player"));
            event.addProperty("comment", text(request, "comment"));
            event.addProperty("highlighted", request.number("highlighted"));
            return WebService.id(request.param(0));
        });
        service.route("DELETE", "events/{}", request -> {
            request.bearer();
            JsonObject event = service.get("events", request.param(0));
            score(service.get("matchs", event.get("match_id").getAsInt()), event, -1);
            service.remove("events", event);
            return WebService.id(request.param(0));
        });
        service.route("POST", "events/{}/image", request -> {
            request.bearer();
            JsonObject event = service.get("events", request.param(0));
            if (request.file == null) {
                throw new WebService.HttpError(400);
            }
            event.addProperty("path_image", service.storeMedia("event", request.file));
            event.addProperty("has_image", true);
            return WebService.id(request.param(0));
        });
        service.route("POST", "share/{}/event/{}", request -> {
            JsonObject event = service.get("events", request.param(1));
            if (request.file == null) {
                throw new WebService.HttpError(400);
            }
            JsonObject share = new JsonObject();
            share.addProperty("club_id", request.param(0));
            share.add("event_id", event.get("id"));
            share.addProperty("path_image", service.storeMedia("share", request.file));
            return WebService.id(service.insert("shares", share));
        });
    }

    private static String text(WebService.Request request, String key) {
        String value = request.text(key);
        return value == null ? "" : value;
    }

    /** Adds (sign 1) or takes back (sign -1) the event's points on the side of its team. */
    private static void score(JsonObject match, JsonObject event, int sign) {
        int points = event.has("add_point") ? event.get("add_point").getAsInt() : 0;
        int team = event.get("team_id").getAsInt();
        for (int side = 1; side <= 2; side++) {
            if (points != 0 && team == match.get("team_id_" + side).getAsInt()) {
                String key = "score_team_" + side;
                match.addProperty(key, match.get(key).getAsInt() + sign * points);
            }
        }
    }

    /**
     * The minute of the match clock when the event comes in, counted as the app's clocks count
     * it from the period events: a period event shows the minute where it starts or stops the
     * clock, any other event the minute being played.
     */
    private String chrono(JsonObject match, JsonObject type) {
        int duration = match.get("duration").getAsInt();
        List<JsonObject> events = shapes.events(match.get("id").getAsInt());
        Collections.reverse(events);
        long start = 0;
        int offset = 0;
        Integer frozen = null;
        boolean extra = false;
        long at = 0;
        for (JsonObject event : events) {
            try {
                at = WebService.utc("yyyy-MM-dd HH:mm:ss").parse(event.get("time").getAsString()).getTime();
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
            switch (service.eventKey(event)) {
                case "DEBUT_DE_MATCH":
                    start = at;
                    offset = 0;
                    frozen = null;
                    break;
                case "MI_TEMPS":
                    frozen = extra ? duration + 15 : duration / 2;
                    break;
                case "REPRISE":
                    start = at;
                    offset = extra ? duration + 15 : duration / 2;
                    frozen = null;
                    break;
                case "DEBUT_DES_PROLONGATIONS":
                    extra = true;
                    start = at;
                    offset = duration;
                    frozen = null;
                    break;
                case "FIN_DU_TEMPS_REGLEMENTAIRE":
                    frozen = duration;
                    break;
                case "FIN_DES_PROLONGATIONS":
                case "FIN_DE_MATCH":
                    frozen = extra ? duration + 30 : duration;
                    break;
            }
        }
        int played = offset + (int) ((at - start) / 60000);
        if (frozen != null) {
            return frozen + "'";
        }
        return type.get("info_temps").getAsInt() == 1 ? played + "'" : (played + 1) + "'";
    }
}
