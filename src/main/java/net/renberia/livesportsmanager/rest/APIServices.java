/*
 * Declares the web service calls that Retrofit turns into HTTP requests, each relative path
 * resolved against the base URL chosen in MyAPI.init, which may end in a sport id. Path
 * placeholders are filled from the int arguments, and map arguments are sent as the JSON body.
 * Calls typed MyResponse have their data field decoded by the deserializer that init registers for
 * its class argument, as one object or a list, while ResponseBody calls hand back the raw body.
 */
package net.renberia.livesportsmanager.rest;

import java.util.HashMap;
import java.util.List;

import net.renberia.livesportsmanager.models.Application;
import net.renberia.livesportsmanager.models.Category;
import net.renberia.livesportsmanager.models.DashboardStats;
import net.renberia.livesportsmanager.models.EventShare;
import net.renberia.livesportsmanager.models.EventType;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.News;
import net.renberia.livesportsmanager.models.NewsShare;
import net.renberia.livesportsmanager.models.Season;
import net.renberia.livesportsmanager.models.Sponsor;
import net.renberia.livesportsmanager.models.Statistic;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.models.TeamForList;
import net.renberia.livesportsmanager.models.User;
import net.renberia.livesportsmanager.models.Versionning;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface APIServices {

    // Splashscreen data coming from web service definition
    @GET("general/splashscreen")
    Call<ResponseBody> getManagerSplashscreen();

    // Maintenance mode state of a club
    @GET("general/maintenance/{club_id}")
    Call<ResponseBody> isMaintenanceMode(@Path("club_id") int clubId);

    /**
     * Statistics of one team, as a list.
     */
    @GET("teams/{id}/statistics")
    Call<MyResponse<List<Statistic>>> getTeamStatistics(@Path("id") int teamId);

    /**
     * Login sends the credentials map as the body and receives the user in data.
     */
    @POST("login")
    Call<MyResponse<User>> getToken(@Body HashMap<String, String> hash_map);

    /**
     * Posts a map to the login version route and gets version data back.
     */
    @POST("login/version")
    Call<MyResponse<Versionning>> getVersion(@Body HashMap<String, String> hash_map);

    @GET("events_type")
    Call<MyResponse<List<EventType>>> getEventsType();

    @GET("clubs/{id}/seasons")
    Call<MyResponse<List<Season>>> getSeasons(@Path("id") int clubId);

    @GET("clubs/{id}/teams")
    Call<MyResponse<List<Team>>> getListTeamsClub(@Path("id") int clubId);

    /**
     * All four placeholders are ints, so the club, season, team and partner club ids must be given
     * together, in this order.
     */
    @GET("clubs/{id}/seasons_search/{season}/{team}/{club}")
    Call<MyResponse<List<Season>>> getSeasonSearch(@Path("id") int clubId, @Path("season") int seasonId, @Path("team") int teamId, @Path("club") int clubPartner);

    /**
     * Seasons of the club, from the seasons_matchs route.
     */
    @GET("clubs/{id}/seasons_matchs")
    Call<MyResponse<List<Season>>> getAllSeasonsMatch(@Path("id") int clubId);

    /**
     * A single dashboard object, not a list.
     */
    @GET("clubs/{id}/dashboard")
    Call<MyResponse<DashboardStats>> getDashboard(@Path("id") int clubId);

    /**
     * Same GET on clubs/{id}/teams as getListTeamsClub.
     */
    @GET("clubs/{id}/teams")
    Call<MyResponse<List<Team>>> getClubTeams(@Path("id") int clubId);

    @GET("clubs/{id}/apps")
    Call<MyResponse<List<Application>>> getApplications(@Path("id") int clubId);

    /**
     * Matches from the club's lives route.
     */
    @GET("clubs/{id}/lives")
    Call<MyResponse<List<Match>>> getMatchsClub(@Path("id") int clubId);

    @GET("categories")
    Call<MyResponse<List<Category>>> getListCategories();

    // Every team of the sport, whatever its club
    @GET("teams")
    Call<MyResponse<List<TeamForList>>> getTeam();

    /**
     * Creates a team from the map; data holds an Integer.
     */
    @POST("teams")
    Call<MyResponse<Integer>> createTeam(@Body HashMap<String, String> hash_map);

    /**
     * Data is typed Object, so its content is left to the caller.
     */
    @DELETE("teams/{id}")
    Call<MyResponse<Object>> deleteTeam(@Path("id") int teamId);

    /**
     * Creating or patching a match returns the raw body, with no MyResponse decoding.
     */
    @POST("matchs")
    Call<ResponseBody> createMatch(@Body HashMap<String, String> match);

    @PATCH("matchs/{id}")
    Call<ResponseBody> updateMatch(@Path("id") int matchId, @Body HashMap<String, String> match);

    @GET("matchs/{id}")
    Call<MyResponse<Match>> getMatch(@Path("id") int matchId);

    /**
     * The path id is a club id here, while the POST and DELETE below use a notification id.
     */
    @GET("notifications/{id}")
    Call<MyResponse<List<News>>> getListNotifications(@Path("id") int clubId);

    @POST("notifications")
    Call<ResponseBody> addNotification(@Body HashMap<String, String> notification);

    /**
     * Updates use POST with the notification id, unlike events and matches, which use PATCH.
     */
    @POST("notifications/{id}")
    Call<ResponseBody> updateNotification(@Path("id") int id, @Body HashMap<String, String> notification);

    @DELETE("notifications/{id}")
    Call<ResponseBody> deleteNews(@Path("id") int newsId);

    /**
     * Adds a season to the club from the map body.
     */
    @POST("clubs/{id}/season")
    Call<MyResponse<Object>> postNewSeason(@Path("id") int club_id, @Body HashMap<String, String> newSeason);

    @GET("sponsors/{id}")
    Call<MyResponse<List<Sponsor>>> getSponsors(@Path("id") int club_id);

    /**
     * The same campaign path starts a campaign with POST and closes it with DELETE.
     */
    @POST("sponsors/{id}/campaign")
    Call<ResponseBody> startCampaign(@Path("id") int sponsor_id);

    @DELETE("sponsors/{id}/campaign")
    Call<ResponseBody> closeCampaign(@Path("id") int sponsor_id);

    @DELETE("sponsors/{id}")
    Call<ResponseBody> deleteSponsor(@Path("id") int sponsor_id);

    /**
     * The path id is the club id; the image is sent afterwards through addSponsorImage.
     */
    @POST("sponsors/{id}/android")
    Call<ResponseBody> createSponsor(@Path("id") int club_id, @Body HashMap<String, String> sponsor);

    /**
     * Multipart upload of one file part for the sponsor id.
     */
    @Multipart
    @POST("sponsors/{id}/image")
    Call<ResponseBody> addSponsorImage(@Path("id") int id, @Part MultipartBody.Part file);

    /**
     * Events are created by POST and changed by PATCH with their id.
     */
    @POST("events")
    Call<ResponseBody> addEvent(@Body HashMap<String, String> event);

    @PATCH("events/{id}")
    Call<ResponseBody> updateEvent(@Path("id") int id, @Body HashMap<String, String> event);

    @DELETE("events/{id}")
    Call<ResponseBody> deleteEvent(@Path("id") int eventId);

    /**
     * Uploads one file part as the image of the event id.
     */
    @Multipart
    @POST("events/{id}/image")
    Call<ResponseBody> addEventsImage(@Path("id") int id, @Part MultipartBody.Part file);

    /**
     * Uploads one file part as the image of the notification id.
     */
    @Multipart
    @POST("notifications/{id}/image")
    Call<ResponseBody> addNotificationImage(@Path("id") int id, @Part MultipartBody.Part file);

    /**
     * Any status id can be set here; the two calls below fix it to 2 and 3 and also send a score
     * map.
     */
    @PATCH("matchs/{id_match}/status/{id_status}")
    Call<ResponseBody> setMatchStatus(@Path("id_match") int idMatch, @Path("id_status") int idStatus);

    /**
     * Sends the score map with the status segment fixed to 2.
     */
    @PATCH("matchs/{id}/status/2")
    Call<ResponseBody> updateScore(@Path("id") int idMatch, @Body HashMap<String, String> score);

    /**
     * Both tab scores travel as path segments, not in a body.
     */
    @PATCH("matchs/{id}/tab_score_team_1/{score1}/tab_score_team_2/{score2}")
    Call<ResponseBody> updateScoreTab(@Path("id") int idMatch, @Path("score1") int scoreATab, @Path("score2") int scoreBTab);

    /**
     * Sends the final score map with the status segment fixed to 3.
     */
    @PATCH("matchs/{id}/status/3")
    Call<ResponseBody> closeMatch(@Path("id") int idMatch, @Body HashMap<String, String> score);

    /**
     * Shared views of an event or a news item for the club.
     */
    @GET("share/{club_id}/event/{event_id}")
    Call<MyResponse<EventShare>> getEventShared(@Path("club_id") int clubId, @Path("event_id") int idEvent);

    @GET("share/{club_id}/news/{news_id}")
    Call<MyResponse<NewsShare>> getNewsShared(@Path("club_id") int clubId, @Path("news_id") int idNews);

    /**
     * Multipart post of one file for the club's event.
     */
    @Multipart
    @POST("share/{club_id}/event/{event_id}")
    Call<ResponseBody> shareEvent(@Path("club_id") int clubId, @Path("event_id") int idEvent, @Part MultipartBody.Part file);

}
