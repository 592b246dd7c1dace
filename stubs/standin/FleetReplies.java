/*
 * Stand-in, not the real thing: the fleet server's replies for StandInServer, shaped as the app's
 * LOCAL and PRO code reads them and computed from the stand-in's data.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class FleetReplies {

    /** Units with their last position, or the resource with its zones, POIs and report templates. */
    static JsonObject searchItems(StandInServer server, JsonObject params, boolean pro) {
        JsonObject spec = params.getAsJsonObject("spec");
        String mask = spec.get("propValueMask").getAsString();
        JsonArray items = new JsonArray();
        if (spec.get("itemsType").getAsString().equals("avl_unit")) {
            for (JsonElement element : server.data().getAsJsonArray("units")) {
                JsonObject unit = element.getAsJsonObject();
                if (!matches(mask, unit.get("name").getAsString()))
                    continue;
                JsonObject item = new JsonObject();
                item.add("nm", unit.get("name"));
                item.add("id", unit.get("id"));
                List<JsonObject> messages = server.messages(unit);
                JsonObject last = messages.get(messages.size() - 1);
                JsonObject pos = new JsonObject();
                for (String key : new String[]{"t", "y", "x", "c", "s", "sc"})
                    pos.add(key, last.get(key));
                item.add("pos", pos);
                items.add(item);
            }
        } else if (spec.get("itemsType").getAsString().equals("avl_resource")) {
            JsonObject resource = server.data().getAsJsonObject("resource");
            if (matches(mask, resource.get("name").getAsString()))
                items.add(resource(resource, pro));
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        reply.addProperty("totalItemsCount", items.size());
        return reply;
    }

    private static boolean matches(String mask, String name) {
        return name.toLowerCase(Locale.ROOT).matches(mask.toLowerCase(Locale.ROOT).replace(".", "\\.").replace("*", ".*").replace("?", "."));
    }

    private static JsonObject resource(JsonObject resource, boolean pro) {
        String name = pro ? "nm" : "n";
        JsonObject item = new JsonObject();
        item.add("nm", resource.get("name"));
        item.add("id", resource.get("id"));
        JsonObject zones = new JsonObject();
        for (JsonElement element : resource.getAsJsonArray("zones")) {
            JsonObject zone = element.getAsJsonObject();
            JsonObject z = new JsonObject();
            z.add(pro ? "i" : "id", zone.get("id"));
            z.add("n", zone.get("name"));
            z.addProperty("t", 3);
            z.add("w", zone.get("r"));
            zones.add(zone.get("id").getAsString(), z);
        }
        item.add("zl", zones);
        JsonObject pois = new JsonObject();
        for (JsonElement element : resource.getAsJsonArray("pois")) {
            JsonObject poi = element.getAsJsonObject();
            JsonObject p = new JsonObject();
            p.add("id", poi.get("id"));
            p.add(name, poi.get("name"));
            p.add("x", poi.get("x"));
            p.add("y", poi.get("y"));
            pois.add(poi.get("id").getAsString(), p);
        }
        item.add("poi", pois);
        JsonObject reports = new JsonObject();
        for (JsonElement element : resource.getAsJsonArray("reports")) {
            JsonObject report = element.getAsJsonObject();
            JsonObject r = new JsonObject();
            r.add("id", report.get("id"));
            r.add(name, report.get("name"));
            r.add("ct", report.get("ct"));
            reports.add(report.get("id").getAsString(), r);
        }
        item.add("rep", reports);
        return item;
    }

    /**
     * One unit, with its sensors when the flags ask for them (0x800 on PRO, 0x1000 on LOCAL) and its
     * commands for 512. PRO answers with the item itself, LOCAL wraps it in "item".
     */
    static JsonObject searchItem(StandInServer server, JsonObject unit, int flags, boolean pro) {
        JsonObject item = new JsonObject();
        item.add("nm", unit.get("name"));
        item.add("id", unit.get("id"));
        if ((flags & (pro ? 0x800 : 0x1000)) != 0) {
            JsonObject sensors = new JsonObject();
            int index = 1;
            for (JsonElement element : unit.getAsJsonArray("sensors")) {
                JsonObject sensor = element.getAsJsonObject();
                JsonObject s = new JsonObject();
                s.add("id", sensor.get("id"));
                s.add("n", sensor.get("name"));
                s.add(pro ? "tp" : "t", sensor.get("type"));
                s.add("p", sensor.get("param"));
                sensors.add(pro ? sensor.get("id").getAsString() : String.valueOf(index++), s);
            }
            item.add("sens", sensors);
        }
        if ((flags & 512) != 0) {
            JsonObject proCommands = new JsonObject();
            JsonArray localCommands = new JsonArray();
            for (JsonElement element : unit.getAsJsonArray("commands")) {
                JsonObject command = element.getAsJsonObject();
                JsonObject c = new JsonObject();
                c.add(pro ? "nm" : "n", command.get("name"));
                c.add(pro ? "cn" : "c", command.get("type"));
                c.add(pro ? "lt" : "t", command.get("link"));
                c.add(pro ? "cp" : "p", command.get("param"));
                proCommands.add(String.valueOf(localCommands.size() + 1), c);
                localCommands.add(c);
            }
            if (pro)
                item.add("cml", proCommands);
            else
                item.add("cmds", localCommands);
        }
        if (pro)
            return item;
        JsonObject reply = new JsonObject();
        reply.add("item", item);
        reply.addProperty("flags", flags);
        return reply;
    }

    /** Each asked sensor's value in the last message that has its parameter, by sensor id. */
    static JsonObject lastSensorValues(JsonObject unit, JsonArray sensorIds) {
        JsonObject reply = new JsonObject();
        for (JsonElement id : sensorIds) {
            for (JsonElement element : unit.getAsJsonArray("sensors")) {
                JsonObject sensor = element.getAsJsonObject();
                if (sensor.get("id").getAsInt() != id.getAsInt())
                    continue;
                JsonArray messages = unit.getAsJsonArray("messages");
                for (int i = messages.size() - 1; i >= 0; i--) {
                    JsonElement value = messages.get(i).getAsJsonObject().get(sensor.get("param").getAsString());
                    if (value != null) {
                        reply.add(id.getAsString(), value);
                        break;
                    }
                }
            }
        }
        return reply;
    }

    /** The unit's messages in the interval as a track layer; an error when there are none. */
    static StandInServer.Reply messagesLayer(StandInServer server, Map<String, StandInServer.Layer> renderer, JsonObject params) {
        JsonObject unit = server.unit(params.get("itemId").getAsLong());
        if (renderer == null || unit == null)
            return StandInServer.Reply.error(4);
        StandInServer.Layer layer = new StandInServer.Layer();
        long from = params.get("timeFrom").getAsLong(), to = params.get("timeTo").getAsLong();
        for (JsonObject message : server.messages(unit)) {
            long t = message.get("t").getAsLong();
            if (t >= from && t <= to)
                layer.points.add(new double[]{message.get("x").getAsDouble(), message.get("y").getAsDouble()});
        }
        if (layer.points.isEmpty())
            return StandInServer.Reply.error(1001);
        layer.color = (int) Long.parseLong(params.get("trackColor").getAsString(), 16);
        layer.width = Math.max(1, params.get("trackWidth").getAsInt());
        String name = params.get("layerName").getAsString();
        renderer.put(name, layer);
        JsonObject reply = new JsonObject();
        reply.addProperty("name", name);
        reply.add("bounds", bounds(layer.points));
        return StandInServer.Reply.json(reply);
    }

    /** The zones named by resource and zone id as a layer; PRO answers {"error":0,...}. */
    static StandInServer.Reply zonesLayer(StandInServer server, Map<String, StandInServer.Layer> renderer, JsonObject params, boolean pro) {
        JsonObject resource = server.data().getAsJsonObject("resource");
        if (renderer == null)
            return StandInServer.Reply.error(4);
        StandInServer.Layer layer = new StandInServer.Layer();
        layer.color = 0xFFEF6C00;
        for (JsonElement element : params.getAsJsonArray("zones")) {
            JsonObject asked = element.getAsJsonObject();
            if (asked.get("resourceId").getAsLong() != resource.get("id").getAsLong())
                return StandInServer.Reply.error(7);
            for (JsonElement zoneId : asked.getAsJsonArray("zoneId")) {
                for (JsonElement zone : resource.getAsJsonArray("zones")) {
                    JsonObject z = zone.getAsJsonObject();
                    if (z.get("id").getAsLong() == zoneId.getAsLong())
                        layer.circles.add(new double[]{z.get("x").getAsDouble(), z.get("y").getAsDouble(), z.get("r").getAsDouble()});
                }
            }
        }
        if (layer.circles.isEmpty())
            return StandInServer.Reply.error(4);
        String name = pro ? "zones" : params.get("layerName").getAsString();
        renderer.put(name, layer);
        JsonObject reply = new JsonObject();
        if (pro)
            reply.addProperty("error", 0);
        reply.addProperty("name", name);
        return StandInServer.Reply.json(reply);
    }

    private static JsonArray bounds(List<double[]> points) {
        double minX = 180, minY = 90, maxX = -180, maxY = -90;
        for (double[] p : points) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        JsonArray bounds = new JsonArray();
        bounds.add(minY);
        bounds.add(minX);
        bounds.add(maxY);
        bounds.add(maxX);
        return bounds;
    }

    /** Runs a unit report template over the interval and keeps the result for export. */
    static StandInServer.Reply executeReport(StandInServer server, StandInServer.Session session, JsonObject params) {
        JsonObject resource = server.data().getAsJsonObject("resource");
        JsonObject unit = server.unit(params.get("reportObjectId").getAsLong());
        JsonObject template = null;
        for (JsonElement element : resource.getAsJsonArray("reports")) {
            if (element.getAsJsonObject().get("id").getAsLong() == params.get("reportTemplateId").getAsLong())
                template = element.getAsJsonObject();
        }
        if (unit == null || template == null || params.get("reportResourceId").getAsLong() != resource.get("id").getAsLong()
                || !template.get("ct").getAsString().equals("avl_unit"))
            return StandInServer.Reply.error(4);
        JsonObject interval = params.getAsJsonObject("interval");
        long from = interval.get("from").getAsLong(), to = interval.get("to").getAsLong();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneOffset.ofTotalSeconds(params.get("tzOffset").getAsInt()));
        StandInServer.Report report = new StandInServer.Report();
        report.title = template.get("name").getAsString() + ": " + unit.get("name").getAsString();
        report.rows.add(new String[]{"Time", "Speed, km/h", "Address"});
        double km = 0, maxSpeed = 0;
        JsonObject previous = null;
        for (JsonObject message : server.messages(unit)) {
            long t = message.get("t").getAsLong();
            if (t < from || t > to)
                continue;
            double x = message.get("x").getAsDouble(), y = message.get("y").getAsDouble();
            if (previous != null)
                km += StandInServer.distanceKm(previous.get("x").getAsDouble(), previous.get("y").getAsDouble(), x, y);
            maxSpeed = Math.max(maxSpeed, message.get("s").getAsDouble());
            report.rows.add(new String[]{format.format(Instant.ofEpochSecond(t)), message.get("s").getAsString(), server.address(x, y)});
            previous = message;
        }
        report.stats.add(new String[]{"Messages", String.valueOf(report.rows.size() - 1)});
        report.stats.add(new String[]{"Mileage, km", String.format(Locale.ROOT, "%.2f", km)});
        report.stats.add(new String[]{"Max speed, km/h", String.format(Locale.ROOT, "%.0f", maxSpeed)});
        session.lastReport = report;
        JsonObject result = new JsonObject();
        JsonArray stats = new JsonArray();
        for (String[] stat : report.stats) {
            JsonArray pair = new JsonArray();
            pair.add(stat[0]);
            pair.add(stat[1]);
            stats.add(pair);
        }
        result.add("stats", stats);
        JsonObject table = new JsonObject();
        table.addProperty("label", report.title);
        table.addProperty("rows", report.rows.size() - 1);
        JsonArray tables = new JsonArray();
        tables.add(table);
        result.add("tables", tables);
        JsonObject reply = new JsonObject();
        reply.add("reportResult", result);
        return StandInServer.Reply.json(reply);
    }

    /**
     * A command the unit has, by name and link type. One that needs a connection ("tcp") is
     * refused with error 20 while the unit is offline.
     */
    static StandInServer.Reply executeCommand(StandInServer server, JsonObject params) {
        JsonObject unit = server.unit(params.get("itemId").getAsLong());
        if (unit == null)
            return StandInServer.Reply.error(7);
        for (JsonElement element : unit.getAsJsonArray("commands")) {
            JsonObject command = element.getAsJsonObject();
            if (command.get("name").getAsString().equals(params.get("commandName").getAsString())
                    && command.get("link").getAsString().equals(params.get("linkType").getAsString())) {
                if (command.get("link").getAsString().equals("tcp") && !unit.get("online").getAsBoolean())
                    return StandInServer.Reply.error(20);
                System.out.println("[stand-in] command \"" + command.get("name").getAsString() + "\" sent to " + unit.get("name").getAsString());
                return StandInServer.Reply.json("{}");
            }
        }
        return StandInServer.Reply.error(4);
    }
}
