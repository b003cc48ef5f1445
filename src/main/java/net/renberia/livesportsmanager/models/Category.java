package net.renberia.livesportsmanager.models;

/**
 * A category of teams, with the default duration of its matches in minutes.
 */
public class Category {
    private int id;
    private String name;
    private int duration;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return name;
    }
}
