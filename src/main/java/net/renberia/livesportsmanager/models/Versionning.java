/*
 * Describes one application release for a sport and platform: current and minimum version strings,
 * an update URL and a delivery date parsed on demand.
 */
package net.renberia.livesportsmanager.models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Versionning {
    private int id;
    private int sport_id;
    /**
     * application and plateform are free strings with no set of allowed values here.
     */
    private String application;
    private String plateform;
    /**
     * Versions stay plain strings; this class neither parses nor compares them.
     */
    private String current_version;
    private String delivery_date;
    private String url_update;
    private String min_version;
    
    public int getIDVersion() {return id;}

    public void setIDVersion(int new_IDVersion) {id = new_IDVersion;}

    public int getIDSport() {return sport_id;}

    public void setIDSport(int new_IDSport) {sport_id = new_IDSport;}
    
    public String getApplication() {return application;}

    public void setApplication(String new_Application) {application = new_Application;}

    public String getPlateform() {return plateform;}

    public void setPlateform(String new_Plateform) {plateform = new_Plateform;}

    public String getCurrent_version() {return current_version;}

    public void setCurrent_version(String new_CurrentVersion) {current_version = new_CurrentVersion;}

    /**
     * Parses delivery_date as yyyy-MM-dd HH:mm:ss with a new formatter per call; text that does
     * not fit is reported with a printed trace and gives null.
     */
    public Date getDeliveryDate(){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);

        Date result = null;
        try {
            result =  df.parse(delivery_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getUrl_update() {return url_update;}

    public void setUrl_update(String new_UrlUpdate) {url_update = new_UrlUpdate;}

    public String getMin_version() {return min_version;}

    public void setMin_version(String new_MinVersion) {min_version = new_MinVersion;}
    
}
