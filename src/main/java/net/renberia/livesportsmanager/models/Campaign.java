/*
 * Holds a campaign linked to a sponsor id, with an active flag and a counter. Its start and end
 * dates are stored as text and parsed into Date objects on each call to getStart_date or
 * getEnd_date, while getEnd_date_string returns the raw end text.
 */
package net.renberia.livesportsmanager.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Campaign {
    private int id;
    private int sponsor_id;
    private String start_date;
    private String end_date;
    private int is_active;
    private int counter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSponsor_id() {
        return sponsor_id;
    }

    public void setSponsor_id(int sponsor_id) {
        this.sponsor_id = sponsor_id;
    }

    /**
     * Builds a new "yyyy-MM-dd HH:mm:ss" formatter on each call. On text that does not match, the
     * ParseException is printed and null is returned, so callers must handle a null Date.
     */
    public Date getStart_date() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date result = null;
        try{
            result =  df.parse(start_date);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return result;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date_string() {
        return end_date;
    }

    /**
     * Same parsing and null-on-failure rule as getStart_date, applied to the end text.
     */
    public Date getEnd_date() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
        Date result = null;
        try{
            result =  df.parse(end_date);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return result;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public int getIs_active() {
        return is_active;
    }

    public void setIs_active(int is_active) {
        this.is_active = is_active;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
