// Test-side Robolectric shadow of LocationManager restoring a device's GpsStatus listener
// behaviour. Robolectric's ShadowLocationManager throws UnsupportedOperationException from
// addGpsStatusListener on every SDK above 30, whatever the app targets; a real device allows it
// for apps targeting 30 or lower, as this app does. This keeps the listeners and lets tests
// deliver GPS status events to them.
package stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();

    /**
     * This always returns true with no permission check, while Android's addGpsStatusListener
     * needs ACCESS_FINE_LOCATION and throws SecurityException without it.
     */
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!gpsListeners.contains(listener)) {
            gpsListeners.add(listener);
        }
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    /** Delivers a GpsStatus event (e.g. GpsStatus.GPS_EVENT_FIRST_FIX) to the registered listeners. */
    public void sendGpsStatus(int event) {
        for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(gpsListeners)) {
            listener.onGpsStatusChanged(event);
        }
    }
}
