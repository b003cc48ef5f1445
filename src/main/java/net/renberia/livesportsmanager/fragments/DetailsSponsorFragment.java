/*
 * Shows one sponsor's details and lets the user delete the sponsor, or close or start its
 * campaign, through the API. setSponsor must be called before onCreateView, which reads the
 * sponsor right away. The host MainActivity, captured in onAttach, supplies the sport id for every
 * request. onCreateView fills the layout from the sponsor's first campaign, loads its image with
 * caching turned off, and wires the buttons. Each action asks for confirmation, shows the loader
 * and enqueues a call; success replaces this screen with a new SponsorsFragment, and failure only
 * hides the loader.
 */
package net.renberia.livesportsmanager.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.Campaign;
import net.renberia.livesportsmanager.models.Sponsor;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class DetailsSponsorFragment extends Fragment {

    /**
     * Set only through setSponsor; a null value here makes onCreateView throw on its first use.
     */
    private Sponsor sponsor;
    /**
     * Stays null when the hosting context is not a MainActivity, and every API action dereferences
     * it.
     */
    private MainActivity mainActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the XML root are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_campaign, null);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        ImageView imgCampaign = (ImageView) view.findViewById(R.id.campaignImage);
        TextView txtActivate = (TextView) view.findViewById(R.id.txtActivate);
        TextView txtCumul = (TextView) view.findViewById(R.id.txtCumul);
        TextView txtImpressions = (TextView) view.findViewById(R.id.txtImpressions);
        TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
        TextView titleDate = (TextView) view.findViewById(R.id.titleDate);
        TextView txtClicks = (TextView) view.findViewById(R.id.txtClicks);
        TextView active = (TextView) view.findViewById(R.id.active);
        final LinearLayout loader = (LinearLayout) view.findViewById(R.id.loader);

        Button btnCampaign = (Button) view.findViewById(R.id.btn1);
        FrameLayout btnDelete = (FrameLayout) view.findViewById(R.id.btnDelete);

        txtTitle.setText(sponsor.getTitle());
        // Resets the counters and hides the total so that an empty or null campaign list leaves no
        // stale text.
        txtActivate.setText("");
        txtCumul.setVisibility(View.GONE);
        txtCumul.setText("");
        txtImpressions.setText("");

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

        if (sponsor.getCampaigns()!=null && sponsor.getCampaigns().size()!=0)
        {
            // The first campaign in the list is treated as the current one; its is_active flag
            // picks between the "since" and "ended on" labels.
            if (sponsor.getCampaigns().get(0).getIs_active() == 1)
            {
                titleDate.setText(R.string.since);
                active.setVisibility(View.VISIBLE);
                try {
                    // The start date is converted from UTC to Paris time and shown as
                    // day/month/year; a ParseException is only logged and leaves the date text as
                    // it was.
                    txtDate.setText(format.format(Tools.convertDate(sponsor.getCampaigns().get(0).getStart_date(), "UTC", "Europe/Paris")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                titleDate.setText(R.string.ended_on);
                try {
                    txtDate.setText(format.format(Tools.convertDate(sponsor.getCampaigns().get(0).getEnd_date(), "UTC", "Europe/Paris")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // The cumulative total appears only when there are two or more campaigns; for example,
            // counters of 120, 30 and 50 give 200.
            if (sponsor.getCampaigns().size() != 1)
            {
                // calcul
                int cumul = 0;
                for (Campaign c : sponsor.getCampaigns())
                {
                    cumul += c.getCounter();
                }
                txtCumul.setVisibility(View.VISIBLE);
                txtCumul.setText(getString(R.string.impression_total, String.valueOf(cumul)));
            }
        }

        // Counts all campaigns, ended ones included; a null list counts none.
        txtActivate.setText(getString(R.string.campaign_activated, String.valueOf(sponsor.getCampaigns() == null ? 0 : sponsor.getCampaigns().size())));

        // With no campaigns the whole info block is hidden; otherwise the impressions shown are
        // those of the first campaign only.
        if (sponsor.getCampaigns()==null || sponsor.getCampaigns().isEmpty())
        {
            view.findViewById(R.id.infos).setVisibility(View.GONE);
        }
        else
        {
            txtImpressions.setText(String.valueOf(sponsor.getCampaigns().get(0).getCounter()));
        }

        // The click count is shown only for a sponsor with a non-empty URL.
        if (sponsor.getUrl()==null || sponsor.getUrl().length()==0)
            txtClicks.setVisibility(View.GONE);
        else txtClicks.setText(getString(R.string.clicks_ad, String.valueOf(sponsor.getCounterClick())));

        // The loader stays visible until Picasso reports success or failure, and both callbacks
        // hide it.
        loader.setVisibility(View.VISIBLE);

        // Both the memory and the network cache are bypassed, so the image is fetched again each
        // time the view is built; a failed load shows the not_found drawable.
        Picasso.with(getContext()).load(sponsor.getPathImage())
                .error(R.drawable.not_found)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(imgCampaign, new com.squareup.picasso.Callback(){
                    @Override
                    public void onSuccess() {
                        loader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        loader.setVisibility(View.GONE);
                    }
                });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(getString(R.string.ask_delete_sponsor));
                // The confirming action sits on the negative button slot, and the positive slot
                // just dismisses the dialog.
                alert.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The client is built for the current user's sport, so mainActivity must
                        // still be attached when the user confirms.
                        final APIServices api = MyAPI.init(getContext(), String.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                        Call<ResponseBody> dataCall = api.deleteSponsor(sponsor.getId());

                        loader.setVisibility(View.VISIBLE);

                        // No retry is made: on failure the loader is hidden and the sponsor stays
                        // on screen.
                        dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                            @Override
                            public void onSuccess(ResponseBody data) {

                                // The list is not reloaded once the fragment is detached.
                                if (getContext() != null)
                                    ((MainActivity)getActivity()).loadFragment(new SponsorsFragment(), "sponsorFragment");

                            }

                            @Override
                            public void onFail(boolean fromServer) {
                                loader.setVisibility(View.GONE);
                            }
                        });
                    }
                });
                alert.setPositiveButton(R.string.cancel, null);

                alert.create().show();
            }
        });

        // The label is chosen from the same condition the click handler tests, so the text matches
        // the action the tap will take.
        btnCampaign.setText((sponsor.getCampaigns()!=null && sponsor.getCampaigns().size()!=0 && sponsor.getCampaigns().get(0).getIs_active() == 1) ? R.string.close_campaign : R.string.activate);
        btnCampaign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // active campaign: close it, otherwise start one
                if (sponsor.getCampaigns()!=null && sponsor.getCampaigns().size()!=0 && sponsor.getCampaigns().get(0).getIs_active() == 1)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(R.string.confirm_close_campaign);
                    alert.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final APIServices api = MyAPI.init(getContext(), String.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                            // Closing is requested by sponsor id, not by campaign id.
                            Call<ResponseBody> dataCall = api.closeCampaign(sponsor.getId());

                            loader.setVisibility(View.VISIBLE);

                            dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                @Override
                                public void onSuccess(ResponseBody data) {
                                    // Skipped once the fragment is detached, because getContext
                                    // then returns null.
                                    if (getContext() != null)
                                        ((MainActivity)getActivity()).loadFragment(new SponsorsFragment(), "sponsorFragment");
                                }

                                @Override
                                public void onFail(boolean fromServer) {
                                    loader.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    alert.setPositiveButton(R.string.no, null);

                    alert.create().show();
                }
                else
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(getString(R.string.confirm_activate_campaign));
                    alert.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final APIServices api = MyAPI.init(getContext(), String.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                            // Starting a campaign is also requested by sponsor id; the list screen
                            // that loads on success shows the new state.
                            Call<ResponseBody> dataCall = api.startCampaign(sponsor.getId());

                            loader.setVisibility(View.VISIBLE);

                            dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                @Override
                                public void onSuccess(ResponseBody data) {
                                    if (getContext() != null)
                                        ((MainActivity)getActivity()).loadFragment(new SponsorsFragment(), "sponsorFragment");
                                }

                                @Override
                                public void onFail(boolean fromServer) {
                                    loader.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    alert.setPositiveButton(R.string.no, null);

                    alert.create().show();
                }
            }
        });

        // Tapping the image returns to the sponsors list without sending any request.
        imgCampaign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).loadFragment(new SponsorsFragment(), "sponsorsFragment");
            }
        });

        return view;
    }

    /**
     * Must be called before the fragment's view is created.
     */
    public void setSponsor(Sponsor sponsor)
    {
        this.sponsor = sponsor;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mainActivity null.
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
