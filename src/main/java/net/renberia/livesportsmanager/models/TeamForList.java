package net.renberia.livesportsmanager.models;

/**
 * A team of any club of the sport, as the opponent pickers list it. category_name is filled on the
 * device from the categories.
 */
public class TeamForList {
    private int team_id;
    private int club_id;
    private int category_id;
    private String category_name;
    private String club_name;
    private String team_name;
    private String path_image;

    public int getTeam_id() {
        return team_id;
    }

    public int getClub_id() {
        return club_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getPath_image() {
        return path_image;
    }

    /**
     * The label shown and filtered in the pickers: club, team, and the category once it is known.
     */
    @Override
    public String toString() {
        return club_name + " - " + team_name + (category_name == null ? "" : " (" + category_name + ")");
    }
}
