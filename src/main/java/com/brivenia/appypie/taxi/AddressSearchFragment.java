/*
 * Lets a rider choose taxi pickup and drop-off points by typing into two address fields, by
 * tapping an autocomplete suggestion, or by panning an embedded map whose centre is
 * reverse-geocoded on a timer. Typing into the active field starts a PlacesTask against the Places
 * autocomplete service. Its JSON goes through a ParserTask into address_list and
 * reference_id_list, which AddressAdapterNew shows. Tapping a suggestion fetches place details
 * through DownloadTask and a second ParserTask, which saves the place to the pickup or drop-off
 * history and fills in coordinates. pickupFlag marks the active field and steers every path that
 * writes coordinates or builds URLs. Once all four coordinates are non-zero, startHomeFragment
 * replaces this fragment with the car list.
 */
package com.brivenia.appypie.taxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.brivenia.appypie.R;
import com.brivenia.appypie.taxi.utilities.DBLocations;
import com.brivenia.appypie.taxi.utilities.DatabaseDropHandler;
import com.brivenia.appypie.taxi.utilities.DatabasePickupHandler;
import com.brivenia.appypie.taxi.utilities.PlaceDetailsJSONParser;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.Utility;
import com.brivenia.appypie.taxi.utilities.VariableConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back, recentre, set-on-map and next views, and as the
 * callback that receives the embedded map.
 */
