/*
 * Backs a team spinner with TeamForList items. Each row shows the item's toString text and, when
 * the item has an image path, its club logo loaded with Picasso.
 */
package net.renberia.livesportsmanager.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.models.TeamForList;

/**
 * Adapter affichant la liste des équipes pour le spinner de connexion et de changement d'équipe.
 */
public class TeamSpinnerAdapter extends ArrayAdapter<TeamForList> {

    private int resource;

    public TeamSpinnerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<TeamForList> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public long getItemId(int position){
        // Ids are plain positions, so they do not stay the same when the list changes.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call with no parent; convertView is not reused.
        View view = inflater.inflate(resource, null);

        // With a null or empty path Picasso is not called and the logo keeps the visibility set in
        // the layout.
        if (getItem(position).getPath_image() != null && !getItem(position).getPath_image().equalsIgnoreCase("")) {

            final ImageView logo = (ImageView) view.findViewById(R.id.logoClub);

            Picasso.with(getContext()).load(getItem(position).getPath_image()).into(logo, new Callback() {
                @Override
                public void onSuccess() {
                    // The logo is made visible only after a successful load; a failed load leaves
                    // it as the layout defines it.
                    logo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
        }

        TextView textView = (TextView) view.findViewById(R.id.team_name);
        textView.setText(getItem(position).toString());

        return view;
    }
}
