// Stand-in for the taxi app's server (the rider API behind VariableConstants.BASE_URL), which
// cannot be had. A small local HTTP server on 127.0.0.1 that answers the form POSTs the app
// sends (getLastAppointment, getAvailableDrivers, getAppointmentDetails, getProfile,
// reportDispute, updateApptFinal, payForBooking, updateSlaveReview, makeCardDefault,
// payWithNewCard, getCards) from the rider/driver/appointment state in /stubs/taxi-backend.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TaxiBackend {

    private static final double RADIUS_KM = 5.0;

    private final HttpServer server;
    private final JSONObject state;
    private final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();

    private TaxiBackend(JSONObject state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Loads a fresh copy of /stubs/taxi-backend.json and starts serving it. */
    public static TaxiBackend start() {
        try (InputStream in = TaxiBackend.class.getResourceAsStream("/stubs/taxi-backend.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new TaxiBackend(new JSONObject(json));
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The live state; requests are served while holding this backend's lock. */
    public synchronized JSONObject state() {
        return state;
    }

    /** The form parameters of the last request to the method, or null if it was never called. */
    public synchronized Map<String, String> lastRequest(String method) {
        return lastRequests.get(method);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply;
        synchronized (this) {
            lastRequests.put(method, p);
            try {
                reply = answer(method, p).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes "k=v&k=v" (a form body or a query string). */
    static Map<String, String> parseForm(String body) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private JSONObject answer(String method, Map<String, String> p) throws JSONException {
        JSONObject rider = state.getJSONObject("rider");
        if (!rider.getString("token").equals(p.get("ent_sess_token"))) {
            return error("6", "Session token expired, please login again");
        }
        JSONObject appt = findAppt("apptDt", p.get("ent_appnt_dt"));
        switch (method) {
            case "getLastAppointment": {
                JSONObject latest = null;
                JSONArray all = state.getJSONArray("appointments");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject a = all.getJSONObject(i);
                    if (latest == null || a.getString("apptDt").compareTo(latest.getString("apptDt")) > 0) latest = a;
                }
                return latest == null ? error("31", "No appointment found") : copyOk(latest);
            }
            case "getAvailableDrivers": {
                double lat = Double.parseDouble(p.get("ent_latitude"));
                double lng = Double.parseDouble(p.get("ent_longitude"));
                JSONArray near = new JSONArray();
                JSONArray drivers = state.getJSONArray("drivers");
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject d = drivers.getJSONObject(i);
                    if (distanceKm(lat, lng, d.getDouble("lt"), d.getDouble("lg")) <= RADIUS_KM) {
                        near.put(new JSONObject().put("lt", d.getString("lt")).put("lg", d.getString("lg")));
                    }
                }
                if (near.length() == 0) return error("102", "No drivers available near you");
                return ok("101", "Drivers found").put("drivers", near);
            }
            case "getAppointmentDetails": {
                if (appt == null || !appt.getString("email").equals(p.get("ent_email"))) {
                    return error("32", "Appointment not found");
                }
                return copyOk(appt);
            }
            case "getProfile":
                return ok("33", "Profile").put("fName", rider.getString("fName")).put("lName", rider.getString("lName"))
                        .put("email", rider.getString("email")).put("phone", rider.getString("phone"));
            case "reportDispute":
                if (appt == null) return error("32", "Appointment not found");
                appt.put("dispute", p.get("ent_report_msg"));
                return ok("34", "Dispute reported successfully");
            case "updateApptFinal": {
                if (appt == null) return error("32", "Appointment not found");
                appt.put("tip", p.get("ent_tip"));
                boolean declined = "1".equals(appt.getString("payType")) && defaultCardDeclined();
                return ok("35", "Tip updated")
                        .put("paymentType", declined ? "2" : appt.getString("payType"))
                        .put("message2", declined ? "Your card was declined" : "Tip added");
            }
            case "payForBooking":
                if (appt == null) return error("103", "Appointment not found");
                if ("1".equals(appt.getString("payType")) && defaultCardDeclined()) {
                    return error("102", "Your card was declined, please change your card");
                }
                appt.put("payStatus", "1").put("actual_amount", p.get("ent_actual_amount"))
                        .put("tip_amount", p.get("ent_tip_amount")).put("total_amount", p.get("ent_total_amount"))
                        .put("transaction_id", p.get("transaction_id"));
                return ok("100", "Payment done");
            case "updateSlaveReview":
                if (appt == null) return error("32", "Appointment not found");
                appt.put("rating", p.get("ent_rating_num")).put("review", p.get("ent_review_msg"));
                return ok("36", "Review submitted");
            case "makeCardDefault":
                if (findCard(p.get("ent_cc_id")) == null) return error("37", "Card not found");
                rider.put("defaultCard", p.get("ent_cc_id"));
                return ok("38", "Default card updated");
            case "payWithNewCard": {
                JSONObject byBid = findAppt("bid", p.get("appointmentId"));
                if (byBid == null) return error("103", "Appointment not found");
                if (defaultCardDeclined()) return error("102", "Your card was declined");
                byBid.put("payStatus", "1");
                return ok("84", "Payment done");
            }
            case "getCards": {
                JSONArray cards = new JSONArray();
                JSONArray all = rider.getJSONArray("cards");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    cards.put(new JSONObject().put("id", c.getString("id")).put("last4", c.getString("last4")));
                }
                return ok("39", "Cards").put("cards", cards);
            }
            default:
                return error("1", "Unknown method " + method);
        }
    }

    private JSONObject findAppt(String key, String value) throws JSONException {
        JSONArray all = state.getJSONArray("appointments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(key).equals(value)) return all.getJSONObject(i);
        }
        return null;
    }

    private JSONObject findCard(String id) throws JSONException {
        JSONArray cards = state.getJSONObject("rider").getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("id").equals(id)) return cards.getJSONObject(i);
        }
        return null;
    }

    private boolean defaultCardDeclined() throws JSONException {
        JSONObject card = findCard(state.getJSONObject("rider").getString("defaultCard"));
        return card == null || card.optBoolean("declined");
    }

    private static JSONObject copyOk(JSONObject appt) throws JSONException {
        JSONObject out = ok("30", "Appointment");
        for (Iterator<String> it = appt.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, appt.get(k));
        }
        return out;
    }

    private static JSONObject ok(String errNum, String msg) throws JSONException {
        return new JSONObject().put("errFlag", "0").put("errNum", errNum).put("errMsg", msg);
    }

    private static JSONObject error(String errNum, String msg) throws JSONException {
        return new JSONObject().put("errFlag", "1").put("errNum", errNum).put("errMsg", msg);
    }

    /** Great-circle distance (haversine). */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
