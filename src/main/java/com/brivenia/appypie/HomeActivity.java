/*
 * Hosts the app's web pages in one full-screen WebView with JavaScript on. It loads baseUrl when
 * created and keeps the view in a static field, so other screens can reach it without a reference
 * to this activity.
 */
package com.brivenia.appypie;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** The app's main screen: its web pages, which the native payment screens call back into. */
public class HomeActivity extends Activity {
    /** The app's id and web address. */
    public static String appId = "taxiapp01";
    public static String baseUrl = "http://app.example";
    public static WebView cordovaWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cordovaWebView = new WebView(this);
        cordovaWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(cordovaWebView);
        cordovaWebView.loadUrl(baseUrl);
    }
}
