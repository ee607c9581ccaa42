package accountserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the provider's account server, which can't be had here. It answers the form that
 * HttpService.getAuthenticateRequest posts with the Services and Settings of its data file and a
 * User: Wrong for an unknown user or a wrong password, Locked with Devices for an account that the
 * data marks locked, and Expired for every other account, so the subscription check stays in force.
 */
public class AccountServer {

    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            try {
                JSONObject data = new JSONObject(Files.readString(dataFile));
                Map<String, String> form = readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = new JSONObject()
                        .put("Services", data.getJSONObject("Services"))
                        .put("Settings", data.getJSONObject("Settings"))
                        .put("User", user(data.getJSONArray("Accounts"), form.get("username"), form.get("password")))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> readForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JSONObject user(JSONArray accounts, String username, String password) throws JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!account.getString("Username").equals(username) || !account.getString("Password").equals(password))
                continue;
            JSONObject user = new JSONObject(account.toString());
            user.remove("Password");
            user.put("Status", account.optBoolean("Locked") ? "Locked" : "Expired");
            return user;
        }
        return new JSONObject().put("Status", "Wrong");
    }
}
