/*
 * Shows a match's events in a vertical list whose adapter depends on the current user's sport.
 * setMatch must be called before the view is created, because onCreateView passes the stored match
 * to the adapter. The host MainActivity, captured in onAttach, provides the user. It is cleared
 * again in onDetach.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.foot.EventRecyclerAdapterFoot;
import net.renberia.livesportsmanager.adapters.rugby.EventRecyclerAdapterRugby;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Sport;

public class EventsFragment extends Fragment {

    private RecyclerView listActions;
    private Match match;
    /**
     * Package-private, and null outside the attach–detach window.
     */
    MainActivity mainActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.actions_match_fragment, container, false);
        listActions = (RecyclerView) view.findViewById(R.id.listActions);

        // sport id 1 = rugby, 2 = football
        RecyclerView.Adapter adapter = null;
        // A sport id that is neither rugby nor football leaves the adapter null, so the list stays
        // empty.
        if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY)
            adapter = new EventRecyclerAdapterRugby(match, getContext(), mainActivity);
        else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT)
            adapter = new EventRecyclerAdapterFoot(match, getContext(), mainActivity);

        listActions.setAdapter(adapter);

        // Without a layout manager the RecyclerView would lay out no rows.
        listActions.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    public void setMatch(Match match)
    {
        this.match = match;
    }

    /**
     * Returns null until onCreateView has run.
     */
    public RecyclerView getListActions() {
        return listActions;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so that the fragment no longer refers to the activity.
        mainActivity = null;
    }
}