public class AddressSearchFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    RecyclerView recyclerView;
    String googleSearchUrl = "https://maps.googleapis.com/maps/api/place/autocomplete/";
    /**
     * Holds the latest autocomplete task; each keystroke cancels it and replaces it with a fresh
     * one, since an AsyncTask can run only once.
     */
    PlacesTask placesTask;
    ParserTask placesParserTask;
    ParserTask placeDetailsParserTask;
    DownloadTask placeDetailsDownloadTask;
    /**
     * Suggestion descriptions from the latest autocomplete response. The list is index-aligned
     * with reference_id_list, because ParserTask clears both and refills them together, one entry
     * each per result.
     */
    private ArrayList<String> address_list = new ArrayList<String>();
    EditText etPickup, etDropoff;
    /**
     * 0.0 means "not chosen" for every coordinate here. The orgpick copies keep the pickup passed
     * in the arguments, so the recentre button still returns there after pickLat and pickLong
     * change.
     */
    double pickLat = 0.0, pickLong = 0.0, orgpickLat = 0.0, orgpickLong = 0.0;
    double dropLat = 0.0, dropLong = 0.0;
    CardView cr_address_search;
    TextView tvSetLocOnMap, tv_next;
    private DatabasePickupHandler dbPickup;
    private DatabaseDropHandler dbDrop;
    /**
     * Holds whichever history list was loaded last; clicked_index indexes into it after
     * findSavedPlace succeeds.
     */
    private List<DBLocations> dbLocations;
    GoogleMap googleMap;
    ImageView imgPickClear, imgDropClear,img_drop,img_pick,imgSelect,img_fab_center;
    /**
     * Filled in onCreate with at most the first seven formatted pickup addresses from the pickup
     * history.
     */
    private List<String> resultDataList;
    String pickupAddress, dropoffAddress;
    /**
     * True while the pickup field is the target. The touch and focus listeners set it, and it
     * picks the coordinates, history table, search radius and details parameters used everywhere
     * else.
     */
    private boolean pickupFlag;
    Geocoder geocoder;
    /**
     * Built from the tapped suggestion: the text before the first comma, and the remaining
     * segments joined without commas.
     */
    String addressTitle = "", addressRest = "";
    /**
     * Drives the periodic map-centre lookup; it is replaced, never reused, on each set-on-map tap.
     */
    private Timer myTimer;
    private TimerTask myTimerTask;
    /**
     * PlacesTask sets this dialog's message before each search and dismisses it when the response
     * arrives.
     */
    public ProgressDialog dialog;
    ImageView imgBack;
    LinearLayout linearRecycle, layout_top;
    /**
     * Static, so the value is shared by every instance of this fragment and outlives it. It is
     * written on a tap (and by findSavedPlace) and read later by the details parser, after the
     * network round trip.
     */
    private static int clicked_index = 0;

    /**
     * True from onCreateView on. It turns false on set-on-map, after which the watcher starts no
     * more searches, even if a touch attaches it again, until the view is rebuilt.
     */
    boolean txtPickerFlag=false;

    /**
     * Place references for the suggestions. An entry is null when a result map has no "reference"
     * key, which sends a tap to the saved-location fallback.
     */
    private ArrayList<String> reference_id_list = new ArrayList<String>();
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            MapView mapView = (MapView) view.findViewById(R.id.map_select_loc);
            // The MapView gets this fragment's saved state and is resumed at once; getMapAsync
            // later hands the map to onMapReady, which sets googleMap.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();// needed to get the map to display immediately
            mapView.getMapAsync(this);

        } catch (Exception ex) {
            Log.e("HomeFragment", "onViewCreated : " + ex.toString());

        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // Hides the host activity's top bar while this screen is up; back and onResume keep it
            // in step. The cast requires the host to be a ResideMenuActivity, and any failure is
            // only printed.
            layout_top = (LinearLayout) ((ResideMenuActivity) getActivity()).findViewById(R.id.layout_top);
            layout_top.setVisibility(View.GONE);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // The fragment must be created with arguments. A missing coordinate key reads as 0.0,
        // which the rest of the class treats as unset.
        Bundle bundle = getArguments();
        pickLat = bundle.getDouble("PickUpLatitude");
        orgpickLat = bundle.getDouble("PickUpLatitude");
        pickLong = bundle.getDouble("PickUpLongitude");
        orgpickLong = bundle.getDouble("PickUpLongitude");
        pickupAddress = bundle.getString("PickUpAddress");
        dbPickup = new DatabasePickupHandler(getActivity());
        resultDataList = new ArrayList<>();
        dbLocations = dbPickup.getAllPickupLocations();
        // Takes history rows 0 to 6 at most; with ten saved pickups, only the first seven
        // addresses are kept.
        for (int i = 0; i < dbLocations.size(); i++) {
            if (i >= 7) {
                break;
            }
            resultDataList.add(dbLocations.get(i).getFormattedAddress());
        }
        dbDrop = new DatabaseDropHandler(getActivity());
        // dbLocations is reassigned to the drop-off history; the fallback lookups in the item click
        // and in the details parser load the active field's history again (findSavedPlace).
        dbLocations = dbDrop.getAllDropLocations();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the top bar again each time this fragment returns to the front, since the back
        // button makes it visible.
        layout_top.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the watcher from both fields and cancels any search in flight, so nothing
        // updates the list while paused. The timer is cancelled as well, so no map-centre lookups
        // run in the background.
        etDropoff.removeTextChangedListener(pickTextWatcher);
        etPickup.removeTextChangedListener(pickTextWatcher);
        // placesTask is never null here, because onCreateView creates an idle one before any pause
        // can happen.
        placesTask.cancel(true);
        try {
            if (myTimer != null) {
                myTimer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // Enables typed searches each time the view is built.
      txtPickerFlag=true;
        dialog = new ProgressDialog(getActivity());
        View view = inflater.inflate(R.layout.address_search_fragment, null);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgPickClear = (ImageView) view.findViewById(R.id.img_clear_PickUP);
        imgDropClear = (ImageView) view.findViewById(R.id.img_clear_Drop);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        linearRecycle = (LinearLayout) view.findViewById(R.id.linearRecycle);
        etPickup = (EditText) view.findViewById(R.id.etPickupAddress);
        etDropoff = (EditText) view.findViewById(R.id.etDropoffAddress);
        tvSetLocOnMap = (TextView) view.findViewById(R.id.tvSetLocOnMap);
        tv_next = (TextView) view.findViewById(R.id.tv_next);
        img_pick=(ImageView)view.findViewById(R.id.img_pick);
        img_drop=(ImageView)view.findViewById(R.id.img_drop);
        imgSelect=(ImageView)view.findViewById(R.id.img_select);
        img_fab_center = (ImageView) view.findViewById(R.id.img_fab_center);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // This idle instance is never executed; it gives the watcher's first cancel call an object
        // to act on.
        placesTask = new PlacesTask();
        // Clearing a field fires the attached watcher with empty text, which starts no search.
        imgPickClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              etPickup.setText("");
            }
        });
        imgDropClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etDropoff.setText("");
                           }
        });

        cr_address_search = (CardView) view.findViewById(R.id.cr_address_search);
        // Prefills the pickup field before any watcher is attached, so this text starts no search.
        if (!TextUtils.isEmpty(pickupAddress)) {
            etPickup.setText(pickupAddress);
        }
        // Only one field carries the watcher at a time, and only once, so typing in one never
        // queries for the other. Returning false lets the EditText still handle the touch for
        // focus and cursor placement.
        etPickup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pickupFlag = true;
                etDropoff.removeTextChangedListener(pickTextWatcher);
                etPickup.removeTextChangedListener(pickTextWatcher);
                etPickup.addTextChangedListener(pickTextWatcher);
                return false;
            }
        });

        etDropoff.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Switching to drop-off restores the pickup field to the last chosen pickup
                // address, dropping any unfinished typing there, before moving the watcher.
                pickupFlag = false;
                etPickup.setText(pickupAddress);
                etPickup.removeTextChangedListener(pickTextWatcher);
                etDropoff.removeTextChangedListener(pickTextWatcher);
                etDropoff.addTextChangedListener(pickTextWatcher);
                return false;
            }
        });
        etDropoff.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down of Enter is consumed, and it navigates only if both ends are
                // already set; all other keys pass through to the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    startHomeFragment();
                    handled = true;
                }
                return handled;
            }
        });
        // With no touch or focus yet, drop-off is the default target.
        pickupFlag = false;
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        Animation slide_down = AnimationUtils.loadAnimation(getActivity(),
                R.anim.taxi_slide_down);
        Animation slide_up = AnimationUtils.loadAnimation(getActivity(),
                R.anim.taxi_slide_up);
        // The address card slides up, and the suggestion list slides down when it is next drawn.
        cr_address_search.startAnimation(slide_up);
        linearRecycle.setAnimation(slide_down);
        tvSetLocOnMap.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        img_fab_center.setOnClickListener(this);
        // A tap on a suggestion row either starts a details request or falls back to the saved
        // history, then tries to navigate.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onClick(View view, final int position) {
                clicked_index = position;

                addressTitle = "";
                addressRest = "";
                Log.i("AddressSearchFragment", "Selected Position : " + clicked_index);
                try {
                    if (address_list.size() > 0) {
                        // For "Main St, Springfield, IL" the split gives ["Main St", "
                        // Springfield", " IL"]. That makes addressTitle "Main St", addressRest "
                        // Springfield IL", and the field text "Main St,  Springfield IL".
                        String total_addressStrings[] = address_list.get(position).split(",");
                        if (total_addressStrings.length > 0) {

                            addressTitle = total_addressStrings[0];
                            for (int i = 1; i < total_addressStrings.length; i++) {

                                addressRest += total_addressStrings[i];
                            }


                            if (pickupFlag == true) {
                                pickupAddress = addressTitle + ", " + addressRest;
                                etPickup.setText(pickupAddress);

                            } else {
                                dropoffAddress = addressTitle + ", " + addressRest;
                                etDropoff.setText(dropoffAddress);

                            }

                        }
                    }
                    // Any exception in this block, such as a position past the lists, is only
                    // printed. Control then falls through to the saved-history lookup.
                    Log.i("AddressSearchFragment", "Reference ID : " + reference_id_list.get(position));
                    placeDetailsDownloadTask = new DownloadTask(DownloadTask.PLACES_DETAILS);
                    // With a place reference, coordinates come from the asynchronous details
                    // request and this handler stops here. Without one, the saved location with the
                    // tapped address is used.
                    if (reference_id_list.size()>0 && reference_id_list.get(position) != null) {
                        String url = getPlaceDetailsUrl(reference_id_list.get(position));
                        placeDetailsDownloadTask.execute(url);
                        return;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                try {
                    // Fallback when there is no reference. The tapped text is matched against the
                    // active field's history, and the match's coordinates are used.
                    if (findSavedPlace(address_list.get(position))) {
                        Utility.printLog("ParserTask inside PLACES_DETAILS dbLocations.size()>0");
                        Utility.printLog("inside listResult size < 0");

                        Utility.printLog("inside dbLocations PICKUP index=" + clicked_index + "  " + dbLocations.get(clicked_index).getAddressName());

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("LATITUDE_SEARCH", dbLocations.get(clicked_index).getLatitude());
                        returnIntent.putExtra("LONGITUDE_SEARCH", dbLocations.get(clicked_index).getLongitude());
                        returnIntent.putExtra("SearchAddress", dbLocations.get(clicked_index).getFormattedAddress());
                        returnIntent.putExtra("ADDRESS_NAME", dbLocations.get(clicked_index).getAddressName());
                        if (!pickupFlag) {

                            // History stores coordinates as strings; they are parsed into the
                            // active side's fields only.
                            dropLat = Double.parseDouble(dbLocations.get(clicked_index).getLatitude());
                            dropLong = Double.parseDouble(dbLocations.get(clicked_index).getLongitude());

                        } else {
                            pickLat = Double.parseDouble(dbLocations.get(clicked_index).getLatitude());
                            pickLong = Double.parseDouble(dbLocations.get(clicked_index).getLongitude());
                        }
                    }

                    /* If coordinates for dropoff and pickup are not 0.0 then move to
                    car list page
                     */
                    startHomeFragment();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            @Override
            public void onDoubleClick(View view, int position) {

            }
        }));
        // Focus, as well as touch, sets the target field and swaps the two marker icons. Only the
        // touch listeners move the text watcher.
        etPickup.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                  img_pick.setImageResource(android.R.drawable.ic_notification_overlay);
                  img_drop.setImageResource(android.R.drawable.presence_invisible);
                    pickupFlag = true;
                } else {
                    img_pick.setImageResource(android.R.drawable.presence_invisible);
                }
            }
        });
        etDropoff.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                   img_drop.setImageResource(android.R.drawable.ic_notification_overlay);
                   img_pick.setImageResource(android.R.drawable.presence_invisible);
                    pickupFlag = false;
                } else {
                    img_drop.setImageResource(android.R.drawable.presence_invisible);
                }
            }
        });

        return view;

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches on the id of the tapped view.
        if (id == R.id.img_back) {
            getActivity().onBackPressed();
            // Shows the top bar again, since the host screen uses it once this one is left.
            layout_top.setVisibility(View.VISIBLE);
        } else if (id == R.id.img_fab_center) {
            // Recentres on the pickup passed in at zoom 14, and only when both of its coordinates
            // are non-zero. It relies on onMapReady having set googleMap.
            if (orgpickLat != 0.0 && orgpickLong != 0.0)
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(orgpickLat, orgpickLong), 14.0f));
        } else if (id == R.id.tvSetLocOnMap) {
               // Stops typed searches for the life of this view, so the map centre becomes the
               // only source of addresses.
               txtPickerFlag=false;
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the map can be panned.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                etDropoff.removeTextChangedListener(pickTextWatcher);
                etPickup.removeTextChangedListener(pickTextWatcher);
                // Slides the suggestion list out over 1000 ms. It is looked up through the tapped
                // view's parent, so linearRecycle must sit inside that parent.
                YoYo.with(Techniques.SlideOutDown)
                        .duration(1000)
                        .playOn(((View) view.getParent()).findViewById(R.id.linearRecycle));
                if (myTimer != null) {
                    myTimer.cancel();
                }
                myTimer = new Timer();
                myTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer ticks run on a background thread. The map projection and the field
                        // updates are posted to the main thread, and ticks are skipped once the
                        // fragment has no activity.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startGettingLoc();
                                }
                            });
                    }
                };
                // The first tick runs after 500 ms and then every 2000 ms. Each tick
                // reverse-geocodes the map centre into the active field until onPause cancels the
                // timer. A cancelled Timer cannot be rescheduled, which is why a new one is made
                // on every tap, once the previous one is cancelled.
                myTimer.schedule(myTimerTask, 500, 2000);
        } else if (id == R.id.tv_next) {
                try {
                    // Next does nothing until pickup and drop-off both have non-zero coordinates.
                    if (pickLat != 0.0 && pickLong != 0.0 && dropLat != 0.0 && dropLong != 0.0) {
                        startHomeFragment();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 112 carries a pickup and 1112 a drop-off, each with "Location Name",
        // "latitude" and "longitude" extras. An empty name leaves the fields and coordinates
        // unchanged, and missing coordinates read as 0.0.
        if (requestCode == ResideMenuActivity.ADDRESS_SEARCH) {
            if (resultCode == 112) {
                String address = data.getStringExtra("Location Name");
                if (!TextUtils.isEmpty(address)) {
                    pickupAddress = address;
                    etPickup.setText(pickupAddress);
                    pickLat = data.getDoubleExtra("latitude", 0.0);
                    pickLong = data.getDoubleExtra("longitude", 0.0);
                }
            }
            if (resultCode == 1112) {
                String address = data.getStringExtra("Location Name");
                if (!TextUtils.isEmpty(address)) {
                    // The drop-off branch sets only the field text and coordinates;
                    // startHomeFragment reads the address from the field.
                    etDropoff.setText(address);
                    dropLat = data.getDoubleExtra("latitude", 0.0);
                    dropLong = data.getDoubleExtra("longitude", 0.0);
                }
            }
        }
    }

    /**
     * Loads the active field's history into dbLocations and points clicked_index at its newest
     * place with this address; false when it holds none.
     */
    private boolean findSavedPlace(String address) {
        // Reloads the history of the field that pickupFlag selects, so the match is looked up in
        // the table that matches the tap.
        dbLocations = pickupFlag ? dbPickup.getAllPickupLocations() : dbDrop.getAllDropLocations();
        // The loop counter is clicked_index itself. A match leaves it on the first matching row in
        // the order the handler returns; with no match it ends equal to the list size, for example
        // 5 for five rows. Callers must not index dbLocations with it after false.
        for (clicked_index = 0; clicked_index < dbLocations.size(); clicked_index++) {
            if (dbLocations.get(clicked_index).getFormattedAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    private void startHomeFragment() {
        // Navigates only when all four coordinates are non-zero, so callers may call it freely and
        // nothing happens until both ends are chosen. The receiving fragment reads these keys.
        if (dropLat != 0.0 && dropLong != 0.0 && pickLat != 0.0 && pickLong != 0.0) {
            Fragment fragment = new HomeCarListFragment();
            Bundle bundle = new Bundle();

            bundle.putDouble("PickUpLatitude", pickLat);
            bundle.putDouble("PickUpLongitude", pickLong);
            bundle.putDouble("DropOffLatitude", dropLat);
            bundle.putDouble("DropOffLongitude", dropLong);
            // Addresses come from the trimmed field text rather than pickupAddress or
            // dropoffAddress, so a reverse-geocoded address loses its trailing newline.
            bundle.putString("DropOffAddress",etDropoff.getText().toString().trim());
            bundle.putString("PickUpAddress",etPickup.getText().toString().trim());
            fragment.setArguments(bundle);
            // The transaction is added to the back stack under "AddressSearch", so back returns
            // here from the car list.
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("AddressSearch").replace(R.id.main_fragment, fragment, "carListFragment").commit();

        }
    }

    /**
     * ###################################### PLACE DETAILS BACKGROUND TASK #####################################
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {


        /**
         * Chooses which ParserTask runs on the response; the tap handler creates this task with
         * PLACES_DETAILS.
         */
        private int downloadType = 0;
        public static final int PLACES = 0;
        public static final int PLACES_DETAILS = 1;

        // Constructor
        public DownloadTask(int type) {
            downloadType = type;
        }

        @Override
        protected String doInBackground(String... url) {

            String data = "";

            try {
                // A failed download yields "", which makes the parser's JSONObject constructor
                // throw, so the parser hands back null.
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (downloadType) {
                case PLACES:
                    placesParserTask = new ParserTask(ParserTask.PLACES);
                    placesParserTask.execute(result);
                    break;
                case PLACES_DETAILS:
                    placeDetailsParserTask = new ParserTask(ParserTask.PLACES_DETAILS);
                    placeDetailsParserTask.execute(result);
                    break;
            }
        }
    }

    /**
     * Reads the whole response body and joins the lines without separators, which keeps JSON
     * intact. Errors are logged and "" is returned. It is called only from doInBackground, since
     * Android forbids network I/O on the main thread.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            // Decodes the stream with the platform's default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d("Exception ", e.toString());
        } finally {
            // The stream and connection are released whether or not the read succeeded.
            if (iStream != null) {
                iStream.close();
            }
            urlConnection.disconnect();
        }
        return data;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Showing the device location requires the location permission to be granted already;
        // without it the map throws a SecurityException. The built-in buttons are hidden because
        // img_fab_center handles recentring.
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The first view is the passed-in pickup at zoom 14; a pickup of 0.0 leaves the map's
        // default camera.
        if (pickLat != 0.0 && pickLong != 0.0) {
            this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickLat, pickLong), 14.0f));
        }

    }

    private void startGettingLoc() {
        VisibleRegion vr = googleMap.getProjection().getVisibleRegion();

        // With the screen origin at the top-left, far-right gives the map's width as x and
        // near-left gives its height as y. On a 1080 by 1920 map that is (1080, 0) and (0, 1920),
        // so the centre is (540, 960).
        Point farRightP = googleMap.getProjection().toScreenLocation(vr.farRight);
        Point nearLeftP = googleMap.getProjection().toScreenLocation(vr.nearLeft);

        Point centerP = new Point(farRightP.x / 2, nearLeftP.y / 2);
        LatLng centerL = googleMap.getProjection().fromScreenLocation(centerP);

        // Coordinates are written before geocoding, so they update even when no address is found.
        if (pickupFlag) {
            pickLat = centerL.latitude;
            pickLong = centerL.longitude;
        } else {
            dropLat = centerL.latitude;
            dropLong = centerL.longitude;
        }
        List<Address> addressList = new ArrayList<>();
        try {
            // Asks for one address at the centre point; an IOException, for example with no
            // network, is printed and leaves the field text unchanged.
            addressList = geocoder.getFromLocation(centerL.latitude, centerL.longitude, 1);
            if (addressList.size() > 0) {
                Address currentAddress = addressList.get(0);
                if (currentAddress != null) {
                    StringBuilder sb = new StringBuilder();
                    // Each address line ends with "\n", trailing line included. When
                    // getMaxAddressLineIndex returns -1, the loop is skipped and the field is set
                    // to an empty string.
                    for (int i = 0; i <= currentAddress.getMaxAddressLineIndex(); i++) {
                        sb.append(currentAddress.getAddressLine(i) + "\n");

                    }
                    if (pickupFlag) {
                        pickupAddress = sb.toString();
                        etPickup.setText(pickupAddress);
                    } else {
                        dropoffAddress = sb.toString();
                        etDropoff.setText(sb.toString());
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both fields; the touch listeners keep it attached to one field at a time.
     */
    TextWatcher pickTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            Log.e("AddressSearchFragment", "Text Change : " + charSequence.toString());
            try {
                // Cancelling the previous search means a cancelled AsyncTask goes to onCancelled
                // rather than onPostExecute, so only the latest search normally reaches the list.
                placesTask.cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A search needs at least three characters and typing enabled: "Ma" starts none, and
            // "Mai" starts one.
            if (!TextUtils.isEmpty(charSequence.toString()) && txtPickerFlag==true && charSequence.length() > 2) {
                placesTask = new PlacesTask();
                placesTask.execute(charSequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private String getPlaceDetailsUrl(String ref) {
        // Key
        String key = "key=" + VariableConstants.GOOGLE_SERVER_API_KEY;
        // The reference is appended as given, without URL encoding.
        String input = "reference=" + ref;
        // Sensor enabled
        String sensor = "sensor=false";
        // Building the parameters to the web service
        String parameters;
        // For a pickup, the details request also carries the pickup position and the city radius
        // from the session; a drop-off sends only the reference, sensor and key.
        if (pickupFlag == true) {
            SessionManager sessionManager = new SessionManager(getActivity());
            int cityRadius = SessionManager.getCityRange();

            parameters = input + "&" + sensor + "&location=" + pickLat + "," + pickLong + "&radius=" + cityRadius + "&" + key;
            Log.e("GoogleSearch", "Taxi City Radius : " + cityRadius);
            // The key is masked before any URL is logged.
            Log.e("GoogleSearch", "Taxi parameters : " + parameters.replace(key, "key=***"));
        } else {
            parameters = input + "&" + sensor + "&" + key;
        }
        // Output format
        String output = "json";
        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/place/details/" + output + "?" + parameters;
        Log.i("", "getPlaceDetailsUrl = " + url.replace(key, "key=***"));
        return url;
    }

    class PlacesTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                dialog.setMessage("Please wait...");

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(String... place) {
            // For storing data from web service
            String data = "";
            // Reads pickupFlag and the pickup coordinates on the background thread when the task
            // runs, not when it was created.
            String key = "key=" + VariableConstants.GOOGLE_SERVER_API_KEY;
            String input = "";
            try {
                // UTF-8 is always supported, so in practice input is never left empty.
                input = "input=" + URLEncoder.encode(place[0], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String types;
            // Results are always biased toward the pickup point. The radius is the session's city
            // range for a pickup, and 50000 metres for a drop-off.
            if (pickupFlag == true) {
                SessionManager sessionManager = new SessionManager(getActivity());
                int cityRadius = SessionManager.getCityRange();
                types = "establishment|geocode&location=" + pickLat + "," + pickLong + "&radius=" + cityRadius + "&language=en";
            } else {
                types = "establishment|geocode&location=" + pickLat + "," + pickLong + "&radius=" + 50000 + "&language=en";
            }
            // Building the parameters to the web service
            String parameters = input + "&" + types + "&" + key;
            // Output format
            String output = "json";
            // Building the url to the web service
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/" + output + "?" + parameters;
            Utility.printLog("SearchAddressGooglePlacesActivity url = " + url.replace(key, "key=***"));
            try {
                data = downloadUrl(url);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            Log.e("AddressSearchFragment", "SEARCH DATA : " + data);
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Dismissing is wrapped because the dialog or its window may no longer be usable.
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Parsing runs as a separate task so the JSON work stays off the main thread.
            ParserTask parserTask = new ParserTask(ParserTask.PLACES);
            parserTask.execute(result);

        }
    }

    /**
     * ###################################### UPDATES AUTOCOMPLETE DROPDOWN *****
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {

        private final static int PLACES = 0;
        public final static int PLACES_DETAILS = 1;
        JSONObject jObject;
        // Type of data
        int parserType = 0;

        // Constructor
        public ParserTask(int type) {
            parserType = type;
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> places = null;
            try {
                // Null input gives a null result, and malformed JSON is logged and also gives
                // null; onPostExecute treats both the same.
                if (jsonData[0] != null) {
                    jObject = new JSONObject(jsonData[0]);

                    switch (parserType) {
                        case PLACES:
                            PlaceJSONParser placeJsonParser = new PlaceJSONParser();
                            // Getting the parsed data as a List construct
                            places = placeJsonParser.parse(jObject);

                            break;
                        case PLACES_DETAILS:
                            PlaceDetailsJSONParser placeDetailsJsonParser = new PlaceDetailsJSONParser();
                            // Getting the parsed data as a List construct
                            places = placeDetailsJsonParser.parse(jObject);
                    }
                }
            } catch (JSONException e) {
                Utility.printLog("ParserTask Exception: " + e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            switch (parserType) {
                case PLACES:
                    // A null result leaves the current suggestions on screen.
                    if (result != null) {
                        Log.i("Results", "ParserTask Result Size" + result.size());
                        // Both lists are cleared and refilled together to stay index-aligned; a
                        // missing key adds null.
                        reference_id_list.clear();
                        address_list.clear();
                        for (int i = 0; i < result.size(); i++) {
                            Log.i("", "ParserTask description json =" + String.valueOf(result.get(i)));
                            address_list.add(result.get(i).get("description"));
                            reference_id_list.add(result.get(i).get("reference"));
                            Log.i("", "ParserTask description name =" + result.get(i).get("description"));
                        }
                        Log.i("Results", "ParserTask address_list Size" + address_list.size());
                        //Show Address To User in List
                        RecyclerView.Adapter adapter = new AddressAdapterNew(getActivity(), address_list);
                        recyclerView.setAdapter(adapter);
                    }
                    break;

                case PLACES_DETAILS:
                    Log.i("AddressSearchFragment", "ParserTask inside PLACES_DETAILS");
                    if (result != null && result.size() > 0) {
                        try {
                            HashMap<String, String> hmPlace = result.get(0);
                            Log.i("Results", "ParserTask Result Size" + result.get(0).toString());
                            // Throws if "lat" or "lng" is missing; the catch below prints it and
                            // leaves the coordinates unchanged.
                            double latitude = Double.parseDouble(hmPlace.get("lat"));
                            double longitude = Double.parseDouble(hmPlace.get("lng"));
                            Log.i("Results", "ParserTask latitude=" + latitude + " ,longitude=" + longitude);
                            // A newer search may have shortened the list since the tap. With three
                            // entries and index 5, the index becomes 2.
                            if (clicked_index >= address_list.size()) {
                                clicked_index = address_list.size() - 1;
                            }

                            if (pickupFlag) {
                                // Saves the place to the active field's history with an empty name
                                // and string coordinates, so findSavedPlace can match it later.
                                dbPickup.addPickupLocation("", address_list.get(clicked_index), "" + latitude, "" + longitude);
                            } else {
                                Utility.printLog("inside onItemClick DROP");
                                dbDrop.addDropLocation("", address_list.get(clicked_index), "" + latitude, "" + longitude);
                            }
                            Log.i("AddressSearchFragment", "Get Address : " + address_list.get(clicked_index));
                            if (!pickupFlag) {
                                dropLat = latitude;
                                dropLong = longitude;
                            } else {
                                pickLat = latitude;
                                pickLong = longitude;
                            }
                            // Navigates only if the other end was already chosen.
                            startHomeFragment();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // Reached when the details response is empty or unparsable. The bounds
                        // check comes first, so findSavedPlace never receives a position past the
                        // list, and the coordinates stay as they were.
                        if (clicked_index < address_list.size() && findSavedPlace(address_list.get(clicked_index))) {
                            Utility.printLog("ParserTask inside PLACES_DETAILS dbLocations.size()>0");
                            Log.i("Results", "ParserTask Result Size : " + dbLocations.get(clicked_index).toString());

                            Utility.printLog("inside dbLocations PICKUP index=" + clicked_index + "  " + dbLocations.get(clicked_index).getAddressName());

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("LATITUDE_SEARCH", dbLocations.get(clicked_index).getLatitude());
                            returnIntent.putExtra("LONGITUDE_SEARCH", dbLocations.get(clicked_index).getLongitude());
                            returnIntent.putExtra("SearchAddress", dbLocations.get(clicked_index).getFormattedAddress());
                            returnIntent.putExtra("ADDRESS_NAME", dbLocations.get(clicked_index).getAddressName());

                        }
                    }
                    break;

            }
        }
    }
    /**
     * Shows each suggestion as a title line and a rest line.
     */
    private class AddressAdapterNew extends RecyclerView.Adapter<AddressAdapterNew.MyViewHolder> {

        Activity activity;
        List<String> objects;

        public AddressAdapterNew(Activity activity, List<String> objects) {
            this.objects = objects;
            this.activity = activity;

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.taxi_address_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Splits exactly as the tap handler does: "Main St, Springfield, IL" shows "Main St"
            // above " Springfield IL".
            String total_addressStrings[] = objects.get(position).split(",");
            if (total_addressStrings.length > 0) {

                String addressTitle = total_addressStrings[0];
                String addressRest = "";
                for (int i = 1; i < total_addressStrings.length; i++) {

                    addressRest += total_addressStrings[i];
                }
                holder.locationName.setText(addressTitle);
                holder.addressTextview.setText(addressRest);
            }
        }

        @Override
        public int getItemCount() {
            // The count follows the current size of the list passed in.
            return objects.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView locationName;
            TextView addressTextview;

            public MyViewHolder(View view) {
                super(view);
                locationName = (TextView) view.findViewById(R.id.location_name);
                addressTextview = (TextView) view.findViewById(R.id.address_textview);
            }
        }
    }
}
