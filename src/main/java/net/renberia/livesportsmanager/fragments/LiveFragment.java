/*
 * Lists the club's live matches and offers a button that opens the match-creation screen for the
 * user's sport. onCreateView hides that button when the user lacks the "new_live" permission, then
 * loadMatchs fetches the club's matches. If the list has matches it is shown in a RecyclerView; if
 * it is empty and the user has that permission, the app goes straight to match creation. nbMatches
 * is static, so every instance shares the last fetched count. mainActivity must already be set by
 * onAttach when onCreateView runs.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.LiveRecyclerAdapter;
import net.renberia.livesportsmanager.fragments.foot.CreateMatchFragmentFoot;
import net.renberia.livesportsmanager.fragments.rugby.CreateMatchFragmentRugby;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Sport;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;

import retrofit2.Call;

public class LiveFragment extends Fragment {
    private MainActivity mainActivity;

    /**
     * Count of matches from the last successful load; shared by all instances and kept after this
     * fragment is gone.
     */
    public static int nbMatches = 0;

    private ArrayList<Match> allMatches;

    private RecyclerView listLive;

    /**
     * Root view, kept so loadMatchs can find the loader.
     */
    private View view;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_lives, container, false);

        listLive = (RecyclerView) view.findViewById(R.id.listLives);

        Button newMatch = (Button) view.findViewById(R.id.btnNewMatch);

        // Without the "new_live" permission the creation button is hidden.
        if (!this.mainActivity.getCurrentUser().getPermissions().contains("new_live"))
            newMatch.setVisibility(View.GONE);

        newMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is removed before the creation screen loads. For sports other than
                // rugby and foot, nothing is loaded after the removal.
                mainActivity.removeFragment(LiveFragment.this);

                if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY)
                    mainActivity.loadFragment(new CreateMatchFragmentRugby(), "addMatch");
                else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT)
                    mainActivity.loadFragment(new CreateMatchFragmentFoot(), "addMatch");

            }
        });


        // Starts empty so that a null response is treated as having no matches.
        this.allMatches = new ArrayList<>();

        this.loadMatchs();


        return view;
    }



    /**
     * Load list of live matches
     */
    private void loadMatchs(){

        LinearLayout loader = (LinearLayout) view.findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);

        APIServices apiservice = MyAPI.init(getActivity(), Match.class, "basic", this.mainActivity.getCurrentUser().getSport_id());

        Call<MyResponse<List<Match>>> call = apiservice.getMatchsClub(mainActivity.getCurrentUser().getClub_id());

        call.enqueue(new APICallback<MyResponse<List<Match>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Match>> data) {

                // A null body keeps the previous list, which is empty on the first load.
                if (data != null) {
                    allMatches = (ArrayList<Match>) data.getData();
                    nbMatches = allMatches.size();
                }

                // With no live match, a user who may create one is taken straight to the creation
                // screen for the sport; otherwise the empty list stays.
                if (allMatches.isEmpty()) {
                    nbMatches = 0;

                    if (mainActivity.getCurrentUser().getPermissions().contains("new_live")) {
                        if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY)
                            mainActivity.loadFragment(new CreateMatchFragmentRugby(), "addMatch");
                        else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT)
                            mainActivity.loadFragment(new CreateMatchFragmentFoot(), "addMatch");
                    }
                }else
                    refreshAdapter();

                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer){
                loader.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fill RecyclerView with matches
     */
    private void refreshAdapter(){
        // Builds a fresh adapter over the whole list on every call; any exception is printed and
        // the list keeps its old adapter.
        try{
            LiveRecyclerAdapter adapter = new LiveRecyclerAdapter(allMatches, R.layout.item_match_live, getContext(), mainActivity);

            listLive.setAdapter(adapter);
            listLive.setHasFixedSize(true);
            listLive.setNestedScrollingEnabled(false);
            // Each call also sets a new vertical LinearLayoutManager.
            listLive.setLayoutManager(new LinearLayoutManager(getActivity()));

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Returns the row view for an adapter position. A visible row is taken from the list's
     * children; any other row is freshly built by the adapter and is not attached to the list. For
     * example, with first visible position 10 and five children, position 12 gives child 2 and
     * position 20 gives a new view. Returns null if an exception occurs.
     */
    public View getViewByPosition(int pos, ListView listView) {
        View view = null;

        try {
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition ) {
                view = listView.getAdapter().getView(pos, null, listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                view = listView.getChildAt(childIndex);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles the rows, which stops their clocks.
        listLive.setAdapter(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
