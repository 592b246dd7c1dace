/*
 * Each request is built as a JSON params object with Gson and sent through call, which puts the
 * service name, the URL-encoded params and the session into one query. The image and tile methods
 * only build URLs and send nothing. BravaroProInterface reuses every request builder and changes
 * only the session key, the render service name and the URLs it overrides.
 */
package com.ralmenex.bravaro.viewer.interfaces;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Vector;

/**
 * Client of a Bravaro Local server. The session goes in URLs as "sid" and comes from the login
 * reply's "eid". One renderer per session draws every enabled layer into the same tiles.
 */
public class BravaroLocalInterface extends BravaroInterface {

    // The service that renders layers: "render" here, "renderer" on Bravaro Pro.
    protected String renderService = "render";

    /**
     * The super constructor runs first, so these assignments overwrite its values. A subclass
     * constructor runs after this one and can overwrite them again.
     */
    public BravaroLocalInterface(String domain) {
        super(domain);
        bravaroType = BravaroTypes.LOCAL;
        sid_type = "sid";
        sid_type2 = "eid";
    }

    /**
     * For searchItemById(5, 1) the params {"id":5,"flags":1} go out as
     * %7B%22id%22%3A5%2C%22flags%22%3A1%7D, because Uri.encode escapes everything but letters,
     * digits and a few marks. The service name is not encoded, so its slash stays.
     */
    protected String call(String svc, JsonObject params) {
        return sendRequest(getDomain() + "?svc=" + svc + "&params=" + Uri.encode(params.toString()) + "&" + getSid_type() + "=" + getsID());
    }

    @Override
    public String searchItemById(long itemId, int flags) {
        JsonObject params = new JsonObject();
        params.addProperty("id", itemId);
        params.addProperty("flags", flags);
        return call("core/search_item", params);
    }

    /**
     * coords holds x and y of each position in turn; the reply is an array of addresses in the
     * same order.
     */
    @Override
    public String getLocations(double[] coords) {
        JsonArray positions = new JsonArray();
        // The condition i + 1 < length reads whole pairs only. {10.0, 20.0, 11.0} gives one
        // position with lon 10.0 and lat 20.0 and drops the trailing 11.0; an empty array sends an
        // empty coords list.
        for (int i = 0; i + 1 < coords.length; i += 2) {
            JsonObject position = new JsonObject();
            position.addProperty("lon", coords[i]);
            position.addProperty("lat", coords[i + 1]);
            positions.add(position);
        }
        JsonObject params = new JsonObject();
        params.add("coords", positions);
        return call("gis/get_locations", params);
    }

    @Override
    public String executeReport(long resourceId, long templateId, long objectId, long objectSecondaryId,
                                long timeFrom, long timeTo, int flags, long tzOffset) {
        // The time range and its flags travel in a nested interval object; every other argument is
        // a top-level property.
        JsonObject interval = new JsonObject();
        interval.addProperty("from", timeFrom);
        interval.addProperty("to", timeTo);
        interval.addProperty("flags", flags);
        JsonObject params = new JsonObject();
        params.addProperty("reportResourceId", resourceId);
        params.addProperty("reportTemplateId", templateId);
        params.addProperty("reportObjectId", objectId);
        params.addProperty("reportObjectSecId", objectSecondaryId);
        params.add("interval", interval);
        params.addProperty("tzOffset", tzOffset);
        return call("report/exec_report", params);
    }

    @Override
    public String getUnitIconUrl(long itemId, int size) {
        return getHost() + "/avl_item_image/" + itemId + "/" + size + "/" + getsID() + ".png";
    }

    /**
     * Sets up a renderer with the time zone and language; the reply names it.
     */
    @Override
    public String createImageRenderer(long tzOffset, String language) {
        JsonObject params = new JsonObject();
        params.addProperty("tzOffset", tzOffset);
        params.addProperty("language", language);
        return call(renderService + "/create_renderer", params);
    }

    @Override
    public String getTileUrl(int x, int y, int zoom, String renderer) {
        // The template's three %d take x, y and zoom in that order, so x = 3, y = 5, zoom = 7
        // fills the path with 3_5_7.
        return String.format(getLayerUrlTemplate(renderer), x, y, zoom);
    }

    @Override
    public String sendCommandToUnit(long unitId, String commandName, String param, String linkType) {
        JsonObject params = new JsonObject();
        params.addProperty("itemId", unitId);
        params.addProperty("commandName", commandName);
        params.addProperty("linkType", linkType);
        params.addProperty("param", param);
        // Timeout and flags are always sent as 0.
        params.addProperty("timeout", 0);
        params.addProperty("flags", 0);
        return call("unit/exec_cmd", params);
    }

    @Override
    protected String getSubSearchCommands(Vector<String> itemIds, int flags) {
        // Each id string becomes one core/search_item command with the shared flags.
        // Long.parseLong throws NumberFormatException for an id that is not a whole number. The
        // array comes back URL-encoded rather than as a full URL, and an empty vector gives an
        // encoded [].
        JsonArray commands = new JsonArray();
        for (String itemId : itemIds) {
            JsonObject params = new JsonObject();
            params.addProperty("id", Long.parseLong(itemId));
            params.addProperty("flags", flags);
            JsonObject command = new JsonObject();
            command.addProperty("svc", "core/search_item");
            command.add("params", params);
            commands.add(command);
        }
        return Uri.encode(commands.toString());
    }

    /**
     * The renderer name is not used: the session has a single renderer. The reply names the layer
     * and gives the bounds of its messages.
     */
    @Override
    public String createMessagesLayer(String layerName, String renderer, long unitId, long timeFrom, long timeTo,
                                      int tripDetector, String trackColor, int trackWidth, int arrows,
                                      int points, String pointColor, int annotations) {
        JsonObject params = new JsonObject();
        params.addProperty("layerName", layerName);
        params.addProperty("itemId", unitId);
        params.addProperty("timeFrom", timeFrom);
        params.addProperty("timeTo", timeTo);
        params.addProperty("tripDetector", tripDetector);
        params.addProperty("trackColor", trackColor);
        params.addProperty("trackWidth", trackWidth);
        params.addProperty("arrows", arrows);
        params.addProperty("points", points);
        params.addProperty("pointColor", pointColor);
        params.addProperty("annotations", annotations);
        // rname is sent only for a non-null renderer; with null the property is left out.
        if (renderer != null)
            params.addProperty("rname", renderer);
        return call(renderService + "/create_messages_layer", params);
    }

    @Override
    public String getLayerUrlTemplate(String renderer) {
        // Here the URL depends only on the host and the session, whatever renderer is passed;
        // getTileUrl fills in the three numbers.
        return getHost() + "/avl_render/%d_%d_%d/" + getsID() + ".png";
    }
}
