/*
 * Holds the taxi module's server address, API keys and a request code. BASE_URL is a mutable
 * static that is read at call time, so setting it before a screen makes requests sends every call
 * to the new server.
 */
package com.brivenia.appypie.taxi.utilities;

/** The taxi module's settings: server address, keys and codes. */
public class VariableConstants {
    /** The taxi server's base URL, ending in "/"; each call appends its method name. */
    public static String BASE_URL = "http://taxiapp.example/services/";
    public static final String GOOGLE_SERVER_API_KEY = "google-server-api-key";
    public static final int REQUEST_CODE_FOR_PAYU = 1101;
    private static VariableConstants instance;

    /**
     * The instance exists only to reach the two key getters, which aren't static.
     */
    public static synchronized VariableConstants getInstance() {
        if (instance == null) {
            instance = new VariableConstants();
        }
        return instance;
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }

    /** The currency PayPal charges in. */
    public static String getCurrency() {
        return "USD";
    }

    public String getPubnubPublishKey() {
        return "pub-c-taxi-rider";
    }

    public String getPubnubSubscribeKey() {
        return "sub-c-taxi-rider";
    }
}
