/*
 * Robolectric tests for AppypiePayUActivity, the web view screen that posts a hashed payment form
 * and then watches page loads to learn the outcome. A custom WebView shadow records the posted URL
 * and body so the form can be checked. payu() builds the activity from a full set of intent extras
 * plus a chosen pageType, and pageFinished() drives its WebViewClient by hand. Callbacks to the
 * page host are read back as the last URL loaded into HomeActivity.cordovaWebView, so the tests
 * that expect a callback build a HomeActivity first. Delayed work is released by advancing the
 * main looper by fixed amounts.
 */
package com.brivenia.appypie.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivenia.appypie.HomeActivity;
import com.brivenia.appypie.R;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppypiePayUActivityTest.PostingWebView.class)
public class AppypiePayUActivityTest {
    private static final String IPN = "http://app.example/services/payu-success/orderId/ORD7/appId/taxiapp01";

    /** Robolectric's ShadowWebView drops postUrl; this one keeps the last URL and body. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow itself, so the test reads the values
         * through the class; each post overwrites the previous one.
         */
        static String url;
        static String body;

        @Implementation
        protected void postUrl(String postUrl, byte[] postData) {
            url = postUrl;
            // Decoded as UTF-8 so that assertions can search the body for URL-encoded fields such
            // as %2B and %40.
            body = new String(postData, StandardCharsets.UTF_8);
        }
    }

    private static AppypiePayUActivity payu(String pageType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppypiePayUActivity.class)
                .putExtra("amount", "31.75").putExtra("pageTitle", "Taxi").putExtra("orderid", "ORD7")
                .putExtra("appId", HomeActivity.appId).putExtra("firstName", "Dana").putExtra("lastName", "Whitfield")
                .putExtra("email", "dana+taxi@example.com").putExtra("mobile", "2125550147")
                .putExtra("key", "payu-merchant-key").putExtra("salt", "payu-salt")
                .putExtra("baseUrl", HomeActivity.baseUrl).putExtra("pageType", pageType);
        // setup() runs create, start and resume, so the form has already been posted when this
        // returns.
        return Robolectric.buildActivity(AppypiePayUActivity.class, intent).setup().get();
    }

    private static void pageFinished(Activity a, String url) {
        WebView web = (WebView) a.findViewById(R.id.wv_payU);
        // Robolectric's WebView loads no pages, so each test fakes navigation by calling the
        // client's onPageFinished directly.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static String lastJs() {
        // Callbacks reach the page host as javascript: URLs, so the last URL loaded into
        // cordovaWebView is the last callback made.
        return shadowOf(HomeActivity.cordovaWebView).getLastLoadedUrl();
    }

    private static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the callback or the follow-up dialog exists
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle5s() {
        // Success handling is delayed, and advancing five seconds of looper time releases it
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The form goes to PayU URL-encoded with its SHA-512 hash; only the taxi success page returns RESULT_OK. */
    @Test
    public void postsHashedFormAndReturnsOnSuccessPage() throws Exception {
        AppypiePayUActivity a = payu("taxi");
        assertEquals("https://secure.payu.in/_payment", PostingWebView.url);
        // Expected hash: SHA-512 over key, order id, amount, product info, first name and email
        // joined by '|', then eleven '|' separators and the salt.
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(("payu-merchant-key|ORD7|31.75|Purchased Product.|Dana|"
                + "dana+taxi@example.com" + "|".repeat(11) + "payu-salt").getBytes(StandardCharsets.UTF_8));
        assertTrue(PostingWebView.body, PostingWebView.body.contains("&email=dana%2Btaxi%40example.com&"));
        // %0128x pads to 128 hex digits, because BigInteger drops the leading zero digits that a
        // 64-byte digest can have.
        assertTrue(PostingWebView.body, PostingWebView.body.contains(
                "&hash=" + String.format("%0128x", new BigInteger(1, digest)) + "&"));
        pageFinished(a, "https://secure.payu.in/_payment");
        // A failure page leaves the taxi flow open; only the success page that follows finishes
        // the activity.
        pageFinished(a, "http://taxiapp.example/services/payu-failure");
        assertFalse(a.isFinishing());
        pageFinished(a, "http://taxiapp.example/payusuccess.php");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** 5 s after the IPN URL, food and formbuilder call their JavaScript on cordovaWebView; another type shows the success dialog. */
    @Test
    public void successCallsPageTypeCallback() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppypiePayUActivity food = payu("food");
        // Page type food reacts to the IPN URL; five seconds later it sends status Success with
        // the order id and then finishes.
        pageFinished(food, IPN);
        idle5s();
        assertEquals("javascript:foodUpdateStatusFromNativeSide('Success','ORD7');", lastJs());
        assertTrue(food.isFinishing());

        // Page type formbuilder waits for its own notify URL instead of the IPN URL, and its
        // callback carries only the status.
        pageFinished(payu("formbuilder"),
                "http://app.example/paypalmobile/notify-form-builder-payu-money/orderId/ORD7/appId/taxiapp01");
        idle5s();
        assertEquals("javascript:callbackForPayUInFormbuilderFromNative('success');", lastJs());

        // Any other page type, here donation, shows a dialog instead of calling JavaScript.
        pageFinished(payu("donation"), IPN);
        idle5s();
        assertEquals("Your payment has successfully done ", dialogMessage());
    }

    /** The page's bridge: PayUMoney.success runs the callback on the UI thread 2 s later and closes. */
    @Test
    public void bridgeSuccessCallsBackAndCloses() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppypiePayUActivity court = payu("foodCourt");
        // The page reaches native code through the interface registered under the name PayUMoney;
        // the test fetches it from the shadow and calls it the way the page would.
        Object bridge = shadowOf((WebView) court.findViewById(R.id.wv_payU)).getJavascriptInterface("PayUMoney");
        Method success = bridge.getClass().getMethod("success", long.class, String.class);
        // setAccessible lets reflection call the method even when the bridge class is not public.
        success.setAccessible(true);
        success.invoke(bridge, 1L, "pay-1");
        // The bridge posts its callback with a two-second delay, so advancing the looper that far
        // runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:foodCourtUpdateStatusFromNativeSide('Success','ORD7');", lastJs());
        assertTrue(court.isFinishing());
    }

    /** Back asks to cancel; Yes runs the failure callback and closes, except while PayU is processing. */
    @Test
    public void backCancelsUnlessInProgress() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppypiePayUActivity food = payu("food");
        food.onBackPressed();
        assertEquals("Do you want to cancel payment process?", dialogMessage());
        // Yes on the cancel prompt sends status Cancel with the order id and finishes the
        // activity.
        answerYes();
        assertEquals("javascript:foodUpdateStatusFromNativeSide('Cancel','ORD7');", lastJs());
        assertTrue(food.isFinishing());

        AppypiePayUActivity busy = payu("food");
        // Once the gateway's response page has loaded, the payment counts as in progress.
        pageFinished(busy, "https://secure.payu.in/indus_response?mihpayid=1");
        busy.onBackPressed();
        answerYes();
        // While a payment is in progress, Yes shows a wait message instead of running the Cancel
        // callback, and the screen stays open.
        assertEquals("Please, wait payment in progress", dialogMessage());
        assertFalse(busy.isFinishing());
    }
}
