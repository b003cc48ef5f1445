/*
 * Lets each list item report whether it is a section.
 */
package net.renberia.livesportsmanager.models;

public interface IItem {
    boolean isSection();
}
