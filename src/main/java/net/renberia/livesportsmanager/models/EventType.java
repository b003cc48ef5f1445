package net.renberia.livesportsmanager.models;

/**
 * An event type of the sport, as the web service numbers it.
 */
public class EventType {
    private int id;
    private String key_name;

    public int getId() {
        return id;
    }

    public String getKey_name() {
        return key_name;
    }
}
