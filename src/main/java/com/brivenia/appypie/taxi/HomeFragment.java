/*
 * Shows the taxi home map. It finds the device's position, centres the map on it, and treats the
 * map's screen centre as the pickup point. The position comes from a one-off last-known lookup
 * plus a GPS listener that keeps currentLatitude/currentLongitude fresh. onMapReady then moves the
 * camera, starts a repeating runnable that copies the map centre into pickupLat/pickupLong, and
 * requests nearby drivers to draw as markers. On each resume a background request checks the last
 * appointment; if payment is outstanding it opens the invoice screen, and after each completed
 * check the drivers are reloaded. Tapping the drop field turns the pickup coordinates into an
 * address, using the platform Geocoder or the web geocoding service, and opens the address search
 * screen with it.
 */
package com.brivenia.appypie.taxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.pubnub.api.Pubnub;
import com.brivenia.appypie.R;
import com.brivenia.appypie.taxi.pojo.GeocodingResponse;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.Singleton;
import com.brivenia.appypie.taxi.utilities.Utility;
import com.brivenia.appypie.taxi.utilities.VariableConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the drop field and the locate button, and as its own map
 * callback. Map setup finishes asynchronously in onMapReady, so code that uses googleMap depends
 * on that callback having run.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Held across onCreateView calls; if an earlier view is still attached to a parent,
     * onCreateView detaches it before inflating a new one.
     */
    View                     view;
    EditText                 etDropAdd;
    ImageView                fab;
    CardView                 cardView;
    /**
     * Set only by MyGpsListener from GPS status events; gpsFix stays true while a location arrived
     * within DURATION_TO_FIX_LOST_MS.
     */
    public boolean           gpsEnabled, gpsFix;
    private MyGpsListener    gpsListener;
    private Location         location;
    private LocationManager  locationManager;
    /**
     * Ten seconds: a satellite status event more than 10000 ms after the last location time marks
     * the fix as lost.
     */
    private long             DURATION_TO_FIX_LOST_MS = 10 * 1000;
    /**
     * Minimum interval in milliseconds, and on the next line minimum distance in metres, passed to
     * the GPS update request.
     */
    private long             MINIMUM_UPDATE_TIME = 100;
    private float            MINIMUM_UPDATE_DISTANCE = 1;
    /**
     * Static, so every instance of this fragment shares it; assigned in onMapReady and read by
     * camera moves, marker drawing and the centre lookup.
     */
    public static GoogleMap  googleMap;
    /**
     * Latest known device position; 0.0 means not yet known, which onClick and onMapReady test
     * before moving the camera.
     */
    private double           currentLatitude, currentLongitude;
    public SessionManager    session;
    VariableConstants        varCons;
    Pubnub                   pubnub;
    String                   pickAddress;
    /**
     * Pickup point: first the device position, later the map's screen centre as read by
     * getLatLngOnMap; sent with the driver query and the geocoding request.
     */
    private double           pickupLat, pickupLong;
    ProgressBar              progressBar;
    /**
     * Main-thread handler that runs runnPickupLocation; created in onViewCreated and cleared of
     * that runnable in onPause.
     */
    Handler                  pickupLocHandler;
    /**
     * Replaced with a new empty list before every driver request, then filled from the response.
     */
    ArrayList<LatLng>        availableDriverLatLng;
    /**
     * Top bar of the host activity; while it is visible the pickup-centre refresh keeps
     * rescheduling itself.
     */
    LinearLayout             layout_top;
    GetLastAppointmentStatus lastAppointmentStatus;


    public HomeFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the map exists, so zoom 0 is passed and only the location is read;
        // onMapReady moves the camera later.
        getCurrentLoc(0);
        try {
            MapView mapView = (MapView) view.findViewById(R.id.map);
            // MapView needs its lifecycle calls forwarded; onCreate and onResume are passed on
            // before getMapAsync so the map can load.
            mapView.onCreate(savedInstanceState);

            // Gets to GoogleMap from the MapView and does initialization stuff
            mapView.onResume();
            mapView.getMapAsync(this);


        } catch (Exception ex) {
            // A failure while setting up the map is only logged, so the handler, session and
            // Pubnub client below are still created.
            Log.e("HomeFragment", "onViewCreated : " + ex.toString());
        }

        pickupLocHandler = new Handler();

        FragmentActivity activity = getActivity();
        // onResume reads session, and the fragment lifecycle runs onViewCreated before onResume,
        // so session exists when it is needed.
        session = new SessionManager(activity);
        varCons = VariableConstants.getInstance();
        // Pubnub client built from the publish and subscribe keys held in VariableConstants.
        pubnub = new Pubnub(varCons.getPubnubPublishKey(),
                varCons.getPubnubSubscribeKey(), "", true);
    }

    /**
     * Reads the best last-known location into currentLatitude/currentLongitude and copies it into
     * the pickup point; with zoom == 1 it also animates the camera there at zoom level 14. When no
     * provider has a cached fix, the previous current values (initially 0.0) are kept and still
     * copied to the pickup fields.
     */
    private void getCurrentLoc(int zoom) {

        location = getLastKnownLocation();
        if (location != null) {
            currentLatitude = location.getLatitude();
            currentLongitude = location.getLongitude();
            System.out.println("else locationManager latitude = " + currentLatitude + " longitude = " + currentLongitude);
        }
        // Pickup takes the coordinates of this call's lookup.
        pickupLat = currentLatitude;
        pickupLong = currentLongitude;
        // Only the value 1 moves the camera; callers pass 0 before the map is ready and 1 from the
        // click handlers.
        if (zoom == 1) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 14));
        }

    }

    /**
     * Registers the GPS listener, then scans the cached fix of each enabled provider and returns
     * the one with the smallest accuracy radius, or null when none has a fix. Example: GPS reports
     * 25 m and network 40 m, so the GPS fix wins; with equal accuracy the provider seen first is
     * kept, because the comparison is strict.
     */
    private Location getLastKnownLocation() {

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Created once and reused, so removeUpdates in onDestroy unregisters the same object that
        // was registered here.
        if (gpsListener == null) {
            gpsListener = new MyGpsListener();
        }
        // Asks for GPS updates at most every 100 ms and 1 m. The listener keeps
        // currentLatitude/currentLongitude current after this one-off lookup; registering it
        // again replaces its request, and onDestroy removes it.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_UPDATE_TIME,
                MINIMUM_UPDATE_DISTANCE, gpsListener);
        // The same object receives GPS status events, which update gpsEnabled/gpsFix and the
        // activity's GPS error layout.
        locationManager.addGpsStatusListener(gpsListener);

        // Passing true limits the list to providers that are currently enabled.
        List<String> providers = locationManager.getProviders(true);

        Location bestLocation = null;
        for (String provider : providers) {

            Location lastKnownLocation = null;
            lastKnownLocation = locationManager.getLastKnownLocation(provider);

            // A provider with no cached fix is skipped.
            if (lastKnownLocation == null) {
                continue;
            }
            // For the first iteration
            if (bestLocation == null) {

                bestLocation = lastKnownLocation;

                // more accurate gives better results
            } else if (lastKnownLocation.getAccuracy() < bestLocation.getAccuracy()) {

                bestLocation = lastKnownLocation;

            }
        }
        return bestLocation;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Unregisters both listener roles; locationManager is assigned in getLastKnownLocation,
        // which onViewCreated reaches through getCurrentLoc.
        locationManager.removeUpdates(gpsListener);
        locationManager.removeGpsStatusListener(gpsListener);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        // The view kept from an earlier onCreateView may still sit in its old parent; a view can
        // have only one parent, so it is removed first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        try {
            // Inflated with attachToRoot false; the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.taxi_frag_home, container, false);

            init(view);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        return view;
    }


    /**
     * Binds the views of the inflated layout and hides the progress bar until a geocoding task
     * shows it. The drop field and locate button are routed to onClick.
     */
    private void init(View view) {

        etDropAdd = (EditText) view.findViewById(R.id.etDropAdd);
        fab      = (ImageView) view.findViewById(R.id.fab);
        cardView = (CardView) view.findViewById(R.id.cardView);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_home);

        progressBar.setVisibility(View.GONE);

        etDropAdd.setOnClickListener(this);
        fab.setOnClickListener(this);
    }


    @Override
    public void onResume() {

        // The cast requires the host to be ResideMenuActivity; making its top bar visible is what
        // lets runnPickupLocation keep repeating.
        layout_top = (LinearLayout) ((ResideMenuActivity) getActivity()).findViewById(R.id.layout_top);
        layout_top.setVisibility(View.VISIBLE);

        // A new task on every resume, because an AsyncTask instance can execute only once. Its
        // result may open the invoice screen and then loads drivers.
        lastAppointmentStatus = new GetLastAppointmentStatus();
        lastAppointmentStatus.execute();

        // A stored booking id that is neither empty nor "0" means the car list fragment is
        // overlaid and the appointment check is cancelled.
        if (!TextUtils.isEmpty(session.getBookingId()) && !session.getBookingId().equalsIgnoreCase("0")) {

            if (!TextUtils.isEmpty(session.getBookingId())) {

                // Added once; a later resume finds the car list already there.
                if (getActivity().getSupportFragmentManager().findFragmentByTag("CarList") == null) {
                    Fragment fragment              = new HomeCarListFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, fragment, "CarList").commit();
                }

                // The task has already been started, so this cancel makes the framework call
                // onCancelled instead of onPostExecute, and no driver refresh follows from this
                // check.
                lastAppointmentStatus.cancel(true);
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the repeating centre refresh while paused; the runnable is posted again only from
        // onMapReady.
        pickupLocHandler.removeCallbacks(runnPickupLocation);
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Drop field: take the map centre as pickup, turn it into an address, and open the
            // address search screen with that address and its coordinates.
            case R.id.etDropAdd:

                getLatLngOnMap();

                // Exactly 0 on either axis counts as no pickup yet; the device position is looked
                // up again and the camera moved instead of opening search.
                if ((pickupLat != 0) && (pickupLong != 0)) {
                    // Synchronous Geocoder lookup; an empty result means no address could be built
                    // from it.
                    pickAddress = getKnownAddress(pickupLat, pickupLong);

                    if (!TextUtils.isEmpty(pickAddress)) {
                        Bundle bundle_address = new Bundle();
                        bundle_address.putString("PickUpAddress", pickAddress);
                        bundle_address.putDouble("PickUpLatitude", pickupLat);
                        bundle_address.putDouble("PickUpLongitude", pickupLong);
                        Fragment fragment = new AddressSearchFragment();
                        fragment.setArguments(bundle_address);

                        // replace plus addToBackStack(null) lets the back button return to this
                        // fragment.
                        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                .replace(R.id.main_fragment, fragment, null).commit();
                    } else {
                        Toast.makeText(getActivity(), "Address not found", Toast.LENGTH_SHORT).show();
                        // Fallback to the web geocoding task; passing "1" sets sendNext, so when
                        // an address is found it opens the search screen itself.
                        BackgroundGeocodingTaskNew bgGeoCodingTaskNew = new BackgroundGeocodingTaskNew();
                        bgGeoCodingTaskNew.execute("1");
                    }
                } else {
                    getCurrentLoc(1);
                }
                break;

            case R.id.fab:
                // Locate button: re-centre on the last known device position at zoom 14, or repeat
                // the location lookup while the position is still 0.0.
                if (currentLatitude != 0.0 && currentLongitude != 0.0) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 14));
                } else {
                    Toast.makeText(getActivity(), "Location Not found", Toast.LENGTH_SHORT).show();
                    getCurrentLoc(1);
                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Writes the static field, so every instance of this fragment now uses this map.
        this.googleMap = googleMap;

        this.googleMap.setMyLocationEnabled(true);

        // The built-in zoom and locate buttons are hidden; the fab re-centres the camera through
        // onClick.
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // Only with a known position is the camera moved and the centre refresh started, 300 ms
        // later.
        if (currentLatitude != 0.0 && currentLongitude != 0.0) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude), 14));
            pickupLocHandler.postDelayed(runnPickupLocation, 300);
        }

        // Drivers are requested on every map-ready callback, near the current
        // pickupLat/pickupLong.
        GetAllAvailableDriverList getAvailableDrivers = new GetAllAvailableDriverList();
        getAvailableDrivers.execute();
    }

    /**
     * Every 2500 ms while the top bar is visible, copies the map's screen centre into the pickup
     * fields. Once the bar is hidden it stops rescheduling and must be posted again to restart.
     */
    Runnable runnPickupLocation = new Runnable() {

        @Override
        public void run() {

            if (layout_top.getVisibility() == View.VISIBLE) {
                getLatLngOnMap();
                Log.i("HomeFragment", "Pickup Lat :" + pickupLat);
                Log.i("HomeFragment","Pickup Long :" + pickupLong);
                // Removing pending posts first leaves at most one copy of the runnable queued.
                pickupLocHandler.removeCallbacks(runnPickupLocation);
                pickupLocHandler.postDelayed(this, 2500);
            }
        }

    };

    /**
     * Converts the corners of the visible region to screen pixels, takes half the right edge's x
     * and half the bottom edge's y as the centre pixel, and projects that pixel back to
     * latitude/longitude for the pickup. Example: farRight at (1080, 0) and nearLeft at (0, 1920)
     * give the pixel (540, 960).
     */
    private void getLatLngOnMap() {
        VisibleRegion vr = googleMap.getProjection().getVisibleRegion();
        Point farRight = googleMap.getProjection().toScreenLocation(vr.farRight);
        Point nearLeft = googleMap.getProjection().toScreenLocation(vr.nearLeft);
        Point midPoint = new Point(farRight.x / 2, nearLeft.y / 2);
        LatLng latLngPnt = googleMap.getProjection().fromScreenLocation(midPoint);
        pickupLat = latLngPnt.latitude;
        pickupLong = latLngPnt.longitude;
    }

    /**
     * Asks the platform Geocoder for one address and joins the feature name, locality, admin area
     * and country with ", ", skipping empty parts. Example: feature "Main St", city "Lyon", no
     * state, country "France" gives "Main St, Lyon, France". Any exception, including no result at
     * index 0, returns what was built so far.
     */
    private String getKnownAddress(double LocLat, double LocLong) {
        ///Display human readable address from the Geocoder
        String comAdd = "";
        try {
            Geocoder geocoder;
            List<Address> addresses;

            geocoder = new Geocoder(getActivity(), Locale.getDefault());

            addresses = geocoder.getFromLocation(LocLat, LocLong, 1);

            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String knownName = addresses.get(0).getFeatureName(); // Only if available else return NULL
            if (!TextUtils.isEmpty(knownName))
                comAdd = knownName;
            if (!TextUtils.isEmpty(city))
                comAdd = comAdd + ", " + city;
            if (!TextUtils.isEmpty(state))
                comAdd = comAdd + ", " + state;
            if (!TextUtils.isEmpty(country))
                comAdd = comAdd + ", " + country;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return comAdd;
    }


    /**
     * Posts the session token, device id, GMT time and pickup coordinates to the
     * getAvailableDrivers endpoint in the background. On the main thread it then clears the map
     * and draws one car marker per returned driver.
     */
    class GetAllAvailableDriverList extends AsyncTask<Void, Void, String> {


        String jsonResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before each request, so positions from an earlier response are
            // dropped.
            availableDriverLatLng = new ArrayList<LatLng>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // With no base URL configured, returns null and onPostExecute does nothing.
            if (!TextUtils.isEmpty(VariableConstants.BASE_URL)) {

                String url = VariableConstants.BASE_URL
                        + "getAvailableDrivers";

                Utility utility = new Utility();
                String dataandTime = utility.getCurrentGmtTime();
                System.out.println("dataandTime " + dataandTime);

                Map<String, String> kvPairs = new HashMap<String, String>();
                kvPairs.put("ent_sess_token", session.getSessionToken());
                kvPairs.put("ent_dev_id", ResideMenuActivity.getDeviceId(getActivity()));
                kvPairs.put("ent_date_time", dataandTime);
                kvPairs.put("ent_latitude", String.valueOf(pickupLat));
                kvPairs.put("ent_longitude", String.valueOf(pickupLong));

                System.out.println("HomeFragment getAvailableDrivers Param: " + kvPairs.keySet());

                // A protocol or IO failure leaves response null, so the method returns a null
                // jsonResponse.
                HttpResponse response = null;
                try {
                    response = Utility.doPost(url, kvPairs);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response != null) {
                    try {
                        jsonResponse = EntityUtils.toString(response.getEntity());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("HomeFragment getAvailableDrivers Response: " + jsonResponse);
                return jsonResponse;
            } else {

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result == null) {
                return;
            }

            try {
                JSONObject obj = new JSONObject(result);
                String errNum  = obj.optString("errNum");
                // Clearing happens before errNum is checked, so any response that parses removes
                // the existing markers.
                googleMap.clear();
                // Markers are drawn only when errNum equals "101".
                if (errNum.equalsIgnoreCase("101")) {
                    JSONArray jsonArray = obj.optJSONArray("drivers");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsObj = jsonArray.getJSONObject(i);
                        String lat = jsObj.optString("lt");
                        String lng = jsObj.optString("lg");
                        // lt and lg arrive as strings and are parsed into doubles for the marker
                        // position.
                        LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        availableDriverLatLng.add(latLng);

                        googleMap.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_car_marker_on_map)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches the user's last appointment. On the main thread, a payStatus of "0" stores the
     * payment details and opens the invoice screen in a new task; any other value clears the
     * invoice flag. Each completed run then starts a driver refresh.
     */
    class GetLastAppointmentStatus extends AsyncTask<String, Void, String> {
        private ProgressDialog dialogL;
        String jsonResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... params) {

            // Builds the same session, device and GMT-time parameters as the driver request, but
            // without coordinates.
            if (!TextUtils.isEmpty(VariableConstants.BASE_URL)) {

                String url = VariableConstants.BASE_URL
                        + "getLastAppointment";
                System.out.println("getLastAppointment url " + url);
                Utility utility = new Utility();
                String dataandTime = utility.getCurrentGmtTime();
                System.out.println("dataandTime " + dataandTime);

                Map<String, String> kvPairs = new HashMap<String, String>();
                kvPairs.put("ent_sess_token", session.getSessionToken());
                System.out.println("getLastAppointment getDeviceId " + ResideMenuActivity.getDeviceId(getActivity()));
                kvPairs.put("ent_dev_id", ResideMenuActivity.getDeviceId(getActivity()));
                System.out.println("getLastAppointment curenttime " + dataandTime);
                kvPairs.put("ent_date_time", dataandTime);

                System.out.println("HomeFragment getLastAppointment Param: " + kvPairs.keySet());

                HttpResponse response = null;
                try {
                    response = Utility.doPost(url, kvPairs);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (response != null) {
                    try {
                        jsonResponse = EntityUtils.toString(response.getEntity());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("HomeFragment getLastAppointment Response: " + jsonResponse);
                return jsonResponse;
            } else {
                // Cancelling here makes the framework call onCancelled instead of onPostExecute,
                // so no driver refresh follows.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            System.out.println("HomeFragment getLastAppointment Response: " + result);

            try {
                // A null result makes the JSONObject constructor throw; the catch blocks absorb it
                // and the driver refresh below still runs.
                JSONObject obj = new JSONObject(result);
                String paymentStatus = obj.optString("payStatus");
                if (paymentStatus.equalsIgnoreCase("0")) {
                    // open invoice page
                    initPayment(result);
                    Intent intentin = new Intent(getActivity(), InvoiceVehicleActivity.class);
                    intentin.putExtra("ValueStr", result);
                    // NEW_TASK with CLEAR_TASK starts the invoice screen in a fresh task and
                    // finishes the activities of the current one.
                    intentin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intentin);
                } else {
                    session.setInvoiceRaised(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A new task instance each time, because an AsyncTask cannot be executed twice.
            GetAllAvailableDriverList getAvailableDrivers = new GetAllAvailableDriverList();
            getAvailableDrivers.execute();
        }


        /**
         * Maps payType codes 1 to 4 to the payment mode names card, cash, paypal and payu; any
         * other or empty code leaves the stored mode as it was. It then copies the passenger email
         * and appointment date into the shared Singleton.
         */
        void initPayment(String val) {
            SessionManager session1 = new SessionManager(getActivity());
            try {
                JSONObject obj = new JSONObject(val);
                Log.i("paymentcod22",obj.optString("payType"));
                String modecode = obj.optString("payType");
                if (!TextUtils.isEmpty(modecode)) {
                    if (modecode.equalsIgnoreCase("1")) {
                        session1.setPaymentMode("card");
                    }
                    if (modecode.equalsIgnoreCase("2")) {
                        session1.setPaymentMode("cash");
                    }
                    if (modecode.equalsIgnoreCase("3")) {
                        session1.setPaymentMode("paypal");
                    }
                    if (modecode.equalsIgnoreCase("4")) {
                        session1.setPaymentMode("payu");
                    }
                }

                Singleton.getInstance().pass_email = obj.optString("email");
                Singleton.getInstance().appoint_date = obj.optString("apptDt");

            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("alex payment cod", "" + e);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Reverse-geocodes pickupLat/pickupLong through the web geocoding service while the progress
     * bar is shown, falling back to the platform Geocoder. Passing "1" as the first argument sets
     * sendNext, so an address that is found opens the address search screen.
     */
    class BackgroundGeocodingTaskNew extends AsyncTask<String, Void, String> {

        GeocodingResponse response;
        boolean sendNext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset for each run; only doInBackground sets it to true.
            sendNext = false;
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(String... params) {

            try {
                // Without an argument, params[0] throws; the catch absorbs it and sendNext stays
                // false.
                if (!TextUtils.isEmpty(params[0])) {
                    if (params[0].equals("1")) {
                        sendNext = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String sUrl = "https://maps.google.com/maps/api/geocode/json?latlng=" + pickupLat + "," + pickupLong + "&sensor=false&key=" + VariableConstants.GOOGLE_SERVER_API_KEY;

            // The key comes from VariableConstants; only a non-null body is parsed into
            // GeocodingResponse with Gson.
            String stringResponse = Utility.callhttpRequest(sUrl);
            if (stringResponse != null) {
                Gson gson = new Gson();
                response = gson.fromJson(stringResponse, GeocodingResponse.class);
            }
            // The result always travels through the response field, so the returned value is not
            // used.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (response != null) {
                // The first result's formatted address is taken when the status is OK and results
                // exist; an empty formatted address keeps the previous pickAddress.
                if (response.getStatus().equals("OK")
                        && response.getResults() != null && response.getResults().size() > 0) {
                    if (response.getResults().size() > 0) {
                        if (!response.getResults().get(0).getFormatted_address().isEmpty()) {
                            pickAddress = response.getResults().get(0).getFormatted_address();
                        }
                    }
                }
                else {
                    // Any other status, or no response at all, falls back to the platform
                    // Geocoder, here on the main thread.
                    pickAddress = getKnownAddress(pickupLat,pickupLong);
                }
            }
            else
                pickAddress = getKnownAddress(pickupLat,pickupLong);

            if (sendNext && !TextUtils.isEmpty(pickAddress)) {
                Bundle bundle_address = new Bundle();
                bundle_address.putString("PickUpAddress", pickAddress);
                bundle_address.putDouble("PickUpLatitude", pickupLat);
                bundle_address.putDouble("PickUpLongitude", pickupLong);

                Fragment fragment = new AddressSearchFragment();
                fragment.setArguments(bundle_address);
                // Unlike onClick, which replaces this fragment, this path adds the search screen
                // on top and names the back-stack entry "HomeFragment".
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction
                        .addToBackStack("HomeFragment")
                        .add(R.id.main_fragment, fragment, "fragment")
                        .commit();

                // Stops the centre refresh once the search screen has been shown.
                pickupLocHandler.removeCallbacks(runnPickupLocation);
            }
        }
    }

    /**
     * One object serves both the GPS status and the location callbacks from a single registration.
     * Status events toggle the host's GPS error layout and the gpsEnabled/gpsFix flags, while
     * locations update currentLatitude/currentLongitude and the time used to judge fix loss.
     */
    protected class MyGpsListener implements GpsStatus.Listener, LocationListener {
        private long locationTime = 0;

        @Override
        public void onGpsStatusChanged(int i) {
            // Events are ignored until getLastKnownLocation has set locationManager.
            if (locationManager != null) {
                switch (i) {
                    case GpsStatus.GPS_EVENT_STARTED:
                        ResideMenuActivity.gpsErrorLayout.setVisibility(View.GONE);
                        gpsEnabled = true;
                        gpsFix = false;
                        break;

                    case GpsStatus.GPS_EVENT_STOPPED:
                        // The error layout is shown only while the fragment is attached; the
                        // branches that hide it make no such check.
                        if (isAdded()) {
                            ResideMenuActivity.gpsErrorLayout.setVisibility(View.VISIBLE);
                        }
                        gpsEnabled = false;
                        gpsFix = false;
                        break;

                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        ResideMenuActivity.gpsErrorLayout.setVisibility(View.GONE);
                        gpsEnabled = true;
                        gpsFix = true;
                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        ResideMenuActivity.gpsErrorLayout.setVisibility(View.GONE);
                        gpsEnabled = true;
                        // The fix counts as lost once no location arrived for a while
                        gpsFix = (System.currentTimeMillis() - locationTime < DURATION_TO_FIX_LOST_MS);
                        break;

                    default:
                        if (isAdded()) {
                            ResideMenuActivity.gpsErrorLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            try {
                // getTime is the fix's wall-clock time in milliseconds, which onGpsStatusChanged
                // compares with System.currentTimeMillis.
                locationTime = location.getTime();
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
            } catch (Exception ex) {
                // A failure is only printed, and the previous position and time stay in place.
                ex.printStackTrace();
            }

        }

        /**
         * Provider state changes are not acted on; whether GPS is on or off is tracked through the
         * status events instead.
         */
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }
}
