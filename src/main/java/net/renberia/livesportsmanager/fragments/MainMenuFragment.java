/*
 * Home menu that shows the club name and logo and greys out the entries the user has no permission
 * for. onCreateView checks four admin permissions, and for each missing one makes the entry
 * unclickable and swaps its label colour and icon for disabled versions. It also sets a default
 * logo for rugby or foot. onViewCreated then writes the club name and asks Picasso to load the
 * club logo, falling back to the sport's default image on error. Both methods read the current
 * user through mainActivity, which onAttach sets.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.Sport;

public class MainMenuFragment extends Fragment {

    private MainActivity mainActivity;

    private TextView clubNameText;
    private ImageView imageClub;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);

        clubNameText = (TextView) view.findViewById(R.id.clubName);
        imageClub = (ImageView) view.findViewById(R.id.imgClub);

        // Any exception here, such as a missing user, is printed and the view is returned only
        // partly set up.
        try {
            if (!this.mainActivity.getCurrentUser().getPermissions().contains("admin_sponsors")) {
                // Each denied entry follows the same steps: the container becomes unclickable, and
                // its label and icon switch to the disabled colour and drawable.
                view.findViewById(R.id.homeSponsors).setClickable(false);
                ((TextView) view.findViewById(R.id.homeSponsorsLabel)).setTextColor(ContextCompat.getColor(getContext(), R.color.menugreydisabled));
                ((ImageView) view.findViewById(R.id.homeSponsorsPicto)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.home_sponsors_disabled));
            }

            if (!this.mainActivity.getCurrentUser().getPermissions().contains("admin_statistics")) {
                view.findViewById(R.id.homeStats).setClickable(false);
                ((TextView) view.findViewById(R.id.homeStatsLabel)).setTextColor(ContextCompat.getColor(getContext(), R.color.menugreydisabled));
                ((ImageView) view.findViewById(R.id.homeStatsPicto)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.home_stats_disabled));
            }

            if (!this.mainActivity.getCurrentUser().getPermissions().contains("admin_history")) {
                view.findViewById(R.id.homeHistory).setClickable(false);
                ((TextView) view.findViewById(R.id.homeHistoryLabel)).setTextColor(ContextCompat.getColor(getContext(), R.color.menugreydisabled));
                ((ImageView) view.findViewById(R.id.homeHistoryPicto)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.home_history_disabled));
            }

            if (!this.mainActivity.getCurrentUser().getPermissions().contains("admin_dashboard")) {
                view.findViewById(R.id.homeDashboard).setClickable(false);
                ((TextView) view.findViewById(R.id.homeDashboardLabel)).setTextColor(ContextCompat.getColor(getContext(), R.color.menugreydisabled));
                ((ImageView) view.findViewById(R.id.homeDashboardPicto)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.home_dashboard_disabled));
            }

            // Sports other than rugby and foot keep the image from the layout.
            if (this.mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY)
                this.imageClub.setImageResource(R.drawable.logo_default_rugby);
            else if (this.mainActivity.getCurrentUser().getSport_id() == Sport.FOOT)
                this.imageClub.setImageResource(R.drawable.logo_default_foot);
        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clubNameText.setText(this.mainActivity.getCurrentUser().getClub_name());
        // The error image is the rugby default for rugby users and the foot default for every
        // other sport.
        Picasso.with(this.getContext()).load(this.mainActivity.getCurrentUser().getLogo()).error(this.mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY ? R.drawable.logo_default_rugby : R.drawable.logo_default_foot ).into(imageClub);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        this.mainActivity = null;
    }


}
