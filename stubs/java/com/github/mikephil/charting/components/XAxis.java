/*
 * Stand-in for the XAxis of the MPAndroidChart library, which no registry serves here: its labels
 * are drawn under the bars.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {TOP, BOTTOM}

    public void setPosition(XAxisPosition position) {
    }
}
