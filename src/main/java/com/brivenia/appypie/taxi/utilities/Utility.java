/*
 * Collects the taxi screens' network calls and small helpers: a form-encoded POST that returns the
 * raw response, a GET that returns the body as text or null, a GMT timestamp, logging under one
 * tag and a progress dialog. The network calls block, so they belong on background threads.
 */
package com.brivenia.appypie.taxi.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/** Server calls and small helpers shared by the taxi screens. */
public class Utility {

    /** POSTs the pairs form-encoded (UTF-8) to url. */
    public static HttpResponse doPost(String url, Map<String, String> kvPairs)
            throws ClientProtocolException, IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : kvPairs.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        // A new client is made for each call. Only network failures throw; an error status still
        // comes back as a response whose entity the caller reads.
        return new DefaultHttpClient().execute(post);
    }

    /** The body of a GET of url, or null when the request fails. */
    public static String callhttpRequest(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for error statuses, so those also reach the catch and give
            // null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            printLog("callhttpRequest " + e);
            return null;
        }
    }

    /** Now in GMT, as "yyyy-MM-dd HH:mm:ss". */
    public String getCurrentGmtTime() {
        // Locale.US keeps the digits and separators ASCII whatever the device's language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    public static void printLog(String msg) {
        Log.i("Taxi", msg);
    }

    public static ProgressDialog GetProcessDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Please wait...");
        // The dialog is returned without being shown; the caller shows and dismisses it.
        return dialog;
    }
}
