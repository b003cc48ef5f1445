/*
 * Stand-in for the BarChart of the MPAndroidChart library, which no registry serves here: plain
 * bars from the lowest value of the left axis, each with its value over it, side by side where
 * groupBars groups them, and the x axis's labels under them.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends Chart<BarData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * Kept only so that callers can set it up: onDraw never reads it. MPAndroidChart, by contrast,
     * draws a right axis with labels unless it is turned off.
     */
    private final YAxis axisRight = new YAxis();

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Ignored here, so the chart never scales. In MPAndroidChart this call turns pinch and drag
     * zoom on both axes on or off.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Puts the i-th bar of every series side by side in group i, from fromX: each group is
     * groupSpace plus, per series, the bar width and barSpace wide.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        BarData data = getData();
        float width = data.getBarWidth();
        float group = groupSpace + data.getDataSetCount() * (width + barSpace);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                set.getEntryForIndex(i).setX(fromX + i * group + groupSpace / 2 + s * (width + barSpace) + barSpace / 2 + width / 2);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BarData data = getData();
        if (data == null) {
            return;
        }
        float half = data.getBarWidth() / 2;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                minX = Math.min(minX, set.getEntryForIndex(i).getX() - half);
                maxX = Math.max(maxX, set.getEntryForIndex(i).getX() + half);
                maxY = Math.max(maxY, set.getEntryForIndex(i).getY());
            }
        }
        minX = xAxis.getAxisMinimum(minX);
        maxX = xAxis.getAxisMaximum(maxX);
        float minY = Math.min(axisLeft.getAxisMinimum(0), maxY);
        boolean labels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        float offset = dp(minOffset);
        float left = offset, right = getWidth() - offset;
        float top = offset + dp(12), bottom = getHeight() - offset - (labels ? dp(xAxis.getTextSize()) * 1.5f : 0);
        float scaleX = maxX > minX ? (right - left) / (maxX - minX) : 0;
        float scaleY = maxY > minY ? (bottom - top) / (maxY - minY) : 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float x = left + (entry.getX() - minX) * scaleX;
                float y = bottom - (entry.getY() - minY) * scaleY;
                paint.setColor(set.getColor(i));
                canvas.drawRect(x - half * scaleX, y, x + half * scaleX, bottom, paint);
                drawValue(canvas, set, s, entry, x, y - dp(3));
            }
        }
        if (labels && xAxis.getLabelCount() > 0) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            float interval = (maxX - minX) / xAxis.getLabelCount();
            for (int k = 0; k < xAxis.getLabelCount(); k++) {
                float value = minX + k * interval;
                String text = xAxis.getValueFormatter() != null
                        ? xAxis.getValueFormatter().getFormattedValue(value, xAxis) : String.valueOf(Math.round(value));
                float at = value + (xAxis.isCenterAxisLabelsEnabled() ? interval / 2 : 0);
                canvas.drawText(text, left + (at - minX) * scaleX, getHeight() - offset, paint);
            }
        }
    }
}
