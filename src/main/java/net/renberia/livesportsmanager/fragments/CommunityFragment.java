/*
 * Shows a club's news list and lets users with the admin_news permission write or edit a news item
 * in a sliding panel, choose which teams it targets and attach a cropped photo. onCreateView
 * caches the views and wires the listeners, then fillTeams fills the team popup and setupNews
 * fills the list. sendData either creates or updates the item, uploads the photo in a second
 * request if one is pending, then closes the panel and reloads the list. The fields expanded,
 * updateNewsId, selectedTeamIds, currentImage and teamsSelection hold the panel state that these
 * steps share; resetInputs returns them to create mode. mainActivity must be set by onAttach
 * before the view is built, because every request reads the current user's sport, club and
 * permissions from it.
 */
package net.renberia.livesportsmanager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.NewsRecyclerAdapter;
import net.renberia.livesportsmanager.adapters.TeamSelectorRecyclerAdapter;
import net.renberia.livesportsmanager.models.News;
import net.renberia.livesportsmanager.models.Team;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.AssetsPropertyReader;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.SlideAnimation;
import net.renberia.livesportsmanager.utils.Tools;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

public class CommunityFragment extends Fragment {
    private RecyclerView newsRecyclerView;
    private ImageView btnAddNews;
    /**
     * True while the create panel is slid open. The add button toggles it, cancel and a successful
     * send clear it, and fillWithNews sets it.
     */
    private boolean expanded;
    private TextView textTeams;
    private View popupTeamSelect;
    private Button btnSend;
    private View btnBarPhoto;
    private EditText txtTitle;
    private EditText txtComment;
    private MainActivity mainActivity;
    private FrameLayout loader;
    /**
     * Semicolon-separated ids of the chosen teams, e.g. "3;7". An empty string means no explicit
     * choice, and sendData sends that as "0".
     */
    private String selectedTeamIds = "";
    /**
     * -1 puts the panel in create mode. Any other value is the id of the item being edited;
     * fillWithNews sets it and resetInputs puts it back to -1.
     */
    private int updateNewsId = -1;

    /**
     * Cropped and scaled photo to upload after the news item is saved. Null when no photo is
     * attached, in which case sendData skips the upload request.
     */
    private Bitmap currentImage;
    /**
     * Teams from fillTeams, with an all-teams entry of id 0 inserted at index 0. Stays null until
     * that request succeeds. The selection flags the popup edits live on these objects.
     */
    private List<Team> teamsSelection;
    private ImageView previewNews;

    private static Bitmap scaleBitmap(Bitmap bm) { // Scales the image so its longest side is 500px
        int width = bm.getWidth();
        int height = bm.getHeight();
        int maxSize = 500;

        // Example: 1200x800 gives ratio 2.4, so the result is 500x333 (800/2.4 = 333.3,
        // truncated). A 600x900 portrait gives ratio 1.8 and 333x500. Images smaller than 500px on
        // their longest side are enlarged the same way.
        if (width > height) {
            // landscape
            float ratio = (float) width / maxSize;
            width = maxSize;
            height = (int)(height / ratio);
        } else if (height > width) {
            // portrait
            float ratio = (float) height / maxSize;
            height = maxSize;
            width = (int)(width / ratio);
        } else {
            // square
            height = maxSize;
            width = maxSize;
        }

        // The last argument turns on filtering, which smooths the resized pixels.
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community, container, false);
        expanded = false;

        newsRecyclerView = (RecyclerView) view.findViewById(R.id.newsRecyclerView);
        btnAddNews = (ImageView) view.findViewById(R.id.btnAddNews);
        textTeams = (TextView) view.findViewById(R.id.selectTeam);
        Button btnPhoto = (Button)view.findViewById(R.id.btnPicture);
        ImageButton btnTakePhoto = (ImageButton)view.findViewById(R.id.btnTakePhoto);
        FrameLayout btnDeletePhoto = (FrameLayout) view.findViewById(R.id.btnDeletePhoto);
        ImageButton btnGetPhoto = (ImageButton)view.findViewById(R.id.btnGetPhoto);
        previewNews = (ImageView)view.findViewById(R.id.previewImg);
        btnBarPhoto = view.findViewById(R.id.btnBarPhoto);
        btnSend = (Button)view.findViewById(R.id.btnSend);
        txtTitle = (EditText)view.findViewById(R.id.notifTitle);
        txtComment = (EditText)view.findViewById(R.id.txtNotif);
        loader = (FrameLayout)view.findViewById(R.id.loader);

