/*
 * Defines integer codes 1 and 2 as named sport constants.
 */
package net.renberia.livesportsmanager.models;

public class Sport {
    public static final int RUGBY = 1;
    public static final int FOOT  = 2;

}
