/*
 * Builds the panel of event buttons for a football match and wires each one to open a
 * FragmentEventFoot set to one event type and this match, loaded through MainActivity under the
 * tag eventFragment. setMatch must be called before the view is created, and the host must be a
 * MainActivity because onCreateView reads the user's permissions from it. The match's events
 * decide which layout is used and which buttons stay active: once a shootout has started a reduced
 * layout is used, and once the match has ended the buttons that add new play are dimmed.
 * Commenting stays available in every state.
 */
package net.renberia.livesportsmanager.fragments.foot;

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

public class ActionsMatchFragmentFoot extends Fragment {
    private MainActivity mainActivity;
    /**
     * Set through setMatch. Its events are scanned on each view creation, so new events change the
     * panel only when the view is rebuilt.
     */
    private Match match;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The default layout. It is kept and dimmed as a whole when the user lacks the add_event
        // permission, and in that case no button gets a listener.
        View view = inflater.inflate(R.layout.notifications_layout_foot, container, false);
        if(mainActivity.getCurrentUser().getPermissions().contains("add_event")) {

            // Both flags come from a scan of the whole event list, so the order of events does not
            // matter.
            boolean debut_tirs = false, fin_match = false;

            for(Event event: match.getEvents()) {
                if(event.getKeyName().equals("DEBUT_DES_TIRS_AU_BUT"))
                    debut_tirs = true;
                else if(event.getKeyName().equals("FIN_DE_MATCH"))
                    fin_match = true;
            }

            // Once the shootout has started, the reduced tab layout replaces the default one, and
            // its btnTemps records a shot instead of a time event.
            if(debut_tirs) {
                view = inflater.inflate(R.layout.notifications_layout_foot_tab, container, false);

                if(!fin_match) {
                    view.findViewById(R.id.btnTemps).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Handlers cast getActivity() at click time rather than using the
                            // mainActivity field.
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_SHOOT, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                }
                else{
                    // After the match ends, the shot button is disabled as well as dimmed to 30%
                    // opacity.
                    view.findViewById(R.id.btnTemps).setEnabled(false);
                    view.findViewById(R.id.btnTemps).setAlpha(0.3f);
                }

                // Comments can still be added after the shootout and after the end of the match.
                view.findViewById(R.id.btnCommentaire).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentEventFoot f = new FragmentEventFoot();
                        f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_COMMENT, match);
                        ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                    }
                });
            }
            else{
                // Before the end, each of the six buttons opens the event screen with its own
                // type.
                if(!fin_match) {
                    view.findViewById(R.id.btnGoal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_GOAL, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                    view.findViewById(R.id.btnGameFact).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_GAME_FACT, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                    view.findViewById(R.id.btnCarton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_CARD, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                    view.findViewById(R.id.btnChangement).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_CHANGE, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                    view.findViewById(R.id.btnTemps).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_TIME, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                    view.findViewById(R.id.btnCommentaire).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_COMMENT, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                }
                else{
                    // After the end, these five buttons are only dimmed and get no listener here,
                    // so the comment button is the only one wired.
                    view.findViewById(R.id.btnGoal).setAlpha(0.3f);
                    view.findViewById(R.id.btnChangement).setAlpha(0.3f);
                    view.findViewById(R.id.btnGameFact).setAlpha(0.3f);
                    view.findViewById(R.id.btnCarton).setAlpha(0.3f);
                    view.findViewById(R.id.btnTemps).setAlpha(0.3f);
                    view.findViewById(R.id.btnCommentaire).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentEventFoot f = new FragmentEventFoot();
                            f.setEventTypeAndMatch(FragmentEventFoot.EventType.TYPE_COMMENT, match);
                            ((MainActivity) getActivity()).loadFragment(f, "eventFragment");
                        }
                    });
                }
            }
        }
        else
            view.findViewById(R.id.contentNotif).setAlpha(0.3F);
        return view;
    }

    /**
     * Must be called before the view is created, since onCreateView reads this match's events.
     */
    public void setMatch(Match match){
        this.match = match;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other host mainActivity stays null, and onCreateView depends on it.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no reference to the activity is kept once the fragment leaves it.
        mainActivity = null;
    }
}