        popupTeamSelect = view.findViewById(R.id.popupSelectView);
        popupTeamSelect.findViewById(R.id.confirmSelectTeam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelectTeam();
            }
        }); // Confirm button on select team popup

        // Send starts disabled because both text fields start empty. The watcher below enables it.
        btnSend.setEnabled(false);
        btnSend.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));

        // One watcher is shared by both fields, so an edit to either one rechecks both.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Both title and comment need some non-whitespace text. A title of only spaces
                // keeps send disabled.
                if (txtTitle.getText().toString().trim().length() == 0 || txtComment.getText().toString().trim().length() == 0){ // If text is invalid
                    btnSend.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));
                    btnSend.setEnabled(false);
                } else {
                    btnSend.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
                    btnSend.setEnabled(true);
                }
            }
        };

        textTeams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeamsSelect();
            }
        });

        txtTitle.addTextChangedListener(textWatcher);
        txtComment.addTextChangedListener(textWatcher);

        TextView fragmentName = (TextView)view.findViewById(R.id.fragmentName);
        fragmentName.setText(R.string.communaute);

        // The screen height in pixels feeds every panel animation. The open end value is size.y
        // minus 100dp and the closed value is 0.
        Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        final Point size = new Point();

        display.getSize(size);

        // Users without the admin_news permission never see the add button, so they cannot open
        // the create panel from it.
        if (!mainActivity.getCurrentUser().getPermissions().contains("admin_news")) { // If user is not administrator
            btnAddNews.setVisibility(View.GONE);
        }

        btnAddNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View addPanel = view.findViewById(R.id.createPanel);
                Resources r = getResources();
                // The team popup is hidden on every toggle so it never stays over the panel as it
                // opens or closes.
                popupTeamSelect.setVisibility(View.GONE);

                // 100dp in pixels. On a density of 3 this is 300px, so on a 1920px-high screen the
                // panel opens to 1620.
                int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
                Animation animation;
                if (!expanded) {
                    // SHOW
                    textTeams.setText(R.string.all_teams);

                    // Each opening resets the target label to all teams, which matches resetInputs
                    // reselecting every team.
                    animation = new SlideAnimation(addPanel, 0, size.y - px);
                    btnAddNews.setImageResource(R.drawable.icon_remove);
                } else {
                    // HIDE
                    animation = new SlideAnimation(addPanel, size.y - px, 0);
                    btnAddNews.setImageResource(R.drawable.icon_add);
                    // Closing the panel this way discards unsent input and edit mode, then reloads
                    // the list.
                    resetInputs();
                    refreshNews();
                }
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(300);
                addPanel.setAnimation(animation);

                addPanel.startAnimation(animation);
                // Flipped after the animation starts, so the next click does the opposite slide.
                expanded = !expanded;
            }
        }); //Action when the new button is clicked

        fillTeams();

        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows or hides the bar with the camera, gallery and delete buttons.
                if (btnBarPhoto.getVisibility() == View.GONE) { // Show or hide photo button
                    btnBarPhoto.setVisibility(View.VISIBLE);
                } else {
                    btnBarPhoto.setVisibility(View.GONE);
                }
            }
        });

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        btnDeletePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the preview and the pending bitmap, so sendData will not upload a
                // photo.
                previewNews.setImageBitmap(null);
                btnBarPhoto.setVisibility(View.GONE);
                currentImage = null;
            }
        });

        btnGetPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhoto();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendData();
            }
        });

        // The panel and the 100dp offset are looked up once here and captured by the cancel
        // listener.
        final View addPanel = view.findViewById(R.id.createPanel);
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

        addPanel.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel always slides the panel closed and sets expanded to false, whatever the
                // current state.
                Animation animation = new SlideAnimation(addPanel, size.y - px, 0);
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(300);
                addPanel.setAnimation(animation);

                addPanel.startAnimation(animation);
                btnAddNews.setImageResource(R.drawable.icon_add);
                resetInputs();
                expanded = false;
                refreshNews();
            }
        }); //Action when the cancel button is clicked

        setupNews();
        return view;
    }

    /**
     * Loads the club's teams for the user's sport with "basic" auth, adds the all-teams entry and
     * shows the list in the popup. teamsSelection stays null until this succeeds, and fillWithNews
     * and confirmSelectTeam do nothing useful before then.
     */
    private void fillTeams() {
        APIServices api = MyAPI.init(getContext(), Team.class, "basic", mainActivity.getCurrentUser().getSport_id());

        Call<MyResponse <List<Team>>> dataCall =  api.getClubTeams(mainActivity.getCurrentUser().getClub_id());

        dataCall.enqueue(new APICallback<MyResponse <List<Team>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse <List<Team>>  data) {
                // The reply can arrive after the fragment is detached, when getContext returns
                // null.
                if (getContext() == null) // the user has left the screen
                    return;
                Team team = new Team();
                team.setId(0);
                team.setName(getString(R.string.all_teams));
                // The all-teams entry must be at index 0, because confirmSelectTeam reads
                // teams.get(0) as that entry's selection.
                data.getData().add(0, team);
                RecyclerView listTeams =(RecyclerView) popupTeamSelect.findViewById(R.id.listTeams);

                // Any exception while building the list is only printed; no message is shown to
                // the user.
                try {
                    teamsSelection = data.getData();
                    TeamSelectorRecyclerAdapter adapter = new TeamSelectorRecyclerAdapter(getContext(), (ArrayList<Team>) teamsSelection, R.layout.item_spinner_check);
                    listTeams.setAdapter(adapter);
                    listTeams.setHasFixedSize(true);
                    listTeams.setNestedScrollingEnabled(false);
                    // Teams are shown in a grid of three columns.
                    listTeams.setLayoutManager(new GridLayoutManager(getContext(), 3));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                if (getContext() == null) // the user has left the screen
                    return;
                // Failure only shows a toast, so teamsSelection stays null.
                Toast.makeText(getContext(), R.string.err_team, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only a successful crop result is handled. The image is read from the crop's URI, scaled by
     * scaleBitmap, stored as the pending photo and shown in the preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            try {
                // An IOException from this read skips the assignment, so any earlier currentImage
                // stays in place.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), result.getUri());

                currentImage = scaleBitmap(bitmap);
                previewNews.setImageBitmap(currentImage);
                previewNews.setVisibility(View.VISIBLE);
            }catch (IOException e) {
                Toast.makeText(getContext(), "Impossible d'importer l'image", Toast.LENGTH_SHORT).show();
            }
        }
        // The photo button bar closes after every result, including a cancelled crop.
        btnBarPhoto.setVisibility(View.GONE);
    }

    /**
     * Reloading builds a new adapter from a fresh request, which replaces the old one.
     */
    private void refreshNews(){
        setupNews();
    }

    /**
     * Reads the club's news with "basic" auth. A successful reply with null data keeps the current
     * adapter and only hides the loader. The adapter is given this fragment as well as the items.
     */
    private void setupNews(){
        APIServices api = MyAPI.init(getContext(), News.class, "basic", mainActivity.getCurrentUser().getSport_id());
        Call<MyResponse<List<News>>> dataCall = api.getListNotifications(mainActivity.getCurrentUser().getClub_id());
        // The loader stays visible until the request succeeds or fails.
        loader.setVisibility(View.VISIBLE);
        dataCall.enqueue(new APICallback<MyResponse<List<News>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<News>> data) {
                if (data != null) {
                    List<News> objects = data.getData();
                    NewsRecyclerAdapter adapter = new NewsRecyclerAdapter(getContext(), R.layout.news_layout, objects, CommunityFragment.this);
                    newsRecyclerView.setAdapter(adapter);
                    newsRecyclerView.setHasFixedSize(true);
                    newsRecyclerView.setNestedScrollingEnabled(false);

                    newsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                }
                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                // The loader is hidden before the context check, so it never stays on screen after
                // a failure.
                loader.setVisibility(View.GONE);
                if (getContext() == null) // the user has left the screen
                    return;
                Toast.makeText(getContext(), R.string.err_recup_news, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the cropper with guidelines on, flipping off and the crop window starting at the image
     * edges (padding ratio 0). It is started against this fragment, so the result comes back to
     * onActivityResult above.
     */
    private void takePhoto() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAllowFlipping(false).setInitialCropWindowPaddingRatio(0).setActivityTitle(getString(R.string.edit_image)).start(getContext(), CommunityFragment.this);
    }

    /**
     * The only difference from takePhoto is setAllowRotation(false).
     */
    private void getPhoto() { // Same picker without rotation
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAllowFlipping(false).setInitialCropWindowPaddingRatio(0).setAllowRotation(false).setActivityTitle(getString(R.string.edit_image)).start(getContext(), CommunityFragment.this);
    }

    /**
     * Builds the form fields and sends a create or an update depending on updateNewsId. On success
     * it uploads the pending photo, if any, against the item's id. Both paths end the same way as
     * cancel: the panel closes, the inputs reset and the list reloads.
     */
    private void sendData(){
        // A LinkedHashMap keeps the fields in the order they are put.
        HashMap<String, String> data = new LinkedHashMap<>();
        data.put("club_id", String.valueOf(mainActivity.getCurrentUser().getClub_id()));
        // team_id is always "0"; the targeted teams travel in team_list.
        data.put("team_id", "0");
        // Example: "" is sent as "0", meaning all teams, while "3;7" is sent unchanged.
        data.put("team_list", selectedTeamIds.length() == 0 ? "0" : selectedTeamIds);
        data.put("title", txtTitle.getText().toString());
        data.put("comment", txtComment.getText().toString());

        // Only new items get a date, taken as the current local time converted to UTC and
        // formatted as yyyy-MM-dd HH:mm:ss. Edits send no date.
        if (updateNewsId == -1) {
            try {
                SimpleDateFormat fSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH);
                // On a ParseException the date field is left out and the request is still sent.
                Date dateUtc = Tools.convertDate(new Date(), TimeZone.getDefault().getID(), TimeZone.getTimeZone("UTC").getID());

                data.put("date", fSend.format(dateUtc));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        loader.setVisibility(View.VISIBLE);
        // Writes use "bearer" auth, while the two list reads above use "basic".
        APIServices api = MyAPI.init(getContext(), News.class, "bearer", mainActivity.getCurrentUser().getSport_id());
        Call<ResponseBody> dataCall;

        if (updateNewsId != -1) {
            dataCall = api.updateNotification(updateNewsId, data);
        } else {
            dataCall = api.addNotification(data);
        }

        dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
            @Override
            public void onSuccess(ResponseBody data) {
                if (getContext() == null) // the user has left the screen
                    return;
                // The reply is parsed only on create, to read the new item's id. Updates already
                // have it in updateNewsId.
                JSONObject json = null;
                if (updateNewsId == -1) {
                    try {
                        json = new JSONObject(data.string());
                    } catch (Exception e) {
                        // A parse failure only hides the loader; the code below still runs with
                        // json null.
                        loader.setVisibility(View.GONE);
                    }
                }

                // With a pending photo, the panel closes only after the upload succeeds. Without
                // one, it closes right away.
                if (currentImage != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The photo is compressed as JPEG at quality 100 and sent as the multipart
                    // part "splashscreen".
                    currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    // Upload the image attached to the news
                    MultipartBody.Part imagePart = MultipartBody.Part.createFormData("splashscreen", "splashscreen.jpg", RequestBody
                            .create(MediaType.parse("image/jpeg"), stream.toByteArray()));

                    APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());

                    Call<ResponseBody> dataCall = null;
                    try {
                        // The id comes from the "id" field of the create reply, or from
                        // updateNewsId when editing.
                        dataCall = api.addNotificationImage(updateNewsId == -1 ? Integer.parseInt(json.getString("id")) : updateNewsId, imagePart);
                    } catch (Exception e) {
                       // Without the new item's id the photo cannot be sent, as when its upload fails.
                       loader.setVisibility(View.GONE);
                       Toast.makeText(getContext(), R.string.err_photo, Toast.LENGTH_LONG).show();
                       return;
                    }

                    dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) { // Call the API to upload images
                        @Override
                        public void onSuccess(ResponseBody data) {
                            if (getContext() == null) // the user has left the screen
                                return;
                            // Everything from here to refreshNews repeats the cancel button's
                            // close sequence.
                            loader.setVisibility(View.GONE);
                            Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay(); // Size of display screen
                            final Point size = new Point();

                            display.getSize(size);

                            // getView is called here after the context check, so the panel belongs
                            // to the current view.
                            View addPanel = getView().findViewById(R.id.createPanel);
                            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

                            Animation animation = new SlideAnimation(addPanel, size.y - px, 0);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setDuration(300);
                            addPanel.setAnimation(animation);

                            addPanel.startAnimation(animation);
                            btnAddNews.setImageResource(R.drawable.icon_add);
                            resetInputs();
                            expanded = false;
                            refreshNews();
                        }

                        @Override
                        public void onFail(boolean fromServer) {
                            if (getContext() == null) // the user has left the screen
                                return;
                            Toast.makeText(getContext(), R.string.err_photo, Toast.LENGTH_LONG).show();
                            loader.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Without a photo the loader hides at once and the panel closes just as it
                    // does after an upload.
                    loader.setVisibility(View.GONE);

                    Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
                    final Point size = new Point();

                    display.getSize(size);

                    View addPanel = getView().findViewById(R.id.createPanel);
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

                    Animation animation = new SlideAnimation(addPanel, size.y - px, 0);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(300);
                    addPanel.setAnimation(animation);

                    addPanel.startAnimation(animation);
                    btnAddNews.setImageResource(R.drawable.icon_add);
                    resetInputs();
                    expanded = false;
                    refreshNews();
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                if (getContext() == null) // the user has left the screen
                    return;
                // Create or update failed, so no photo upload is attempted and the panel stays
                // open with its input.
                Toast.makeText(getContext(), R.string.err_add_news, Toast.LENGTH_LONG).show();
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the panel in edit mode with the given news item. Does nothing until fillTeams has loaded
     * teamsSelection and set the list adapter, which the team loop works on.
     */
    public void fillWithNews(News news){
        if (teamsSelection == null) // the teams are still loading, or failed to load
            return;
        // The panel always slides from 0 to the open value, and expanded is set to true so the add
        // button's next click closes it.
        View addPanel = getView().findViewById(R.id.createPanel);

        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        final Point size = new Point();

        display.getSize(size);

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

        Animation animation = new SlideAnimation(addPanel, 0, size.y - px);

        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(300);
        addPanel.setAnimation(animation);

        addPanel.startAnimation(animation);
        btnAddNews.setImageResource(R.drawable.icon_remove);
        expanded = true;

        // The fields are found again through getView. Setting their text fires the shared watcher,
        // which enables send when both are non-empty.
        TextView txtInput = (TextView) getView().findViewById(R.id.notifTitle);
        txtInput.setText(news.getTitle());

        TextView txtComment = (TextView) getView().findViewById(R.id.txtNotif);
        txtComment.setText(news.getComment());

        RecyclerView liste = (RecyclerView)popupTeamSelect.findViewById(R.id.listTeams);
        TeamSelectorRecyclerAdapter adapter = (TeamSelectorRecyclerAdapter)liste.getAdapter();

        // Both "" and "0" mean all teams, so every entry, including the id 0 entry, is marked
        // selected.
        if (news.getTeam_list().length() == 0 || news.getTeam_list().equals("0")){ // All teams
            for (Team t : teamsSelection) {
                t.setSelected(true);
            }
            textTeams.setText(getString(R.string.all_teams));
        } else {
            // Example: "3;7" first clears every flag, then selects the teams with ids 3 and 7.
            String teams[] = news.getTeam_list().split(";");

            for (Team t : teamsSelection) {
                t.setSelected(false);
            }

            for (String tid : teams){
                // A Team holding only the id is the lookup key passed to getPosition.
                Team t = new Team();
                t.setId(Integer.parseInt(tid));

                adapter.getItem(adapter.getPosition(t)).setSelected(true);
            }

            // The label comes from the item's team names with ";" replaced, e.g. "U13;U15" becomes
            // "U13, U15". When the names are null, the label is left as it was.
            if (news.getTeamName() != null){
                String teamName = news.getTeamName();
                teamName = teamName.replace(";", ", ");

                textTeams.setText(teamName);
            }
        }
        adapter.notifyDataSetChanged();
        // The stored list is copied so that saving without reopening the popup keeps the same
        // targets; "" and "0" are both sent as "0".
        selectedTeamIds = news.getTeam_list();

        ImageView previewImage = (ImageView) getView().findViewById(R.id.previewImg);
        // A name of "not_found", in any case, shows the placeholder. Any other value is loaded as
        // a URL into the preview. The loaded picture is not put into currentImage, so sendData
        // uploads a photo only if a new one is cropped.
        if (news.hasImage()){
            if (news.getPathImage().equalsIgnoreCase("not_found")){ // Set default image
                previewImage.setImageResource(R.drawable.not_found);
            } else {
                // The memory policies skip reading and writing the memory cache, and the network
                // policies skip reading and writing the disk cache.
                Picasso.with(getContext()).load(news.getPathImage()).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).error(R.drawable.not_found).into(previewImage, new Callback() { // Load the image bypassing caches
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                    previewImage.setVisibility(View.GONE); // the view itself: the user may have left
                    }
                });
            }
        }
        // Set last; from now on sendData updates this item instead of creating one.
        updateNewsId = news.getIDNews();
    }

    /**
     * Returns the panel to create mode with empty fields, no photo and all teams selected.
     * Clearing the texts also fires the watcher, and the send button is disabled directly below as
     * well.
     */
    private void resetInputs(){
        txtTitle.setText("");
        txtComment.setText("");
        previewNews.setImageBitmap(null);
        updateNewsId = -1;
        selectedTeamIds = "";
        currentImage = null;

        // Reselecting every entry matches the all-teams label shown the next time the panel opens.
        if (teamsSelection != null && !teamsSelection.isEmpty()) { // Select all teams again
            for (Team team : teamsSelection){
                team.setSelected(true);
            }
        }

        RecyclerView listTeams =(RecyclerView)popupTeamSelect.findViewById(R.id.listTeams);
        // No adapter yet while the teams load, or when their loading failed.
        if (listTeams.getAdapter() != null)
            listTeams.getAdapter().notifyDataSetChanged();

        // Send is disabled and recoloured through the panel's own lookup.
        getView().findViewById(R.id.createPanel).findViewById(R.id.btnSend).setEnabled(false);
        getView().findViewById(R.id.createPanel).findViewById(R.id.btnSend).setBackgroundResource(R.color.disabledRed);
    }

    /**
     * Before toggling, it hides the soft keyboard of whichever view has focus.
     */
    private void showTeamsSelect(){ // Toggle the teams select popup
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (popupTeamSelect.getVisibility() == View.GONE) {
            popupTeamSelect.setVisibility(View.VISIBLE);
        } else {
            popupTeamSelect.setVisibility(View.GONE);
        }
    }

    private void confirmSelectTeam(){ // Team selection done
        List<Team> teams = teamsSelection;

        // This call closes the popup. On an empty selection it is called again below to reopen it.
        showTeamsSelect();

        if (teams == null) // the teams are still loading, or failed to load: nothing to confirm
            return;

        // Team names for the label, joined with ", ".
        StringBuilder strTeams = new StringBuilder();
        // Cleared before rebuilding, so with all teams selected it stays "" and is later sent as
        // "0".
        selectedTeamIds = "";

        Team allTeamsEntry = new Team();
        allTeamsEntry.setId(0);

        // A Team with id 0 is the probe for the all-teams entry. When that entry exists and index
        // 0 is selected, all other flags are ignored.
        if (teams.contains(allTeamsEntry) && teams.get(0).isSelected()){ // If the all-teams entry exists and is selected
            textTeams.setText(getString(R.string.all_teams));
        } else {
            // Example: teams U13 (id 3) and U15 (id 7) selected give "U13, U15, " and "3;7;". The
            // trailing separators are cut below to "U13, U15" and "3;7".
            for (Team t : teams) {
                if (t.isSelected()) { // If team selected
                    strTeams.append(t.toString()).append(", ");
                    selectedTeamIds += String.valueOf(t.getId()) + ";";
                }
            }

            // With nothing selected, a toast asks for at least one team and the popup reopens.
            // selectedTeamIds stays "", so a send would still go to all teams.
            if (strTeams.length() == 0){
                Toast.makeText(getContext(), "Veuillez sélectionner au moins une équipe", Toast.LENGTH_SHORT).show();
                showTeamsSelect();
            } else {
                strTeams = new StringBuilder(strTeams.substring(0, strTeams.length() - 2));
                selectedTeamIds = selectedTeamIds.substring(0, selectedTeamIds.length() - 1);
                textTeams.setText(strTeams.toString());
            }
        }
    }

    /**
     * Builds a share link from the URLPathShare property in config.properties, with the type, the
     * user's sport and club and the news id as query parameters. That text is passed to
     * Tools.shareImage with a null first argument.
     */
    public void shareNews(News toShare) {
        AssetsPropertyReader reader = new AssetsPropertyReader(getContext());
        Properties prop = reader.getProperties("config.properties"); // Get share URL

        String urlShare = prop.getProperty("URLPathShare");
        String message = urlShare + "/?type=news" + "&sport=" + mainActivity.getCurrentUser().getSport_id() + "&club="+ mainActivity.getCurrentUser().getClub_id() + "&id=" + toShare.getIDNews();

        Tools.shareImage(null, getContext(), message, "Partager cette actualité");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 and its first grant result are checked. A refusal shows nothing,
        // while a grant shows a dialog whose button closes it without any other action.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Action enregistrée")
                        .setMessage("Vous pouvez maintenant utiliser la fonctionnalitée de partage !")
                        .setNeutralButton("Continuer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof MainActivity){
            this.mainActivity = ((MainActivity)context);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
