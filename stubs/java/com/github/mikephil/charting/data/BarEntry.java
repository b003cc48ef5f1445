/*
 * Stand-in for the BarEntry of the MPAndroidChart library, which no registry serves here: one bar.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
