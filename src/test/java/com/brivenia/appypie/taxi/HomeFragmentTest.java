/*
 * Robolectric tests for HomeFragment inside ResideMenuActivity, covering locating the rider, the
 * GPS banner, nearby driver markers, the last-appointment check, and naming the pickup when the
 * drop-off field is tapped. home() clears the static map, builds the activity and waits until
 * HomeFragment has a map; fragment() finds that fragment by its tag. The TaxiBackend stub supplies
 * drivers and appointments, and tests change its state under a lock on the backend before the
 * request that reads it. lastAppointmentStatus is an AsyncTask, and its FINISHED state tells
 * awaitAppointmentCheck that any invoice or car list it opens is in place.
 */
package com.brivenia.appypie.taxi;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.GpsStatus;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brivenia.appypie.R;
import com.brivenia.appypie.TaxiTestSupport;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.Singleton;
import com.google.android.gms.maps.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.ShadowDeviceGeocoder;
import stubs.ShadowGpsLocationManager;
import stubs.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends TaxiTestSupport {
    /**
     * The GPS fix most tests set; driver requests, camera targets and pickup arguments are
     * compared against it.
     */
    private static final double LAT = 40.7580, LNG = -73.9855;
    /**
     * Kept so that tests can pause, resume and destroy the same activity.
     */
    private ActivityController<ResideMenuActivity> controller;

    private ResideMenuActivity home() throws Exception {
        HomeFragment.googleMap = null;
        controller = Robolectric.buildActivity(ResideMenuActivity.class).setup();
        StartApp.runUntil(() -> HomeFragment.googleMap != null);
        return controller.get();
    }

    private HomeFragment fragment() {
        return (HomeFragment) controller.get().getSupportFragmentManager().findFragmentByTag("HomeFragment");
    }

    private void awaitAppointmentCheck() throws Exception {
        // Polls because the task runs in the background, and its result decides whether an invoice
        // or a car list opens.
        StartApp.runUntil(() -> fragment().lastAppointmentStatus.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static List<Marker> markers() {
        return HomeFragment.googleMap.getMarkers();
    }

    private static void assertCamera(double lat, double lng) {
        CameraPosition camera = HomeFragment.googleMap.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lng, camera.target.longitude, 1e-9);
        // Zoom 14 must match exactly, so the tolerance is 0.
        assertEquals(14f, camera.zoom, 0f);
    }

    private AddressSearchFragment searchScreen() throws Exception {
        StartApp.runUntil(() -> find(AddressSearchFragment.class) != null);
        return find(AddressSearchFragment.class);
    }

    @SuppressWarnings("unchecked")
    private <T> T find(Class<T> type) {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        return null;
    }

    private static void assertPickup(Fragment search, String address) {
        Bundle args = search.getArguments();
        assertEquals(address, args.getString("PickUpAddress"));
        assertEquals(LAT, args.getDouble("PickUpLatitude"), 1e-9);
        assertEquals(LNG, args.getDouble("PickUpLongitude"), 1e-9);
    }

    /** The camera goes to the fix at zoom 14; the fab re-centres on the latest GPS fix. */
    @Test
    public void locatesRiderAndFabRecentres() throws Exception {
        StartApp.setFix(LAT, LNG);
        ResideMenuActivity activity = home();
        assertCamera(LAT, LNG);
        StartApp.setFix(40.7484, -73.9857);
        // Lets pending work run so that the new fix reaches the fragment before the fab is tapped.
        StartApp.runUntil(() -> true);
        activity.findViewById(R.id.fab).performClick();
        assertCamera(40.7484, -73.9857);
    }

    /** No fix: the fab toasts "Location Not found" and retries with the one GPS listener, released with the screen. */
    @Test
    public void fabWithoutFixToasts() throws Exception {
        ResideMenuActivity activity = home();
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Location Not found", ShadowToast.getTextOfLatestToast());
        // A second tap without a fix does not register another listener, so exactly one is
        // counted.
        activity.findViewById(R.id.fab).performClick();
        ShadowGpsLocationManager gps = Shadow.extract(activity.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, gps.getLocationUpdateListeners().size());
        // Destroying the screen removes that listener.
        controller.pause().stop().destroy();
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    /** GPS STOPPED shows the banner; STARTED, FIRST_FIX and SATELLITE_STATUS hide it. */
    @Test
    public void gpsStatusTogglesBanner() throws Exception {
        StartApp.setFix(LAT, LNG);
        home();
        ShadowGpsLocationManager gps = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        for (int event : new int[]{GpsStatus.GPS_EVENT_STARTED, GpsStatus.GPS_EVENT_FIRST_FIX,
                GpsStatus.GPS_EVENT_SATELLITE_STATUS}) {
            // Each event is sent after a fresh STOPPED, so every one of them is seen hiding a
            // visible banner.
            gps.sendGpsStatus(GpsStatus.GPS_EVENT_STOPPED);
            assertEquals(View.VISIBLE, ResideMenuActivity.gpsErrorLayout.getVisibility());
            gps.sendGpsStatus(event);
            assertEquals(View.GONE, ResideMenuActivity.gpsErrorLayout.getVisibility());
        }
    }

    /** Drivers near the pickup (asked with the fix's lat/lng) become markers. */
    @Test
    public void nearbyDriversBecomeMarkers() throws Exception {
        StartApp.setFix(LAT, LNG);
        home();
        // The three drivers arrive asynchronously, and the markers keep the order of the reply.
        StartApp.runUntil(() -> markers().size() == 3);
        List<String> shown = new ArrayList<String>();
        for (Marker m : markers()) shown.add(m.getPosition().latitude + "," + m.getPosition().longitude);
        assertEquals(Arrays.asList("40.7614,-73.9776", "40.7527,-73.9772", "40.7484,-73.9857"), shown);
        Map<String, String> asked = backend.lastRequest("getAvailableDrivers");
        assertEquals(LAT, Double.parseDouble(asked.get("ent_latitude")), 1e-9);
        assertEquals(LNG, Double.parseDouble(asked.get("ent_longitude")), 1e-9);
    }

    /** Driver errors: a reply other than errNum "101" clears the markers; a dead backend crashes nothing. */
    @Test
    public void noDriversOrNoBackendLeavesMapEmpty() throws Exception {
        StartApp.setFix(LAT, LNG);
        ResideMenuActivity activity = home();
        StartApp.runUntil(() -> markers().size() == 3);
        // Locked on the backend because the stub answers from other threads; with no drivers in
        // its state, the next reply clears the markers.
        synchronized (backend) {
            backend.state().put("drivers", new JSONArray());
        }
        // Pausing and resuming makes HomeFragment ask for drivers and the last appointment again.
        controller.pause().resume();
        StartApp.runUntil(() -> markers().isEmpty());
        assertTrue(markers().isEmpty());
        awaitAppointmentCheck();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // With the backend down, a resume neither crashes nor starts an activity, and the fab
        // still centres on the fix.
        backend.stop();
        controller.pause().resume();
        awaitAppointmentCheck();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(markers().isEmpty());
        activity.findViewById(R.id.fab).performClick();
        assertCamera(LAT, LNG);
    }

    /** An unpaid last trip stores its payment details and opens the invoice with the reply. */
    @Test
    public void unpaidLastTripOpensInvoice() throws Exception {
        synchronized (backend) {
            // payType 3 on this appointment makes the stored paymentMode paypal.
            backend.state().getJSONArray("appointments").getJSONObject(1).put("payType", "3");
        }
        ResideMenuActivity activity = home();
        awaitAppointmentCheck();
        Intent invoice = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvoiceVehicleActivity.class.getName(), invoice.getComponent().getClassName());
        // ValueStr carries the appointment reply as a JSON string.
        JSONObject value = new JSONObject(invoice.getStringExtra("ValueStr"));
        assertEquals("5187", value.getString("bid"));
        assertEquals("0", value.getString("payStatus"));
        assertEquals("paypal", activity.getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE)
                .getString("paymentMode", ""));
        // The appointment's driver email and date are copied into Singleton.
        assertEquals("marco.ruiz@example.com", Singleton.getInstance().pass_email);
        assertEquals("2024-05-09 08:15:00", Singleton.getInstance().appoint_date);
    }

    /** A stored booking id adds the car list, once however often home resumes, and skips the invoice. */
    @Test
    public void openBookingShowsCarList() throws Exception {
        // A stored bookingId makes home show the car list instead of checking for an invoice.
        RuntimeEnvironment.getApplication().getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString("bookingId", "5187").commit();
        ResideMenuActivity activity = home();
        awaitAppointmentCheck();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("CarList") instanceof HomeCarListFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Counting across all fragments after another resume catches a second car list under any
        // tag.
        controller.pause().resume();
        StartApp.runUntil(() -> true);
        int lists = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) lists += f instanceof HomeCarListFragment ? 1 : 0;
        assertEquals(1, lists);
    }

    /** The device Geocoder names the map centre and the search screen gets it as pickup. */
    @Test
    public void dropOffTapNamesPickupWithGeocoder() throws Exception {
        StartApp.setFix(LAT, LNG);
        ResideMenuActivity activity = home();
        Address address = new Address(Locale.US);
        // The pickup joins feature name, locality, admin area and country with ", ".
        address.setFeatureName("1560");
        address.setLocality("New York");
        address.setAdminArea("NY");
        address.setCountryName("United States");
        ShadowDeviceGeocoder.setFromLocation(Arrays.asList(address));
        activity.findViewById(R.id.etDropAdd).performClick();
        assertPickup(searchScreen(), "1560, New York, NY, United States");
    }

    /** With no Geocoder address it toasts and the web geocoder opens the search screen. */
    @Test
    public void dropOffTapFallsBackToWebGeocoder() throws Exception {
        StartApp.setFix(LAT, LNG);
        ResideMenuActivity activity = home();
        activity.findViewById(R.id.etDropAdd).performClick();
        // With no Geocoder address it toasts, then queries the geocode web service, whose
        // formatted address becomes the pickup.
        assertEquals("Address not found", ShadowToast.getTextOfLatestToast());
        assertPickup(searchScreen(), "Main Street Diner, 1560 Broadway, New York, NY, USA");
        assertNotNull(google.lastQuery("/maps/api/geocode/json"));
    }
}
