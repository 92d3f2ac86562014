/*
 * Wraps the rider's SharedPreferences file: getters read sign-in values and settings with fixed
 * defaults, and setters save the booking and trip flags with commit. The preferences object is
 * static and shared by every instance. The static getters therefore work only after some
 * SessionManager has been constructed.
 */
package com.brivenia.appypie.taxi.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivenia.appypie.taxi.ResideMenuActivity;

/**
 * The rider's session, kept in SharedPreferences. Sign-in (not part of this module) writes the
 * token, the login id and the city settings; the taxi screens keep the booking state here.
 */
public class SessionManager {
    public static final String PREF_NAME = "TaxiRiderSession";
    private static SharedPreferences pref;
    private Context context;

    public SessionManager(Context context) {
        this.context = context;
        // Each construction points the shared field at the same named file, so any instance gives
        // the same results.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The city's search radius in metres, as the sign-in stored it. */
    public static int getCityRange() {
        return pref.getInt("cityRange", 50000);
    }

    /** "On" when riders may add a tip on the invoice, else "Off". */
    public static String getTipOption() {
        return pref.getString("tipOption", "Off");
    }

    public String getSessionToken() {
        return pref.getString("sessionToken", "");
    }

    public String getDeviceId() {
        // The device id is read from the system on every call, not from the preferences.
        return ResideMenuActivity.getDeviceId(context);
    }

    public String getLoginId() {
        return pref.getString("loginId", "");
    }

    public String getDistanceUnit() {
        return pref.getString("distanceUnit", "Km");
    }

    public String getCurrencySymbol() {
        return pref.getString("currencySymbol", "$");
    }

    public String getDriverEmail() {
        return pref.getString("driverEmail", null);
    }

    public void storeBookingId(String bookingId) {
        // commit writes to disk before returning, so a later read, even in a new process, sees the
        // value; its success result is ignored.
        pref.edit().putString("bookingId", bookingId).commit();
    }

    public String getBookingId() {
        return pref.getString("bookingId", "");
    }

    public void storeAptDate(String aptDate) {
        pref.edit().putString("aptDate", aptDate).commit();
    }

    public String getAptDate() {
        // getAptDate and getDriverEmail default to null, unlike the other string getters, so
        // callers must check these two for null.
        return pref.getString("aptDate", null);
    }

    public void setPaymentMode(String mode) {
        pref.edit().putString("paymentMode", mode).commit();
    }

    public String getPaymentMode() {
        return pref.getString("paymentMode", "");
    }

    public void setPromoCodeId(String promoCodeId) {
        pref.edit().putString("promoCodeId", promoCodeId).commit();
    }

    public void setInvoiceRaised(boolean raised) {
        pref.edit().putBoolean("invoiceRaised", raised).commit();
    }

    public void setDriverArrived(boolean arrived) {
        pref.edit().putBoolean("driverArrived", arrived).commit();
    }

    public void setTripBegin(boolean begun) {
        pref.edit().putBoolean("tripBegin", begun).commit();
    }

    public void setDriverOnWay(boolean onWay) {
        pref.edit().putBoolean("driverOnWay", onWay).commit();
    }

    public void setBookingCancelled(boolean cancelled) {
        pref.edit().putBoolean("bookingCancelled", cancelled).commit();
    }
}
