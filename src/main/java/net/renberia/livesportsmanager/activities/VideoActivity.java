/*
 * Plays a splash video whose address comes from the web service, and closes itself as soon as
 * playback cannot go on. The listeners are set before the request is enqueued. When the answer
 * arrives the URI is set and playback starts. Completion, a player error, any touch, an unreadable
 * answer or a failed request each end in finish.
 */
package net.renberia.livesportsmanager.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * The splash shown over the login screen: plays the video whose address the web service gives, and
 * finishes when it ends, fails or is tapped.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        final VideoView videoView = (VideoView) findViewById(R.id.video);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                // True marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                // Any event, even the first ACTION_DOWN, ends the splash; returning true consumes
                // it.
                return true;
            }
        });

        APIServices api = MyAPI.init(this, Void.class, "basic", 0);
        api.getManagerSplashscreen().enqueue(new APICallback<ResponseBody>(this, null) {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    // Bad JSON, a missing "video" key or a failed body read throws into the catch
                    // below, which closes the splash.
                    videoView.setVideoURI(Uri.parse(new JSONObject(body.string()).getString("video")));
                    videoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                finish();
            }
        });
    }
}
