/*
 * Turns an autocomplete reply into a list of small maps keyed by description and reference, one
 * per prediction, in reply order.
 */
package com.brivenia.appypie.taxi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Reads the predictions of a Places autocomplete reply. */
public class PlaceJSONParser {

    /** "description" and "reference" (null if it has none) of each prediction; throws when there are no predictions. */
    public List<HashMap<String, String>> parse(JSONObject jObject) throws JSONException {
        JSONArray predictions = jObject.getJSONArray("predictions");
        List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();
        // An empty predictions array gives an empty list, not an error.
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.getJSONObject(i);
            HashMap<String, String> place = new HashMap<String, String>();
            // optString gives an empty string when a prediction has no description, so every map
            // has this key.
            place.put("description", prediction.optString("description"));
            place.put("reference", prediction.optString("reference", null));
            places.add(place);
        }
        return places;
    }
}
