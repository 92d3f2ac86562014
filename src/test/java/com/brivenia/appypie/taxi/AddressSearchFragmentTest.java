/*
 * Robolectric tests for AddressSearchFragment, the screen for entering pickup and drop-off that
 * opens from the home screen's drop-off field. open() sets a GPS fix, waits for HomeFragment's map
 * to reach zoom 14, taps the drop-off field, and waits until the search fragment is on top with
 * its own map. Suggestions come from the GoogleWebServices autocomplete stub, whose last query
 * string is checked. A chosen place is then checked in the drop-off and pickup databases and in
 * the arguments of the HomeCarListFragment that replaces the search screen. StartApp.runUntil
 * polls background work until a condition holds, and settle() waits a fixed real time to show that
 * something does not happen.
 */
package com.brivenia.appypie.taxi;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivenia.appypie.R;
import com.brivenia.appypie.TaxiTestSupport;
import com.brivenia.appypie.taxi.utilities.DBLocations;
import com.brivenia.appypie.taxi.utilities.DatabaseDropHandler;
import com.brivenia.appypie.taxi.utilities.DatabasePickupHandler;
import com.brivenia.appypie.taxi.utilities.PlaceDetailsJSONParser;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.ShadowDeviceGeocoder;
import stubs.StartApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AddressSearchFragmentTest extends TaxiTestSupport {
    private static final String AUTO = "/maps/api/place/autocomplete/json";
    private ResideMenuActivity activity;

    private AddressSearchFragment open() throws Exception {
        // googleMap is static and survives from earlier tests; clearing it makes the wait below
        // see only this activity's map.
        HomeFragment.googleMap = null;
        StartApp.setFix(40.7580, -73.9855);
        activity = Robolectric.buildActivity(ResideMenuActivity.class).setup().get();
        // Zoom 14 is the zoom the home map reaches once it is centred on the fix, so the drop-off
        // tap acts on a ready map.
        StartApp.runUntil(() -> HomeFragment.googleMap != null && HomeFragment.googleMap.getCameraPosition().zoom == 14);
        activity.findViewById(R.id.etDropAdd).performClick();
        // The fragment is swapped in asynchronously and then builds its own map, so the wait
        // covers both before the fragment is returned.
        StartApp.runUntil(() -> top() instanceof AddressSearchFragment && ((AddressSearchFragment) top()).googleMap != null);
        return (AddressSearchFragment) top();
    }

    private Fragment top() {
        // R.id.main_fragment holds whichever screen is current, so top() follows navigation
        // between the home, search and car list screens.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * Sends a down and an up event 50 ms apart at the same point, so code that reacts to raw
     * touches sees a full tap at the given coordinates.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private AddressSearchFragment typeMai() throws Exception {
        AddressSearchFragment f = open();
        // Touching the field makes drop-off the active field; only text typed in the active field
        // sends a query.
        tap(f.etDropoff, 1, 1);
        f.etDropoff.setText("Ma");
        settle();
        // Two letters send nothing: after settle has given any request time to run, the
        // autocomplete stub still holds no query.
        assertNull(google.lastQuery(AUTO));
        f.etDropoff.setText("Mai");
        // The third letter sends a query, and the stub's reply produces two rows.
        StartApp.runUntil(() -> f.recyclerView.getChildCount() == 2);
        return f;
    }

    private static void settle() throws Exception {
        // Uses wall-clock time rather than looper time, because requests run on background
        // threads; the 600 ms window lets any request that would follow be sent.
        long end = System.currentTimeMillis() + 600;
        StartApp.runUntil(() -> System.currentTimeMillis() > end);
    }

    private static String row(RecyclerView list, int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    /** Three letters in the active field list the matches split title / rest; two ask nothing; only the touched field asks. */
    @Test
    public void typingListsSuggestions() throws Exception {
        AddressSearchFragment f = typeMai();
        assertTrue(google.lastQuery(AUTO).startsWith("input=Mai&"));
        assertEquals("Main Street Diner", row(f.recyclerView, 0, R.id.location_name));
        assertEquals(" 1560 Broadway New York NY USA", row(f.recyclerView, 0, R.id.address_textview));
        assertEquals("Maison Lumiere Bistro", row(f.recyclerView, 1, R.id.location_name));
        // cityRange in the session preferences becomes the radius parameter of the next
        // autocomplete query.
        activity.getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE).edit().putInt("cityRange", 8000).commit();
        tap(f.etPickup, 1, 1);
        f.etDropoff.setText("Grand");
        // Pickup is now the active field, so text typed into drop-off sends nothing and the last
        // query is still the one for Mai.
        settle();
        assertTrue(google.lastQuery(AUTO).startsWith("input=Mai&"));
        f.etPickup.setText("Grand");
        // Typing into the active pickup field sends a query with radius=8000 and yields one row.
        StartApp.runUntil(() -> f.recyclerView.getChildCount() == 1);
        assertTrue(google.lastQuery(AUTO).contains("radius=8000"));
        assertEquals("Grand Central Terminal", row(f.recyclerView, 0, R.id.location_name));
    }

    /** A tap on a row fills the field, saves the drop-off history and opens the car list with the route; a tap under the rows does nothing. */
    @Test
    public void choosingSuggestionOpensCarList() throws Exception {
        AddressSearchFragment f = typeMai();
        View second = f.recyclerView.getChildAt(1);
        // A tap below the last row hits no item, so the field keeps the typed text.
        tap(f.recyclerView, 5, f.recyclerView.getHeight() + 40);
        assertEquals("Mai", f.etDropoff.getText().toString());
        tap(f.recyclerView, 5, second.getTop() + second.getHeight() / 2f);
        // The field gets the title, a comma and the rest as listed, double space included, while
        // the saved history keeps the details' comma-separated formatted address.
        assertEquals("Maison Lumiere Bistro,  224 W 49th St New York NY USA", f.etDropoff.getText().toString());
        StartApp.runUntil(() -> top() instanceof HomeCarListFragment);
        // Choosing a drop-off writes one row to the drop-off table and none to the pickup table.
        List<DBLocations> drops = new DatabaseDropHandler(activity).getAllDropLocations();
        assertEquals(1, drops.size());
        assertEquals("Maison Lumiere Bistro, 224 W 49th St, New York, NY, USA", drops.get(0).getFormattedAddress());
        assertEquals(40.7612, Double.parseDouble(drops.get(0).getLatitude()), 1e-9);
        assertTrue(new DatabasePickupHandler(activity).getAllPickupLocations().isEmpty());
        Bundle args = top().getArguments();
        assertEquals(40.7580, args.getDouble("PickUpLatitude"), 1e-3);
        assertEquals(-73.9857, args.getDouble("DropOffLongitude"), 1e-9);
        assertEquals(f.etPickup.getText().toString(), args.getString("PickUpAddress"));
        String drop = ((TextView) activity.findViewById(R.id.tv_dropoff)).getText().toString();
        // tv_dropoff shows the chosen text followed by the coordinates in brackets to four
        // decimals.
        assertEquals("Maison Lumiere Bistro,  224 W 49th St New York NY USA (40.7612, -73.9857)", drop);
        assertTrue(((TextView) activity.findViewById(R.id.tv_pickup)).getText().toString().startsWith(args.getString("PickUpAddress") + " (40.75"));
    }

    /** A suggestion without a place reference: the saved drop-off with its address gives the coordinates. */
    @Test
    @SuppressWarnings("unchecked")
    public void suggestionWithoutReferenceUsesSavedPlace() throws Exception {
        DatabaseDropHandler drops = new DatabaseDropHandler(RuntimeEnvironment.getApplication());
        // Two saved drop-offs, and only the second matches the suggestion's address; its latitude
        // 40.7611 differs from the details' 40.7612, which shows which source was used.
        drops.addDropLocation("", "Carnegie Hall, 881 7th Ave, New York, NY, USA", "40.7651", "-73.9799");
        drops.addDropLocation("", "Maison Lumiere Bistro, 224 W 49th St, New York, NY, USA", "40.7611", "-73.9858");
        AddressSearchFragment f = typeMai();
        // reference_id_list is private and runs parallel to the rows; nulling entry 1 leaves the
        // second suggestion without a place reference.
        Field references = AddressSearchFragment.class.getDeclaredField("reference_id_list");
        references.setAccessible(true);
        ((List<String>) references.get(f)).set(1, null);
        View second = f.recyclerView.getChildAt(1);
        tap(f.recyclerView, 5, second.getTop() + second.getHeight() / 2f);
        StartApp.runUntil(() -> top() instanceof HomeCarListFragment);
        assertEquals(40.7611, top().getArguments().getDouble("DropOffLatitude"), 1e-9);
    }

    /** Map mode names the map centre every 2 s into the active field; next waits for all four; centre button and back. */
    @Test
    public void setLocationOnMap() throws Exception {
        AddressSearchFragment f = open();
        // With no drop-off chosen, next does nothing and the search screen stays on top.
        f.tv_next.performClick();
        settle();
        assertSame(f, top());
        Address a = new Address(Locale.US);
        a.setAddressLine(0, "350 5th Ave, New York");
        // The Geocoder shadow is set to answer with this one address.
        ShadowDeviceGeocoder.setFromLocation(Collections.singletonList(a));
        f.tvSetLocOnMap.performClick();
        StartApp.runUntil(() -> f.etDropoff.getText().length() > 0);
        // The address line reaches the field followed by a newline.
        assertEquals("350 5th Ave, New York\n", f.etDropoff.getText().toString());
        // At first the map centre, and so the drop-off, is the original pickup.
        assertEquals(f.orgpickLat, f.dropLat, 1e-6);
        f.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7484, -73.9857), 16));
        // Moving the camera changes the drop-off coordinates, but the centre is only read
        // periodically, so the test polls for it.
        StartApp.runUntil(() -> Math.abs(f.dropLat - 40.7484) < 1e-4);
        assertEquals(-73.9857, f.dropLong, 1e-4);
        // The centre button moves the camera back to the original pickup.
        f.img_fab_center.performClick();
        LatLng target = f.googleMap.getCameraPosition().target;
        assertEquals(f.orgpickLat, target.latitude, 1e-9);
        assertEquals(f.orgpickLong, target.longitude, 1e-9);
        // layout_top stays hidden in map mode and becomes visible again once back returns to
        // HomeFragment.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_top).getVisibility());
        f.imgBack.performClick();
        StartApp.runUntil(() -> top() instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_top).getVisibility());
    }

    /** A result for ADDRESS_SEARCH fills the pickup (112) or drop-off (1112) and its coordinates; next then opens the car list. */
    @Test
    public void addressSearchResultFillsField() throws Exception {
        AddressSearchFragment f = open();
        // Result code 1112 fills the drop-off field and 112 fills the pickup field.
        f.onActivityResult(ResideMenuActivity.ADDRESS_SEARCH, 1112, new Intent().putExtra("Location Name", "Bryant Park")
                .putExtra("latitude", 40.7536).putExtra("longitude", -73.9832));
        f.onActivityResult(ResideMenuActivity.ADDRESS_SEARCH, 112, new Intent().putExtra("Location Name", "Carnegie Hall")
                .putExtra("latitude", 40.7651).putExtra("longitude", -73.9799));
        // A 112 result without a Location Name changes neither the pickup text nor its
        // coordinates: the car list still receives 40.7651, not 1.0.
        f.onActivityResult(ResideMenuActivity.ADDRESS_SEARCH, 112, new Intent().putExtra("latitude", 1.0));
        assertEquals("Bryant Park", f.etDropoff.getText().toString());
        assertEquals("Carnegie Hall", f.etPickup.getText().toString());
        f.tv_next.performClick();
        StartApp.runUntil(() -> top() instanceof HomeCarListFragment);
        Bundle args = top().getArguments();
        assertEquals(40.7651, args.getDouble("PickUpLatitude"), 1e-9);
        assertEquals(-73.9799, args.getDouble("PickUpLongitude"), 1e-9);
        assertEquals(40.7536, args.getDouble("DropOffLatitude"), 1e-9);
        assertEquals(-73.9832, args.getDouble("DropOffLongitude"), 1e-9);
    }

    /** Both parsers reject replies without their arrays (ZERO_RESULTS, INVALID_REQUEST). */
    @Test
    public void parsersRejectRepliesWithoutResults() throws Exception {
        // ZERO_RESULTS with an empty predictions array parses to an empty list, while a reply with
        // no array at all throws JSONException.
        assertEquals(0, new PlaceJSONParser().parse(new JSONObject("{\"status\":\"ZERO_RESULTS\",\"predictions\":[]}")).size());
        try {
            new PlaceJSONParser().parse(new JSONObject("{\"status\":\"INVALID_REQUEST\"}"));
            fail();
        } catch (JSONException expected) {
        }
        try {
            new PlaceDetailsJSONParser().parse(new JSONObject("{\"status\":\"INVALID_REQUEST\"}"));
            fail();
        } catch (JSONException expected) {
        }
    }
}
