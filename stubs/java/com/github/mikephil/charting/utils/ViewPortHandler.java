/*
 * Stand-in for the ViewPortHandler of the MPAndroidChart library, which no registry serves here:
 * the app only names it as a type in its value formatters, so it holds nothing.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
