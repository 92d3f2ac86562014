/*
 * Loads an HTML payment form from the caller into a WebView and closes once browsing reaches the
 * form's own return address. That address is cut out of the HTML before anything loads, and each
 * finished page's URL is checked against it.
 */
package com.brivenia.appypie.payment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivenia.appypie.R;
import com.brivenia.appypie.customView.AppCompactView;

/**
 * Shows the self-submitting PayPal form from "htmldata". When PayPal comes back to the form's
 * return URL it returns RESULT_OK with "result" and "TxnId" (the return URL's tx); back cancels.
 */
public class PaypalActivity extends AppCompactView {
    private String returnUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutView(R.layout.activity_paypal);
        setTitle(getIntent().getStringExtra("pageTitle"));
        String html = getIntent().getStringExtra("htmldata");
        String returnField = "name=\"return\" value=\"";
        // The HTML must contain name="return" value=" written exactly so; returnUrl runs from just
        // after that quote to the next quote, so value="abc/done" gives abc/done.
        int start = html.indexOf(returnField) + returnField.length();
        returnUrl = html.substring(start, html.indexOf('"', start));

        WebView webView = (WebView) findViewById(R.id.wv_paypal);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This is a prefix test, so the return address still matches with a query string
                // appended; the null check covers a callback without a URL.
                if (url != null && url.startsWith(returnUrl)) {
                    Intent result = new Intent();
                    result.putExtra("result", "success");
                    // tx is read already decoded, and the extra is null when the URL has no tx.
                    result.putExtra("TxnId", Uri.parse(url).getQueryParameter("tx"));
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        // Relative URLs in the form resolve against the PayPal origin given here.
        webView.loadDataWithBaseURL("https://www.paypal.com", html, "text/html", "UTF-8", null);
    }
}
