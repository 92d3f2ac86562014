/*
 * Sets up the taxi start screen: it inflates the layout, keeps the GPS banner hidden in a static
 * field and adds HomeFragment to main_fragment on a fresh start. It also supplies the device id
 * that SessionManager sends to the server.
 */
package com.brivenia.appypie.taxi;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brivenia.appypie.R;

/** The taxi app's start: the top bar, the GPS-off banner and the screen in main_fragment. */
public class ResideMenuActivity extends FragmentActivity {
    /** The request code whose results AddressSearchFragment takes (112 pickup, 1112 drop-off). */
    public static final int ADDRESS_SEARCH = 111;
    public static View gpsErrorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_reside_menu);
        gpsErrorLayout = findViewById(R.id.gps_error_layout);
        gpsErrorLayout.setVisibility(View.GONE);
        // On recreation the fragment manager restores HomeFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_fragment, new HomeFragment(), "HomeFragment").commit();
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
