/*
 * Holds one saved place as four strings, coordinates included, fixed at construction and formatted
 * for display.
 */
package com.brivenia.appypie.taxi.utilities;

/** One place of the pickup or drop-off history. */
public class DBLocations {
    private String addressName, formattedAddress, latitude, longitude;

    public DBLocations(String addressName, String formattedAddress, String latitude, String longitude) {
        this.addressName = addressName;
        this.formattedAddress = formattedAddress;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddressName() {
        return addressName;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Name "Home", address "1 Main St", 40.5 and -73.9 give Home, 1 Main St (40.5, -73.9).
        return addressName + ", " + formattedAddress + " (" + latitude + ", " + longitude + ")";
    }
}
