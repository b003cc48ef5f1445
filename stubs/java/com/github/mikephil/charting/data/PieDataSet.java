/*
 * Stand-in for the PieDataSet of the MPAndroidChart library, which no registry serves here: the
 * slices of a ring.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }
}
