/*
 * Lets a fragment ask its host to show or remove a fragment.
 */
package net.renberia.livesportsmanager.fragments;

import android.support.v4.app.Fragment;

public interface FragmentInteractionInterface {
    public void loadFragment(Fragment fragment, String tag);
    public void removeFragment(Fragment fragment);
}
