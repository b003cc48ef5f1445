/*
 * Formats chart values as whole numbers with digit grouping followed by a fixed suffix, and hides
 * values that are zero or negative.
 */
package net.renberia.livesportsmanager.utils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class MyValueFormatterChart implements IValueFormatter {

    private DecimalFormat mFormat;
    private String ending;

    public MyValueFormatterChart(String ending) {
        mFormat = new DecimalFormat("###,###,##0");
        this.ending = ending;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // In an English locale with ending " pts", 1234.6 gives "1,235 pts" and 0.4 gives "0 pts".
        return value > 0 ? mFormat.format(value) + ending : "";
    }
}
