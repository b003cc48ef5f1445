/*
 * Keeps one screen at a time in the container, swapping fragments by replace without a back stack.
 * onCreate installs the crash handler, reads the user, calls ListMatchLoading.loadList and shows
 * the menu on a fresh start. The menu's buttons then call the open* methods, and fragments switch
 * screens through FragmentInteractionInterface. Back either leaves the app or returns to the menu.
 */
package net.renberia.livesportsmanager.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.fragments.CommunityFragment;
import net.renberia.livesportsmanager.fragments.DashboardFragment;
import net.renberia.livesportsmanager.fragments.FragmentInteractionInterface;
import net.renberia.livesportsmanager.fragments.HistoryFragment;
import net.renberia.livesportsmanager.fragments.LiveFragment;
import net.renberia.livesportsmanager.fragments.MainMenuFragment;
import net.renberia.livesportsmanager.fragments.ParametersFragment;
import net.renberia.livesportsmanager.fragments.SponsorsFragment;
import net.renberia.livesportsmanager.fragments.StatisticsFragment;
import net.renberia.livesportsmanager.models.User;
import net.renberia.livesportsmanager.utils.ListMatchLoading;
import net.renberia.livesportsmanager.utils.MyCustomExceptionHandler;

/**
 * Hosts every screen after the login, one fragment at a time, for the user that LoggingActivity
 * hands on in "current_user". The main menu's entries call the open* methods from its layout.
 */
public class MainActivity extends AppCompatActivity implements FragmentInteractionInterface {

    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that any uncaught exception from here on, on any thread, reaches
        // MyCustomExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new MyCustomExceptionHandler(this));
        // Null when the intent has no such extra, and getCurrentUser then returns null.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        setContentView(R.layout.activity_main);
        ListMatchLoading.loadList(this);
        // After a recreation the fragment manager restores the open screen itself; adding the menu
        // again would replace it.
        if (savedInstanceState == null) {
            loadFragment(new MainMenuFragment(), "mainMenu");
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    @Override
    public void loadFragment(Fragment fragment, String tag) {
        // Nothing goes on the back stack, hence the custom onBackPressed. commitAllowingStateLoss
        // lets a swap run even after state is saved, in which case the swap is lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public void removeFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /**
     * The View argument lets a layout's onClick name these methods; it is not used.
     */
    public void openLives(View v) {
        loadFragment(new LiveFragment(), "lives");
    }

    public void openHistory(View v) {
        loadFragment(new HistoryFragment(), "history");
    }

    public void openSponsors(View v) {
        loadFragment(new SponsorsFragment(), "sponsorsFragment");
    }

    public void openCommunity(View v) {
        loadFragment(new CommunityFragment(), "community");
    }

    public void openParameters(View v) {
        loadFragment(new ParametersFragment(), "parameters");
    }

    public void openDashboard(View v) {
        loadFragment(new DashboardFragment(), "dashboard");
    }

    public void openStatistics(View v) {
        loadFragment(new StatisticsFragment(), "statistics");
    }

    /**
     * Back leaves the app from the main menu, and returns to it from any other screen.
     */
    @Override
    public void onBackPressed() {
        // Only a committed transaction is seen here, so a pending one still counts as the previous
        // screen.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenuFragment) {
            super.onBackPressed();
        } else {
            // A new menu fragment is built each time.
            loadFragment(new MainMenuFragment(), "mainMenu");
        }
    }
}
