/*
 * Models a geocoding reply as a status plus a list of results, each of which exposes only its
 * formatted address.
 */
package com.brivenia.appypie.taxi.pojo;

import java.util.List;

/** Reply of the geocoding web service. */
public class GeocodingResponse {
    private String status;
    private List<Result> results;

    public String getStatus() {
        return status;
    }

    public List<Result> getResults() {
        return results;
    }

    /**
     * Static, so a Result can exist without an enclosing GeocodingResponse.
     */
    public static class Result {
        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
