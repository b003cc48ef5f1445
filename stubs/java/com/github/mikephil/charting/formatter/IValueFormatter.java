/*
 * Stand-in for the IValueFormatter of the MPAndroidChart library, which no registry serves here:
 * writes the value shown over a bar or a slice.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
