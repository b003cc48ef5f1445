/*
 * Manages a club's sponsors screen: it loads the club's sponsor list into a two-column grid and
 * drives a slide-in panel where a sponsor name, an optional link and a cropped picture are
 * entered. The panel's buttons build a parameter map and pass it to saveSponsor or
 * activateSponsor. Those chain asynchronous API calls: create the sponsor, upload the scaled JPEG
 * under the returned id and, for activation, start a campaign, then reload a fresh
 * SponsorsFragment. Listeners share state through fields: menuExpanded tracks the panel, validURL
 * is set by the link watcher, and currentImage holds the picture set in onActivityResult.
 * mainActivity, set in onAttach, supplies the user's club and sport ids to every request.
 */
package net.renberia.livesportsmanager.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renberia.livesportsmanager.R;
import net.renberia.livesportsmanager.activities.MainActivity;
import net.renberia.livesportsmanager.adapters.SponsorRecyclerAdapter;
import net.renberia.livesportsmanager.models.Sponsor;
import net.renberia.livesportsmanager.rest.APICallback;
import net.renberia.livesportsmanager.rest.APIServices;
import net.renberia.livesportsmanager.rest.MyAPI;
import net.renberia.livesportsmanager.rest.MyResponse;
import net.renberia.livesportsmanager.utils.SlideAnimation;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class SponsorsFragment extends Fragment {

    /**
     * Host activity, captured in onAttach only when it is a MainActivity and cleared in onDetach;
     * every API call reads the current user's club and sport ids through it, so it must be set
     * whenever those run.
     */
    private MainActivity mainActivity;
    private ImageView btnAddSponsor;
    private RecyclerView zoneSponsor;
    /**
     * True while the create panel is slid open; it is flipped on each add-button click and forced
     * false when cancel closes the panel, so the next click knows which direction to slide.
     */
    private boolean menuExpanded;
    private LinearLayout loading, loader;
    private ImageView previewSponsor;
    private EditText sponsorName, sponsorUrl;
    /**
     * Scaled picture returned by the crop screen; non-null means a preview is shown, and
     * saveSponsor and activateSponsor compress it to JPEG for the upload.
     */
    private Bitmap currentImage;
    private LinearLayout btnBarPhoto, btnBarAction;
    /**
     * Written only by the link watcher: true when the link text is empty or fully matches the
     * pattern. It stays false until the link is first edited, and the save handlers read it only
     * when the link is non-empty.
     */
    private boolean validURL;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sponsors, container, false);

        btnAddSponsor = (ImageView) view.findViewById(R.id.btnAddSponsor);
        ImageButton btnPhoto = (ImageButton) view.findViewById(R.id.btnGetPhoto);
        ImageButton btnTakePhoto = (ImageButton) view.findViewById(R.id.btnTakePhoto);
        zoneSponsor = (RecyclerView) view.findViewById(R.id.zoneSponsors);
        loading = (LinearLayout) view.findViewById(R.id.loading);
        loader = (LinearLayout) view.findViewById(R.id.loader);
        previewSponsor = (ImageView) view.findViewById(R.id.previewSponsor);
        sponsorName = (EditText) view.findViewById(R.id.sponsorName);
        sponsorUrl = (EditText) view.findViewById(R.id.sponsorUrl);

        btnBarPhoto = (LinearLayout) view.findViewById(R.id.btnBarPhoto);
        btnBarAction = (LinearLayout) view.findViewById(R.id.btnBarAction);

        // btns for panel
        final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        final Button btnSave = (Button) view.findViewById(R.id.btnSave);
        final Button btnActivate = (Button) view.findViewById(R.id.btnActivate);

        // Save and activate start disabled and tinted with the disabled colour; only the name
        // watcher below turns them on, so nothing is sent without a name.
        btnSave.setEnabled(false);
        btnActivate.setEnabled(false);
        btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));
        btnActivate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));

        menuExpanded = false;

        sponsorName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Trimming means a name of only spaces, e.g. "   ", keeps both buttons disabled;
                // any visible character enables them, and deleting it disables them again.
                if (sponsorName.getText().toString().trim().length() > 0) {
                    btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    btnActivate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    btnSave.setEnabled(true);
                    btnActivate.setEnabled(true);
                } else {
                    btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));
                    btnActivate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));
                    btnSave.setEnabled(false);
                    btnActivate.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final Pattern pattern = Pattern.compile("(https?:\\/\\/)?(www\\.)?[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,4}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");

        sponsorUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after each edit. Empty text counts as valid and gets a white background;
                // non-empty text that doesn't match is tinted with the disabled colour as a
                // warning, but the buttons stay as they are.
                Matcher matcher = pattern.matcher(sponsorUrl.getText().toString());

                if (!matcher.matches() && sponsorUrl.getText().length() != 0) {
                    sponsorUrl.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.disabledRed));
                } else {
                    sponsorUrl.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                }

                validURL = matcher.matches() || sponsorUrl.getText().length() == 0;
            }
        });

        // Animation res
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        // 100 dp converted to pixels for this screen's density, e.g. 200 px at density 2; the open
        // position is the screen height minus this, so a 1920 px tall screen gives 1720.
        final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        final Point size = new Point();

        // Fills size with the display's dimensions; only size.y is used, for the slide distance.
        display.getSize(size);

        // Adds animation
        btnAddSponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation animation;
                // Looked up from the inflated root on every click, so the same panel view is
                // animated in both directions.
                final View addPanel = view.findViewById(R.id.createPanel);

                // Opening slides the panel from 0 to size.y - px and shows the remove icon;
                // closing runs the reverse and clears the form, so a reopened panel starts empty.
                if (!menuExpanded) {
                    // open
                    animation = new SlideAnimation(addPanel, 0, size.y - px);
                    btnAddSponsor.setImageResource(R.drawable.icon_remove);
                } else { // case for closing
                    animation = new SlideAnimation(addPanel, size.y - px, 0);
                    btnAddSponsor.setImageResource(R.drawable.icon_add);
                    reset(); // reset fields
                }

                // Both directions use a 300 ms linear animation, and the flag is flipped only
                // after the animation is started.
                animation.setInterpolator(new LinearInterpolator());
                animation.setDuration(300);
                addPanel.setAnimation(animation);
                addPanel.startAnimation(animation);

                menuExpanded = !menuExpanded;

                // Installed on every add click, replacing any listener already on that view.
                // Cancel works in two steps: with a picture present it only drops the picture and
                // brings back the photo bar; with none it slides the panel shut and resets the
                // form, as a second add click would.
                addPanel.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (currentImage != null) { // found preview
                            previewSponsor.setImageBitmap(null);
                            currentImage = null;
                            btnBarPhoto.setVisibility(View.VISIBLE);
                            btnBarAction.setVisibility(View.GONE);
                        } else {
                            Animation animation = new SlideAnimation(addPanel, size.y - px, 0);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setDuration(300);
                            addPanel.setAnimation(animation);
                            addPanel.startAnimation(animation);
                            btnAddSponsor.setImageResource(R.drawable.icon_add);
                            // Kept in step with the add button, so its next click opens the panel
                            // instead of closing it again.
                            menuExpanded = false;
                            reset(); // reset fields
                        }
                    }
                });
            }
        });

        // Both photo buttons open the same crop screen; the chosen picture comes back through
        // onActivityResult.
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhoto();
            }
        });

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the form without closing the panel.
                reset();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // LinkedHashMap keeps keys in insertion order: club_id, name, diffusion_type and,
                // when present, url. The club id becomes text by concatenation with an empty
                // string.
                final HashMap<String, String> params = new LinkedHashMap<>();
                params.put("club_id", mainActivity.getCurrentUser().getClub_id() + "");
                params.put("name", sponsorName.getText().toString().trim());
                params.put("diffusion_type", "splashscreen");

                // The overlay is shown before any branch; each path either starts a request whose
                // callbacks hide it or, on dialog cancel, hides it directly.
                loading.setVisibility(View.VISIBLE);

                // check url
                if (sponsorUrl.getText().length() > 0) {

                    if (validURL) {
                        String finalUrl = sponsorUrl.getText().toString();

                        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                            finalUrl = "http://" + finalUrl;
                        }

                        params.put("url", finalUrl);
                        saveSponsor(params);

                    } else {

                        // An invalid link asks for confirmation. Continue saves with the params as
                        // built, which never received a url key, so the sponsor is created without
                        // a link; Cancel only hides the overlay and leaves the form as typed.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                        alert.setTitle(R.string.warning);
                        alert.setMessage(R.string.err_invalid_link);

                        alert.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                saveSponsor(params);
                            }
                        });

                        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                loading.setVisibility(View.GONE);
                            }
                        });
                        alert.create().show();
                    }
                } else {
                    // An empty link means the sponsor is created with no url key.
                    saveSponsor(params);
                }



            }
        });

        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same parameters and link handling as the save button, except that every path
                // ends in activateSponsor, which also starts a campaign.
                final HashMap<String, String> params = new LinkedHashMap<>();
                params.put("club_id", mainActivity.getCurrentUser().getClub_id() + "");
                params.put("name", sponsorName.getText().toString().trim());
                params.put("diffusion_type", "splashscreen");

                loading.setVisibility(View.VISIBLE);

                // check url
                if (sponsorUrl.getText().length() > 0) {

                    if (validURL) {
                        String finalUrl = sponsorUrl.getText().toString();

                        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                            finalUrl = "http://" + finalUrl;
                        }

                        params.put("url", finalUrl);


                        activateSponsor(params);

                    } else {

                        // Same confirmation as for saving: continuing activates without a link,
                        // and cancelling just hides the overlay.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                        alert.setTitle(R.string.warning);
                        alert.setMessage(R.string.err_invalid_link);

                        alert.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                activateSponsor(params);
                            }
                        });

                        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                loading.setVisibility(View.GONE);
                            }
                        });
                        alert.create().show();
                    }
                } else {
                    activateSponsor(params);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get existing sponsors list on launch
        final APIServices api = MyAPI.init(getContext(), Sponsor.class, "bearer", mainActivity.getCurrentUser().getSport_id());

        // Runs after the view exists, using mainActivity set earlier in onAttach; the response is
        // read as a list of Sponsor for the user's club, and the loader stays visible until either
        // callback hides it.
        final Call<MyResponse<List<Sponsor>>> dataCall = api.getSponsors(mainActivity.getCurrentUser().getClub_id());

        loader.setVisibility(View.VISIBLE);

        dataCall.enqueue(new APICallback<MyResponse<List<Sponsor>>>(getContext(), null) {
            @Override
            public void onSuccess(MyResponse<List<Sponsor>> data) {

                // makes at least 1 sponsor active by default
                boolean noneActive = true;

                // A sponsor counts as active only when its first campaign has is_active equal to
                // 1; sponsors with a null or empty campaign list are skipped.
                for (Sponsor sponsor : data.getData()) {
                    if (sponsor.getCampaigns() != null && sponsor.getCampaigns().size() != 0) {
                        if (sponsor.getCampaigns().get(0).getIs_active() == 1)
                            noneActive = false;
                    }
                }

                // When none is active, the first sponsor is marked with setIsActive(1) before the
                // list goes to the adapter, and an empty list is left alone. E.g. with three
                // sponsors and no active first campaign, sponsor 0 is marked.
                if (noneActive && !data.getData().isEmpty()) {
                    data.getData().get(0).setIsActive(1);
                }

                try {
                    // Any exception while building the adapter is printed and the grid stays
                    // unfilled, but the loader is still hidden afterwards.
                    final SponsorRecyclerAdapter rAdapter = new SponsorRecyclerAdapter(data.getData(), R.layout.sponsor_layout, getContext(), (MainActivity) getActivity());
                    zoneSponsor.setLayoutManager(new GridLayoutManager(getContext(), 2));
                    zoneSponsor.setAdapter(rAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loader.setVisibility(View.GONE);
            }

            @Override
            public void onFail(boolean fromServer) {
                // Hides the loader before the base callback handles the failure.
                loader.setVisibility(View.GONE);

                super.onFail(fromServer);
            }
        });
    }

    /**
     * Resizes the bitmap so its longer side is 500 px and keeps the aspect ratio. E.g. 1000x600
     * gives ratio 2.0 and 500x300; 400x800 gives ratio 1.6 and 250x500; a square becomes 500x500.
     * Smaller pictures are enlarged the same way, so 250x100 becomes 500x200.
     */
    private static Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        int maxSize = 500;

        //resize
        if (width > height) {
            // landscape
            float ratio = width / (float) maxSize;
            width = maxSize;
            // The cast drops the fraction, e.g. 333 / 2.0 = 166.5 becomes 166.
            height = (int) (height / ratio);
        } else if (height > width) {
            // portrait
            float ratio = height / (float) maxSize;
            height = maxSize;
            width = (int) (width / ratio);
        } else {
            // square
            height = maxSize;
            width = maxSize;
        }

        // The true flag turns on filtering while scaling.
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the crop library's request code together with RESULT_OK is handled; a cancelled
        // crop leaves the current picture and bars unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {

                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                try {
                    // Loads the cropped file from its URI; only the scaled copy is kept, and it
                    // later becomes the uploaded JPEG.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), result.getUri());

                    // A non-null picture is what the panel's cancel listener checks to choose
                    // between dropping the picture and closing the panel.
                    currentImage = scaleBitmap(bitmap);

                    previewSponsor.setImageBitmap(currentImage);
                    btnBarPhoto.setVisibility(View.GONE);
                    btnBarAction.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // A read failure shows a short toast and keeps the previous state.
                    Toast.makeText(getContext(), "Impossible d'importer l'image", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens the crop screen with guidelines on, flipping and rotation off, and no initial padding
     * around the crop window. Starting it with this fragment sends the result to this fragment's
     * onActivityResult.
     */
    private void takePhoto() {

        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAllowFlipping(false)
                .setInitialCropWindowPaddingRatio(0)
                .setAllowRotation(false)
                .setActivityTitle(getString(R.string.edit_image))
                .start(getContext(), SponsorsFragment.this);
    }

    /**
     * Configured the same way as takePhoto; both start the same crop activity.
     */
    private void getPhoto() {

        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAllowFlipping(false)
                .setInitialCropWindowPaddingRatio(0)
                .setAllowRotation(false)
                .setActivityTitle(getString(R.string.edit_image))
                .start(getContext(), SponsorsFragment.this);
    }

    /**
     * Returns the panel to its empty state. Clearing the name fires its watcher, which disables
     * save and activate; clearing the link fires the link watcher, which sets validURL true and
     * restores the white background.
     */
    private void reset() {
        // reset fields
        sponsorName.setText("");
        previewSponsor.setImageBitmap(null);
        currentImage = null;
        sponsorUrl.setText("");
        btnBarAction.setVisibility(View.GONE);
        btnBarPhoto.setVisibility(View.VISIBLE);
    }

    private void saveSponsor(final HashMap<String, String> params) {

        APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());

        // The create call returns a raw body, which is parsed as JSON below to get the new
        // sponsor's id.
        final Call<ResponseBody> dataCall = api.createSponsor(mainActivity.getCurrentUser().getClub_id(), params);

        // Keeps the overlay up across the whole chain of requests; the failure paths hide it.
        loading.setVisibility(View.VISIBLE);


        // Requests run in sequence: create the sponsor from params, upload the image under the id
        // it returns, then reload the screen.
        dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
            @Override
            public void onSuccess(ResponseBody data) {

                // Once the fragment is detached, the chain stops here.
                if (getContext() == null)
                    return;

                // create image and then make changes from db
                JSONObject json = null;

                try {
                    json = new JSONObject(data.string());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // An unreadable answer goes through this callback's failure path.
                    onFail(false);
                    return;
                }

                // Compresses the current picture into memory at JPEG quality 100. The bytes become
                // a multipart part named splashscreen, with file name splashscreen.jpg and type
                // image/jpeg.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                        "splashscreen",
                        "splashscreen.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray())
                );

                // create image
                APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());

                try {
                    // The new sponsor's id is read as text from the id field of the create
                    // response and parsed; a missing field throws JSONException, handled below.
                    final Call<ResponseBody> dataCall = api.addSponsorImage(Integer.parseInt(json.getString("id")), imagePart);
                    dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                        @Override
                        public void onSuccess(ResponseBody data) {

                            // refresh page, unless the fragment is detached
                            if (getContext() != null)
                                ((MainActivity) getActivity()).loadFragment(new SponsorsFragment(), "sponsorsFragment");
                            // Reloading replaces this screen with a new SponsorsFragment, which
                            // fetches the list again and so shows the new sponsor.
                            loading.setVisibility(View.GONE);
                        }

                        // An upload failure only hides the overlay and does not pass the failure
                        // to the base callback; the sponsor was already created by then.
                        @Override
                        public void onFail(boolean fromServer) {
                            loading.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    // This onFail is the create callback's own, so the overlay is hidden and the
                    // base callback handles the failure.
                    onFail(false);
                }
            }

            @Override
            public void onFail(boolean fromServer) {
                // Hides the overlay, then lets the base callback handle the failure.
                loading.setVisibility(View.GONE);

                super.onFail(fromServer);
            }
        });
    }

    /**
     * Works like saveSponsor with a third step: after the image upload succeeds, it starts a
     * campaign for the same sponsor id, and only then reloads the screen.
     */
    private void activateSponsor(final HashMap<String, String> params) {

        APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());

        final Call<ResponseBody> dataCall = api.createSponsor(mainActivity.getCurrentUser().getClub_id(), params);

        loading.setVisibility(View.VISIBLE);


        dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
            @Override
            public void onSuccess(ResponseBody data) {

                // Once the fragment is detached, the chain stops here.
                if (getContext() == null)
                    return;

                // create image and then make changes from db
                JSONObject json = null;

                // save sponsor id to call API to create campaign later
                try {
                    json = new JSONObject(data.string());
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // An unreadable answer goes through this callback's failure path.
                    onFail(false);
                    return;
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                currentImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                        "splashscreen",
                        "splashscreen.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), stream.toByteArray())
                );

                // create image
                APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());
                // Declared outside the try so the upload is enqueued only after the id has been
                // parsed.
                Call<ResponseBody> dataCall = null;
                try {
                    dataCall = api.addSponsorImage(Integer.parseInt(json.getString("id")), imagePart);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or non-numeric id goes through this callback's failure path.
                    onFail(false);
                    return;
                }

                // The create response is held in a final local so the upload callback can read the
                // id again for the campaign call.
                final JSONObject finalJson = json;
                dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                    @Override
                    public void onSuccess(ResponseBody data) {

                        // Stops the chain if the fragment was detached during the upload, before
                        // mainActivity would be read.
                        if (getContext() == null)
                            return;

                        // create campaign based on media just created
                        APIServices api = MyAPI.init(getContext(), Integer.class, "bearer", mainActivity.getCurrentUser().getSport_id());

                        try {
                            // The campaign uses the sponsor id from the create response, not
                            // anything from the upload's reply.
                            final Call<ResponseBody> dataCall = api.startCampaign(Integer.parseInt(finalJson.getString("id")));
                            dataCall.enqueue(new APICallback<ResponseBody>(getContext(), null) {
                                @Override
                                public void onSuccess(ResponseBody data) {

                                    // refresh page, unless the fragment is detached
                                    if (getContext() != null)
                                        ((MainActivity) getActivity()).loadFragment(new SponsorsFragment(), "sponsorsFragment");
                                    loading.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFail(boolean fromServer) {

                                    // A campaign failure only hides the overlay; the sponsor and
                                    // its image were already accepted by then.
                                    loading.setVisibility(View.GONE);
                                }
                            });
                        } catch (JSONException e) {
                            // This onFail belongs to the upload callback, so it hides the overlay
                            // and passes the failure to the base callback.
                            onFail(false);
                        }
                    }

                    @Override
                    public void onFail(boolean fromServer) {
                        loading.setVisibility(View.GONE);

                        super.onFail(fromServer);
                    }
                });
            }

            @Override
            public void onFail(boolean fromServer) {
                // Unlike saveSponsor, a failed create here only hides the overlay and does not
                // call the base callback; the unreadable-response path above ends here too.
                loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a MainActivity host is kept; under any other host mainActivity stays null.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no activity; the API callbacks check getContext()
        // before reading it again.
        mainActivity = null;
    }
}
