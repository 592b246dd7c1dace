/*
 * A process-wide singleton that holds the session: the connection interface wi, the latest unit
 * list, the resources, the renderer names, the layer bounds and the icon caches. Most requests go
 * through wi; enableLayer and createGeozoneLayer build render-service URLs from wi's domain and
 * session id and read the first line of the reply. A Timer runs UpdateUnitsTask every 15 seconds.
 * Each run fetches all units, resolves their locations, replaces unitList and sends a local
 * "units_updated" broadcast. setInterface must be called before any method that uses wi. logout
 * clears the session and nulls the singleton, so the next getInstance starts empty.
 */
package com.ralmenex.bravaro.viewer.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmenex.bravaro.viewer.interfaces.BravaroInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Session {
    private static Session instance;
    private BravaroInterface wi;
    /**
     * True only while login's wi.login call is running.
     */
    public  boolean logging = false;
    /**
     * Non-null while periodic updates run. It stops startUnitUpdates from scheduling a second
     * task, and logout clears it.
     */
    private Timer timer;
    /**
     * Replaced as a whole by each update. It is null before the first update, after an update that
     * found no units, and after logout.
     */
    private List<Unit> unitList;
    /**
     * The context used for the "units_updated" broadcast.
     */
    private Context context;
    public JsonObject resources;
    /**
     * Wraps the same object as resources and is rebuilt by every setResources call, including a
     * call with null.
     */
    public MyResource myResource;

    /**
     * Name of the image renderer used for tiles and track layers. The PRO path creates it lazily
     * in createLayer.
     */
    private String renderer;
    /**
     * A separate renderer for geozone layers, created lazily in createGeozoneLayer on the PRO
     * path.
     */
    private String geozoneRenderer;
    /**
     * Taken from "bounds" of the last createLayer response that was not an error.
     */
    private JsonArray layerBounds;
    public boolean isGeozoneLayerCreated = false;
    private JsonObject reportTemplates;



    //для хранения иконок, отображаемых в списке юнитов в меню Units
    public HashMap<Long, Bitmap> unitIconMap;
    public HashMap<Long, Bitmap> poiIconMap;


    private Session() {
    }

    public void setResources(JsonObject resources) {
        this.resources = resources;
        myResource = new MyResource(resources);
        // Report templates change only when "rep" is present; otherwise the earlier templates
        // stay.
        if (resources != null && resources.get("rep") != null) {
            setReportTemplates(resources.get("rep").getAsJsonObject());
        }
    }

    public void setReportTemplates(JsonObject reportTemplates) {
        this.reportTemplates = reportTemplates;
    }

    public JsonObject getResources() {
        return resources;
    }

    public String getGeozoneRenderer() {
        return geozoneRenderer;
    }

    public void setLayerBounds(JsonArray bounds) {
        layerBounds = bounds;
    }

    public JsonArray getLayerBounds() {
        return layerBounds;
    }

    public String getRenderer() {
        return renderer;
    }

    /**
     * Lazily creates the instance. After logout has nulled it, the next call builds a fresh
     * Session with no interface set.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public void setInterface(BravaroInterface wi) {
        this.wi = wi;
    }

    public BravaroInterface getBravaroInterface() {
        return wi;
    }

    public List<Unit> getUnits() {
        return unitList;
    }

    /**
     * Linear scan. unitList is null before the first successful update and after an update that
     * found no units; then no unit is found.
     */
    public Unit getUnitById(long unitId) {
        for (int i = 0; unitList != null && i < unitList.size(); i++) {
            if (unitList.get(i).getId() == unitId) return unitList.get(i);
        }
        return null;
    }

    //Запускает таск Update Units (см ниже) и переиодически выполняет обновление
    public boolean startUnitUpdates(Context context) {
        boolean started = false;
        if (timer == null) {
            this.context = context;
            timer = new Timer();
            timer.schedule(new UpdateUnitsTask(), 15 * 1000, 15 * 1000);
            started = true;
        }
        return started;
    }

    //Запускает таск Update Units (см ниже) однократно и только для поиска итема
    public void searchUnit(Context context, final ResponseHandler responseHandler) {
        this.context = context;
        unitIconMap = new HashMap<Long, Bitmap>();
        Thread t = new Thread(new UpdateUnitsTask() {
            public void run() {
                super.run();
                // Runs after run() returns, whether or not the update replaced unitList.
                responseHandler.onSuccess();
            }
        });
        t.start();
    }

    //включает или отключает слой по имени
    public void enableLayer(final String layerName, final int enabled) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Takes a local copy, so a logout that nulls the field does not change the
                // interface used by this request.
                final BravaroInterface wi = Session.this.wi;
                String post = "svc=render/enable_layer&params={\"layerName\":\""+ layerName + "\",\"enabled\":"+enabled+"}";
                String cmd = "?" + post + "&sid=" + wi.getsID();
                URL url;
                try {
                    url = new URL(wi.getDomain() + cmd);
                } catch (MalformedURLException e) {
                    return;
                }

                String resJson;
                try {
                    URLConnection urlCon = url.openConnection();
                    // Both timeouts are 300000 ms, which is five minutes.
                    urlCon.setConnectTimeout(300000);
                    urlCon.setReadTimeout(300000);
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
                    resJson = streamReader.readLine();
                    streamReader.close();
                }catch (IOException e) {
                    return;
                }

                if(resJson.startsWith("{\"error\":1}")) {

                }

                if(resJson.startsWith("{\"error\"")) {

                }
            }
        })).start();
    }

    public String getLayerUrlTemplate() {
        // Returns a template built from the current renderer name, which is null until createLayer
        // has set it.
        return wi.getLayerUrlTemplate(renderer);
    }

    public String getGeozoneUrlTemplate() {
        return wi.getLayerUrlTemplate(geozoneRenderer);
    }

    /**
     * Builds a zones-layer request for every geozone and returns the first line of the reply, or
     * null on a URL or I/O error. LOCAL reads each zone's id, passes flags and uses sid; PRO reads
     * key i, passes showCaptions with a renderer name and uses ssid. For example, resourceId 3
     * with zones 5 and 7 gives [{"resourceId":3,"zoneId":[5]},{"resourceId":3,"zoneId":[7]}].
     */
    public String createGeozoneLayer(long resourceId, JsonArray geozones, int genZonesParam){
        final BravaroInterface wi = this.wi;
        String zoneArrStr = "[";
        String params = "";
        String cmd = "";

        switch (wi.getBravaroType()){
            case LOCAL:
                for(int i=0; i<geozones.size(); i++){
                    zoneArrStr += "{\"resourceId\":"+resourceId+",\"zoneId\":["+geozones.get(i).getAsJsonObject().get("id").getAsLong()+"]},";
                }
                // Drops the last character, the comma left after the final zone, before the array
                // is closed.
                zoneArrStr = zoneArrStr.substring(0, zoneArrStr.length() - 1);
                zoneArrStr += "]";
                params = "{\"layerName\":\"geofences\",\"flags\":"+genZonesParam+",\"zones\":"+zoneArrStr+"}";
                cmd = "?svc=render/create_zones_layer&params="+params+"&sid="+wi.getsID();
                break;
            case PRO:
                if (geozoneRenderer == null) {
                    // Zone offset plus DST offset, converted from milliseconds to seconds. For
                    // example, UTC+3 with no DST gives 10800000 / 1000 = 10800.
                    long tzOffset = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / 1000;
                    String locale = Locale.getDefault().getLanguage();
                    geozoneRenderer = wi.createImageRenderer(tzOffset, locale);
                    if (geozoneRenderer != null) {
                        // createImageRenderer returns JSON; only its "name" is kept and reused by
                        // later calls.
                        geozoneRenderer = new JsonParser().parse(geozoneRenderer).getAsJsonObject().get("name").getAsString();
                    }
                }
                for(int i=0; i<geozones.size(); i++){
                    zoneArrStr += "{\"resourceId\":"+resourceId+",\"zoneId\":["+geozones.get(i).getAsJsonObject().get("i").getAsLong()+"]},";
                }
                zoneArrStr = zoneArrStr.substring(0, zoneArrStr.length() - 1);
                zoneArrStr += "]";

                params = "{\"rname\":\""+geozoneRenderer+"\",\"showCaptions\":"+genZonesParam+",\"zones\":"+zoneArrStr+"}";
                cmd = "?svc=renderer/create_zones_layer&params="+params+"&ssid="+wi.getsID();
                break;
        }

        URL url;
        String resJson;
        try {
            url = new URL(wi.getDomain() + cmd);
        } catch (MalformedURLException e) {
            return null;
        }

        try {
            URLConnection urlCon = url.openConnection();
            urlCon.setConnectTimeout(300000);
            urlCon.setReadTimeout(300000);
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            try {
                resJson = streamReader.readLine();
                streamReader.close();
            } catch (IOException e) {
                streamReader.close();
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        if(resJson.startsWith("{\"error\":1}")) {

        }

        if(resJson.startsWith("{\"error\"")) {

        }

        return resJson;
    }

    /**
     * Создает слой треков
     *
     * @return null - ошибка
     *         {"error": код ошибки}  - какая-то ошибка
     */
    public String createLayer(String layerName, long unitId, long timeFrom, long timeTo,
                              int includeDetector, String trackColor, int trackWidth, int arrows,
                              int points, String pointColor, int annotations) {
        // Creates a track layer for one unit and time range, and returns the interface's reply.
        final BravaroInterface wi = this.wi;

        String layerUrlTemplate = null;
        long tzOffset = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / 1000;

        switch (wi.getBravaroType()) {
            case PRO:
                String locale;

                // PRO creates the renderer once and reuses it; a layer is requested only when a
                // renderer name exists.
                if (renderer == null) {
                    locale = Locale.getDefault().getLanguage();
                    renderer = wi.createImageRenderer(tzOffset, locale);
                    if (renderer != null) {
                        renderer = new JsonParser().parse(renderer).getAsJsonObject().get("name").getAsString();
                    }
                }
                if (renderer != null) {
                    layerUrlTemplate =
                            wi.createMessagesLayer(layerName, renderer, unitId, timeFrom, timeTo,
                                    includeDetector, trackColor, trackWidth, arrows, points, pointColor, annotations);
                }
                break;
            case LOCAL:
                // LOCAL creates a renderer on every call and stores the raw reply without parsing
                // it. It also passes no renderer name to createMessagesLayer.
                renderer = wi.createImageRenderer(tzOffset, Locale.getDefault().getLanguage());
                layerUrlTemplate =
                        wi.createMessagesLayer(layerName, null, unitId, timeFrom, timeTo,
                                includeDetector, trackColor, trackWidth, arrows, points, pointColor, annotations);
                break;
        }
        if (layerUrlTemplate != null) {
            if(!layerUrlTemplate.startsWith("{\"error\"")) {
                // A reply that is not an error must be JSON with a "bounds" array; otherwise the
                // parse throws out of this method.
                layerBounds = new JsonParser().parse(layerUrlTemplate).getAsJsonObject().get("bounds").getAsJsonArray();
            }
        }
        return layerUrlTemplate;
    }

    public String getTileUrl(int x, int y, int z) {
        // Tiles use the renderer last stored by createLayer.
        return wi.getTileUrl(x, y, z, renderer);
    }

    /**
     * Runs on the caller's thread. An IOException is swallowed, and the handler then receives
     * null.
     */
    public void login(String user, String password, ResponseHandler handler) {
        logging = true;
        String res = null;
        try {
            res = wi.login(user, password);
        } catch (IOException e) {
        }
        logging = false;
        handler.onSuccess(res);
    }

    /**
     * Runs on a background thread. It stops updates and drops all state, including the singleton,
     * then calls onSuccess from that thread. Work already running keeps the interface it read.
     */
    public void logout(final ResponseHandler handler) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
                wi.logout();
                unitList = null;
                context = null;
                wi = null;
                // Later getInstance calls build a new Session. Anyone still holding this object
                // sees its interface, units and timer as null.
                instance = null;
                handler.onSuccess();
            }
        })).start();
    }

    /**
     * Returns the last value of the unit's first fuel-level sensor. It returns null on an error
     * reply, when no fuel-level sensor is found, or on any parse failure. The flag passed to
     * searchItemById is 0x800 for PRO and 0x1000 otherwise.
     */
    public String searchSensors(long unitId) {
        final BravaroInterface wi = this.wi;
        String result = null;
        String resultJson = null;
        String fuelSensorId = null;

        int flag;
        if(wi.getBravaroType() == BravaroInterface.BravaroTypes.PRO) flag = 0x800; else flag = 0x1000;

        String jsonItem = wi.searchItemById(unitId,flag);

        if(jsonItem != null){
            if(!jsonItem.startsWith("{\"error\"")){
                try {
                    switch (wi.getBravaroType()) {
                        case LOCAL:
                            JsonObject jSens = new JsonParser().parse(jsonItem).getAsJsonObject().get("item").getAsJsonObject().get("sens").getAsJsonObject();
                            // Sensors are keyed "1", "2" and so on, and the scan stops at the
                            // first missing key. For example, with
                            // {"1":{"t":"engine"},"2":{"t":"fuel level","id":4}}, key 2 matches,
                            // calcLastMessage gets 4, and the value under "4" is returned.
                            for(int i=1; jSens.get(String.valueOf(i))!= null; i++){
                                if(jSens.get(String.valueOf(i)).getAsJsonObject().get("t").getAsString().contains("fuel level")){
                                    fuelSensorId = String.valueOf(jSens.get(String.valueOf(i)).getAsJsonObject().get("id").getAsInt());
                                    resultJson = wi.calcLastMessage(unitId,Integer.parseInt(fuelSensorId));
                                    result = new JsonParser().parse(resultJson).getAsJsonObject().get(fuelSensorId).getAsString();
                                    // This break leaves the sensor loop; the case's own break
                                    // comes after it.
                                    break;
                                }
                            }
                            break;
                        case PRO:
                            JsonObject  JSens = new JsonParser().parse(jsonItem).getAsJsonObject().get("sens").getAsJsonObject();
                            Set<Map.Entry<String, JsonElement>> sensors = JSens.entrySet();
                            for (Iterator<Map.Entry<String, JsonElement>> iter = sensors.iterator(); iter.hasNext();){
                                Map.Entry<String, JsonElement> entry = iter.next();
                                // PRO keeps the type under tp, and the entry key is the sensor id.
                                if(entry.getValue().getAsJsonObject().get("tp").getAsString().contains("fuel level")){
                                    fuelSensorId = entry.getKey();
                                    resultJson = wi.calcLastMessage(unitId,Integer.parseInt(fuelSensorId));
                                    result = new JsonParser().parse(resultJson).getAsJsonObject().get(fuelSensorId).getAsString();
                                    break;
                                }
                            }
                            break;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return result;
    }

    /**
     * One update pass, used both by the Timer and by searchUnit.
     */
    private class UpdateUnitsTask extends TimerTask {
        @Override
        public void run() {
            // A logout while this runs clears the session's fields, so the task keeps its own.
            final BravaroInterface wi = Session.this.wi;
            final Context context = Session.this.context;
            // Requests every avl_unit item whose sys_name matches the pattern "*", sorted by
            // sys_name.
            String jsonItems = wi.searchItemsByProperty("avl_unit", "sys_name", "*", "sys_name", 1, 1025, 0, 0x0FFFFFFF);

            JsonArray items = null;
            double[] coords = null;
            List<Unit> list = null;

            if (jsonItems != null) {
                try {
                    items = new JsonParser().parse(jsonItems).getAsJsonObject().get("items").getAsJsonArray();
                } catch (Exception e) {
                    // A reply that is null or cannot be parsed ends the pass, leaving unitList
                    // unchanged and sending no broadcast.
                    return;
                }
            } else {
                return;
            }
            if (items.size() > 0) {
                // получаем массив позиций
                list = new ArrayList<Unit>();
                // Holds x and y for each item, interleaved. Items with no pos object, or with no x
                // or y, keep 0. For example, two items where the second has no pos give [x0, y0,
                // 0, 0].
                coords = new double[items.size() * 2];
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getAsJsonObject().get("pos") != null && items.get(i).getAsJsonObject().get("pos").isJsonObject()) {
                        coords[(i * 2)] = items.get(i).getAsJsonObject().get("pos").getAsJsonObject().get("x") == null ? 0 : items.get(i).getAsJsonObject().get("pos").getAsJsonObject().get("x").getAsDouble();
                        coords[(i * 2) + 1] = items.get(i).getAsJsonObject().get("pos").getAsJsonObject().get("y") == null ? 0 : items.get(i).getAsJsonObject().get("pos").getAsJsonObject().get("y").getAsDouble();
                    }
                }
                // запрос для получения location по координатам
                String addresses = null;
                if (coords != null && wi != null) {
                    // The reply is expected to be a JSON array in item order, where entry i is the
                    // location of item i.
                    addresses = wi.getLocations(coords);
                }

                // Any failure here ends the pass without a broadcast and leaves the previous
                // unitList in place. This includes a null reply or one with fewer entries than
                // items.
                try {
                    JsonArray arr = new JsonParser().parse(addresses).getAsJsonArray();
                    for (int i = 0; i < items.size(); i++) {
                        list.add(new Unit(items.get(i), arr.get(i).getAsString()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    list.clear();
                    return;
                }

                // A single assignment, so readers see either the old list or the new one, never a
                // partial list.
                unitList = list;
            } else {
                // No units gives null rather than an empty list, so getUnits can return null.
                unitList = null;
            }
            Intent intent = new Intent("units_updated");
            // Sent after both the non-empty and the empty case, from the thread running the task.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

}
