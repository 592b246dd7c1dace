/*
 * Holds one tracked unit's name, id, location text and last position (latitude, longitude, time,
 * sc, speed, bearing), parsed from a Gson element, plus the map Marker a view attaches to it. The
 * two constructors differ in where the location text comes from: the caller passes it in, or it is
 * read from the position's l member. Fields that are not filled keep their Java defaults, so a
 * unit without a position sits at 0,0 with speed 0.
 */
package com.ralmenex.bravaro.viewer.classes;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.ralmenex.bravaro.viewer.R;

public class Unit {
    private String name;
    private long id;
    private String location;
    private double lat;
    private double lon;
    private long time;
    private int sc;
    private int speed;
    private Marker marker;
    private int bearing;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Location text comes from the caller, and null becomes an empty string; the position members
     * are read only when pos is a JSON object, otherwise the coordinates stay 0.
     */
    public Unit(JsonElement unit, String location) {
        this.name = unit.getAsJsonObject().get("nm").getAsString();
        this.id = unit.getAsJsonObject().get("id").getAsLong();
        this.location = location == null ? "" : location;

        // The text for zero latitude and longitude counts as no location: it is blanked and the
        // position is not read.
        if (!"S 0° 0.0000' : W 0° 0.0000'".equals(location)) {
            if (unit.getAsJsonObject().get("pos") != null && unit.getAsJsonObject().get("pos").isJsonObject()) {
                this.lat = unit.getAsJsonObject().get("pos").getAsJsonObject().get("y").getAsDouble();
                this.lon = unit.getAsJsonObject().get("pos").getAsJsonObject().get("x").getAsDouble();
                this.time = unit.getAsJsonObject().get("pos").getAsJsonObject().get("t").getAsLong();
                this.sc = unit.getAsJsonObject().get("pos").getAsJsonObject().get("sc").getAsInt();
                this.speed = unit.getAsJsonObject().get("pos").getAsJsonObject().get("s").getAsInt();
                this.bearing = unit.getAsJsonObject().get("pos").getAsJsonObject().get("c").getAsInt();
            }
        } else {
            this.location = "";
        }
    }

    /**
     * Requires a pos object; an empty one leaves location null and every position field at its
     * default.
     */
    public Unit(JsonElement unit) {
        this.name = unit.getAsJsonObject().get("nm").getAsString();
        this.id = unit.getAsJsonObject().get("id").getAsLong();

        JsonObject pos = unit.getAsJsonObject().get("pos").getAsJsonObject();
        if (pos.entrySet().size() > 0) {
            this.location = unit.getAsJsonObject().get("pos").getAsJsonObject().get("l").getAsString();
            this.lat = unit.getAsJsonObject().get("pos").getAsJsonObject().get("y").getAsDouble();
            this.lon = unit.getAsJsonObject().get("pos").getAsJsonObject().get("x").getAsDouble();
            this.time = unit.getAsJsonObject().get("pos").getAsJsonObject().get("t").getAsLong();
            this.sc = unit.getAsJsonObject().get("pos").getAsJsonObject().get("sc").getAsInt();
            this.speed = unit.getAsJsonObject().get("pos").getAsJsonObject().get("s").getAsInt();
            this.bearing = unit.getAsJsonObject().get("pos").getAsJsonObject().get("c").getAsInt();
        }
    }

    public int getBearing() {
        return bearing;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public String getName() {
        return this.name;
    }

    public long getId() {
        return this.id;
    }

    public String getLocation() {
        return this.location;
    }

    public double getLat() {
        return this.lat;
    }

    public double getLon() {
        return this.lon;
    }

    public long getTime() {
        return this.time;
    }

    public int getSc() {
        return this.sc;
    }

    public int getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        // Fields run together with no separator, e.g. name Van and id 7 start the string as Van7.
        return name + id + location + lat + lon + time + sc + speed;
    }

    /**
     * Speed, the localized kph unit and, after a CRLF break, the location text; MapboxFragment
     * builds the same text for new markers.
     */
    public String getDescription(Context context) {
        return this.getSpeed() + " " + context.getString(R.string.kph)
                + "\r\n" + this.getLocation();
    }
}
