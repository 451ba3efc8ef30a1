// Stand-in for the weather server the home tab asks for the current weather (WeatherApi). The real
// service is outside the project. This one is a small HTTP server on this machine that keeps the
// observations it is given (station position, temperature, sky, PM2.5), answers a query with the
// nearest station within 50 km, and works out the AQI and its quality band from the PM2.5 value.
// Point the app at it with the system property "weather.url" = url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    /** One observation of a weather station. */
    public static class Station {
        final double lat, lon, temperature, pm25;
        final String weather;

        Station(double lat, double lon, double temperature, String weather, double pm25) {
            this.lat = lat;
            this.lon = lon;
            this.temperature = temperature;
            this.weather = weather;
            this.pm25 = pm25;
        }
    }

    private static final double MAX_DISTANCE_KM = 50;
    // PM2.5 (ug/m3, 24 h) breakpoints and the AQI they map to, with the quality name of each band.
    private static final double[] PM25 = {0, 35, 75, 115, 150, 250, 350, 500};
    private static final int[] AQI = {0, 50, 100, 150, 200, 300, 400, 500};
    private static final String[] QUALITY = {"Excellent", "Good", "Lightly polluted", "Moderately polluted",
            "Heavily polluted", "Severely polluted", "Severely polluted"};

    private final List<Station> stations = new ArrayList<>();
    private HttpServer server;
    private int queries;

    /** Records (or replaces, at the same position) the latest observation of a station. */
    public synchronized void observe(double lat, double lon, double temperature, String weather, double pm25) {
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).lat == lat && stations.get(i).lon == lon) {
                stations.remove(i);
                break;
            }
        }
        stations.add(new Station(lat, lon, temperature, weather, pm25));
    }

    public synchronized int getQueryCount() {
        return queries;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/now";
    }

    public WeatherServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/now", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body;
                int code = 200;
                try {
                    Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
                    body = answer(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                    if (body == null) {
                        code = 404;
                        body = "{\"error\":\"no station near this place\"}";
                    }
                } catch (RuntimeException e) {
                    code = 400;
                    body = "{\"error\":\"lat and lon are required\"}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    synchronized String answer(double lat, double lon) {
        queries++;
        Station best = null;
        double bestKm = MAX_DISTANCE_KM;
        for (Station s : stations) {
            double km = distanceKm(lat, lon, s.lat, s.lon);
            if (km <= bestKm) {
                bestKm = km;
                best = s;
            }
        }
        if (best == null) {
            return null;
        }
        int aqi = aqi(best.pm25);
        return String.format(Locale.US,
                "{\"now\":{\"temperature\":\"%d\",\"weather\":\"%s\",\"aqiDetail\":{\"aqi\":\"%d\",\"quality\":\"%s\"}}}",
                Math.round(best.temperature), best.weather.replace("\\", "\\\\").replace("\"", "\\\""), aqi, quality(aqi));
    }

    /** AQI of a PM2.5 concentration: linear between the breakpoints, 500 above the last. */
    static int aqi(double pm25) {
        for (int i = 1; i < PM25.length; i++) {
            if (pm25 <= PM25[i]) {
                return (int) Math.ceil(AQI[i - 1] + (AQI[i] - AQI[i - 1]) * (pm25 - PM25[i - 1]) / (PM25[i] - PM25[i - 1]));
            }
        }
        return 500;
    }

    static String quality(int aqi) {
        for (int i = 1; i < AQI.length; i++) {
            if (aqi <= AQI[i]) {
                return QUALITY[i - 1];
            }
        }
        return QUALITY[QUALITY.length - 1];
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
