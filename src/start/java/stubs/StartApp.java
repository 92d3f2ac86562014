/*
 * Prepares a signed-in rider with location permission and a GPS fix, then starts the taxi launcher
 * screen. It waits until the map shows driver markers and prints the screen's state. The backend
 * and the Google services start first and are stopped in finally. signIn must come before the
 * activity is built, because the app reads the server address and the session when it starts.
 */
package stubs;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.brivenia.appypie.R;
import com.brivenia.appypie.taxi.HomeFragment;
import com.brivenia.appypie.taxi.ResideMenuActivity;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.VariableConstants;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the taxi app's launcher, ResideMenuActivity, on Robolectric against
 * the stand-ins in stubs/, with a signed-in rider's session and a GPS fix in Midtown Manhattan,
 * and prints what the home screen shows. Not a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Points the app at the backend stand-in and signs the rider in on this device. */
    public static void signIn(TaxiBackend backend) throws Exception {
        // Set before the activity exists, because every request reads BASE_URL at the moment it is
        // made.
        VariableConstants.BASE_URL = backend.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        // Uses the same file and keys that SessionManager reads, and commit finishes writing
        // before the activity starts reading.
        app.getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("sessionToken", backend.state().getJSONObject("rider").getString("token"))
                .putString("loginId", backend.state().getJSONObject("rider").getString("email"))
                .commit();
        // A device has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Granted up front so the app can read the location without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Gives the device a GPS fix (it becomes the last known location too). */
    public static void setFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the main looper while background work (AsyncTask, Volley) goes on, until done or 10 s. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 20 ms, which is the 10 seconds named above. done is checked before
        // each wait, so a condition that is already true returns at once.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            // Idling runs the tasks that background work has posted to the main thread, such as
            // onPostExecute and Volley callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This runs once more even after a timeout; runUntil never throws for one, so the printout
        // then shows whatever state was reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        TaxiBackend backend = TaxiBackend.start();
        GoogleWebServices google = GoogleWebServices.start();
        try {
            signIn(backend);
            setFix(40.7580, -73.9855);

            // setup takes the activity through create, start, resume and becoming visible, so
            // HomeFragment's view exists before the wait.
            ActivityController<ResideMenuActivity> controller =
                    Robolectric.buildActivity(ResideMenuActivity.class).setup();
            ResideMenuActivity activity = controller.get();
            // The wait ends once HomeFragment's static map exists and holds at least one marker;
            // the markers are counted below as drivers.
            runUntil(() -> HomeFragment.googleMap != null && !HomeFragment.googleMap.getMarkers().isEmpty());

            EditText dropOff = (EditText) activity.findViewById(R.id.etDropAdd);
            System.out.println("=== Taxi home screen ===");
            System.out.println("Top bar shown:      " + (activity.findViewById(R.id.layout_top).getVisibility() == View.VISIBLE));
            System.out.println("GPS-off banner:     " + (ResideMenuActivity.gpsErrorLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            System.out.println("Drop-off field:     \"" + dropOff.getText() + "\" (hint: " + dropOff.getHint() + ")");
            LatLng camera = HomeFragment.googleMap.getCameraPosition().target;
            System.out.println("Map centred on:     " + camera.latitude + ", " + camera.longitude
                    + " at zoom " + HomeFragment.googleMap.getCameraPosition().zoom);
            System.out.println("Drivers on the map: " + HomeFragment.googleMap.getMarkers().size());
            for (Marker marker : HomeFragment.googleMap.getMarkers()) {
                System.out.println("  car at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
            }
            // peekNextStartedActivity looks at the intent without removing it, so the second call
            // below reads the same one.
            if (shadowOf(activity).peekNextStartedActivity() != null) {
                System.out.println("Next screen opened: " + shadowOf(activity).peekNextStartedActivity().getComponent().getShortClassName()
                        + " (the rider's last trip is unpaid)");
            }
        } finally {
            // Stopped in finally, so a failure above still shuts down both servers.
            google.stop();
            backend.stop();
        }
    }
}
