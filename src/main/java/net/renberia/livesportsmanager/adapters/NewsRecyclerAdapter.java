/*
 * Binds a list of News items into swipeable RecyclerView rows. Each row shows the title, text and
 * team, a publication date in Paris time, an optional image, and like, dislike and view counters.
 * The current user's permission strings, read from MainActivity, decide whether a row can be
 * swiped open and which of its share, edit and delete actions stay visible. Share and edit hand
 * the news back to the owning CommunityFragment. Delete asks for confirmation, calls the delete
 * endpoint and, on success, removes the item from the shared list. The openedSwipe field is shared
 * by all rows so that opening one row closes the one opened before.
 */
package net.renberia.livesportsmanager.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.fragments.CommunityFragment;
import net.renberia.livesportsmanager.models.News;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Adapter permettant d'afficher la liste des news.
 */
public class NewsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same object as mainActivity; the constructor casts it, so any Context that is not a
     * MainActivity fails with ClassCastException.
     */
    private Context context;
    private MainActivity mainActivity;
    /**
     * The caller's list itself, not a copy. Deletions below remove from it directly, so the list's
     * owner sees the change too.
     */
    private List<News> dataset;
    /**
     * Layout inflated for every row. It must contain every id looked up in NewsHolder, including a
     * SwipeLayout with id swipe.
     */
    private int resource;
    /**
     * Row whose swipe most recently started opening, null until the first swipe. Shared by all
     * rows so that at most one stays open.
     */
    private SwipeLayout openedSwipe;
    /**
     * Receives the share and edit requests for a news item.
     */
    private CommunityFragment fragment;

    public NewsRecyclerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<News> objects, @NonNull CommunityFragment fragment) {
        this.context = context;
        this.resource = resource;
        this.dataset = objects;
        this.fragment = fragment;
        // Cast kept separately to reach the current user's sport id and permissions.
        mainActivity = (MainActivity) context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new NewsHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder generic_holder, final int position) {

        final NewsHolder holder = (NewsHolder) generic_holder;
        // Position is taken from the holder, not the parameter. Every listener below captures this
        // news object, not an index.
        final int pos = generic_holder.getAdapterPosition();
        final News news = dataset.get(pos);

        // News content
        holder.title.setText(news.getTitle());
        holder.message.setText(news.getComment());
        // A null or empty team name removes the label from the layout entirely instead of leaving
        // a blank gap.
        if (news.getTeamName() != null && news.getTeamName().length() > 0) {
            holder.teams.setVisibility(View.VISIBLE);
            holder.teams.setText(news.getTeamName());
        } else {
            holder.teams.setVisibility(View.GONE);
        }

        // Date
        try {
            // The pattern puts a literal French "à" between date and time. The output is formatted
            // in the Paris zone after Tools.convertDate converts the stored value from UTC.
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy à HH:mm", Locale.FRENCH);
            format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
            String date = format.format(Tools.convertDate(news.getDate(), "UTC", "Europe/Paris"));
            holder.date.setText(context.getString(R.string.publish_on, date));
        } catch (ParseException e) {
            e.printStackTrace();
            // A date that fails to parse shows nothing rather than stale text from a recycled row.
            holder.date.setText("");
        }

        if (news.hasImage()) { // Has associated image

            // The progress view is shown before the request and hidden by either Picasso callback,
            // so it disappears whether the image loads or falls back to not_found.
            holder.loader.setVisibility(View.VISIBLE);

            // The memory and network policies below skip both reading and writing caches, so every
            // bind fetches the image afresh.
            holder.imageContainer.setVisibility(View.VISIBLE);

            // Load image associated to news
            Picasso.with(context)
                    .load(news.getPathImage())
                    .error(R.drawable.not_found)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.loader.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            holder.loader.setVisibility(View.GONE);
                        }
                    });

        } else { // Hide news image part
            // Without an image the whole image section is collapsed.
            holder.imageContainer.setVisibility(View.GONE);
        }

        // Happy count
        holder.countHappy.setText(String.valueOf(news.getLikeCounter()));
        // Angry count
        holder.countAngry.setText(String.valueOf(news.getNotLikeCounter()));
        // View count
        holder.countViews.setText(String.valueOf(news.getViewCounter()));

        // Swiping is offered only to users holding at least one of the two permissions that expose
        // actions behind the row; for everyone else swipe is disabled outright.
        if (mainActivity.getCurrentUser().getPermissions().contains("admin_news") ||
                mainActivity.getCurrentUser().getPermissions().contains("share")) {

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens a closed row. A tap on an open row is handled by setClickToClose
                    // below, which closes it.
                    if (holder.rootView.getOpenStatus().equals(SwipeLayout.Status.Close)) {
                        holder.rootView.open();
                    }
                }
            });

            // Only onStartOpen does work. The other callbacks are required by the interface and
            // left empty.
            holder.rootView.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Only allow one swiped item
                    if (openedSwipe != null && openedSwipe != holder.rootView) {
                        openedSwipe.close();
                    }
                    // Recorded as soon as opening starts, so the next row to open closes this one
                    // first.
                    openedSwipe = holder.rootView;
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                }

                @Override
                public void onClose(SwipeLayout layout) {
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                }
            });

            holder.rootView.setClickToClose(true);
            // In PullOut mode the hidden actions slide in beside the surface as it moves.
            holder.rootView.setShowMode(SwipeLayout.ShowMode.PullOut);

        } else {
            holder.rootView.setSwipeEnabled(false);
        }

        // Edit and delete both depend on admin_news; share below depends on the share permission
        // alone.
        if (!mainActivity.getCurrentUser().getPermissions().contains("admin_news")) {
            holder.edit.setVisibility(View.GONE);
            holder.delete.setVisibility(View.GONE);
        }

        if (!mainActivity.getCurrentUser().getPermissions().contains("share")) {
            holder.share.setVisibility(View.GONE);
        } else {
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close swipe layout
                    holder.rootView.close();
                    // Passes the bound item to the fragment, which carries out the sharing.
                    fragment.shareNews(news);
                    Log.e("SHARE", "Share");
                }
            });
        }

        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is delegated to the fragment's fillWithNews with this item; the row is
                // not closed here.
                fragment.fillWithNews(news);
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm dialog
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.title_delete_news);
                alert.setMessage(R.string.ask_delete_news);
                // The positive button is labelled cancel and only dismisses the dialog. The delete
                // action sits on the negative button.
                alert.setPositiveButton(R.string.cancel, null);
                alert.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A client is built for each deletion with bearer auth and the user's
                        // sport id. The call runs asynchronously, so its callbacks arrive after
                        // the dialog has closed.
                        APIServices api = MyAPI.init(context, News.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                        Call<ResponseBody> dataCall = api.deleteNews(news.getIDNews());
                        dataCall.enqueue(new APICallback<ResponseBody>(context, null) {
                            @Override
                            public void onSuccess(ResponseBody data) {
                                // Current index, the list may have changed since binding
                                int index = dataset.indexOf(news);
                                if (index != -1) {
                                    dataset.remove(index);
                                    // notifyItemRemoved updates just that row and shifts the
                                    // positions of the later rows.
                                    notifyItemRemoved(index);
                                }
                            }

                            @Override
                            public void onFail(boolean fromServer) {
                                // On failure the list is left untouched and a long toast reports
                                // the error.
                                Toast.makeText(context, R.string.err_delete_news, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                alert.create().show();
            }
        });

    }

    @Override
    public int getItemCount() {
        // Reads the shared list live, so removals made in the delete callback count at once.
        return dataset.size();
    }

    /**
     * ViewHolder utilisé pour un élément de la liste des news.
     */
    private static class NewsHolder extends RecyclerView.ViewHolder {

        // Surface
        SwipeLayout rootView;
        // Teams
        TextView teams;
        // Title
        TextView title;
        // News text
        TextView message;
        // News date
        TextView date;

        // Image container
        View imageContainer;
        // News image
        ImageView image;

        // Happy count
        TextView countHappy;
        // Angry count
        TextView countAngry;
        // View count
        TextView countViews;

        // Share
        View share;
        // Edit
        View edit;
        // Delete
        View delete;

        // Loader
        View loader;

        /**
         * Every id must exist in the inflated layout; the casts and all later calls assume
         * non-null views.
         */
        private NewsHolder(View row) {
            super(row);
            rootView = (SwipeLayout) row.findViewById(R.id.swipe);
            teams = (TextView) row.findViewById(R.id.txtTeam);
            title = (TextView) row.findViewById(R.id.txtTitle);
            message = (TextView) row.findViewById(R.id.txtContent);
            date = (TextView) row.findViewById(R.id.txtDate);
            imageContainer = row.findViewById(R.id.imgPart);
            image = (ImageView) row.findViewById(R.id.imgNews);
            countHappy = (TextView) row.findViewById(R.id.txtHappy);
            countAngry = (TextView) row.findViewById(R.id.txtBad);
            countViews = (TextView) row.findViewById(R.id.txtViews);
            share = row.findViewById(R.id.share);
            edit = row.findViewById(R.id.editNews);
            delete = row.findViewById(R.id.deleteNews);

            loader = row.findViewById(R.id.progress);
        }

    }

}
