/*
 * Drives the login screen. On creation it clears the cache, shows the app version, checks the
 * device clock against an NTP server in the background, hides the system bars, opens the video
 * screen on top and refills the saved login. The login button sends the credentials to the token
 * endpoint. For a connected user it saves the login and token, then a maintenance check for the
 * user's club either shows a closing dialog or opens the main screen with the user attached. Any
 * rejected or failed login shakes the input layout instead, and the three view getters look up
 * their views lazily and cache them in fields.
 */
package net.renberia.livesportsmanager.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.models.User;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.ResponseBody;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONObject;

import retrofit2.Call;

public class LoggingActivity extends AppCompatActivity {
    private EditText login;
    private EditText password;
    /**
     * Set only from a successful token response and reset to null after any failed attempt;
     * checkMaintenanceMode reads its sport and club ids, so it may run only once this is set.
     */
    private User connectedUser;
    private LinearLayout bouncingLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache directory is wiped first on every creation, so nothing cached survives a new
        // start of this screen.
        Tools.deleteDirectoryTree(getCacheDir());
        setContentView(R.layout.logging_activity_layout);
        setVersionLabel();

        // The NTP query needs a network; when offline no clock check runs and the closing dialog
        // cannot appear.
        if (Tools.isOnline(this)) {
            new ClockCheckTask().execute(this);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // From KitKat the sticky flag makes bars that the user swipes into view hide again on
            // their own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        // The video screen is started right away, on top of this one.
        Intent videoIntent = new Intent(this, VideoActivity.class);
        startActivity(videoIntent);
        // Runs after setContentView because the getters find the fields in that layout.
        getPreferences();
    }

    /**
     * Measures how far the device clock is from an NTP server, in whole minutes, and passes that
     * to onPostExecute. It takes the context as its only parameter.
     */
    private static class ClockCheckTask extends AsyncTask<Object, Object, Integer> {
        private Context context;

        @Override
        protected Integer doInBackground(Object... params) {
            // Kept in a field because onPostExecute, on the UI thread, needs it to build the
            // dialog.
            context = (Context) params[0];
            String TIME_SERVER = "0.pool.ntp.org";
            NTPUDPClient timeClient = new NTPUDPClient();
            // Stays 0 when the lookup or the query throws, so a network error never triggers the
            // dialog.
            Integer timeDifference = 0;
            try {
                InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
                TimeInfo timeInfo = timeClient.getTime(inetAddress);
                long returnTime = timeInfo.getMessage().getReceiveTimeStamp().getTime(); //server time
                // Server receive timestamp minus the local time at which the reply arrived, in
                // milliseconds; it is negative when the device clock is ahead.
                long diff = returnTime - timeInfo.getReturnTime();
                // 60 * diff / 3,600,000 equals diff / 60,000, which is whole minutes truncated
                // toward zero before abs. For example, -900,000 ms gives -15, then 15, which
                // reaches the threshold, while 599,999 ms gives 9 and no dialog.
                timeDifference = (int) Math.abs(60 * diff / (60 * 60 * 1000));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The socket is closed on success and on failure alike.
                timeClient.close();
            }
            return timeDifference;
        }

