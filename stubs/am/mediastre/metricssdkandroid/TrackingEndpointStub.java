// Stand-in for the tracking endpoint (the collector's TRACK_HOST), which can't be reached here: an
// HTTP server on 127.0.0.1 that takes the POSTed batch {"data":[events]}, keeps the events in the
// order received and answers 200 with {"received": number of events}. Any other body gets 400.
package am.mediastre.metricssdkandroid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingEndpointStub {
    private final HttpServer server;
    private final List<JSONArray> batches = new ArrayList<>();

    public TrackingEndpointStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/inbound/v1/event/register/";
    }

    public synchronized List<JSONArray> getBatches() {
        return new ArrayList<>(batches);
    }

    public synchronized List<JSONObject> getEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONArray batch : batches) {
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.optJSONObject(i));
            }
        }
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status;
        try {
            JSONArray batch = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONArray("data");
            for (int i = 0; i < batch.length(); i++) {
                batch.getJSONObject(i);
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new JSONException("Only POST is taken");
            }
            synchronized (this) {
                batches.add(batch);
            }
            answer = new JSONObject().put("received", batch.length()).toString();
            status = 200;
        } catch (JSONException e) {
            answer = JSONObject.quote(e.getMessage());
            status = 400;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
