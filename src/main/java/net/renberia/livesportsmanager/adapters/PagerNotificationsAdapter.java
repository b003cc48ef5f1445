/*
 * Supplies a two-page ViewPager for one match. Page 0 is an actions fragment chosen by the current
 * user's sport, rugby or football, and page 1 is an EventsFragment. Both pages receive the same
 * Match. Because getItemPosition reports every page as gone, a data-set change makes the pager
 * rebuild both fragments rather than keep the old ones.
 */
package net.renberia.livesportsmanager.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.EventsFragment;
import net.renberia.livesportsmanager.fragments.foot.ActionsMatchFragmentFoot;
import net.renberia.livesportsmanager.fragments.rugby.ActionsMatchFragmentRugby;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Sport;

/**
 * Adapter qui permet d'afficher les différents fragments pour les notifications.
 * Contient 2 fragments, les notifications contextuelles et les actions.
 */
public class PagerNotificationsAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private Match match;
    private MainActivity mainActivity;

    public PagerNotificationsAdapter(FragmentManager fm, Context context, Match match) {
        super(fm);
        this.context = context;
        this.match = match;
        // The context must be the MainActivity; the cast throws otherwise.
        mainActivity = (MainActivity) context;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            // The sport id is read on every call, so rebuilt pages follow the user's current
            // sport.
            if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
                ActionsMatchFragmentRugby f = new ActionsMatchFragmentRugby();
                f.setMatch(match);
                return f;
            } else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
                ActionsMatchFragmentFoot f = new ActionsMatchFragmentFoot();
                f.setMatch(match);
                return f;
            }
        } else if (position == 1) {
            EventsFragment f = new EventsFragment();
            f.setMatch(match);
            return f;
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells FragmentStatePagerAdapter to discard and re-create the pages on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // A fixed count that must match the positions handled in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            // Titles are upper-cased with the device's default locale.
            return context.getResources().getString(R.string.notifications).toUpperCase();
        } else if (position == 1) {
            return context.getResources().getString(R.string.actions).toUpperCase();
        }

        return "";
    }
}
