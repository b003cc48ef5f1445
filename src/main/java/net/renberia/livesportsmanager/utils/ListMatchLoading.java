/*
 * Fetches the team list and keeps it in static fields shared across the app, with one static
 * listener told when the request ends. On success the list is stored and isLoaded is set before
 * the listener runs. On failure the listener still runs with both fields unchanged, so it should
 * check isLoaded to tell the two cases apart.
 */
package net.renberia.livesportsmanager.utils;

import android.content.Context;

import java.util.List;

import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.TeamForList;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;

import retrofit2.Call;

public class ListMatchLoading {

    /**
     * Nothing here sets it back to false, so after one success a later failed load still reads
     * true with the earlier list.
     */
    public static boolean isLoaded = false;
    public static List<TeamForList> allTeams;
    private static ListTeamLoaded listener;

    public static void loadList(Context context){
        APIServices api = MyAPI.init(context, TeamForList.class, "basic", ((MainActivity)context).getCurrentUser().getSport_id());
        Call<MyResponse<List<TeamForList>>> dataCall = api.getTeam();
        dataCall.enqueue(new APICallback<MyResponse<List<TeamForList>>>(context, null) {
            @Override
            public void onSuccess(MyResponse<List<TeamForList>> data) {

                allTeams = data.getData();
                isLoaded = true;
                if(listener != null) {
                    listener.listTeamLoaded();
                }
            }
            @Override
            public void onFail(boolean fromServer) {
                if(listener != null){
                    listener.listTeamLoaded();
                }
            }
        });
    }

    /**
     * Only one listener is kept; this replaces any earlier one.
     */
    public static void setListTeamLoadedEvent(ListTeamLoaded listener){
        ListMatchLoading.listener = listener;
    }

    public interface ListTeamLoaded {
        void listTeamLoaded();
    }
}
