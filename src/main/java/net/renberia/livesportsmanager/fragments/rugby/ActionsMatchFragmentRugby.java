/*
 * Builds the action panel for a rugby match. Each button opens an event-entry screen preset to one
 * event type and the current match, and the host activity displays that screen. The match must be
 * set through setMatch, and the fragment attached to a MainActivity, before the view is built,
 * because onCreateView reads both. A user without the add_event permission gets a dimmed panel
 * with no click handlers. Once the match holds an end-of-match event, every action except comments
 * is greyed out and disabled.
 */
package net.renberia.livesportsmanager.fragments.rugby;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.Event;
import net.renberia.livesportsmanager.models.Match;

public class ActionsMatchFragmentRugby extends Fragment
{
    /**
     * Set by setMatch. It is scanned for the end-of-match event and passed as is to every event
     * screen opened from here.
     */
    private Match match;
    /**
     * Host activity captured in onAttach and cleared in onDetach. Here it is used only to read the
     * current user's permissions.
     */
    private MainActivity mainActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.notifications_layout_rugby, container, false);

        // The permission check runs first and returns early, so a user who may not add events
        // never gets a listener on any button, the comment button included.
        if (!mainActivity.getCurrentUser().getPermissions().contains("add_event")) {
            view.findViewById(R.id.contentNotif).setAlpha(0.5f);
            return view;
        }


        // A single FIN_DE_MATCH event anywhere in the list is enough, and the break stops the scan
        // at the first one. btnCommentaire is not in this list, so comments stay possible after
        // the match has ended.
        for (Event event: this.match.getEvents()) {
            if (event.getKeyName().equals("FIN_DE_MATCH")){
                view.findViewById(R.id.btnEssai).setAlpha(0.3f);
                view.findViewById(R.id.btnEssai).setEnabled(false);
                view.findViewById(R.id.btnTransfo).setAlpha(0.3f);
                view.findViewById(R.id.btnTransfo).setEnabled(false);
                view.findViewById(R.id.btnCarton).setAlpha(0.3f);
                view.findViewById(R.id.btnCarton).setEnabled(false);
                view.findViewById(R.id.btnChangement).setAlpha(0.3f);
                view.findViewById(R.id.btnChangement).setEnabled(false);
                view.findViewById(R.id.btnTemps).setAlpha(0.3f);
                view.findViewById(R.id.btnTemps).setEnabled(false);
                break;
            }
        }

        // Disabled buttons still get a listener below, but a disabled view does not deliver
        // clicks. Each handler builds a new event screen and reads the match field at click time,
        // so a later setMatch call is picked up.
        view.findViewById(R.id.btnEssai).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEventRugby f = new FragmentEventRugby();
                f.setEventTypeMatch(FragmentEventRugby.EventType.TYPE_TRY, ActionsMatchFragmentRugby.this.match);
                ((MainActivity)getActivity()).loadFragment(f, "eventFragment");
            }
        });

        view.findViewById(R.id.btnTransfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEventRugby f = new FragmentEventRugby();
                f.setEventTypeMatch(FragmentEventRugby.EventType.TYPE_TRANSFO, ActionsMatchFragmentRugby.this.match);
                ((MainActivity)getActivity()).loadFragment(f, "eventFragment");
            }
        });

        view.findViewById(R.id.btnCarton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEventRugby f = new FragmentEventRugby();
                f.setEventTypeMatch(FragmentEventRugby.EventType.TYPE_CARD, ActionsMatchFragmentRugby.this.match);
                ((MainActivity)getActivity()).loadFragment(f, "eventFragment");
            }
        });

        view.findViewById(R.id.btnChangement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEventRugby f = new FragmentEventRugby();
                f.setEventTypeMatch(FragmentEventRugby.EventType.TYPE_CHANGE, ActionsMatchFragmentRugby.this.match);
                ((MainActivity)getActivity()).loadFragment(f, "eventFragment");
            }
        });

        view.findViewById(R.id.btnTemps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEventRugby f = new FragmentEventRugby();
                f.setEventTypeMatch(FragmentEventRugby.EventType.TYPE_TIME, ActionsMatchFragmentRugby.this.match);
                ((MainActivity)getActivity()).loadFragment(f, "eventFragment");
            }
        });

        // Comment entry is the only action that stays enabled after FIN_DE_MATCH.
        view.findViewById(R.id.btnCommentaire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEventRugby f = new FragmentEventRugby();
                f.setEventTypeMatch(FragmentEventRugby.EventType.TYPE_COMMENT, ActionsMatchFragmentRugby.this.match);
                ((MainActivity)getActivity()).loadFragment(f, "eventFragment");
            }
        });

        return view;
    }

    public void setMatch(Match match) {
        this.match = match;
    }

    /**
     * onCreateView needs a MainActivity host, because the permission lookup goes through the field
     * set here.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.mainActivity = null;
    }
}
