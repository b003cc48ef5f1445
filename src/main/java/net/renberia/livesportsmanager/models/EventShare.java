/*
 * Holds an event's image path and name, each with a plain getter and setter and no checks.
 */
package net.renberia.livesportsmanager.models;

public class EventShare {
    private String path_image;
    private String event_name;

    public String getPath_image() {
        return path_image;
    }

    public void setPath_image(String path_image) {
        this.path_image = path_image;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }
}
