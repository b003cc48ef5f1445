/*
 * Stand-in for the PieEntry of the MPAndroidChart library, which no registry serves here: one slice
 * of the ring (its value is the y); the app's own data given with it is not used.
 */
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    public PieEntry(float value, Object data) {
        super(0, value);
    }
}
