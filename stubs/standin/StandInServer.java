/*
 * Stand-in, not the real thing: a small server on this machine for the two outside services the
 * app talks to, which can't be had here. It plays the public SDK (the server list and phone
 * verification, whose SMS it prints instead of sending) and the fleet server in its LOCAL and PRO
 * kinds, as the app's clients speak them. Every reply is computed from the request and the data in
 * stubs/standin-data.json. It speaks just enough HTTP/1.1 for HttpURLConnection: the app's URLs carry
 * raw JSON, which the JDK's own HTTP server refuses.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** A signed-in user's session; a LOCAL one has one renderer, a PRO one any number. */
    static class Session {
        final JsonObject server;
        final Map<String, Map<String, Layer>> renderers = new ConcurrentHashMap<>();
        Report lastReport;

        Session(JsonObject server) {
            this.server = server;
        }

        boolean isPro() {
            return "pro".equals(server.get("serverType").getAsString());
        }
    }

    /** A drawn layer: a track (points in order) or zones (circles), in ARGB colour. */
    static class Layer {
        final List<double[]> points = new ArrayList<>();
        final List<double[]> circles = new ArrayList<>();
        int color = 0xFF1E63C8, width = 3;
        boolean enabled = true;
    }

    /** The last report a session ran, kept for export. */
    static class Report {
        String title;
        List<String[]> stats = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int code) {
            return json("{\"error\":" + code + "}");
        }
    }

    private static StandInServer shared;

    private final JsonObject data;
    private final long startSeconds = Instant.now().getEpochSecond();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Codes sent by SMS, by login and server id. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private ServerSocket socket;
    private Thread acceptor;

    public StandInServer(String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        listen(0);
    }

    private void listen(int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServerSocket listening = socket;
        acceptor = new Thread(() -> accept(listening), "stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * One server for this class loader, started on a free port, with the app's public SDK setting
     * pointed at it.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = new StandInServer(System.getProperty("standin.data", "stubs/standin-data.json"));
            System.setProperty("bravaro.sdk", shared.address() + "/publicsdk/sdkcore");
        }
        return shared;
    }

    public String address() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /**
     * Stops answering, as a server that is down; start() takes the same port again. The port is let
     * go only when the thread that waits on it has ended.
     */
    public void stop() throws IOException, InterruptedException {
        socket.close();
        acceptor.join();
    }

    public void start() throws IOException {
        listen(socket.getLocalPort());
    }

    private void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                Thread worker = new Thread(() -> serve(client), "stand-in request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Reply reply;
            try {
                reply = handle(request[1], headers.get("host"), new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                reply = Reply.error(4);
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + reply.type
                    + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static final Pattern MAP_TILE = Pattern.compile("/maps/(-?\\d+)_(-?\\d+)_(-?\\d+)\\.png");
    private static final Pattern LOCAL_TILE = Pattern.compile("/avl_render/(-?\\d+)_(-?\\d+)_(-?\\d+)/(\\w+)\\.png");
    private static final Pattern PRO_TILE = Pattern.compile("/renderer/(\\w+)/(-?\\d+)_(-?\\d+)_(-?\\d+)\\.png");
    private static final Pattern LOCAL_ICON = Pattern.compile("/avl_item_image/(\\d+)/(\\d+)/(\\w+)\\.png");
    private static final Pattern PRO_ICON = Pattern.compile("/avl_unit_image/(\\d+)/(\\d+)\\.png");
    private static final Pattern LOCAL_POI = Pattern.compile("/avl_poi_image/(\\d+)/(\\d+)/(\\d+)/\\d+\\.png");

    Reply handle(String target, String host, String body) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        for (String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (path.equals("/publicsdk/sdkcore"))
            return publicSdk(query.get("svc"), query, host, body);
        for (JsonElement server : data.getAsJsonArray("servers")) {
            if (path.equals(server.getAsJsonObject().get("path").getAsString()))
                return fleet(server.getAsJsonObject(), query);
        }
        Matcher m;
        if ((m = MAP_TILE.matcher(path)).matches())
            return png(Images.mapTile(data.getAsJsonArray("places"), tile(m, 1)));
        if ((m = LOCAL_TILE.matcher(path)).matches())
            return layerTile(session(m.group(4), false), "session", tile(m, 1));
        if ((m = PRO_TILE.matcher(path)).matches())
            return layerTile(session(query.get("ssid"), true), m.group(1), tile(m, 2));
        if ((m = LOCAL_ICON.matcher(path)).matches())
            return unitIcon(session(m.group(3), false), m.group(1), m.group(2));
        if ((m = PRO_ICON.matcher(path)).matches())
            return unitIcon(session(query.get("ssid"), true), m.group(1), m.group(2));
        if ((m = LOCAL_POI.matcher(path)).matches())
            return poiIcon(m.group(1), m.group(2), m.group(3));
        if (path.equals("/avl_poi/get.png"))
            return poiIcon(query.get("rid"), query.get("pid"), query.get("b"));
        return notFound();
    }

    private static int[] tile(Matcher m, int first) {
        return new int[]{Integer.parseInt(m.group(first)), Integer.parseInt(m.group(first + 1)), Integer.parseInt(m.group(first + 2))};
    }

    private static Reply png(byte[] image) {
        return new Reply(200, "image/png", image);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A tile of one of the session's renderers; none for an unknown session or renderer. */
    private static Reply layerTile(Session session, String renderer, int[] tile) {
        if (session == null || !session.renderers.containsKey(renderer))
            return notFound();
        return png(Images.layerTile(session.renderers.get(renderer), tile));
    }

    private Reply unitIcon(Session session, String unitId, String size) {
        JsonObject unit = unit(Long.parseLong(unitId));
        if (session == null || unit == null)
            return notFound();
        return png(Images.icon(unit.get("color").getAsString(), Integer.parseInt(size), false));
    }

    private Reply poiIcon(String resourceId, String poiId, String size) {
        JsonObject resource = data.getAsJsonObject("resource");
        if (resource.get("id").getAsString().equals(resourceId)) {
            for (JsonElement poi : resource.getAsJsonArray("pois")) {
                if (poi.getAsJsonObject().get("id").getAsString().equals(poiId))
                    return png(Images.icon(poi.getAsJsonObject().get("color").getAsString(), Integer.parseInt(size), true));
            }
        }
        return notFound();
    }

    // ---- public SDK ----

    private Reply publicSdk(String svc, Map<String, String> query, String host, String body) {
        switch (svc) {
            case "getBravaroServers": {
                // mask: 1 asks for LOCAL servers, 2 for PRO ones
                int mask = Integer.parseInt(query.getOrDefault("mask", "3"));
                JsonArray list = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("servers")) {
                    JsonObject server = element.getAsJsonObject();
                    if ((mask & ("pro".equals(server.get("serverType").getAsString()) ? 2 : 1)) == 0)
                        continue;
                    JsonObject entry = new JsonObject();
                    entry.add("name", server.get("name"));
                    entry.add("id", server.get("id"));
                    entry.add("serverType", server.get("serverType"));
                    entry.addProperty("sdkUrl", "http://" + host + server.get("path").getAsString());
                    entry.addProperty("mapsUrl", "http://" + host + "/maps/");
                    list.add(entry);
                }
                JsonObject reply = new JsonObject();
                reply.add("bravaroServers", list);
                return Reply.json(reply);
            }
            case "updatePhoneStep1": {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                JsonObject server = serverById(request.get("serverId").getAsString());
                if (server == null || user(server, request.get("login").getAsString(), request.get("pass").getAsString()) == null)
                    return Reply.error(8);
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(request.get("login").getAsString() + "@" + request.get("serverId").getAsString(), code);
                System.out.println("[stand-in SMS] to " + request.get("phoneCode").getAsString()
                        + request.get("phoneNumber").getAsString() + ": your code is " + code);
                return Reply.error(0);
            }
            case "updatePhoneStep2": {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                String key = request.get("login").getAsString() + "@" + request.get("serverId").getAsString();
                if (request.get("key").getAsString().equals(smsCodes.get(key))) {
                    smsCodes.remove(key);
                    return Reply.error(0);
                }
                return Reply.error(5);
            }
            default:
                return Reply.error(2);
        }
    }

    private JsonObject serverById(String id) {
        for (JsonElement server : data.getAsJsonArray("servers")) {
            if (server.getAsJsonObject().get("id").getAsString().equals(id))
                return server.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject user(JsonObject server, String name, String password) {
        for (JsonElement user : server.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("name").getAsString().equals(name) && u.get("password").getAsString().equals(password))
                return u;
        }
        return null;
    }

    // ---- fleet server ----

    private Session session(String sid, boolean pro) {
        Session session = sid == null ? null : sessions.get(sid);
        return session != null && session.isPro() == pro ? session : null;
    }

    JsonObject unit(long id) {
        for (JsonElement unit : data.getAsJsonArray("units")) {
            if (unit.getAsJsonObject().get("id").getAsLong() == id)
                return unit.getAsJsonObject();
        }
        return null;
    }

    /** Strict JSON: a malformed request such as "[{...},]" is refused. */
    private static JsonObject params(String text) {
        try {
            return new Gson().getAdapter(JsonElement.class).fromJson(text).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Reply fleet(JsonObject server, Map<String, String> query) {
        boolean pro = "pro".equals(server.get("serverType").getAsString());
        String svc = query.getOrDefault("svc", "");
        JsonObject params = params(query.getOrDefault("params", "{}"));
        if (svc.equals("core/login")) {
            JsonObject user = user(server, params.get("user").getAsString(), params.get("password").getAsString());
            if (user == null)
                return Reply.error(8);
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder sid = new StringBuilder();
            for (byte b : bytes)
                sid.append(String.format("%02x", b));
            Session session = new Session(server);
            session.renderers.put("session", new HashMap<>());
            sessions.put(sid.toString(), session);
            JsonObject reply = new JsonObject();
            if (pro) {
                reply.addProperty("ssid", sid.toString());
                reply.addProperty("uid", user.get("id").getAsString());
            } else {
                reply.addProperty("eid", sid.toString());
                JsonObject u = new JsonObject();
                u.add("id", user.get("id"));
                u.add("nm", user.get("name"));
                reply.add("user", u);
            }
            return Reply.json(reply);
        }
        Session session = session(query.get(pro ? "ssid" : "sid"), pro);
        if (session == null)
            return Reply.error(1);
        switch (svc) {
            case "core/logout":
                sessions.values().remove(session);
                return Reply.error(0);
            case "core/search_items":
                return Reply.json(FleetReplies.searchItems(this, params, pro));
            case "core/search_item": {
                JsonObject unit = unit(params.get("id").getAsLong());
                return unit == null ? Reply.error(7) : Reply.json(FleetReplies.searchItem(this, unit, params.get("flags").getAsInt(), pro));
            }
            case "unit/calc_last_message": {
                JsonObject unit = unit(params.get("unitId").getAsLong());
                return unit == null ? Reply.error(7) : Reply.json(FleetReplies.lastSensorValues(unit, params.getAsJsonArray("sensors")));
            }
            case "gis/get_locations": {
                JsonArray addresses = new JsonArray();
                for (JsonElement position : params.getAsJsonArray("coords"))
                    addresses.add(address(position.getAsJsonObject().get("lon").getAsDouble(), position.getAsJsonObject().get("lat").getAsDouble()));
                return Reply.json(addresses);
            }
            case "render/create_renderer":
            case "renderer/create_renderer": {
                String name = pro ? "r" + session.renderers.size() : "session";
                session.renderers.putIfAbsent(name, new HashMap<>());
                return Reply.json("{\"name\":\"" + name + "\"}");
            }
            case "render/create_messages_layer":
            case "renderer/create_messages_layer":
                return FleetReplies.messagesLayer(this, session.renderers.get(pro ? params.get("rname").getAsString() : "session"), params);
            case "render/create_zones_layer":
            case "renderer/create_zones_layer":
                return FleetReplies.zonesLayer(this, session.renderers.get(pro ? params.get("rname").getAsString() : "session"), params, pro);
            case "render/enable_layer": {
                Layer layer = session.renderers.get("session").get(params.get("layerName").getAsString());
                if (layer == null)
                    return Reply.error(4);
                layer.enabled = params.get("enabled").getAsInt() != 0;
                return Reply.json("{\"name\":\"" + params.get("layerName").getAsString() + "\",\"enabled\":" + (layer.enabled ? 1 : 0) + "}");
            }
            case "report/exec_report":
                return FleetReplies.executeReport(this, session, params);
            case "report/export_result":
                return session.lastReport == null ? Reply.error(4) : ReportFiles.export(session.lastReport, params.get("format").getAsInt());
            case "unit/exec_cmd":
                return FleetReplies.executeCommand(this, params);
            default:
                return Reply.error(2);
        }
    }

    /** Messages of a unit, oldest first, with their times worked out from "ago". */
    List<JsonObject> messages(JsonObject unit) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : unit.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject().deepCopy();
            message.addProperty("t", startSeconds - message.get("ago").getAsLong());
            list.add(message);
        }
        return list;
    }

    /** The nearest place within a kilometre, else the position as degrees and minutes. */
    String address(double x, double y) {
        String nearest = null;
        double best = 1.0;
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            double km = distanceKm(x, y, place.get("x").getAsDouble(), place.get("y").getAsDouble());
            if (km < best) {
                best = km;
                nearest = place.get("name").getAsString();
            }
        }
        if (nearest != null)
            return nearest;
        return String.format(Locale.ROOT, "%s %d° %.4f' : %s %d° %.4f'", y > 0 ? "N" : "S", (int) Math.abs(y), (Math.abs(y) % 1) * 60,
                x > 0 ? "E" : "W", (int) Math.abs(x), (Math.abs(x) % 1) * 60);
    }

    static double distanceKm(double x1, double y1, double x2, double y2) {
        double dLat = Math.toRadians(y2 - y1), dLon = Math.toRadians(x2 - x1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    JsonObject data() {
        return data;
    }
}
