/*
 * Stand-in for the Description of the MPAndroidChart library, which no registry serves here: the
 * app only empties or turns it off, so it is kept and never drawn.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
