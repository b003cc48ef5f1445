package net.renberia.livesportsmanager.models;

import java.util.List;

/**
 * A season of the club, a section of the history with its matches. Two seasons are equal when
 * their ids are.
 */
public class Season implements IItem {
    private int id;
    private String name;
    private List<Match> matchs;

    public Season() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Match> getMatchs() {
        return matchs;
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Season && ((Season) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
