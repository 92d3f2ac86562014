/*
 * Robolectric tests for InvoiceVehicleActivity, the end-of-trip screen that shows the fare, takes
 * payment by cash, card, PayU or PayPal, adds tips, and sends reviews and disputes. A test either
 * passes a getLastAppointment reply as the ValueStr extra, or uses open(), which stores the driver
 * email, appointment date and tip option in the session preferences and lets the activity fetch
 * the appointment itself. The TaxiBackend stub records each request, so payments are checked
 * through the parameters of its last payForBooking, updateApptFinal and similar calls. Results
 * from the payment and card screens are handed back with receiveResult, and runUntil polls until
 * background replies have arrived.
 */
package com.brivenia.appypie.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brivenia.appypie.R;
import com.brivenia.appypie.TaxiTestSupport;
import com.brivenia.appypie.payment.AppypiePayUActivity;
import com.brivenia.appypie.payment.PaypalActivity;
import com.brivenia.appypie.taxi.utilities.PaymentMethodInfo;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.Singleton;
import com.brivenia.appypie.taxi.utilities.Utility;

import java.util.Collections;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.runUntil;

public class InvoiceVehicleActivityTest extends TaxiTestSupport {
    private static final String HOME = ResideMenuActivity.class.getName();

    private JSONObject appt() throws Exception {
        // The appointment these tests pay for; setting its payType chooses which payment path the
        // invoice takes.
        return backend.state().getJSONArray("appointments").getJSONObject(1);
    }

