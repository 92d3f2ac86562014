// Stand-in for Google's Places autocomplete/details and Geocoding web services, which can't be
// had here. It answers from the gazetteer in /stubs/gazetteer.json on a local HttpServer, and
// https requests to maps.googleapis.com and maps.google.com are routed to it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleWebServices {

    private static final String PORT = "stubs.google.port";
    private static final String AUTOCOMPLETE = "/maps/api/place/autocomplete/json";
    private static final String DETAILS = "/maps/api/place/details/json";
    private static final String GEOCODE = "/maps/api/geocode/json";

    private final JSONArray places;
    private final HttpServer server;
    private final Map<String, String> lastQueries = new ConcurrentHashMap<String, String>();

    private GoogleWebServices() throws Exception {
        places = new JSONArray(new Scanner(GoogleWebServices.class.getResourceAsStream("/stubs/gazetteer.json"), "UTF-8")
                .useDelimiter("\\A").next());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{AUTOCOMPLETE, DETAILS, GEOCODE}) {
            server.createContext(path, exchange -> handle(path, exchange));
        }
        server.start();
    }

    public static GoogleWebServices start() {
        try {
            GoogleWebServices services = new GoogleWebServices();
            System.setProperty(PORT, String.valueOf(services.server.getAddress().getPort()));
            installHandler();
            return services;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        System.clearProperty(PORT);
        server.stop(0);
    }

    /** The last raw query string received for a path, or null if the path was never asked. */
    public String lastQuery(String path) {
        return lastQueries.get(path);
    }

    // The factory can be set once per JVM while tests load this class again in each sandbox, so a
    // system property marks it installed and the handler reads the current port on each request.
    private static synchronized void installHandler() {
        if (System.getProperty("stubs.google.handler") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(PORT);
                if (port == null || !(u.getHost().equals("maps.googleapis.com") || u.getHost().equals("maps.google.com"))) {
                    throw new IOException("No network for " + u);
                }
                // The app sends a raw '|' (types=establishment|geocode), which Google accepts but
                // the JDK HttpServer answers with 400, so such characters are quoted on the way.
                StringBuilder file = new StringBuilder();
                for (char c : u.getFile().toCharArray()) {
                    file.append(" \"<>\\^`{|}".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
                }
                return new URL("http", "127.0.0.1", Integer.parseInt(port), file.toString()).openConnection();
            }
        });
        System.setProperty("stubs.google.handler", "installed");
    }

    /**
     * Every reply goes out as HTTP 200, and no parameter besides the one each endpoint reads is
     * checked, so a missing or wrong API key never gets the REQUEST_DENIED status Google's
     * services give for one.
     */
    private void handle(String path, HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        lastQueries.put(path, query == null ? "" : query);
        byte[] body;
        try {
            Map<String, String> params = TaxiBackend.parseForm(query == null ? "" : query);
            JSONObject reply = path.equals(AUTOCOMPLETE) ? autocomplete(params.get("input"))
                    : path.equals(DETAILS) ? details(params.get("reference")) : geocode(params.get("latlng"));
            body = reply.toString().getBytes("UTF-8");
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject autocomplete(String input) throws Exception {
        JSONArray predictions = new JSONArray();
        String wanted = input == null ? "" : input.toLowerCase();
        for (int i = 0; i < places.length() && !wanted.isEmpty(); i++) {
            String description = places.getJSONObject(i).getString("name") + ", " + places.getJSONObject(i).getString("address");
            // Like Google, every word of the input must match; commas don't count.
            boolean all = true;
            for (String word : wanted.split("[\\s,]+")) {
                all &= description.toLowerCase().contains(word);
            }
            if (all) {
                // Predictions carry only description and reference, while Google's autocomplete
                // predictions also carry place_id, terms, types and matched substrings.
                predictions.put(new JSONObject().put("description", description).put("reference", String.valueOf(i)));
            }
        }
        return new JSONObject().put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS").put("predictions", predictions);
    }

    private JSONObject details(String reference) throws Exception {
        int index = reference != null && reference.matches("\\d{1,4}") ? Integer.parseInt(reference) : -1;
        if (index < 0 || index >= places.length()) {
            return new JSONObject().put("status", "INVALID_REQUEST");
        }
        JSONObject place = places.getJSONObject(index);
        JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
        // A details result holds only name, formatted_address and geometry.location, far fewer
        // fields than Google's Place Details result.
        return new JSONObject().put("status", "OK").put("result", new JSONObject()
                .put("name", place.getString("name"))
                .put("formatted_address", place.getString("address"))
                .put("geometry", new JSONObject().put("location", location)));
    }

    private JSONObject geocode(String latlng) throws Exception {
        JSONArray results = new JSONArray();
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        double lat = Double.NaN;
        double lng = Double.NaN;
        try {
            lat = Double.parseDouble(parts[0]);
            lng = Double.parseDouble(parts[1]);
        } catch (RuntimeException e) {
            // unparsable: no place is near
        }
        JSONObject nearest = null;
        double best = 5;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            double km = TaxiBackend.distanceKm(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (km <= best) {
                best = km;
                nearest = place;
            }
        }
        if (nearest != null) {
            // The answer holds one result with just a formatted_address, while Google's reverse
            // geocoding returns results that also carry address_components, geometry, place_id and
            // types.
            results.put(new JSONObject().put("formatted_address", nearest.getString("name") + ", " + nearest.getString("address")));
        }
        return new JSONObject().put("status", nearest != null ? "OK" : "ZERO_RESULTS").put("results", results);
    }
}
