/*
 * Stand-in for the Legend of the MPAndroidChart library, which no registry serves here: the app
 * only turns it off, so it is never drawn.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
