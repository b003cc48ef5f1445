/*
 * Builds list rows from a mixed list of IItem entries: section entries, read as Season, become
 * header rows showing the season name, and the others, read as Match, become swipeable rows
 * showing date, match type, team names, scores and club logos. When the current user's permissions
 * contain delete_match, dragging a match row from the right edge reveals a delete button.
 * Confirming its dialog animates the row away, sends a status change for the match through the API
 * and removes the item from the adapter. The openedSwipe field, shared by every row, closes a
 * previously opened row when another starts to open. The loader view is hidden once any row is
 * produced.
 */
package net.renberia.livesportsmanager.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.models.IItem;
import net.renberia.livesportsmanager.models.Match;
import net.renberia.livesportsmanager.models.Season;
import net.renberia.livesportsmanager.models.Sport;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.utils.RoundedImageView;
import net.renberia.livesportsmanager.utils.SlideAnimation;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class HistoryMatchAdapter extends ArraySwipeAdapter<IItem> {


    /**
     * Layout inflated for match rows; section rows use item_section_header instead.
     */
    private int resourceId;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Same list object handed to the superclass; getCount and getItem read it directly, so the
     * list must be an ArrayList or the constructor's cast throws ClassCastException.
     */
    private ArrayList<IItem> dataSet;
    private View loader;
    /**
     * Row whose swipe most recently started opening, or null before any swipe; used to close it
     * when a different row starts opening.
     */
    private SwipeLayout openedSwipe;
    private MainActivity mainActivity;

    /**
     * The context must be a MainActivity, since it is cast both to Activity for the inflater and
     * to MainActivity for the current user.
     */
    public HistoryMatchAdapter(List<IItem> data, Context context, int layoutResourceId, View loader) {
        super(context, layoutResourceId, data);
        dataSet = (ArrayList<IItem>) data;
        resourceId = layoutResourceId;
        this.context = context;
        inflater = ((Activity) context).getLayoutInflater();
        this.loader = loader;
        mainActivity = (MainActivity) context;
    }

    @Override
    public int getCount() {
        // A null data list is reported as zero rows instead of throwing.
        return dataSet == null ? 0 : dataSet.size();
    }


    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Each call inflates a fresh row and ignores convertView, so every row is built from
        // scratch.
        final IItem current = dataSet.get(position);
        final View v;
        if (!current.isSection()) {
            v = inflater.inflate(resourceId, parent, false);
            final MatchHolder matchHolder = new MatchHolder();
            matchHolder.date = (TextView) v.findViewById(R.id.dateMatch);
            matchHolder.type = (TextView) v.findViewById(R.id.typeMatch);
            matchHolder.logoTeam1 = (RoundedImageView) v.findViewById(R.id.logoTeam1);
            matchHolder.logoTeam2 = (RoundedImageView) v.findViewById(R.id.logoTeam2);
            matchHolder.teamName1 = (TextView) v.findViewById(R.id.teamName1);
            matchHolder.teamName2 = (TextView) v.findViewById(R.id.teamName2);
            matchHolder.score1 = (TextView) v.findViewById(R.id.scoreTeam1);
            matchHolder.score2 = (TextView) v.findViewById(R.id.scoreTeam2);
            matchHolder.wrapper = (LinearLayout) v.findViewById(R.id.bottom_wrapper);
            final Match match = (Match) current;

            // With an empty team name only the upper-cased club is shown; otherwise the team sits
            // above it, e.g. team "B" and club "Lyon" give "B\nLYON". Both getters must return
            // non-null strings because length() and toUpperCase() are called on them.
            String club1;
            if (match.getTeam1().length() == 0)
                club1 = match.getClubTeam1().toUpperCase();
            else
                club1 = match.getTeam1() + "\n" + match.getClubTeam1().toUpperCase();

            String club2;
            if (match.getTeam2().length() == 0)
                club2 = match.getClubTeam2().toUpperCase();
            else
                club2 = match.getTeam2() + "\n" + match.getClubTeam2().toUpperCase();


            matchHolder.teamName1.setText(club1);
            matchHolder.teamName2.setText(club2);

            matchHolder.score1.setText(String.valueOf(match.getScoreTeam1()));
            matchHolder.score2.setText(String.valueOf(match.getScoreTeam2()));


            // Starts each logo on the sport's default image, so it still shows when no logo URL is
            // set; a sport other than RUGBY or FOOT keeps whatever image the layout declares.
            if (mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY) {
                matchHolder.logoTeam1.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_default_rugby, null));
                matchHolder.logoTeam2.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_default_rugby, null));
            } else if (mainActivity.getCurrentUser().getSport_id() == Sport.FOOT) {
                matchHolder.logoTeam1.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_default_foot, null));
                matchHolder.logoTeam2.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.logo_default_foot, null));
            }

            // The match type is split on '|': "Cup|Day 3" gives "Cup\nDay 3", "|Day 3" gives "Day
            // 3" because the empty first part is skipped, and "Cup" gives "Cup\n".
            String typeOfMatch = "";
            String[] typeMatchDay = match.getTypeOfMatch().split("\\|");
            if (typeMatchDay.length > 0 && typeMatchDay[0].length() > 0)
                typeOfMatch += typeMatchDay[0] + "\n";
            if (typeMatchDay.length > 1)
                typeOfMatch += typeMatchDay[1];
            matchHolder.type.setText(typeOfMatch);
            // Formats the date with French weekday and month names, the literal prefix 'Le', a
            // dash, and hours and minutes joined by 'h'.
            SimpleDateFormat format = new SimpleDateFormat("'Le' EEEE d MMMM yyyy '-' HH'h'mm", Locale.FRENCH);
            matchHolder.date.setText(format.format(match.getDate()));

            // Picasso loads the remote logo only for a non-null, non-empty URL; on load failure it
            // shows the rugby default for rugby users and the football default for everyone else.
            if (match.getLogoClubTeam1() != null && !match.getLogoClubTeam1().equalsIgnoreCase(""))
                Picasso.with(getContext())
                        .load(match.getLogoClubTeam1())
                        .error(mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY ? R.drawable.logo_default_rugby : R.drawable.logo_default_foot)
                        .into(matchHolder.logoTeam1);

            if (match.getLogoClubTeam2() != null && !match.getLogoClubTeam2().equalsIgnoreCase(""))
                Picasso.with(getContext())
                        .load(match.getLogoClubTeam2())
                        .error(mainActivity.getCurrentUser().getSport_id() == Sport.RUGBY ? R.drawable.logo_default_rugby : R.drawable.logo_default_foot)
                        .into(matchHolder.logoTeam2);

            // The inflated row root must itself be a SwipeLayout for this cast to succeed.
            final SwipeLayout swipeLayout = (SwipeLayout) v;
            // Users without the delete_match permission cannot swipe, so the delete button is
            // never reachable for them.
            if (!mainActivity.getCurrentUser().getPermissions().contains("delete_match"))
                swipeLayout.setSwipeEnabled(false);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            // The bottom wrapper holding the delete button is pulled out from the right edge.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, matchHolder.wrapper);


            //to manage opened items
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Only the row starting to open is left open; the one remembered from an
                    // earlier swipe is closed first.
                    if (openedSwipe != null && openedSwipe != swipeLayout) {
                        openedSwipe.close();
                    }
                    openedSwipe = swipeLayout;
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

            // Tapping the revealed delete area asks for confirmation before anything is removed.
            matchHolder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // On confirm, the row fades out while sliding 400 pixels left over 300
                            // ms; the height collapse runs only after that ends.
                            v.animate().alpha(0).translationXBy(-400).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // Collapses the row from its current height to 0 over 100 ms
                                    // before the item is dropped from the list.
                                    SlideAnimation anim = new SlideAnimation(v, v.getHeight(), 0);
                                    anim.setDuration(100);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            // The request goes out and the item is removed right
                                            // after enqueueing, without waiting for the response;
                                            // the success callback does nothing.
                                            APIServices services = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                                            Call<ResponseBody> call = services.setMatchStatus(match.getIDMatch(), 4);
                                            call.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                                @Override
                                                public void onSuccess(ResponseBody data) {

                                                }
                                            });
                                            // Removal plus notifyDataSetChanged makes the list
                                            // rebuild without the deleted match.
                                            remove(current);
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    v.setAnimation(anim);
                                    v.startAnimation(anim);
                                }
                            }).start();
                            // The dialog is dismissed as soon as the animation is started, not
                            // when it finishes.
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });
        } else {
            // Section entries are cast to Season, so any section item must be a Season instance.
            v = inflater.inflate(R.layout.item_section_header, parent, false);
            HeaderSectionHolder headerHolder = new HeaderSectionHolder();
            headerHolder.label = (TextView) v.findViewById(R.id.seasonName);
            Season season = (Season) current;
            headerHolder.label.setText(season.getName());
        }
        // Runs for every row built, so the loader is hidden as soon as the first row is rendered.
        loader.setVisibility(View.GONE);
        return v;
    }

    /**
     * Returns the dialog without showing it; the caller calls show() on the result.
     */
    private AlertDialog deleteDialog(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_delete_match);
        builder.setMessage(R.string.content_delete_match);
        builder.setPositiveButton(R.string.delete, yes);
        builder.setNegativeButton(R.string.cancel, no);
        return builder.create();
    }

    private static class HeaderSectionHolder {
        TextView label;
    }

    @Override
    public IItem getItem(int i) {
        return dataSet.get(i);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every position, headers included, reports the same swipe layout id.
        return R.id.swipe;
    }

    /**
     * Groups the match row's child views found by id in getView.
     */
    private static class MatchHolder {
        TextView date;
        TextView type;
        TextView teamName1;
        TextView teamName2;
        TextView score1;
        TextView score2;
        RoundedImageView logoTeam1;
        RoundedImageView logoTeam2;
        LinearLayout wrapper;
    }

}
