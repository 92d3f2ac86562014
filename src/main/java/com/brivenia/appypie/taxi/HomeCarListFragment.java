/*
 * Inflates the route layout and, when arguments are present, writes the pickup and drop-off lines
 * from them, each as an address followed by its coordinates in brackets.
 */
package com.brivenia.appypie.taxi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivenia.appypie.R;

/** The chosen route: pickup and drop-off. Without arguments (an open booking) it shows no route. */
public class HomeCarListFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taxi_car_list_fragment, container, false);
        Bundle bundle = getArguments();
        // Missing keys don't throw: a missing address prints as null and a missing coordinate as
        // 0.0. PickUpAddress "Main St" at 40.5, -73.9 shows as Main St (40.5, -73.9).
        if (bundle != null) {
            ((TextView) view.findViewById(R.id.tv_pickup)).setText(bundle.getString("PickUpAddress")
                    + " (" + bundle.getDouble("PickUpLatitude") + ", " + bundle.getDouble("PickUpLongitude") + ")");
            ((TextView) view.findViewById(R.id.tv_dropoff)).setText(bundle.getString("DropOffAddress")
                    + " (" + bundle.getDouble("DropOffLatitude") + ", " + bundle.getDouble("DropOffLongitude") + ")");
        }
        return view;
    }
}
