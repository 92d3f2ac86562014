/*
 * Takes the latitude and longitude out of a place-details reply and returns them as strings in a
 * one-element list of maps.
 */
package com.brivenia.appypie.taxi.utilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Reads the coordinates of a Places details reply. */
public class PlaceDetailsJSONParser {

    /** One map with "lat" and "lng" from result.geometry.location; throws when they are missing. */
    public List<HashMap<String, String>> parse(JSONObject jObject) throws JSONException {
        JSONObject location = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
        HashMap<String, String> place = new HashMap<String, String>();
        // getString turns a JSON number into its text, so 40.758 is stored as "40.758".
        place.put("lat", location.getString("lat"));
        place.put("lng", location.getString("lng"));
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.add(place);
        return list;
    }
}
