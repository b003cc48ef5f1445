/*
 * Shows sponsors as rows of thumbnails. Sponsors whose first campaign is inactive are dimmed, and
 * those with an active one are marked. A sponsor with id 0 serves as a no-campaign entry: tapping
 * it offers to close the currently active campaign through the API, then reloads the sponsors
 * screen. Tapping any other sponsor opens its details fragment through MainActivity. The active
 * campaign's sponsor id is found once in the constructor and shared by every row's click handler.
 */
package net.renberia.livesportsmanager.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.DetailsSponsorFragment;
import net.renberia.livesportsmanager.fragments.SponsorsFragment;
import net.renberia.livesportsmanager.models.Sponsor;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Adapter utilisé pour créer une liste de sponsors.
 */
public class SponsorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity mainActivity;
    private Context context;
    private List<Sponsor> mDataSet;
    private int resourceId;
    /**
     * Id of the sponsor whose first campaign is active, or -1 when there is none. It is computed
     * once at construction, so later list changes do not update it.
     */
    private int idSponsorActiveCampaign = -1;

    public SponsorRecyclerAdapter(List<Sponsor> dataSet, int resourceId, Context context, MainActivity mainActivity) {
        this.context = context;
        this.resourceId = resourceId;
        this.mDataSet = dataSet;
        this.mainActivity = mainActivity;

        // The loop does not stop at the first match, so when several sponsors qualify the last one
        // in list order wins. Only each sponsor's first campaign is checked.
        for (Sponsor sponsor : dataSet) {
            if (sponsor.getCampaigns() != null && sponsor.getCampaigns().size() != 0 && sponsor.getCampaigns().get(0).getIs_active() == 1) {
                idSponsorActiveCampaign = sponsor.getId();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder, int position) {
        final ViewHolder holder = (ViewHolder) generic_holder;
        final Sponsor sponsor = mDataSet.get(position);

        // A placeholder is set first so a recycled row does not show the previous sponsor's image
        // while the new one loads.
        holder.imgSponsor.setImageResource(R.drawable.none);

        // The id-0 entry shows the no-campaign badge only while its own isActive flag is 1;
        // otherwise it goes through the normal branch.
        if (sponsor.getId() == 0 && sponsor.getIsActive() == 1) {
            holder.no_campaign.setVisibility(View.VISIBLE);
            holder.active.setVisibility(View.GONE);
        } else {
            holder.no_campaign.setVisibility(View.GONE);
            // A sponsor whose first campaign is active gets full opacity and the active badge;
            // every other sponsor is dimmed to 0.2 alpha.
            if (sponsor.getCampaigns() != null && sponsor.getCampaigns().size() != 0 && sponsor.getCampaigns().get(0).getIs_active() == 1) {
                holder.active.setVisibility(View.VISIBLE);
                holder.imgSponsor.setAlpha(1f);
            } else {
                holder.imgSponsor.setAlpha(0.2f);
                holder.active.setVisibility(View.GONE);
            }
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For id 0 with no active campaign (-1) the tap does nothing.
                if (sponsor.getId() == 0) {

                    // Demande de désactiver la campagne s'il y en a une d'active
                    if (idSponsorActiveCampaign != -1) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setMessage(context.getString(R.string.disable_sponsor));
                        // "No" sits on the positive button and only dismisses the dialog; "yes" on
                        // the negative button closes the campaign.
                        alert.setPositiveButton(R.string.no, null);
                        alert.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                APIServices apiServices = MyAPI.init(context, String.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                                Call<ResponseBody> dataCall = apiServices.closeCampaign(idSponsorActiveCampaign);
                                // The row's loader shows for the length of the request and is
                                // hidden in both callbacks.
                                holder.loader.setVisibility(View.VISIBLE);
                                dataCall.enqueue(new APICallback<ResponseBody>(context, null) {
                                    @Override
                                    public void onSuccess(ResponseBody data) {
                                        holder.loader.setVisibility(View.GONE);
                                        // On success a fresh SponsorsFragment replaces the screen,
                                        // so the list is reloaded rather than updated in place.
                                        mainActivity.loadFragment(new SponsorsFragment(), "sponsorFragment");
                                    }

                                    @Override
                                    public void onFail(boolean fromServer) {
                                        holder.loader.setVisibility(View.GONE);
                                        Toast.makeText(context, R.string.err_desactivate_sponsor, Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        });
                        alert.create().show();
                    }

                } else {
                    // Every sponsor other than id 0 opens its own details screen, whatever its
                    // campaign state.
                    DetailsSponsorFragment f = new DetailsSponsorFragment();
                    f.setSponsor(sponsor);
                    mainActivity.loadFragment(f, "detailsSponsor");
                }

            }
        });

        // The loader is shown before the thumbnail request and hidden by both Picasso callbacks;
        // on error the not_found drawable appears. Caches are neither read nor written, so
        // thumbnails are fetched on every bind.
        holder.loader.setVisibility(View.VISIBLE);

        Picasso.with(context)
                .load(sponsor.getPathImageThumb())
                .error(R.drawable.not_found)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .into(holder.imgSponsor, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.loader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        holder.loader.setVisibility(View.GONE);
                    }
                });

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * ViewHolder d'un élément de la liste de sponsors.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        // Image sponsor
        ImageView imgSponsor;

        // Image d'absence de campagne
        View no_campaign;

        // Campagne active
        View active;

        // View
        View view;

        // Loader
        View loader;

        ViewHolder(View row) {
            super(row);
            imgSponsor = (ImageView) row.findViewById(R.id.imgSponsor);
            no_campaign = row.findViewById(R.id.no_campaign);
            active = row.findViewById(R.id.active);
            loader = row.findViewById(R.id.loader);
            // The whole row is kept as the click target.
            view = row;
        }
    }

}
