/*
 * Holds one news item with its counters, image details, team links and a date string that getDate
 * parses on demand; it is a plain holder with no rules between fields.
 */
package net.renberia.livesportsmanager.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class News {
    private int id;
    private int view_counter;
    private int club_id;
    private String title;
    private String comment;
    /**
     * Stored as one string in yyyy-MM-dd HH:mm:ss form, unlike Match, which splits date and hour.
     */
    private String date;
    private boolean has_image;
    private String path_image;
    private int like_counter;
    private int not_like_counter;
    private int team_id;
    private String team_name;
    private String team_list;


    public int getIDNews() {
        return id;
    }

    public void setIDNews(int new_IDNews) {
        id = new_IDNews;
    }

    /**
     * There is no setter, so the view count can't be changed through this class's methods.
     */
    public int getViewCounter() {
        return view_counter;
    }

    public int getIDClub() {
        return club_id;
    }

    public void setIDClub(int new_IDClub) {
        club_id = new_IDClub;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String new_Title) { title = new_Title;}

    /**
     * has_image is read-only here and separate from path_image, so a path can be set while this
     * stays false.
     */
    public boolean hasImage() {
        return has_image;

    }

    public String getComment() {
        return comment;
    }

    public void setComment (String new_Comment) { comment = new_Comment;}

    public String getPathImage() {
        return path_image;
    }

    public void setPathImage(String new_PathImage) { path_image = new_PathImage;}





    /**
     * Parses the whole date string with a fresh formatter on each call; on a ParseException it
     * prints the trace and returns null.
     */
    public Date getDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date result = null;
        try {
            result =  df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }


    public int getLikeCounter() { return like_counter;}

    public void setLikeCounter(int new_LikeCounter) { like_counter = new_LikeCounter; }

    public int getNotLikeCounter() { return not_like_counter;}

    public void setNotLikeCounter(int new_NotLikeCounter) { not_like_counter = new_NotLikeCounter; }

    public int getTeamId() {
        return team_id;
    }

    public void setTeamId(int new_TeamId) {team_id = new_TeamId;}

    public String getTeam_list() {
        return team_list;
    }

    /**
     * team_list is kept as the raw string; nothing here splits it into teams.
     */
    public void setTeam_list(String team_list) {
        this.team_list = team_list;
    }

    public String getTeamName() {
        return team_name;
    }

    public void setTeamName(String new_TeamName) {team_name = new_TeamName;}
}
