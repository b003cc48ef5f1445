package net.renberia.livesportsmanager.models;

/**
 * A team of the manager's club. Two teams are equal when their ids are; selected is only kept on
 * the device, for the team pickers.
 */
public class Team {
    private int id;
    private String name;
    private int club_id;
    private int category_id;
    private String category_name;
    private String picto;
    private transient boolean selected;

    public Team() {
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

    public int getCategory_id() {
        return category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public String getPicto() {
        return picto;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Team && ((Team) o).id == id;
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
