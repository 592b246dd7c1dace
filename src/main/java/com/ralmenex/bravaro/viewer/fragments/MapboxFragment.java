/*
 * Shows the tracking map: tiles from a configurable URL template, a marker for each unit from the
 * Session singleton, optional point-of-interest markers, and geozone or track tile overlays.
 * onCreateView builds all of this once per view and picks the first camera position from the host
 * activity's intent extras, then resets those extras so a recreated view does not repeat the jump.
 * While the fragment is resumed, a local units_updated broadcast moves and re-titles the existing
 * unit markers. Icons and geozone layers are fetched on plain threads that post map changes back
 * with runOnUiThread, and these threads share icon caches and a layer-created flag on Session.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.TilesOverlay;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBasic;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.ralmenex.bravaro.viewer.Constants;
import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.MyResource;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;
import com.ralmenex.bravaro.viewer.classes.BravaroTileLayer;
import com.ralmenex.bravaro.viewer.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapboxFragment extends Fragment {
    private static final String OVERLAY_MAP = "overlay_map";
    /**
     * Tile base URL used when the map_url_key setting is unset; setTileSource and
     * getMapTilesOverlay append the x_y_z.png file pattern to it.
     */
    private static final String WEB_GIS_MAP_URL_FORMAT = "http://tiles.example/map_gmaps/";
    private static final String TAG = "MapboxFragment";

    private MapView mMapView;
    private Activity mActivity;
    private TilesOverlay mMapTilesOverlay;
    /**
     * Track overlay on the current map, or null; the LOCAL geozone thread checks it so it does not
     * add a second track overlay.
     */
    private TilesOverlay trackOverlay;

    /**
     * Loaded lazily by getSettings. setUpPOIs and the geozone threads read this field directly, so
     * getSettings must have run first, which setTileSource does early in onCreateView.
     */
    private SharedPreferences settings;
    private Drawable defaultCarIconDrawable;
    private Bitmap defaultCarIconBitmap;
    private Bitmap arrowIcon;
    /**
     * Maps each unit id to its marker; createMarkers rebuilds it for each new view and the
     * broadcast receiver reads it.
     */
    private HashMap<Long, Marker> markersMap;
    /**
     * Maps each POI id to its marker while POIs are shown; it is null after setUpPOIs removes
     * them.
     */
    private HashMap<Long, Marker> myPOIsMap;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for intent extras, resources, shared preferences and runOnUiThread; code below also
        // casts it to MainTabs, so the host must be that activity.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mapbox_fragment, container, false);

        mMapView = (MapView) view.findViewById(R.id.map_view);
        // The track overlay of an earlier view is not on this map.
        trackOverlay = null;

        setTileSource();

        // The upper limit matches the maximum zoom set on the tile layer in setTileSource.
        mMapView.setMaxZoomLevel(18.9f);
        mMapView.setMinZoomLevel(4.0f);
        mMapView.setZoom(6.0f);
        createMarkers();

        // An id of 0 means no unit was requested; after centering, the extra is reset to 0 so the
        // next view creation falls through to the other cases.
        if (mActivity.getIntent().getLongExtra("unit_id", 0) != 0) {  //zoom to unit
            centerMapOnUnit(mActivity.getIntent().getLongExtra("unit_id", 0));
            mActivity.getIntent().putExtra("unit_id", 0l);
        } else if (mActivity.getIntent().getStringExtra("layer_name") != null
                && !mActivity.getIntent().getStringExtra("layer_name").equals("")) {  //zoom to track
            // The overlay is added before centering, and setting trackOverlay also stops the LOCAL
            // geozone thread from adding another one.
            addTrackOverlay();
            centerMapOnTrack();
            mActivity.getIntent().putExtra("layer_name", "");
        } else { // none of above then zoom to all units
            centerMapOnAllUnits();
        }
        setUpGeozones();
        setUpPOIs();
        mMapView.setUserLocationEnabled(true);
        return view;
    }

    /**
     * Example: with base URL B, a tile at x 5, y 7 and map zoom 10 requests B5_7_7.png, since
     * BravaroTileLayer sends 17 minus the zoom.
     */
    private void setTileSource() {
        String urlTemplate = getSettings().getString("map_url_key", WEB_GIS_MAP_URL_FORMAT);
        urlTemplate += "%d_%d_%d.png";
        TileLayer webSourceTileLayer = new BravaroTileLayer("layer_map", urlTemplate);
        webSourceTileLayer.setMaximumZoomLevel(18.9f);
        mMapView.setTileSource(webSourceTileLayer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rotation is read from settings again on every resume, so a changed value applies without
        // recreating the view.
        mMapView.setMapRotationEnabled(getSettings().getBoolean("show_compass_and_rotation", true));
        // Registered here and unregistered in onPause, so marker updates arrive only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiver, new IntentFilter("units_updated"));
    }

    /**
     * When show_poi is on, adds one marker for each POI from the session resources, using a cached
     * icon or else the default icon plus a background download; when it is off, removes the
     * markers it tracked and drops the map. Reads the settings field directly, so getSettings must
     * already have run.
     */
    public void setUpPOIs() {
        if (settings.getBoolean("show_poi", true)) {

            if (myPOIsMap == null)
                myPOIsMap = new HashMap<Long, Marker>();
            if (Session.getInstance().poiIconMap == null)
                Session.getInstance().poiIconMap = new HashMap<>();

            MyResource resource = new MyResource(Session.getInstance().getResources());
            List<MyResource.POI> list = resource.getPOIs();

            for (MyResource.POI poi : list) {
                Marker marker = new Marker(poi.name, null, new LatLng(poi.lat, poi.lon));
                Drawable icon;
                // Cached bitmaps come from earlier downloads in loadPOIImage and stay on Session
                // across views.
                if (Session.getInstance().poiIconMap.containsKey(poi.id)) {
                    icon = new BitmapDrawable(mActivity.getResources(), Session.getInstance().poiIconMap.get(poi.id));
                } else {
                    icon = mActivity.getResources().getDrawable(R.drawable.poi_icon);
                    // The download posts its marker update to the UI thread; when setUpPOIs runs
                    // on the UI thread, as it does from onCreateView, the put below finishes
                    // before that update can run.
                    loadPOIImage(poi.id, marker);
                }
                marker.setMarker(icon);
                mMapView.addMarker(marker);
                myPOIsMap.put(poi.id, marker);
            }
        } else if (myPOIsMap != null) {
            for (Marker marker : myPOIsMap.values()) {
                mMapView.removeMarker(marker);
            }
            myPOIsMap = null;
        }
    }

    /**
     * Downloads a POI icon on a new thread, caches the scaled bitmap on Session, and swaps the
     * icon of the marker stored under the id in myPOIsMap.
     */
    private void loadPOIImage(final Long id, final Marker marker) {
        Thread iconThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getInstance();
                String url = "";
                // Any interface type other than PRO and LOCAL leaves url empty; new URL then
                // throws a MalformedURLException, which the IOException catch below prints.
                switch (Session.getInstance().getBravaroInterface().getBravaroType()) {
                    // PRO form: host/avl_poi/get.png with rid, pid, b=32 and c query parameters,
                    // where pid and c are both the POI id.
                    case PRO:
                        url = session.getBravaroInterface().getHost()
                                + "/avl_poi/get.png"
                                + "?rid=" + session.myResource.getId()
                                + "&pid=" + String.valueOf(id)
                                + "&b=32"
                                + "&c=" + String.valueOf(id);
                        break;
                    // LOCAL form, e.g. for resource 3 and POI 12:
                    // host/avl_poi_image/3/12/32/12.png.
                    case LOCAL:
                        url = session.getBravaroInterface().getHost()
                                + "/avl_poi_image/"
                                + session.myResource.getId() + "/"
                                + String.valueOf(id)
                                + "/32"
                                + "/" + String.valueOf(id)
                                + ".png";
                        break;
                }

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Sends the request; an HTTP error status makes getInputStream throw, which
                    // lands in the catch.
                    connection.getResponseCode();
                    final Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    connection.disconnect();
                    // decodeStream returns null for data it cannot decode, and the marker then
                    // keeps the default icon.
                    if (bitmap != null) {
                        // The icon becomes a square whose side is the bitmap's height times the
                        // screen density, e.g. 32 px at density 2 gives 64 by 64.
                        int targetSize = (int) (bitmap.getHeight() * mActivity.getResources().getDisplayMetrics().density);
                        final Bitmap icon = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true);
                        session.poiIconMap.put(id, icon);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myPOIsMap.get(id).setMarker(new BitmapDrawable(mActivity.getResources(), icon));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        iconThread.start();
    }

    /**
     * With no units it does nothing; one unit is centered at the fixed zoom, and several are
     * framed by zooming to the box around all their positions.
     */
    private void centerMapOnAllUnits() {
        if (Session.getInstance().getUnits() != null) {
            List<LatLng> latLngList = new ArrayList<>();

            List<Unit> units = Session.getInstance().getUnits();
            if (units.size() == 1) {
                Unit unit = units.get(0);
                centerMapOnUnit(unit.getId());
            } else if (units.size() > 1) {
                for (Unit unit : units) {
                    latLngList.add(new LatLng(unit.getLat(), unit.getLon()));
                }
                BoundingBox boundingBox = BoundingBox.fromLatLngs(latLngList);
                mMapView.zoomToBoundingBox(boundingBox, true, false);
            }
        }
    }

    /**
     * Geozones are shown only when show_geofences is on. PRO builds the geozone layer on the
     * server once per session and then adds it as an overlay; LOCAL rebuilds the layer on every
     * call and, on success, adds the track overlay if this view has none. With the setting off,
     * LOCAL disables the geofences layer and PRO does nothing.
     */
    private void setUpGeozones() {
        boolean showGeozones = getSettings().getBoolean("show_geofences", true);
        if (showGeozones) {
            switch (Session.getInstance().getBravaroInterface().getBravaroType()) {
                case PRO:
                    // The flag lives on Session, so later views skip the server request and only
                    // add the overlay.
                    if (!Session.getInstance().isGeozoneLayerCreated) {
                        Thread geozonesThread;
                        final MyResource resource = new MyResource(Session.getInstance().getResources());
                        if (resource != null) {
                            final JsonArray geozones = resource.getGeozones();
                            if (geozones != null && geozones.size() > 0) {
                                geozonesThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean showNames = settings.getBoolean("show_geofences_name", true);
                                        String response = Session.getInstance()
                                                .createGeozoneLayer(resource.getId(), geozones, showNames ? 1 : 0);
                                        // Only a reply that starts with an error code of 0 marks
                                        // the layer as created; any other reply leaves the flag
                                        // false, so the next view tries again.
                                        if (response != null && response.startsWith("{\"error\":0")) {
                                            Session.getInstance().isGeozoneLayerCreated = true;
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addGeozoneOverlay();
                                                }
                                            });
                                        }
                                    }
                                });
                                geozonesThread.start();
                            }
                        }
                    } else {
                        // onCreateView runs on the UI thread, so runOnUiThread runs this at once.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addGeozoneOverlay();
                            }
                        });
                    }
                    break;
                case LOCAL:
                    final MyResource resource = new MyResource(Session.getInstance().getResources());
                    if (resource != null) {
                        final JsonArray geozones = resource.getGeozones();
                        if (geozones != null && geozones.size() > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean showNames = settings.getBoolean("show_geofences_name", true);
                                    String response = Session.getInstance().createGeozoneLayer(resource.getId(), geozones, showNames ? 1 : 0);
                                    // A reply containing name counts as success; the trackOverlay
                                    // check skips this when the track branch of onCreateView
                                    // already added the overlay.
                                    if (trackOverlay == null && (response != null && response.contains("name"))) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                addTrackOverlay();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
            }
        } else {
            switch (Session.getInstance().getBravaroInterface().getBravaroType()) {
                case LOCAL:
                    Session.getInstance().enableLayer("geofences", 0);
                    break;
            }
        }
    }

    private void addGeozoneOverlay() {
        String template = Session.getInstance().getGeozoneUrlTemplate();
        // Index 0 and a transparent background, so no loading tiles cover the base map while
        // geozone tiles load.
        TilesOverlay overlay = createTilesOverlay("layer_geozone", template, 0, true);
        mMapView.addOverlay(overlay);
    }

    private void addTrackOverlay() {
        String template = Session.getInstance().getLayerUrlTemplate();
        trackOverlay = createTilesOverlay("layer_track", template, 0, true);
        mMapView.addOverlay(trackOverlay);
    }

    private void centerMapOnTrack() {
        // The bounds array holds two corners as lat, lon, lat, lon and needs at least four
        // entries.
        JsonArray bounds = Session.getInstance().getLayerBounds();
        double lat1 = bounds.get(0).getAsDouble();
        double lon1 = bounds.get(1).getAsDouble();
        double lat2 = bounds.get(2).getAsDouble();
        double lon2 = bounds.get(3).getAsDouble();

        List<LatLng> latLngList = new ArrayList<>();
        latLngList.add(new LatLng(lat1, lon1));
        latLngList.add(new LatLng(lat2, lon2));
        BoundingBox boundingBox = BoundingBox.fromLatLngs(latLngList);
        mMapView.zoomToBoundingBox(boundingBox, true, true);
    }

    private void centerMapOnUnit(long unitId) {
        // An unknown id yields null and leaves the camera unchanged.
        Unit unit = Session.getInstance().getUnitById(unitId);
        if (unit != null) {
            mMapView.setCenter(new LatLng(unit.getLat(), unit.getLon()));
            // Always ZOOM_LEVEL (15), whatever the current zoom.
            mMapView.setZoom(Constants.ZOOM_LEVEL);
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the host activity the map is gone, then clears the map.
        if (mMapView != null) {
            ((MainTabs) mActivity).isMapReady = false;
            mMapView.clear();
        }
    }

    /**
     * Repositions, re-titles and re-describes each unit's existing marker when units_updated
     * arrives. It relies on markersMap holding a marker for every unit in the session list, as
     * createMarkers built it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Session.getInstance().getUnits() != null) {
                boolean isShowDirectionArrow = getSettings().getBoolean("show_direction_arrow", true);
                List<Unit> units = Session.getInstance().getUnits();
                for (Unit u : units) {
                    Marker m = markersMap.get(u.getId());
                    u.setMarker(m);
                    m.setDescription(u.getDescription(context));
                    m.setPoint(new LatLng(u.getLat(), u.getLon()));
                    m.setTitle(u.getName());
                    // The icon is rebuilt only when the direction arrow is on; otherwise the
                    // marker keeps its current icon.
                    updateUnitIcon(u, m, isShowDirectionArrow);
                }
            }
        }
    };

    private void createMarkers() {
        if (mMapView != null) {
            // A fresh map for each view, so markers from an earlier view are not carried over.
            markersMap = new HashMap<>(); // clear markers hash map.
            boolean isShowDirectionArrow = getSettings().getBoolean("show_direction_arrow", true);
            if (Session.getInstance().getUnits() != null) {
                List<Unit> units = Session.getInstance().getUnits();
                for (Unit u : units) {
                    LatLng latLng = new LatLng(u.getLat(), u.getLon());
                    // Same text as Unit.getDescription, built here from the fragment's own
                    // resources.
                    String description = u.getSpeed() + " " + getString(R.string.kph) + "\r\n" + u.getLocation();
                    Marker marker = new Marker(u.getName(), description, latLng);
                    u.setMarker(marker);
                    setUnitIcon(u, marker, isShowDirectionArrow);
                    markersMap.put(u.getId(), marker);
                    mMapView.addMarker(marker);
                }
            }
        }
    }

    private void updateUnitIcon(Unit unit, Marker marker, boolean isShowDirectionArrow) {
        if (isShowDirectionArrow) {
            setUnitIcon(unit, marker, isShowDirectionArrow);
        }
    }

    /**
     * Uses the unit's cached icon, or asks MainTabs to download one and uses the default car
     * bitmap in the meantime. A moving unit with the arrow enabled gets a composite of its icon,
     * the arrow icon and its bearing; otherwise it gets the plain icon, anchored at bottom center.
     */
    private void setUnitIcon(Unit unit, Marker marker, boolean isShowDirectionArrow) {
        Bitmap unitIcon = Session.getInstance().unitIconMap.get(unit.getId());
        if (unitIcon == null) {
            ((MainTabs) mActivity).downloadAndSetUnitIcon(unit, true, null);
            unitIcon = getDefaultCarIconBitmap(mActivity);
        }

        // Speed 0 counts as stationary, so no arrow is drawn.
        if (isShowDirectionArrow && unit.getSpeed() > 0) {
            Bitmap iconWithArrow = Utils.createIconWithArrow(unitIcon, getArrowIcon(), unit.getBearing());
            Drawable icon = new BitmapDrawable(getResources(), iconWithArrow);
            // Anchor example: a 40 px icon in an 80 px composite gives y = 40/80/2 + 0.5 = 0.75.
            marker.setMarker(icon);
            // the Arrow is relative to icon,
            // we try to get its point somewhere in the middle
            marker.setAnchor(new PointF(0.5f, ((float)unitIcon.getHeight() / iconWithArrow.getHeight()) / 2 + 0.5f));
        } else {
            Drawable icon;
            if (unitIcon != null) {
                icon = new BitmapDrawable(getResources(), unitIcon);
            } else {
                icon = getDefaultCarIconDrawable(mActivity);
            }
            marker.setMarker(icon);
            // Default point in bottom center for icon->anchor is 0.5f, 1.f
            marker.setAnchor(new PointF(0.5f, 1.f));
        }
    }

    /**
     * Created once per fragment from the same URL template as setTileSource, as an opaque layer
     * that draws loading tiles.
     */
    private TilesOverlay getMapTilesOverlay() {
        if (mMapTilesOverlay == null) {
            String urlTemplate = getSettings().getString("map_url_key", WEB_GIS_MAP_URL_FORMAT);
            urlTemplate += "%d_%d_%d.png";
            mMapTilesOverlay = createTilesOverlay(OVERLAY_MAP, urlTemplate, 0, false);
        }
        return mMapTilesOverlay;
    }

    private TilesOverlay createTilesOverlay(String pId, String url, int index, boolean hasTransparentBackground) {
        WebSourceTileLayer sourceTileLayer = new BravaroTileLayer(pId, url);
        MapTileLayerBase mtlb = new MapTileLayerBasic(mActivity, sourceTileLayer, mMapView);
        TilesOverlay tilesOverlay = new TilesOverlay(mtlb);
        // Transparent overlays skip loading tiles, so whatever lies beneath stays visible until
        // their tiles arrive.
        tilesOverlay.setDrawLoadingTile(!hasTransparentBackground);
        tilesOverlay.setOverlayIndex(index);
        return tilesOverlay;
    }

    private Bitmap getArrowIcon() {
        if (arrowIcon == null) {
            arrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_1);
        }
        return arrowIcon;
    }

    private Drawable getDefaultCarIconDrawable(Context context) {
        if (defaultCarIconDrawable == null)
            defaultCarIconDrawable = context.getResources().getDrawable(R.drawable.car_icon);
        return defaultCarIconDrawable;
    }
    private Bitmap getDefaultCarIconBitmap(Context context) {
        if (defaultCarIconBitmap == null)
            defaultCarIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.car_icon);
        return defaultCarIconBitmap;
    }

    /**
     * Private SETTINGS preferences, loaded on first use and kept for the life of the fragment.
     */
    private SharedPreferences getSettings() {
        if (settings == null)
            settings = mActivity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return settings;
    }
}
