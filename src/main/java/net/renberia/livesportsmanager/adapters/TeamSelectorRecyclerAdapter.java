package net.renberia.livesportsmanager.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.models.Team;

/**
 * Adapter pour les équipes.
 */
public class TeamSelectorRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Team> dataSet;

    private int resourceId;
    private Context context;

    @SuppressWarnings("WeakerAccess")
    public TeamSelectorRecyclerAdapter(Context context, @NonNull ArrayList<Team> data, int layoutResourceId) {
        this.dataSet = data;
        this.resourceId = layoutResourceId;
        this.context = context;

        // Si aucune équipe n'est cochée, toutes les équipes sont cochées
        boolean oneChecked = false;
        for (Team t : dataSet) {
            if (t.isSelected()) {
                oneChecked = true;
                break;
            }
        }
        if (!oneChecked) {
            for (Team team : dataSet) {
                team.setSelected(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder, final int position) {

        final ViewHolder holder = (ViewHolder) generic_holder;
        // The team and the position given to selectionListener come from the holder's adapter
        // position at bind time.
        final int pos = generic_holder.getAdapterPosition();
        final Team team = dataSet.get(pos);

        // getName() must not be null.
        holder.teamName.setText(team.getName().toUpperCase());
        holder.teamCatLabel.setText(team.getCategory_name());
        holder.selectView.setVisibility(team.isSelected() ? View.VISIBLE : View.GONE);
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionListener(team, !team.isSelected(), pos);
            }
        });

        // The pictogram is loaded only for a non-empty path. Otherwise a recycled row's pending
        // load is cancelled and its pictogram hidden.
        if (team.getPicto() != null && !team.getPicto().equalsIgnoreCase("")) {

            Picasso.with(context).load(team.getPicto()).into(holder.teamCatPicto, new Callback() {
                @Override
                public void onSuccess() {
                    holder.teamCatPicto.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    // Erreur d'affichage de l'image
                    holder.teamCatPicto.setVisibility(View.GONE);
                }
            });

        } else {
            Picasso.with(context).cancelRequest(holder.teamCatPicto);
            holder.teamCatPicto.setVisibility(View.GONE);
        }
    }

    /**
     * Écouteur de sélection. S'occupe de cocher ou décocher l'équipe et de mettre à jour l'équipe principale.
     */
    private void selectionListener(Team current, boolean checked, int position) {

        current.setSelected(checked);

        // Équipe choisie
        if (current.getId() == 0) { // c'est l'équipe toutes les équipes

            for (Team team : dataSet) {
                team.setSelected(checked);
            }

            // Every row's state may have changed, so every row is redrawn.
            for (int i = 0; i < getItemCount(); i++) {
                notifyItemChanged(i);
            }

        } else {

            // L'item vient d'être décoché.
            if (!checked) {
                // Unchecking any single team also unchecks "all teams".
                dataSet.get(0).setSelected(false);
                notifyItemChanged(0);
            } else { // L'item vient d'être coché
                // Vérifier si toutes les autres sont cochées, dans ce cas, cocher la case principale

                int count = 0;
                // The count includes the team just checked. Index 0 is unchecked at this point, so
                // size - 1 means every real team is checked. For example, with "all" plus 4 teams,
                // checking the 4th gives count 4 == 5 - 1, and "all" gets checked.
                for (Team t : dataSet) {
                    count += t.isSelected() ? 1 : 0;
                }
                if (count == getItemCount() - 1) {
                    dataSet.get(0).setSelected(true);
                    notifyItemChanged(0);
                }
            }

        }

        notifyItemChanged(position);
    }

    @SuppressWarnings("unused")
    public int getPosition(Team team) {
        return dataSet.indexOf(team);
    }

    public Team getItem(int pos) {
        return dataSet.get(pos);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * ViewHolder permettant la gestion d'un élément d'une équipe.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        // Totalité du view
        View row;
        // ImageView -> picto d'une catégorie d'équipe
        ImageView teamCatPicto;
        // TextView -> label d'une catégorie d'équipe
        TextView teamCatLabel;
        // TextView -> nom d'une équipe
        TextView teamName;
        // View -> signalement de sélection
        View selectView;

        ViewHolder(View view) {
            super(view);
            teamCatPicto = (ImageView) view.findViewById(R.id.teamCategory);
            teamCatLabel = (TextView) view.findViewById(R.id.teamCategoryName);
            teamName = (TextView) view.findViewById(R.id.teamName);
            selectView = view.findViewById(R.id.selected);
            row = view;
        }

    }

}
