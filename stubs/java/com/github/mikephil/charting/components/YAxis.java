/*
 * Stand-in for the YAxis of the MPAndroidChart library, which no registry serves here: the left
 * one gives the bars their lowest value; its labels are not drawn.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
