/*
 * Stand-in for the PieData of the MPAndroidChart library, which no registry serves here: the one
 * series of a ring.
 */
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }
}
