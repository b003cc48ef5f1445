/*
 * Stand-in for the Chart of the MPAndroidChart library, which no registry serves here: a view that
 * keeps the data that it is given and draws it (BarChart, PieChart), each value written by its
 * series' formatter. It does not scale, rotate, highlight or animate.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class Chart<T extends ChartData<?>> extends View {

    private T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    protected float minOffset = 15f;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The room left around the drawing, in dp. */
    public void setMinOffset(float offset) {
        minOffset = offset;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Writes the entry's value at (x, y) as its series' formatter has it; size 0 writes nothing. */
    protected void drawValue(Canvas canvas, DataSet<?> set, int setIndex, Entry entry, float x, float y) {
        if (set.getValueTextSize() <= 0) {
            return;
        }
        String text = set.getValueFormatter() != null
                ? set.getValueFormatter().getFormattedValue(entry.getY(), entry, setIndex, null)
                : String.valueOf(Math.round(entry.getY()));
        paint.setColor(set.getValueTextColor());
        paint.setTextSize(dp(set.getValueTextSize()));
        canvas.drawText(text, x, y, paint);
    }
}
