/*
 * Stand-in for the PieChart of the MPAndroidChart library, which no registry serves here: a plain
 * ring, one slice per entry from the top clockwise, each with its value on it unless the series'
 * text size is 0, around a hole of the given radius (percent).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

public class PieChart extends Chart<PieData> {

    private float holeRadius = 50f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /**
     * Ignored, so no translucent ring is drawn around the hole. MPAndroidChart draws one at this
     * radius, in percent.
     */
    public void setTransparentCircleRadius(float percent) {
    }

    /**
     * Ignored: this stub never writes entry labels on the slices. MPAndroidChart writes each
     * slice's label there while this is on.
     */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getData() == null) {
            return;
        }
        PieDataSet set = getData().getDataSetByIndex(0);
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += set.getEntryForIndex(i).getY();
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - dp(minOffset);
        if (total <= 0 || radius <= 0) {
            return;
        }
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = -90;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / total * 360;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100, paint);
        float middle = radius * (1 + holeRadius / 100) / 2;
        angle = -90;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / total * 360;
            double at = Math.toRadians(angle + sweep / 2);
            drawValue(canvas, set, 0, set.getEntryForIndex(i), cx + (float) (middle * Math.cos(at)), cy + (float) (middle * Math.sin(at)));
            angle += sweep;
        }
    }
}
