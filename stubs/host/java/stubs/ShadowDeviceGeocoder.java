// Test-side Robolectric shadow of Geocoder standing in for the device's geocoding service, which
// answers every Geocoder of the app alike. Robolectric's own ShadowGeocoder keeps its answer per
// Geocoder object, and HomeFragment makes a new Geocoder for each lookup, so a test or the start
// could never set what the device answers it. Answers nothing until set.
package stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    private static List<Address> fromLocation = new ArrayList<Address>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Latitude and longitude are ignored, so every point gets the same set list, unlike Android's
     * Geocoder, which looks up addresses near the point.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<Address>(fromLocation.subList(0, Math.min(maxResults, fromLocation.size())));
    }

    /** Sets what the device's geocoding service answers from now on. */
    public static void setFromLocation(List<Address> addresses) {
        fromLocation = addresses;
    }

    @Resetter
    public static void reset() {
        fromLocation = new ArrayList<Address>();
    }
}
