// Stand-in for the GPS-tracking server that the app is a client of (not available here): the REST API under api/,
// the WebSocket api/socket and OsmAnd-style device reports (GET /?id=&lat=&lon=...) on one port, served by OkHttp's
// MockWebServer, with users, devices and positions from data.json kept in memory.
// Start: TrackingServer [port] [data file].
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers the app's requests from one in-memory JSON tree. dispatch picks a handler by method and
 * path. Device reports and login pass without credentials, and every other route needs a session
 * cookie from login or Basic credentials. Changes are never written back to the data file, unlike
 * a real tracking server's storage, and reports reach the app only by being pushed to open
 * sockets.
 */
public class TrackingServer extends Dispatcher {

    private static final List<String> REPORT_KEYS = Arrays.asList("id", "lat", "lon", "speed", "bearing", "timestamp");

    private final ObjectMapper mapper = new ObjectMapper();

    public final ObjectNode data;

    public final List<JsonNode> commands = new ArrayList<>();

    private final Map<String, JsonNode> sessions = new HashMap<>();

    private final List<WebSocket> sockets = new ArrayList<>();

    private MockWebServer server;

    public TrackingServer(File file) throws IOException {
        data = (ObjectNode) mapper.readTree(file);
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("Servidor de rastreamento em " + server.url());
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public String url() {
        return "http://localhost:" + server.getPort();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String route = request.getMethod() + " " + url.encodedPath();
        try {
            if (route.equals("GET /")) {
                return report(url);
            }
            if (route.equals("POST /api/session")) {
                return login(request.getBody().readUtf8());
            }
            JsonNode user = authenticate(request);
            if (user == null) {
                return error(401, "Usuário ou senha incorretos");
            }
            switch (route) {
                case "GET /api/server":
                    return json(data.get("server"));
                case "GET /api/devices":
                    return json(data.get("devices"));
                case "GET /api/positions":
                    return json(latest());
                case "GET /api/socket":
                    return socket();
                case "GET /api/commands/types":
                    // Every known device gets the same command list from data.json, whatever the
                    // device itself supports.
                    return device("id", url.queryParameter("deviceId")) == null
                            ? error(400, "Dispositivo desconhecido") : json(data.get("commandTypes"));
                case "POST /api/commands/send":
                    return command(mapper.readTree(request.getBody().readUtf8()));
                case "GET /api/reports/route":
                    return json(route(url));
                case "GET /api/reports/summary":
                    return summary(url);
            }
            if (route.startsWith("PUT /api/users/")) {
                return updateUser(user, Long.parseLong(url.pathSegments().get(2)), mapper.readTree(request.getBody().readUtf8()));
            }
            return error(404, "Não encontrado");
        } catch (IOException e) {
            return error(400, e.getMessage());
        }
    }

    private MockResponse login(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8));
        }
        JsonNode user = user(fields.get("email"), fields.get("password"));
        if (user == null) {
            return error(401, "Usuário ou senha incorretos");
        }
        // Sessions are never removed, so a cookie stays valid until the process stops, and there
        // is no logout route here.
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return json(withoutPassword(user)).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
    }

    private JsonNode authenticate(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        if (cookie != null && cookie.startsWith("JSESSIONID=")) {
            return sessions.get(cookie.substring("JSESSIONID=".length()));
        }
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                    StandardCharsets.UTF_8).split(":", 2);
            return user(credentials[0], credentials.length > 1 ? credentials[1] : null);
        }
        return null;
    }

    private JsonNode user(String email, String password) {
        for (JsonNode user : data.get("users")) {
            if (user.get("email").asText().equals(email) && user.get("password").asText().equals(password)) {
                return user;
            }
        }
        return null;
    }

    private JsonNode device(String key, String value) {
        for (JsonNode device : data.get("devices")) {
            if (device.get(key).asText().equals(value)) {
                return device;
            }
        }
        return null;
    }

    private MockResponse socket() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (TrackingServer.this) {
                    sockets.add(socket);
                    socket.send(update(data.get("devices"), latest()));
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                synchronized (TrackingServer.this) {
                    sockets.remove(socket);
                }
            }
        });
    }

    /** A device's own report: stored as its newest position, the device marked online, both pushed to every socket. */
    private MockResponse report(HttpUrl url) {
        JsonNode device = device("uniqueId", url.queryParameter("id"));
        if (device == null) {
            return error(400, "Dispositivo desconhecido");
        }
        String timestamp = url.queryParameter("timestamp");
        ArrayNode positions = (ArrayNode) data.get("positions");
        ObjectNode position = positions.addObject()
                .put("id", positions.size())
                .put("deviceId", device.get("id").asLong())
                .put("latitude", number(url, "lat"))
                .put("longitude", number(url, "lon"))
                .put("speed", number(url, "speed"))
                .put("course", number(url, "bearing"))
                .put("fixTime", (timestamp == null ? Instant.now().truncatedTo(ChronoUnit.SECONDS)
                        : Instant.ofEpochSecond(Long.parseLong(timestamp))).toString());
        ObjectNode attributes = position.putObject("attributes");
        for (String key : url.queryParameterNames()) {
            if (!REPORT_KEYS.contains(key)) {
                attributes.put(key, url.queryParameter(key));
            }
        }
        ((ObjectNode) device).put("status", "online");
        // Only the reporting device and its new position are pushed, and nothing here ever sets a
        // device offline again.
        String update = update(mapper.createArrayNode().add(device), mapper.createArrayNode().add(position));
        for (WebSocket socket : sockets) {
            socket.send(update);
        }
        return new MockResponse();
    }

    private MockResponse command(JsonNode command) {
        if (device("id", command.path("deviceId").asText()) == null) {
            return error(400, "Dispositivo desconhecido");
        }
        // The command is only recorded in commands and echoed back; no device ever receives it.
        commands.add(command);
        System.out.println("Comando " + command.path("type").asText() + " para o dispositivo " + command.get("deviceId"));
        return json(command);
    }

    private MockResponse updateUser(JsonNode user, long id, JsonNode changes) {
        if (user.get("id").asLong() != id && !user.get("administrator").asBoolean()) {
            return error(403, "Sem permissão");
        }
        for (JsonNode target : data.get("users")) {
            if (target.get("id").asLong() == id) {
                if (changes.hasNonNull("password")) {
                    ((ObjectNode) target).put("password", changes.get("password").asText());
                }
                if (changes.has("attributes")) {
                    ((ObjectNode) target).set("attributes", changes.get("attributes"));
                }
                return json(withoutPassword(target));
            }
        }
        return error(404, "Usuário desconhecido");
    }

    private ArrayNode latest() {
        Map<Long, JsonNode> latest = new LinkedHashMap<>();
        for (JsonNode position : data.get("positions")) {
            latest.put(position.get("deviceId").asLong(), position);
        }
        return mapper.createArrayNode().addAll(latest.values());
    }

    private ArrayNode route(HttpUrl url) {
        long deviceId = Long.parseLong(url.queryParameter("deviceId"));
        Instant from = instant(url.queryParameter("from"));
        Instant to = instant(url.queryParameter("to"));
        ArrayNode route = mapper.createArrayNode();
        for (JsonNode position : data.get("positions")) {
            Instant time = instant(position.get("fixTime").asText());
            if (position.get("deviceId").asLong() == deviceId && !time.isBefore(from) && !time.isAfter(to)) {
                route.add(position);
            }
        }
        return route;
    }

    /** Distance in meters along the route, average and maximum speed in knots, as the positions give them. */
    private MockResponse summary(HttpUrl url) {
        ArrayNode route = route(url);
        double distance = 0;
        double speeds = 0;
        double maxSpeed = 0;
        for (int i = 0; i < route.size(); i++) {
            double speed = route.get(i).get("speed").asDouble();
            speeds += speed;
            maxSpeed = Math.max(maxSpeed, speed);
            if (i > 0) {
                distance += distance(route.get(i - 1), route.get(i));
            }
        }
        return json(mapper.createArrayNode().add(mapper.createObjectNode()
                .put("deviceId", Long.parseLong(url.queryParameter("deviceId")))
                .put("distance", distance)
                .put("averageSpeed", route.size() == 0 ? 0 : speeds / route.size())
                .put("maxSpeed", maxSpeed)));
    }

    private static double distance(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.get("latitude").asDouble());
        double lat2 = Math.toRadians(b.get("latitude").asDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.get("longitude").asDouble() - a.get("longitude").asDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double number(HttpUrl url, String key) {
        String value = url.queryParameter(key);
        return value == null ? 0 : Double.parseDouble(value);
    }

    private static Instant instant(String text) {
        return OffsetDateTime.parse(text).toInstant();
    }

    private String update(JsonNode devices, JsonNode positions) {
        ObjectNode update = mapper.createObjectNode();
        update.set("devices", devices);
        update.set("positions", positions);
        return update.toString();
    }

    private static JsonNode withoutPassword(JsonNode user) {
        ObjectNode copy = ((ObjectNode) user).deepCopy();
        copy.remove("password");
        return copy;
    }

    private static MockResponse json(JsonNode body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int code, String message) {
        return new MockResponse().setResponseCode(code).setBody(message);
    }
}
