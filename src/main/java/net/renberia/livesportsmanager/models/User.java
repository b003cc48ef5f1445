/*
 * Holds a user's token, club and sport ids and permissions, and is Serializable so it can be
 * written out whole. Permissions arrive as one ';'-separated string, split lazily into a list.
 */
package net.renberia.livesportsmanager.models;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class User implements Serializable {
    private String access_token;
    private boolean connected;
    private String logo;
    private String club_name;
    private int club_id;
    private int sport_id;
    private String list_permission;
    private int manager_id;
    /**
     * Cache filled from list_permission; setList_permission does not clear it, so a later change
     * shows only while this list is null or empty.
     */
    private List<String> permissions;

    public User() {
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getClub_name() {
        return club_name;
    }

    public void setClub_name(String club_name) {
        this.club_name = club_name;
    }

    public int getClub_id() {
        return club_id;
    }

    public void setClub_id(int club_id) {
        this.club_id = club_id;
    }

    public int getSport_id() {
        return sport_id;
    }

    public void setSport_id(int sport_id) {
        this.sport_id = sport_id;
    }

    public String getList_permission() {
        return list_permission;
    }

    public void setList_permission(String list_permission) {
        this.list_permission = list_permission;
    }

    public int getManager_id() {
        return manager_id;
    }

    public void setManager_id(int manager_id) {
        this.manager_id = manager_id;
    }

    /**
     * Re-splits whenever the cache is null or empty; list_permission must be non-null by then, or
     * split throws NullPointerException. Example: "a;b" gives [a, b].
     */
    public List<String> getPermissions() {
        if(permissions == null || permissions.isEmpty()) {
            setPermissions(list_permission);
        }
        return permissions;
    }

    private void setPermissions(String list_permission) {
        // Arrays.asList gives a fixed-size list, so callers can't add or remove entries; split
        // drops trailing empty parts, so "a;b;" gives two entries.
        permissions = Arrays.asList(list_permission.split(";"));
    }
}
