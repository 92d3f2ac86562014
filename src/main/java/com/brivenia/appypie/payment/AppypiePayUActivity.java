/*
 * Runs a card payment inside a WebView by posting a signed form to the payment gateway and then
 * reporting the outcome to whichever screen started it. onCreate reads the order and merchant
 * details from the launching Intent and picks a success URL from pageType. getPostString builds
 * the URL-encoded form body and a SHA-512 hash of it. A WebViewClient watches finished page URLs:
 * it flags a payment in progress and, on the success URL, tells the host web view or the calling
 * activity. The same routing is reached from the page's own JavaScript through
 * PayUJavaScriptInterface. Back presses go through a yes/no dialog whose callbacks either block
 * cancellation or report it and close.
 */
package com.brivenia.appypie.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivenia.appypie.HomeActivity;
import com.brivenia.appypie.R;
import com.brivenia.appypie.customView.AppCompactView;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.Singleton;
import com.brivenia.appypie.utils.AppypieCallback;
import com.brivenia.appypie.utils.StaticData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.util.EncodingUtils;

/**
 * Every field is set from Intent extras in onCreate and then read by the page-load callbacks, the
 * JavaScript bridge and both dialog callbacks. All of these run later on the UI thread.
 */
public class AppypiePayUActivity extends AppCompactView{
	private static final String TAG = "AppypiePayUActivity";
	/**
	 * Path appended to baseUrl to form the success URL. It is sent to the gateway as surl and
	 * compared against each finished page, so the two must stay identical.
	 */
	private String relativeIPNUrl = "";
	private String baseUrl = "";
	String pageType ="";
	private RelativeLayout rl_headerbackground;	
	private TextView tv_title;
	private ProgressBar progressbar;
	/**
	 * Set when the gateway's response page loads and cleared when the failure URL loads. While it
	 * is true, a back-press dialog will not cancel the payment.
	 */
	private boolean isPaymentInProgress;
	private String key,salt;
    WebView webviewPayment;
    String amount,orderid,appid,firstName,lastName,email,mobile;

    @SuppressLint("JavascriptInterface")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		setLayoutView(R.layout.activity_appypie_payu);
		configActionBar();
        Intent i = getIntent();
		amount = i.getStringExtra("amount");
		orderid = i.getStringExtra("orderid");
		appid = i.getStringExtra("appId");
		firstName = i.getStringExtra("firstName");
		lastName = i.getStringExtra("lastName");
		email = i.getStringExtra("email");
		mobile = i.getStringExtra("mobile");
		key = i.getStringExtra("key");
		salt = i.getStringExtra("salt");
		// The baseUrl and pageType extras are required, because calling trim() on a missing extra
		// throws NullPointerException.
		baseUrl = i.getStringExtra("baseUrl").trim();
        pageType = i.getStringExtra("pageType").trim();

        if (pageType.equalsIgnoreCase("formbuilder")){
            // For example, orderid "42" and appid "7" give
            // "/paypalmobile/notify-form-builder-payu-money/orderId/42/appId/7".
            relativeIPNUrl = "/paypalmobile/notify-form-builder-payu-money/orderId/" + orderid + "/appId/" + appid;
        }else {
            if(pageType.equalsIgnoreCase("taxi")) {
                relativeIPNUrl = "/payusuccess.php";
                // Taxi payments ignore the baseUrl extra. Their success URL becomes this fixed
                // host plus "/payusuccess.php".
                baseUrl="http://taxiapp.example";
            }
            else
                relativeIPNUrl = "/services/payu-success/orderId/" + orderid + "/appId/" + appid;
        }
        // The bar stays visible until the first page finishes loading, then hides after a delay.
        progressbar  = (ProgressBar) findViewById(R.id.progressbar);
        progressbar.setVisibility(View.VISIBLE);
        webviewPayment = (WebView) findViewById(R.id.wv_payU);

        // Enable javascript
        webviewPayment.getSettings().setJavaScriptEnabled(true);
        webviewPayment.getSettings().setDomStorageEnabled(true);

        webviewPayment.getSettings().setLoadWithOverviewMode(true);
        webviewPayment.getSettings().setUseWideViewPort(true);
        webviewPayment.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webviewPayment.getSettings().setSupportMultipleWindows(true);
        webviewPayment.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Exposes PayUJavaScriptInterface to page scripts under the name "PayUMoney". Its success
        // method is the second way a payment can complete.
        webviewPayment.addJavascriptInterface(new PayUJavaScriptInterface(), "PayUMoney");
        webviewPayment.getSettings().setBuiltInZoomControls(true);
        webviewPayment.getSettings().setSupportZoom(true);
        // A scale of 1 together with overview mode and a wide viewport makes the gateway page
        // start fitted to the screen width.
        webviewPayment.setInitialScale( 1 );
        webviewPayment.requestFocus();
        webviewPayment.requestFocusFromTouch();
        StringBuilder url_s = new StringBuilder();