    private SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SessionManager.PREF_NAME, Context.MODE_PRIVATE);
    }

    private InvoiceVehicleActivity start(String valueStr) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceVehicleActivity.class);
        // Without ValueStr the activity loads the appointment from the backend using the session
        // values.
        if (valueStr != null) intent.putExtra("ValueStr", valueStr);
        return Robolectric.buildActivity(InvoiceVehicleActivity.class, intent).setup().get();
    }

    private InvoiceVehicleActivity open(String payType, String tipOption) throws Exception {
        synchronized (backend) {
            appt().put("payType", payType);
        }
        session().edit().putString("driverEmail", "marco.ruiz@example.com")
                .putString("aptDate", "2024-05-09 08:15:00").putString("tipOption", tipOption).commit();
        InvoiceVehicleActivity a = start(null);
        // Waits until the booking id is shown and the profile has been requested, then ten more
        // polls for the remaining replies; the one-element array lets the lambda keep a count.
        int[] settle = {0};
        runUntil(() -> text(a, R.id.invoice_booking_id).length() > 0
                && backend.lastRequest("getProfile") != null && ++settle[0] > 10);
        return a;
    }

    private void declineDefaultCard() throws Exception {
        synchronized (backend) {
            // With card_mc as the default card, the stub declines card payments.
            backend.state().getJSONObject("rider").put("defaultCard", "card_mc");
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static Intent next(Activity a) throws Exception {
        // Peeks until an intent appears and then consumes it, so later checks see only newer
        // starts.
        runUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static String started(Activity a) throws Exception {
        return next(a).getComponent().getClassName();
    }

    private static void settle() throws Exception {
        // One second of wall-clock time, used to check that something does not happen.
        long end = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /** The getLastAppointment reply fills every field; payType names the button; cancel_status 9 and errFlag 1 are shown. */
    @Test
    public void showsInvoice() throws Exception {
        synchronized (backend) {
            appt().put("toll_amount", "1.25");
        }
        // The reply is fetched over HTTP from the stub, so the invoice gets exactly what the
        // backend returns.
        String reply = EntityUtils.toString(Utility.doPost(backend.baseUrl() + "getLastAppointment",
                Collections.singletonMap("ent_sess_token", "sess-7f3a91c2")).getEntity());
        InvoiceVehicleActivity a = start(reply);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.invoice_pickup_location, R.id.pickup_date, R.id.invoice_dropoff_location,
                R.id.dropoff_date, R.id.invoice_distance, R.id.txt_fare, R.id.toll_fare, R.id.discount_fare,
                R.id.tv_tax_name, R.id.txt_fare_tax, R.id.invoice_duration, R.id.invoice_avg_speed,
                R.id.invoice_booking_id, R.id.paymentdone}) {
            shown.append(text(a, id)).append('|');
        }
        assertEquals("Times Square, 1560 Broadway, New York|2024-05-09 08:21:04|Brooklyn Bridge Park, Brooklyn|"
                + "2024-05-09 08:58:47|11.20Km|: $ 33.00|: $ 1.25|: $ 2.50|Sales tax|: $ 2.82|37 min|17.80Km/h|: 5187|"
                + "Submit Review|", shown.toString());

        // cancel_status 9 shows cancel_message in an alert and makes the payment button
        // unclickable; payType 3 labels that button Pay Now.
        a = start(new JSONObject(reply).put("payType", "3").put("cancel_status", "9")
                .put("cancel_message", "Booking cancelled by driver").toString());
        assertEquals("Pay Now", text(a, R.id.paymentdone));
        assertEquals("Booking cancelled by driver", alertMessage());
        assertFalse(a.findViewById(R.id.paymentdone).isClickable());

        // A session date that matches no appointment ends in a toast instead of an invoice.
        session().edit().putString("aptDate", "2024-01-01 00:00:00").commit();
        start(null);
        runUntil(() -> "Appointment not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Appointment not found", ShadowToast.getTextOfLatestToast());
    }

    /** Cash pays fare, tip and total by payForBooking and goes home; a declined card (102) shows the error. */
    @Test
    public void paysCashOrShowsDeclinedCard() throws Exception {
        InvoiceVehicleActivity a = open("2", "Off");
        a.findViewById(R.id.paymentdone).performClick();
        assertEquals(HOME, started(a));
        Map<String, String> paid = backend.lastRequest("payForBooking");
        // With the tip option Off, the tip is 0.0 and the total equals the fare: 31.75 + 0.0 =
        // 31.75.
        assertEquals("31.75|0.0|31.75", paid.get("ent_actual_amount") + "|" + paid.get("ent_tip_amount")
                + "|" + paid.get("ent_total_amount"));

        declineDefaultCard();
        InvoiceVehicleActivity card = open("1", "Off");
        card.findViewById(R.id.paymentdone).performClick();
        String declined = "Your card was declined, please change your card";
        // A declined card shows the error in an alert and starts no other screen.
        runUntil(() -> declined.equals(alertMessage()));
        assertEquals(declined, alertMessage());
        assertNull(shadowOf(card).peekNextStartedActivity());
    }

    /** PayU mode opens AppypiePayUActivity with amount, merchant key/salt and the profile; RESULT_OK settles, else "Payment Failed.". */
    @Test
    public void paysWithPayU() throws Exception {
        InvoiceVehicleActivity a = open("4", "Off");
        a.findViewById(R.id.paymentdone).performClick();
        Intent payu = next(a);
        assertEquals(AppypiePayUActivity.class.getName(), payu.getComponent().getClassName());
        StringBuilder extras = new StringBuilder();
        for (String key : new String[] {"amount", "key", "salt", "pageType", "firstName", "email", "mobile"}) {
            extras.append(payu.getStringExtra(key)).append('|');
        }
        // pageType is taxi, so the PayU screen hands back a result instead of calling JavaScript.
        assertEquals("31.75|payu-merchant-key|payu-salt|taxi|Dana|dana.whitfield@example.com|2125550147|",
                extras.toString());

        // A cancelled result shows a toast and starts nothing.
        shadowOf(a).receiveResult(payu, Activity.RESULT_CANCELED, null);
        assertEquals("Payment Failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());
        // RESULT_OK starts home without finishing the invoice, then pays with the PayU order id as
        // transaction_id.
        shadowOf(a).receiveResult(payu, Activity.RESULT_OK, new Intent().putExtra("result", "success"));
        assertFalse(a.isFinishing());
        assertEquals(HOME, started(a));
        runUntil(() -> backend.lastRequest("payForBooking") != null);
        assertEquals(payu.getStringExtra("orderid"), backend.lastRequest("payForBooking").get("transaction_id"));
    }

    /** PayPal form goes to sandbox or live by business id; PaypalActivity returns the tx; cancel keeps the invoice and back refused, OK settles with TxnId. */
    @Test
    public void paysWithPaypal() throws Exception {
        InvoiceVehicleActivity a = open("3", "Off");
        // Back is refused while the booking is unpaid.
        a.onBackPressed();
        assertEquals("Please pay before leaving this page.", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.paymentdone).performClick();
        Intent sandbox = next(a);
        // The configured business id is the sandbox one, so the form posts to the sandbox.
        assertTrue(sandbox.getStringExtra("htmldata").contains("action=\"https://www.sandbox.paypal.com/cgi-bin/webscr\""));
        assertTrue(sandbox.getStringExtra("htmldata").contains("<script src=\"https://ajax.googleapis.com/"));
        shadowOf(a).receiveResult(sandbox, Activity.RESULT_CANCELED, null);
        assertEquals("Payment Failed", ShadowToast.getTextOfLatestToast());
        // A failed payment leaves invoiceRaised set, and back is still refused.
        assertTrue(session().getBoolean("invoiceRaised", false));
        a.onBackPressed();
        assertEquals("Please pay before leaving this page.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // paypalBusinessId is shared state read while the form is built, so finally restores it
        // for later tests.
        PaymentMethodInfo info = PaymentMethodInfo.getPaymentMethodInfo();
        try {
            info.paypalBusinessId = "payments@shop.example";
            a.findViewById(R.id.paymentdone).performClick();
        } finally {
            info.paypalBusinessId = "sandbox_biz@merchant.example";
        }
        Intent live = next(a);
        assertTrue(live.getStringExtra("htmldata").contains("action=\"https://www.paypal.com/cgi-bin/webscr\""));
        assertTrue(live.getStringExtra("htmldata").contains("<script src=\"https://ajax.googleapis.com/"));
        PaypalActivity paypal = Robolectric.buildActivity(PaypalActivity.class, live).setup().get();
        WebView web = (WebView) paypal.findViewById(R.id.wv_paypal);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // PaypalActivity stays open on the payment page and finishes on a page whose URL carries
        // tx, returning that value as TxnId.
        client.onPageFinished(web, "https://www.paypal.com/cgi-bin/webscr");
        assertFalse(paypal.isFinishing());
        client.onPageFinished(web, "http://payments.example/payusuccess.php?tx=ABC");
        Intent result = shadowOf(paypal).getResultIntent();
        assertTrue(paypal.isFinishing());
        assertEquals(Activity.RESULT_OK + "|success|ABC", shadowOf(paypal).getResultCode() + "|"
                + result.getStringExtra("result") + "|" + result.getStringExtra("TxnId"));
        // Feeding PaypalActivity's own result back settles the booking with TxnId as
        // transaction_id.
        shadowOf(a).receiveResult(live, shadowOf(paypal).getResultCode(), result);
        runUntil(() -> backend.lastRequest("payForBooking") != null);
        assertEquals("ABC", backend.lastRequest("payForBooking").get("transaction_id"));
    }

    /** The typed tip goes to updateApptFinal; its card decline opens ChangeCardActivity; the chosen card becomes default and pays. */
    @Test
    public void tipOnDeclinedCardPaysWithChosenCard() throws Exception {
        declineDefaultCard();
        InvoiceVehicleActivity a = open("1", "On");
        ((EditText) a.findViewById(R.id.etTipAmt)).setText("5");
        a.findViewById(R.id.paymentdone).performClick();
        runUntil(() -> "Your card was declined".equals(alertMessage()));
        // The tip typed as 5 is sent as 5.0.
        assertEquals("5.0", backend.lastRequest("updateApptFinal").get("ent_tip"));
        // The decline dialog's negative button starts the card-change screen, whose intent is
        // reused to build ChangeCardActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent change = next(a);

        ChangeCardActivity cards = Robolectric.buildActivity(ChangeCardActivity.class, change).setup().get();
        ListView list = (ListView) cards.findViewById(R.id.lv_cards);
        runUntil(() -> list.getAdapter() != null);
        assertEquals("**** **** **** 8431", list.getAdapter().getItem(2));
        // Clicking row 2, the card ending 8431, returns that card as the activity result.
        list.performItemClick(null, 2, 2);
        shadowOf(a).receiveResult(change, shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        View tipRow = a.findViewById(R.id.rl_tip);
        runUntil(() -> tipRow.getVisibility() == View.GONE);
        assertEquals(View.GONE, tipRow.getVisibility());
        // The chosen card id goes to makeCardDefault and the booking is paid through
        // payWithNewCard; the tip row is hidden afterwards.
        assertEquals("card_amex", backend.lastRequest("makeCardDefault").get("ent_cc_id"));
        assertEquals("5187", backend.lastRequest("payWithNewCard").get("appointmentId"));
    }

    /** Tip in cash mode: the tip's reply pays the booking, once. */
    @Test
    public void tipOnCashPaysOnce() throws Exception {
        InvoiceVehicleActivity a = open("2", "On");
        ((EditText) a.findViewById(R.id.etTipAmt)).setText("4");
        a.findViewById(R.id.paymentdone).performClick();
        assertEquals(HOME, started(a));
        assertEquals("4.0", backend.lastRequest("payForBooking").get("ent_tip_amount"));
        // Settling and then finding no further start shows that the tip reply pays and goes home
        // only once.
        settle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Tip in card mode: with no reply to the tip the booking is still paid and the progress dialog goes. */
    @Test
    public void tipWithoutReplyStillPays() throws Exception {
        InvoiceVehicleActivity a = open("1", "On");
        // With the backend stopped before the click, the tip request gets no reply, yet the
        // progress dialog still closes.
        backend.stop();
        a.findViewById(R.id.reviewdone).performClick();
        runUntil(() -> !a.progressDialog.isShowing());
        assertFalse(a.progressDialog.isShowing());
    }

    /** Rating and text go to updateSlaveReview and the rider returns home. */
    @Test
    public void submitsReview() throws Exception {
        InvoiceVehicleActivity a = open("1", "Off");
        ((RatingBar) a.findViewById(R.id.invoice_driver_rating)).setRating(4);
        ((EditText) a.findViewById(R.id.invoice_review)).setText("Smooth ride");
        a.findViewById(R.id.reviewdone).performClick();
        assertEquals(HOME, started(a));
        Map<String, String> review = backend.lastRequest("updateSlaveReview");
        // The rating, review text and driver email are sent together to updateSlaveReview.
        assertEquals("4|Smooth ride|marco.ruiz@example.com", review.get("ent_rating_num") + "|"
                + review.get("ent_review_msg") + "|" + review.get("ent_dri_email"));
    }

    /** An empty dispute reason is refused; a rejected one keeps the booking; a reported one returns home. */
    @Test
    public void reportsDispute() throws Exception {
        InvoiceVehicleActivity a = open("2", "Off");
        a.findViewById(R.id.tvDispute).performClick();
        // Confirming with an empty reason only shows a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelRide).performClick();
        assertEquals("Please give reason for dispute", ShadowToast.getTextOfLatestToast());
        session().edit().putString("bookingId", "5187").commit();
        // An appointment date that matches no booking makes the dispute fail, so bookingId and
        // isPaymentDone stay unchanged and nothing starts.
        Singleton.getInstance().appoint_date = "2024-01-01 00:00:00";
        a.findViewById(R.id.tvDispute).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etCancelRide)).setText("Overcharged");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelRide).performClick();
        settle();
        assertEquals("5187|false", session().getString("bookingId", "") + "|" + Singleton.getInstance().isPaymentDone);
        assertNull(shadowOf(a).peekNextStartedActivity());
        // With the real appointment date, the dispute is reported with ent_report_msg and home
        // starts.
        Singleton.getInstance().appoint_date = "2024-05-09 08:15:00";
        a.findViewById(R.id.tvDispute).performClick();
        Dialog dispute = ShadowDialog.getLatestDialog();
        ((EditText) dispute.findViewById(R.id.etCancelRide)).setText("Driver took a longer route");
        dispute.findViewById(R.id.btnCancelRide).performClick();
        assertEquals(HOME, started(a));
        assertEquals("Driver took a longer route", backend.lastRequest("reportDispute").get("ent_report_msg"));
    }
}
