/*
 * Holds one match as a plain data object: ids, names and logos for both sides, scores, status and
 * timing, extra-time and shoot-out figures, attached events and counters. All state lives in
 * private fields that accessors read and write with no checks or rules between fields. The one
 * computed value is getDate, which joins the separate date and hour strings and parses them into a
 * Date on each call. As an IItem it always reports that it is not a section.
 */
package net.renberia.livesportsmanager.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Accessor names do not follow field names (getIDMatch reads id, getFollowers reads follower,
 * getMyTeamManager reads team_manager), so renaming a field means updating its pair of accessors
 * by hand.
 */
public class Match implements IItem {
    private int neutral;
    private int id;
    private int manager_id;
    private int follower;
    private int team_id_1;
    private int club_id_team_1;
    private int team_id_2;
    private int club_id_team_2;

    /**
     * Status is an id only, and nothing here links it to matchEnded, so the two can disagree
     * unless callers set both.
     */
    private int match_status_id;
    private String type_of_match;
    private String category_name;

    /**
     * Date and hour are kept as separate strings and only combined in getDate, which expects
     * yyyy-MM-dd and HH:mm:ss shapes.
     */
    private String date;
    private String hour;
    private int duration;

    private int score_team_1;
    private int score_team_2;
    private String club_name_team_1;
    private String team_1;
    private String club_name_team_2;
    private String team_2;
    private String club_logo_team_1;
    private String club_logo_team_2;

    /**
     * Each flag sits beside its own figures (prolongation, the two tab scores), but no setter
     * updates one from the other, so enabling a flag means filling its figures too.
     */
    private boolean prolongations = false;
    private int prolongation;
    private boolean tirAuBut = false;
    private int tab_score_team_1;
    private int tab_score_team_2;

    private int team_manager;
    private Event[] events;
    private int share;
    private boolean matchEnded;


    public int getNeutral() {
        return neutral;
    }

    public void setNeutral(int neutral) {
        this.neutral = neutral;
    }

    public int getIDMatch() {
        return id;
    }

    public void setIDMatch(int new_IDMatch) {
        id = new_IDMatch;
    }

    public int getIDManager() {
        return manager_id;
    }

    public void setIDManager(int new_IDManager) {
        manager_id = new_IDManager;
    }

    /**
     * Builds date + " " + hour and parses it as yyyy-MM-dd HH:mm:ss in the device's default time
     * zone, so an hour of 15:30:00 gives that moment on the stored day. If the joined text does
     * not fit the pattern, for example when hour is null and the string ends in "null", the
     * ParseException is printed and null is returned, so callers must handle a null Date.
     */
    public Date getDate(){
        // A new formatter per call avoids sharing SimpleDateFormat's mutable state across callers;
        // the locale does not change how this all-numeric pattern is read.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date result = null;
        try {
            result =  df.parse(date+" "+ hour);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getTypeOfMatch() {
        return type_of_match;
    }

    public void setTypeOfMatch(String new_TypeOfMatch) {
        type_of_match = new_TypeOfMatch;
    }

    public int getIDTeam1() {
        return team_id_1;
    }

    public void setIDTeam1(int new_IDTeam1) {
        team_id_1 = new_IDTeam1;
    }

    public String getTeam1() { return team_1;}

    public void setTeam1(String new_Team1) { team_1 = new_Team1;}

    public int getIDClubTeam1() {
        return club_id_team_1;
    }

    public void setIDClubTeam1(int new_IDClubTeam1) {
        club_id_team_1 = new_IDClubTeam1;
    }

    public String getClubTeam1() {
        return club_name_team_1;
    }

    public void setClubTeam1(String new_ClubTeam1) {
        club_name_team_1 = new_ClubTeam1;
    }

    public String getLogoClubTeam1() {
        return club_logo_team_1;
    }

    public void setLogoClubTeam1(String new_LogoClubTeam1) {
        club_logo_team_1 = new_LogoClubTeam1;
    }

    public int getIDTeam2() {
        return team_id_2;
    }

    public void setIDTeam2(int new_IDTeam2) {
        team_id_2 = new_IDTeam2;
    }

    public String getTeam2() { return team_2;}

    public void setTeam2(String new_Team2) { team_2 = new_Team2;}

    public int getIDClubTeam2() {
        return club_id_team_2;
    }

    public void setIDClubTeam2(int new_IDClubTeam2) {
        club_id_team_2 = new_IDClubTeam2;
    }

    public String getClubTeam2() {
        return club_name_team_2;
    }

    public void setClubTeam2(String new_ClubTeam2) {
        club_name_team_2 = new_ClubTeam2;
    }

    public String getLogoClubTeam2() {
        return club_logo_team_2;
    }

    public void setLogoClubTeam2(String new_LogoClubTeam2) {
        club_logo_team_2 = new_LogoClubTeam2;
    }

    public int getMyTeamManager() {
        return team_manager;
    }

    public void setMyTeamManager(int new_MyTeamManager) {
        team_manager = new_MyTeamManager;
    }
    public int getScoreTeam1() {

        return score_team_1;
    }

    public void setScoreTeam1(int new_ScoreTeam1) {
        score_team_1 = new_ScoreTeam1;
    }

    public int getScoreTeam2() {
        return score_team_2;
    }

    public void setScoreTeam2(int new_ScoreTeam2) {
        score_team_2 = new_ScoreTeam2;
    }

    public int getIDStatusMatch() {
        return match_status_id;
    }

    public void setIDStatusMatch(int new_IDStatusMatch) {
        match_status_id = new_IDStatusMatch;
    }

    public int getFollowers() {
        return follower;
    }

    public void setFollowers(int new_Followers) {
        follower = new_Followers;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int new_Duration) {
        duration = new_Duration;
    }

    public String getCategoryName() {
        return category_name;
    }

    public void setCategoryName(String new_Category_Name) {
        category_name = new_Category_Name;
    }

    public Event[] getEvents() {
        return events;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array show
     * through getEvents.
     */
    public void setEvents(Event[] new_Events) {
        events = new_Events;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public boolean isProlongations() {
        return prolongations;
    }

    public void setProlongations(boolean b) {
        this.prolongations = b;
    }

    public boolean isTirAuBut() {
        return tirAuBut;
    }

    public void setTirAuBut(boolean b) {
        this.tirAuBut = b;
    }

    public int getProlongation() {
        return prolongation;
    }

    public void setProlongation(int prolongation) {
        this.prolongation = prolongation;
    }
    /**
     * Defaults to false until set; it is not derived from the status id or the scores.
     */
    public boolean isMatchEnded() {
        return matchEnded;
    }

    public void setMatchEnded(boolean matchEnded) {
        this.matchEnded = matchEnded;
    }

    public int getTab_score_team_1() {
        return tab_score_team_1;
    }

    public void setTab_score_team_1(int tab_score_team_1) {
        this.tab_score_team_1 = tab_score_team_1;
    }

    public int getTab_score_team_2() {
        return tab_score_team_2;
    }

    public void setTab_score_team_2(int tab_score_team_2) {
        this.tab_score_team_2 = tab_score_team_2;
    }

    /**
     * Always false, so code that checks isSection on an IItem treats a Match as a regular item.
     */
    @Override
    public boolean isSection() {
        return false;
    }
}
