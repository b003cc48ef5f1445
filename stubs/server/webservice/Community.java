/*
 * Part of the stand-in web service (see WebService): the club's news (notifications), newest
 * first, with their creation, update, deletion and picture.
 */
package webservice;

import com.google.gson.JsonObject;

class Community {

    private final WebService service;

    Community(WebService service) {
        this.service = service;
        service.route("GET", "notifications/{}", request ->
                WebService.data(WebService.array(WebService.newestFirst(service.where("news", "club_id", request.param(0)), "date"))));
        service.route("POST", "notifications", request -> {
            JsonObject news = new JsonObject();
            news.addProperty("club_id", request.number("club_id"));
            news.addProperty("date", request.text("date") != null ? request.text("date") : WebService.now());
            news.addProperty("has_image", false);
            news.addProperty("path_image", "not_found");
            news.addProperty("like_counter", 0);
            news.addProperty("not_like_counter", 0);
            news.addProperty("view_counter", 0);
            write(news, request);
            return WebService.id(service.insert("news", news));
        });
        service.route("POST", "notifications/{}", request ->
                WebService.id(write(service.get("news", request.param(0)), request).get("id").getAsInt()));
        service.route("DELETE", "notifications/{}", request -> {
            service.remove("news", service.get("news", request.param(0)));
            return WebService.id(request.param(0));
        });
        service.route("POST", "notifications/{}/image", request -> {
            JsonObject news = service.get("news", request.param(0));
            news.addProperty("path_image", service.storeMedia("news", request.file));
            news.addProperty("has_image", true);
            return WebService.id(request.param(0));
        });
    }

    /** Sets what the app sends: title, text and target teams, with the names of those teams. */
    private JsonObject write(JsonObject news, WebService.Request request) {
        news.addProperty("title", request.text("title"));
        news.addProperty("comment", request.text("comment"));
        news.addProperty("team_id", request.number("team_id"));
        String list = request.text("team_list");
        news.addProperty("team_list", list);
        StringBuilder names = new StringBuilder();
        if (!list.isEmpty() && !list.equals("0")) {
            for (String id : list.split(";")) {
                names.append(names.length() > 0 ? ";" : "").append(service.get("teams", Integer.parseInt(id)).get("name").getAsString());
            }
        }
        news.addProperty("team_name", names.toString());
        return news;
    }
}
