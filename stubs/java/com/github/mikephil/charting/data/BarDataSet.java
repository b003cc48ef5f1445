/*
 * Stand-in for the BarDataSet of the MPAndroidChart library, which no registry serves here: one
 * series of bars.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}
