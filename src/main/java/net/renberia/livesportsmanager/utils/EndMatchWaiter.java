/*
 * Waits ten minutes in the background, then sends the match's scores to the server to close it and
 * returns the activity to the main menu. doInBackground only sleeps. onPostExecute then runs on
 * the main thread, makes the closeMatch call and loads a new MainMenuFragment whether that call
 * succeeds or fails.
 */
package net.renberia.livesportsmanager.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.LinkedHashMap;

import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.MainMenuFragment;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class EndMatchWaiter extends AsyncTask<Void, Void, Void> {

    private Match match;
    private Context context;
    private MainActivity activity;

    public EndMatchWaiter(Match match, Context context, MainActivity activity) {
        this.match = match;
        this.context = context;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            // 600000 ms is ten minutes; an interrupt ends the wait early and the method still
            // returns normally.
            Thread.sleep(600000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // Scores are read here, after the wait, so they reflect the Match at that moment;
        // LinkedHashMap keeps team 1 before team 2.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("score_team_1", String.valueOf(match.getScoreTeam1()));
        params.put("score_team_2",String.valueOf(match.getScoreTeam2()));

        // The cast needs context to be a MainActivity, which supplies the current user's sport id.
        APIServices api = MyAPI.init(context, Integer.class, "bearer", ((MainActivity)context).getCurrentUser().getSport_id());
        Call<ResponseBody> dataCall = api.closeMatch(match.getIDMatch(), params);
        dataCall.enqueue(new APICallback<ResponseBody>(context, null) {
            @Override
            public void onSuccess(ResponseBody data) {
                activity.loadFragment(new MainMenuFragment(), "mainMenu");

            }

            @Override
            public void onFail(boolean fromServer) {
                activity.loadFragment(new MainMenuFragment(), "mainMenu");
            }
        });


    }
}
