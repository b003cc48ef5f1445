/*
 * Shows a list of teams as rows, each with the team name in upper case, its category label and a
 * category pictogram that Picasso loads from a URL. A row is inflated from the layout given at
 * construction only when the list has none to reuse. Its three child views are looked up once and
 * kept in a holder stored as the row's tag, so a reused row skips those lookups.
 */
package net.renberia.livesportsmanager.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.models.Team;

public class TeamsStatsAdapter extends ArrayAdapter<Team> {

    private ArrayList<Team> dataSet;
    private Context context;
    private int resourceId;

    public TeamsStatsAdapter(ArrayList<Team> data, Context context, int resourceId) {
        super(context, resourceId, data);
        this.dataSet = data;
        this.resourceId = resourceId;
        this.context = context;

    }

    @Override
    public int getCount() {
        // The count and the items come from the list passed to the constructor.
        return dataSet.size();
    }

    @Override
    public Team getItem(int index) {
        return dataSet.get(index);
    }
    private static class TeamHolder {
        ImageView teamCatPicto;
        TextView teamCatLabel;
        TextView teamName;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TeamHolder holder;

        View row = convertView;

        if (row == null) {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(resourceId, parent, false);
            holder = new TeamHolder();
            holder.teamCatPicto = (ImageView) row.findViewById(R.id.teamCategory);
            holder.teamCatLabel = (TextView) row.findViewById(R.id.teamCategoryName);
            holder.teamName = (TextView) row.findViewById(R.id.teamName);
            // The tag lets a later call that gets this row back as convertView reach its holder
            // below.
            row.setTag(holder);
        } else {
            holder = (TeamHolder) row.getTag();
        }

        Team dataModel = dataSet.get(position);


        // Upper-casing uses the device's default locale.
        holder.teamName.setText(dataModel.getName().toUpperCase());
        holder.teamCatLabel.setText(dataModel.getCategory_name());
        // A null or empty pictogram URL takes the else branch and skips the Picasso load.
        if (dataModel.getPicto() != null && !dataModel.getPicto().equalsIgnoreCase("")) {
            Picasso.with(getContext())
                    .load(dataModel.getPicto())
                    .into(holder.teamCatPicto);
        } else {
            // A recycled row drops the pictogram of the team it showed before.
            Picasso.with(getContext()).cancelRequest(holder.teamCatPicto);
            holder.teamCatPicto.setImageDrawable(null);
        }

        return row;
    }
}
