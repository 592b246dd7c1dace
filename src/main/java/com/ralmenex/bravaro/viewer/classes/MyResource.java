/*
 * Wraps a resource's JSON and extracts its id, geozones and points of interest. POI reads its name
 * from a key that depends on the session's interface type, so Session's interface must be set
 * before any POIs are built.
 */
package com.ralmenex.bravaro.viewer.classes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyResource {

    public JsonObject jsonResource;

    public MyResource(JsonObject jsonResource) {
        this.jsonResource = jsonResource;
    }

    public long getId() {
        return jsonResource.get("id").getAsLong();
    }

    /**
     * Returns the values of the zl object as an array, in the object's entry order. It returns
     * null, never an empty array, when the resource or zl is missing or when zl has no entries.
     */
    public JsonArray getGeozones() {
        if (jsonResource != null && jsonResource.get("zl") != null) {
            JsonArray array = new JsonArray();
            Set<Map.Entry<String, JsonElement>> set = jsonResource.get("zl").getAsJsonObject().entrySet();
            if (set.size() > 0) {
                for (Iterator<Map.Entry<String, JsonElement>> iter = set.iterator(); iter.hasNext(); ) {
                    Map.Entry<String, JsonElement> entry = iter.next();
                    array.add(entry.getValue());
                }
                return array;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Always returns a list, which is empty when there is no poi object. Each entry value must be
     * an object holding id, x and y.
     */
    public List<POI> getPOIs(){
        List<POI> pois = new ArrayList<POI>();
        if(jsonResource!=null){
            JsonElement objectsElement = jsonResource.get("poi");
            if (objectsElement != null && objectsElement.isJsonObject()) {
                JsonObject objects = objectsElement.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
                    pois.add(new POI(entry.getValue().getAsJsonObject()));
                }
            }
        }

        return pois;
    }

    /**
     * An inner, non-static class, so each POI is created through a MyResource instance.
     */
    public class POI{
        public Long id;
        public double lon;
        public double lat;
        public String name;

        public POI(JsonObject jsonObject){
            this.id = jsonObject.get("id").getAsLong();
            this.lon = jsonObject.get("x").getAsDouble();
            this.lat = jsonObject.get("y").getAsDouble();

            // PRO reads nm and LOCAL reads n; any other type leaves name null.
            switch (Session.getInstance().getBravaroInterface().getBravaroType()) {
                case PRO:
                    this.name = jsonObject.get("nm").getAsString();
                    break;
                case LOCAL:
                    this.name = jsonObject.get("n").getAsString();
                    break;
            }
        }

        @Override
        public String toString() {
            return id + " " + lon + "  " + lat + "  " + name;
        }
    }
}
