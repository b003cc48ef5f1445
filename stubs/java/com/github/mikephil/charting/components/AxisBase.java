/*
 * Stand-in for the AxisBase of the MPAndroidChart library, which no registry serves here: an
 * axis's range, its number of labels, whether they sit between two values, and how they are
 * written. The grid and the axis line are not drawn.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {

    private boolean drawLabels = true;
    private Float minimum, maximum;
    private int labelCount = 6;
    private boolean centerAxisLabels;
    private IndexAxisValueFormatter valueFormatter;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setGridColor(int color) {
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /** The minimum that the app set, else the given one. */
    public float getAxisMinimum(float otherwise) {
        return minimum != null ? minimum : otherwise;
    }

    public float getAxisMaximum(float otherwise) {
        return maximum != null ? maximum : otherwise;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    public void setValueFormatter(IndexAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public IndexAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
