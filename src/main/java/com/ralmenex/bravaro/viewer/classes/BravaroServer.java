/*
 * Copies one server entry from a Gson JsonObject into public fields; the JSON member mapsUrl is
 * stored as mapUrl, and each of the four members must be present.
 */
package com.ralmenex.bravaro.viewer.classes;

import com.google.gson.JsonObject;

public class BravaroServer {
    public String sdkUrl;
    public String serverType;
    public int id;
    public String mapUrl;

    public BravaroServer(JsonObject server) {
        this.sdkUrl = server.get("sdkUrl").getAsString();
        this.serverType = server.get("serverType").getAsString();
        this.id = server.get("id").getAsInt();
        this.mapUrl = server.get("mapsUrl").getAsString();
    }
}