        @Override
        protected void onPostExecute(Integer timeDifference) {
            Log.e("time", timeDifference.toString());
            // The threshold is in minutes, matching the conversion above.
            if (timeDifference >= 10) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.closing_app);
                builder.setMessage(R.string.err_time_device);
                // The dialog cannot be dismissed, so its button, which ends the process, is the
                // only way out.
                builder.setCancelable(false);
                builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Shows the installed versionName in the bottom label, with an empty version when the package
     * lookup fails.
     */
    private void setVersionLabel() {
        // Set manifest version label
        PackageManager manager = getPackageManager();
        PackageInfo info;
        TextView versionLabel = (TextView) findViewById(R.id.textVersion);
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            versionLabel.setText(getString(R.string.textBottomLine, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            versionLabel.setText(getString(R.string.textBottomLine, ""));
        }
    }

    public void forgotPassword(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(LoggingActivity.this);
        alert.setTitle(R.string.app_name);
        alert.setMessage(getString(R.string.info_contact));
        alert.setNegativeButton(getString(R.string.call), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0100000000"));
                // Permission is checked at click time; without it a toast replaces the call, and
                // no permission is requested here.
                if (ActivityCompat.checkSelfPermission(LoggingActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                } else {
                    Toast.makeText(LoggingActivity.this, R.string.permission_phone, Toast.LENGTH_LONG).show();
                }
            }
        });
        // A null listener means this button only dismisses the dialog.
        alert.setPositiveButton(getString(R.string.close), null);
        alert.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same flags as in onCreate are reapplied on every resume, since the system can clear
        // them while other screens are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Both fields must be non-empty before any request is sent; otherwise the layout bounces and
     * nothing else happens.
     */
    public void login(View v) {
        final String login = getLogin().getText().toString();
        final String password = getPassword().getText().toString();

        if (login.length() == 0 || password.length() == 0) {
            Animation bouncingAnim = AnimationUtils.loadAnimation(LoggingActivity.this, R.anim.bouncing_animation);
            getBouncingLayout().startAnimation(bouncingAnim);
        } else {
            final View loader = findViewById(R.id.loader);
            // The loader stays visible until a callback hides it, and every success and failure
            // branch below does.
            loader.setVisibility(View.VISIBLE);
            APIServices apiServices = MyAPI.init(LoggingActivity.this, User.class, "basic", 0);
            // LinkedHashMap keeps login ahead of password in the query order.
            HashMap<String, String> queryMap = new LinkedHashMap<>();
            queryMap.put("login", login);
            queryMap.put("password", password);
            Call<MyResponse<User>> dataCall = apiServices.getToken(queryMap);
            dataCall.enqueue(new APICallback<MyResponse<User>>(LoggingActivity.this, null) {
                @Override
                public void onSuccess(MyResponse<User> data) {
                    // A null response or a user who is not connected both count as a rejected
                    // login: the user is cleared and the layout bounces.
                    if (data != null) {
                        LoggingActivity.this.connectedUser = data.getData();
                        if (connectedUser.getConnected()) {
                            // Credentials are saved before the maintenance check, so the saved
                            // login persists even if the maintenance dialog then ends the process.
                            setPreferences(login, password, connectedUser.getAccess_token());
                            checkMaintenanceMode();
                        } else {
                            connectedUser = null;
                            Animation bouncingAnim = AnimationUtils.loadAnimation(LoggingActivity.this, R.anim.bouncing_animation);
                            getBouncingLayout().startAnimation(bouncingAnim);
                        }
                    } else {
                        connectedUser = null;
                        Animation bouncingAnim = AnimationUtils.loadAnimation(LoggingActivity.this, R.anim.bouncing_animation);
                        getBouncingLayout().startAnimation(bouncingAnim);
                    }
                    loader.setVisibility(View.GONE);
                }

                @Override
                public void onFail(boolean fromServer) {
                    loader.setVisibility(View.GONE);
                    connectedUser = null;
                    Animation bouncingAnim = AnimationUtils.loadAnimation(LoggingActivity.this, R.anim.bouncing_animation);
                    getBouncingLayout().startAnimation(bouncingAnim);
                }
            });
        }
    }

    /**
     * Requires connectedUser to be non-null. Anything other than an explicit maintenance_manager
     * value of true opens the main screen, including a parse error, a missing key or a failed
     * call. The intent is built before the request, so it carries the user as set at this moment.
     */
    private void checkMaintenanceMode() {
        APIServices apiservice = MyAPI.init(this, Void.class, "basic", connectedUser.getSport_id());
        Call<ResponseBody> maintenanceCall = apiservice.isMaintenanceMode(connectedUser.getClub_id());
        final Intent mainActivity = new Intent(LoggingActivity.this, MainActivity.class);
        mainActivity.putExtra("current_user", connectedUser);
        maintenanceCall.enqueue(new APICallback<ResponseBody>(this, null) {
            @Override
            public void onSuccess(ResponseBody data) {
                try {
                    String json = data.string();
                    JSONObject jsonObject = new JSONObject(json);
                    // getBoolean throws when the key is absent, which sends control to the catch
                    // below and on to the main screen.
                    boolean inMaintenance = jsonObject.getBoolean("maintenance_manager");
                    if (inMaintenance) {
                        // A missing message key also throws, so the main screen opens instead of
                        // the dialog.
                        modeMaintenance(jsonObject.getString("message"));
                    } else {
                        startActivity(mainActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(mainActivity);
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                startActivity(mainActivity);
            }
        });
    }

    /**
     * Reads the same "pref" file that setPreferences writes; a missing key fills the field with
     * empty text.
     */
    private void getPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("pref", MODE_PRIVATE);
        getLogin().setText(sharedPreferences.getString("login", ""));
        getPassword().setText(sharedPreferences.getString("password", ""));
    }

    /**
     * Stores the login and token and deletes any stored password key, so after a successful login
     * getPreferences refills the password field empty.
     */
    private void setPreferences(String login, String password, String token) {
        SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
        editor.putString("login", login);
        editor.remove("password");
        editor.putString("token", token);
        // apply writes in the background without blocking the UI thread.
        editor.apply();
    }

    public LinearLayout getBouncingLayout() {
        // Looked up once and cached; the first call must come after setContentView or findViewById
        // finds nothing.
        if (bouncingLayout == null) {
            bouncingLayout = (LinearLayout) findViewById(R.id.bouncing_layout);
        }
        return bouncingLayout;
    }

    public EditText getLogin() {
        if (login == null) {
            login = (EditText) findViewById(R.id.login);
        }
        return login;
    }

    public EditText getPassword() {
        // The focus listener is attached only on the first lookup, so it is registered once.
        // Focusing the field always clears it, including text restored from preferences.
        if (password == null) {
            password = (EditText) findViewById(R.id.password);
            password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        password.setText("");
                    }
                }
            });
        }
        return password;
    }

    /**
     * Shows the server's message in an undismissable framework dialog whose only button ends the
     * whole process.
     */
    public void modeMaintenance(String message) {
        android.app.AlertDialog.Builder alert;

        alert = new android.app.AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.title_maintenance));
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setNegativeButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        alert.create().show();
    }
}
