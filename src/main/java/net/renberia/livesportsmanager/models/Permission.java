/*
 * Pairs a permission key with the Android views that show it and a drawable resource id for its
 * icon; every value is set once in the constructor and no setter exists.
 */
package net.renberia.livesportsmanager.models;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class Permission {

    private String key;
    private View button;
    private ImageView picto;
    private TextView label;
    /**
     * A resource id, kept apart from the picto view itself.
     */
    private int pictoRessource;

    public Permission(String key, View button, ImageView picto, TextView label, int pictoRessource) {
        this.key = key;
        this.button = button;
        this.picto = picto;
        this.label = label;
        this.pictoRessource = pictoRessource;
    }

    public String getKey() {
        return key;
    }

    public View getButton() {
        return button;
    }

    public ImageView getPicto() {
        return picto;
    }

    public TextView getLabel() {
        return label;
    }

    public int getPictoRessource() {
        return pictoRessource;
    }
}
