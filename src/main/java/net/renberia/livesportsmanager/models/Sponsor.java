/*
 * Holds a sponsor with its display data, counters, active window and campaigns; getStartDate and
 * getEndDate turn the stored strings into Date objects on each call. Most fields have getters
 * only.
 */
package net.renberia.livesportsmanager.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Sponsor {
    private int id;
    private int club_id;
    private int team_id;
    private String name;
    private String url;
    private String path_image;
    private String path_image_thumb;
    private int counter;
    private int counter_click;
    /**
     * Both bounds are strings in yyyy-MM-dd HH:mm:ss form, parsed only when read.
     */
    private String start_date;
    private String end_date;
    /**
     * is_active is an int flag; this class does not compare it with the start and end dates.
     */
    private int is_active;
    private String diffusion_type;
    private List<Campaign> campaigns;

    public int getId() {
        return id;
    }

    public void setId(int new_IDSponsors) {
        id = new_IDSponsors;
    }

    public String getUrl() {
        return url;
    }

    public int getIDClub() {
        return club_id;
    }

    public int getIDTeam() {
        return team_id;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String new_Name) {
        name = new_Name;
    }

    public int getCounter() {
        return counter;
    }

    public String getPathImage() {
        return path_image;
    }

    public String getPathImageThumb() {
        return path_image_thumb;
    }

    /**
     * Uses a fresh formatter per call; a string that does not fit the pattern yields a printed
     * trace and a null result, so callers comparing dates must check for null.
     */
    public Date getStartDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date result = null;
        try {
            result =  df.parse(start_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same parsing as getStartDate, applied to end_date.
     */
    public Date getEndDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date result = null;
        try {
            result =  df.parse(end_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getIsActive() {
        return is_active;
    }

    public void setIsActive(int new_IsActive) {
        is_active = new_IsActive;
    }

    public String getDiffusionType() {
        return diffusion_type;
    }

    /**
     * Returns the stored list itself, so edits made through it change this sponsor.
     */
    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public int getCounterClick() {
        return counter_click;
    }
}
