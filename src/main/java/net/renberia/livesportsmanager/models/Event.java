/*
 * Holds one match event: the ids linking it to a match, manager, event type and team, display
 * fields such as name, key name, picto, player, comment, image path, background colour and chrono,
 * reaction counters and the points it adds. Several accessor names differ from the fields they
 * read: getIDEvent reads id, getName reads event_name and getAddPoints reads add_point. The time
 * text is parsed into a Date on every getDate call.
 */
package net.renberia.livesportsmanager.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Event{
    private int id;
    private int match_id;
    private int manager_id;
    private int event_type_id;
    private int team_id;
    private int info_temps;
    private String event_name;
    private String event_key_name;
    private String picto;
    private String time;
    private String player;
    private String comment;
    private String path_image;
    /**
     * Stored as a plain int. This class gives it no meaning beyond the getter and setter.
     */
    private int background_color;
    /**
     * has_image, path_image, highlighted and chrono have getters but no setters, so nothing in
     * this class changes them after creation.
     */
    private boolean has_image;
    private int like_counter;
    private int not_like_counter;
    private int applause;
    private int sweet_words;
    private String chrono;
    /**
     * Kept as an int and read as a boolean through isHighlighted.
     */
    private int highlighted;
    private int add_point;

    public int getIDEvent(){
        return id;
    }
    public void setIDEvent(int new_IDEvent){
        this.id = new_IDEvent;
    }

    public int getIDMatch(){
        return match_id;
    }
    public void setIDMatch(int new_IDMatch){
        this.match_id = new_IDMatch;
    }

    public int getIDManager(){
        return manager_id;
    }
    public void setIDManager(int new_IDManager){
        this.manager_id = new_IDManager;
    }

    public int getIDEventType(){
        return event_type_id;
    }
    public void setIDEventType(int new_IDEventType){
        this.event_type_id = new_IDEventType;
    }

    public int getIDTeam(){
        return team_id;
    }
    public void setIDTeam(int new_IDTeam){
        this.team_id = new_IDTeam;
    }

    /**
     * Parses the time field with the "yyyy-MM-dd HH:mm:ss" pattern on each call and returns null
     * when it does not match. time has no setter here.
     */
    public Date getDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date result = null;
        try{
            result =  df.parse(this.time);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return result;
    }

    public String getPlayer(){
        return player;
    }
    public void setPlayer(String new_Player){
        this.player = new_Player;
    }

    public String getComment(){
        return comment;
    }
    public void setComment(String new_Comment){
        this.comment = new_Comment;
    }

    public int getLikeCounter(){
        return like_counter;
    }
    public void setLikeCounter(int new_LikeCounter){
        this.like_counter = new_LikeCounter;
    }

    public int getNotLikeCounter(){
        return not_like_counter;
    }
    public void setNotLikeCounter(int new_NotLikeCounter){
        this.not_like_counter = new_NotLikeCounter;
    }

    public int getApplause(){
        return applause;
    }
    public void setApplause(int new_Applause){
        this.applause = new_Applause;
    }

    public int getSweet_words() {
        return sweet_words;
    }

    public void setSweet_words(int sweet_words) {
        this.sweet_words = sweet_words;
    }

    public String getName(){
        return this.event_name;
    }
    public void setName(String new_Name){
        this.event_name = new_Name;
    }

    public String getKeyName(){
        return this.event_key_name;
    }
    public void setKeyName(String new_KeyName){ this.event_key_name = new_KeyName; }

    public String getPicto(){
        return this.picto;
    }
    public void setPicto(String new_Picto){
        this.picto = new_Picto;
    }

    public int getAddPoints(){
        return this.add_point;
    }
    public void setAddPoints(int new_AddPoints){
        this.add_point = new_AddPoints;
    }

    public int getBackground_color() {
        return background_color;
    }

    public void setBackground_color(int background_color) {
        this.background_color = background_color;
    }

    public int getInfo_temps() {
        return info_temps;
    }

    public void setInfo_temps(int info_temps) {
        this.info_temps = info_temps;
    }

    /**
     * Returns the same field as getIDEventType.
     */
    public int getEvent_type_id(){ return this.event_type_id; }

    public boolean hasImage() {
        return has_image;
    }

    public String getPathImage() {
        return path_image;
    }

    /**
     * Only the exact value 1 counts as highlighted, so a stored 2 or 0 both give false.
     */
    public boolean isHighlighted(){ return this.highlighted == 1; }

    public String getChrono(){ return this.chrono; }

}
