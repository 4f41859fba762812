// Stand-in for the subscription server behind Util.API_END_POINT, a billing service that can't be
// had here: it answers check-subscription.php on 127.0.0.1 from the posted email, unpaid unless
// grant() was called for that email.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriptionServer {
    private final HttpServer server;
    private final Map<String, String> endDates = new ConcurrentHashMap<>();

    public SubscriptionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/check-subscription.php", this::checkSubscription);
        server.start();
    }

    /** The value for Util.API_END_POINT that points the app at this server. */
    public String endPoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Gives this email a paid subscription until endDate (yyyy-MM-dd). */
    public void grant(String email, String endDate) {
        endDates.put(email, endDate);
    }

    public void stop() {
        server.stop(0);
    }

    private void checkSubscription(HttpExchange exchange) throws IOException {
        String email = "";
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            String[] keyAndValue = field.split("=", 2);
            if (keyAndValue.length == 2 && keyAndValue[0].equals("email")) {
                email = URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8);
            }
        }
        String reply;
        if (email.isEmpty()) {
            reply = "{\"status\":\"1\",\"message\":\"No email was given\"}";
        } else {
            String endDate = endDates.get(email);
            reply = "{\"status\":\"0\",\"isThereValidSubscription\":\"" + (endDate != null)
                    + "\",\"subscription_end_date\":\"" + (endDate == null ? "" : endDate) + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
