// Stand-in: a working replacement of the catalog server, for the start and the tests only.
package org.dorralix.beam.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Working replacement of the catalog server, for the start and the tests. It serves
 * stubs/catalog.json and stubs/images on a loopback port and keeps purchases in memory:
 * GET rest/views/issues/{ids}, GET rest/views/articles/{id}, GET beam_commerce,
 * POST mobile_purchase/{app_term_id}/{os} and GET images/{name}. "{base}" in the data stands for
 * its own address.
 */
public final class CatalogServer {
    private static final Path STUBS = Paths.get("stubs");
    private static HttpServer server;
    private static JsonObject data;
    private static int port;

    private CatalogServer() {
    }

    /**
     * Starts the server on a free loopback port, or on its earlier port after a stop, and points
     * the app's RetrofitClient at it through the beam.api.url property.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        if (data == null) {
            data = new JsonParser().parse(
                    new String(Files.readAllBytes(STUBS.resolve("catalog.json")), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", CatalogServer::handle);
        server.start();
        System.setProperty("beam.api.url", base() + "/");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String base() {
        return "http://127.0.0.1:" + port;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        boolean get = "GET".equals(exchange.getRequestMethod());
        JsonElement body;
        int status = 200;
        if (get && path.length == 2 && path[0].equals("images")) {
            Path image = STUBS.resolve("images").resolve(Paths.get(path[1]).getFileName());
            if (Files.isRegularFile(image)) {
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        } else if (get && path.length == 4 && path[0].equals("rest") && path[2].equals("issues")) {
            JsonArray issues = new JsonArray();
            for (String id : path[3].split("[+,]")) {
                if (data.getAsJsonObject("terms").has(id)) {
                    issues.addAll(data.getAsJsonObject("terms").getAsJsonArray(id));
                }
            }
            body = issues;
        } else if (get && path.length == 4 && path[0].equals("rest") && path[2].equals("articles")) {
            JsonObject articles = data.getAsJsonObject("articles");
            body = articles.has(path[3]) ? articles.get(path[3]) : new JsonArray();
        } else if (get && path.length == 1 && path[0].equals("beam_commerce")) {
            JsonObject user = user(exchange);
            if (user == null) {
                status = 403;
                body = new JsonObject();
                body.getAsJsonObject().addProperty("message", "Access denied");
            } else {
                body = new JsonObject();
                body.getAsJsonObject().add("activeSubscriptions", user.get("activeSubscriptions"));
                body.getAsJsonObject().add("issues", user.get("issues"));
            }
        } else if (!get && path.length == 3 && path[0].equals("mobile_purchase")) {
            body = purchase(exchange, path[1]);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String json = new Gson().toJson(body).replace("{base}", base());
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Status 1 when the product is the play_id of an issue filed under the term id, else 0. */
    private static JsonObject purchase(HttpExchange exchange, String termId) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        JsonObject purchase;
        try {
            purchase = new JsonParser().parse(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return answer;
        }
        JsonArray issues = data.getAsJsonObject("terms").getAsJsonArray(termId);
        if (issues == null || !purchase.has("productId")) {
            return answer;
        }
        for (JsonElement issue : issues) {
            if (issue.getAsJsonObject().get("play_id").equals(purchase.get("productId"))) {
                synchronized (CatalogServer.class) {
                    data.getAsJsonArray("purchases").add(purchase);
                    JsonObject user = user(exchange);
                    if (user != null && !user.getAsJsonArray("issues").contains(issue.getAsJsonObject().get("nid"))) {
                        user.getAsJsonArray("issues").add(issue.getAsJsonObject().get("nid"));
                    }
                }
                answer.addProperty("status", 1);
                break;
            }
        }
        return answer;
    }

    /** The user of the data file whose e-mail and password the Basic Authorization header carries. */
    private static JsonObject user(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (credentials.equals(u.get("email").getAsString() + ":" + u.get("password").getAsString())) {
                return u;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