        url_s.append("https://secure.payu.in");

        url_s.append("/_payment");
        // Sends the form as a POST body of UTF-8 bytes. The success and failure URLs it carries
        // decide which pages the client below reacts to.
        webviewPayment.postUrl(url_s.toString(), EncodingUtils.getBytes(getPostString(),"utf-8"));
        webviewPayment.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                System.out.println("devuser payu:onPageFinished::"+url);

                // Reaching the gateway's response page means the charge is being processed, so
                // cancelling from the back button is refused from here on.
                if (url!=null && url.startsWith("https://secure.payu.in/indus_response")){
                    isPaymentInProgress = true;
                }else if (url!=null && url.equals(baseUrl + "/services/payu-failure")){
                    isPaymentInProgress = false;
                }

                // Only the first finished page while the bar is showing schedules the hide, and
                // the bar disappears 3 seconds later.
                if (progressbar.getVisibility() == View.VISIBLE){
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
                // For taxi, any finished URL containing "success" closes the screen at once with
                // RESULT_OK. It also resets the stored booking and invoice state in SessionManager
                // and the Singleton payment flags. The fixed taxi success URL contains "success",
                // so it takes this path as well as the check below.
                if(url != null && url.contains("success") && pageType.equalsIgnoreCase("taxi")) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "success");
                    setResult(Activity.RESULT_OK, returnIntent);

                    SessionManager session = new SessionManager(AppypiePayUActivity.this);
                    session.storeBookingId("0");
                    session.setInvoiceRaised(false);

                    Singleton.getInstance().isPaymentDone = true;
                    Singleton.getInstance().payment_type = "";


                    finish();
                }
                // An exact match with the surl sent in the form means the gateway redirected after
                // a successful payment.
                if (url!=null && url.equals(baseUrl + relativeIPNUrl)){
                    progressbar.setVisibility(View.VISIBLE);

                    Handler mHandler = new Handler();
                    // Waits 5 seconds before routing, presumably so the success page can finish.
                    // Each known pageType then calls its JavaScript callback on the host web view,
                    // passing orderid, and closes this screen.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (pageType.equalsIgnoreCase("food")){
                                HomeActivity.cordovaWebView.loadUrl("javascript:foodUpdateStatusFromNativeSide('Success','" + orderid + "');");
                                finish();
                            }
                            else if(pageType.equalsIgnoreCase("foodCourt")){
                                HomeActivity.cordovaWebView.loadUrl("javascript:foodCourtUpdateStatusFromNativeSide('Success','" + orderid + "');");
                                finish();
                            }
                            else if (pageType.equalsIgnoreCase("Login")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:callbackAfterPaymentOnSingup('success','" + orderid + "');");
                                finish();
                            } else if (pageType.equalsIgnoreCase("formbuilder")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:callbackForPayUInFormbuilderFromNative('success');");
                                finish();
                            }else if (pageType.equalsIgnoreCase("ecom")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:updateStatusFromNativeSide('Success','" + orderid + "');");
                                finish();
                            }
                            else if (pageType.equalsIgnoreCase("accommodation")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:hotelUpdateStatusFromNativeSidepayu('Success','" + orderid + "');");
                                finish();
                            }
                            else if(pageType.equalsIgnoreCase("taxi")) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result", "success");
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            } else {
                                // Unrecognised page types only show a message. appypieCallbackTem
                                // closes the screen when the dialog reports success.
                                StaticData.showAlertDialog(AppypiePayUActivity.this, null, "Your payment has successfully done ", appypieCallbackTem);

                            }

                        }
                    }, 5000);

                }
            }
            public void onReceivedSslError(WebView view) {
                progressbar.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every navigation in this same WebView, so redirects back to baseUrl reach
                // onPageFinished above.
                view.loadUrl(url);
                return true;
            }
        });

	}
	
	/**
	 * Sets the action bar title from the "pageTitle" extra. getExtras() returns null if the Intent
	 * carries no extras at all.
	 */
	private void configActionBar(){

		getSupportActionBar().setHomeButtonEnabled(true);
		Bundle bundle = getIntent().getExtras();
		String pageTitle = bundle.getString("pageTitle");
	    setTitle(pageTitle);
	}

	@Override
	public void setIcon1OnClick() {
		onBackPressed();
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Builds the form body as key=value pairs joined by "&", each value passed through Uri.encode.
     * The hash is appended as raw hex, which needs no encoding. If SHA-512 is unavailable, the
     * body goes out without a hash field.
     */
    private String getPostString(){
        StringBuilder post = new StringBuilder();
        // Used both in the body and in the hash, so the two stay consistent.
        String productInfo = "Purchased Product.";

        post.append("key=");
        post.append(Uri.encode(key));
        post.append("&");
		
		post.append("txnid=");
        post.append(Uri.encode(orderid));
        post.append("&");
		
		post.append("amount=");
        post.append(Uri.encode(amount));
        post.append("&");

		post.append("productinfo=");
        post.append(Uri.encode(productInfo));
        post.append("&");
		
		post.append("firstname=");
        post.append(Uri.encode(firstName));
        post.append("&");
		
		post.append("email=");
        post.append(Uri.encode(email));
        post.append("&");
		
		// Phone is sent in the body but is not part of the hash below.
		post.append("phone=");
        post.append(Uri.encode(mobile));
        post.append("&");
		
		
		
		post.append("surl=");
        post.append(Uri.encode(baseUrl + relativeIPNUrl));
        post.append("&");
		
		post.append("furl=");
        post.append(Uri.encode(baseUrl + "/services/payu-failure"));
        post.append("&");
		

        // Hashes the raw, unencoded values, not the encoded body. The single "|" after email plus
        // these ten pipes puts eleven separators between email and salt, which means ten empty
        // fields.
        StringBuilder checkSumStr = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // sha-512(key|txnid|amount|productinfo|firstname|email|<empty fields>|salt)
            checkSumStr.append(key);
            checkSumStr.append("|");

            checkSumStr.append(orderid);
            checkSumStr.append("|");
            checkSumStr.append(amount);
            checkSumStr.append("|");
            checkSumStr.append(productInfo);
            checkSumStr.append("|");
            checkSumStr.append(firstName);
            checkSumStr.append("|");
            checkSumStr.append(email);
            checkSumStr.append("|");

            // User defined fields, left empty
            checkSumStr.append("||||||||||");

			checkSumStr.append(salt);
		
            // getBytes() with no argument uses the platform default charset.
            digest.update(checkSumStr.toString().getBytes());
            String hash = bytesToHexString(digest.digest());
            post.append("hash=");
            post.append(hash);
            post.append("&");

            Log.i(TAG, "SHA result is " + hash);

        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

		post.append("service_provider=");
        post.append("payu_paisa");

		
        return post.toString();
    }
    /**
     * Turns each byte into two lowercase hex digits. For example, 0x0A gives "a", which is padded
     * to "0a". Masking with 0xFF turns byte -1 into 255, which gives "ff" instead of a
     * sign-extended value. A SHA-512 digest of 64 bytes yields 128 characters.
     */
    private static String bytesToHexString(byte[] bytes){
        StringBuffer sb = new StringBuffer();
        for(int i=0; i< bytes.length ; i++)
        {
            String hex=Integer.toHexString(0xFF & bytes[i]);
            if(hex.length()==1)
            {
                // pad a single hex digit to two characters
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        // Does not close the screen itself. appypieCallback decides what happens, based on
        // isPaymentInProgress.
        StaticData.showYesAndNoAlertDialog(this, null, "Do you want to cancel payment process?", appypieCallback);
        progressbar.setVisibility(View.GONE);
    }

    /**
     * Page scripts call success on a background thread, so the routing is moved to the UI thread
     * before touching views or finishing. It then waits 2 seconds and sends the same per-pageType
     * notifications as the success-URL path.
     */
    private final class PayUJavaScriptInterface {

        PayUJavaScriptInterface() {}

        @JavascriptInterface
        public void success(long id, final String paymentId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pageType.equalsIgnoreCase("food")){
                                HomeActivity.cordovaWebView.loadUrl("javascript:foodUpdateStatusFromNativeSide('Success','" + orderid + "');");
                                finish();
                            }
                            else if(pageType.equalsIgnoreCase("foodCourt")){
                                HomeActivity.cordovaWebView.loadUrl("javascript:foodCourtUpdateStatusFromNativeSide('Success','" + orderid + "');");
                                finish();
                            }
                            else if (pageType.equalsIgnoreCase("Login")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:callbackAfterPaymentOnSingup('success','" + orderid + "');");
                                finish();
                            } else if (pageType.equalsIgnoreCase("formbuilder")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:Appyscript.callbackForPayUInFormbuilderFromNative('success');");
                                finish();
                            }else if (pageType.equalsIgnoreCase("ecom")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:updateStatusFromNativeSide('Success','" + orderid + "');");
                                finish();
                            }
                            else if (pageType.equalsIgnoreCase("accommodation")) {
                                HomeActivity.cordovaWebView.loadUrl("javascript:hotelUpdateStatusFromNativeSidepayu('Success','" + orderid + "');");
                                finish();
                            }
                            else if(pageType.equalsIgnoreCase("taxi")) {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("result", "success");
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            } else {
                                StaticData.showAlertDialog(AppypiePayUActivity.this, null, "Your payment has successfully done ", appypieCallbackTem);

                            }
                        }
                    }, 2000);
                }
            });
        }

    }
	/**
	 * Handles the cancel-payment dialog. Both outcomes are refused with a message while
	 * isPaymentInProgress is true.
	 */
	AppypieCallback<String> appypieCallback = new AppypieCallback<String>() {

		@Override
		public void success(String result) {
			if (isPaymentInProgress){
				StaticData.showAlertDialog(AppypiePayUActivity.this, null, "Please, wait payment in progress", null);
				progressbar.setVisibility(View.GONE);
				return;
			}
			
		}
		
		@Override
		public void failure(String error) {
			// Otherwise, each pageType is told the payment was cancelled, where a branch exists
			// for it.
			if (isPaymentInProgress){
				StaticData.showAlertDialog(AppypiePayUActivity.this, null, "Please, wait payment in progress", null);
				progressbar.setVisibility(View.GONE);
				return;
			}
			
			if (pageType.equalsIgnoreCase("food")){
				HomeActivity.cordovaWebView.loadUrl("javascript:foodUpdateStatusFromNativeSide('Cancel','" + orderid + "');");
			}
            // This starts a new if-chain, so "food" sends its cancel call and then matches none of
            // the branches below.
            if (pageType.equalsIgnoreCase("foodCourt")){
                HomeActivity.cordovaWebView.loadUrl("javascript:foodCourtUpdateStatusFromNativeSide('Cancel','" + orderid + "');");
            }
			else if (pageType.equalsIgnoreCase("Login")){
				HomeActivity.cordovaWebView.loadUrl("javascript:callbackAfterPaymentOnSingup('failure', 'null');");
				finish();
			}else if (pageType.equalsIgnoreCase("formbuilder")) {
				HomeActivity.cordovaWebView.loadUrl("javascript:Appyscript.callbackForPayUInFormbuilderFromNative('failure');");
			}
			else if (pageType.equalsIgnoreCase("ecom")) {
			HomeActivity.cordovaWebView.loadUrl("javascript:updateStatusFromNativeSide('Cancel','" + orderid + "');");
			}
            else if(pageType.equalsIgnoreCase("accommodation")) {
                HomeActivity.cordovaWebView.loadUrl("javascript:hotelUpdateStatusFromNativeSidepayu('failure','" + orderid + "');");
            }
            else if(pageType.equalsIgnoreCase("Taxi")) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result","failed");
                setResult(Activity.RESULT_CANCELED, returnIntent);
                finish();
            }

			// Every path that gets past the in-progress check ends here, so page types without
			// their own finish() still close, with a reverse slide animation.
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			progressbar.setVisibility(View.GONE);
			
			
		}
	};	

    /**
     * Handles the "payment done" dialog shown for unrecognised page types. The success branch
     * notifies only the Login and accommodation hosts and always closes. The failure branch
     * notifies those hosts but leaves the screen open.
     */
    AppypieCallback<String> appypieCallbackTem = new AppypieCallback<String>() {

        @Override
        public void success(String result) {

            if (pageType.equalsIgnoreCase("Login")){
                HomeActivity.cordovaWebView.loadUrl("javascript:callbackAfterPaymentOnSingup('success','" + orderid + "');");

            } else if (pageType.equalsIgnoreCase("accommodation")) {
                HomeActivity.cordovaWebView.loadUrl("javascript:hotelUpdateStatusFromNativeSidepayu('success','" + orderid + "');");
            }
            finish();
            return;
        }

        @Override
        public void failure(String error) {
            if (pageType.equalsIgnoreCase("Login")){
                HomeActivity.cordovaWebView.loadUrl("javascript:callbackAfterPaymentOnSingup('failure','null');");
            } else if (pageType.equalsIgnoreCase("accommodation")) {
                HomeActivity.cordovaWebView.loadUrl("javascript:hotelUpdateStatusFromNativeSidepayu('failure', 'null');");
            }
        }
    };
	
	/**
	 * Takes a View so it can serve as a click handler. It just finishes the screen, without the
	 * cancel dialog or result reporting.
	 */
	public void close(View v) {
    	finish();
    }
}
