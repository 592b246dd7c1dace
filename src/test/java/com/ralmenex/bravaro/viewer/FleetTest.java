/*
 * Exercises the fleet screens against the test server set up by AppTestBase: the units list and
 * its icons, unit details, commands and the map tab. Each test signs in through signIn, which
 * gives back the MainTabs activity. It then reads results both from views and from the Session
 * singleton, whose units list, icon maps and interface are shared by every screen. Tests that loop
 * over ACCOUNTS run the same checks on both server types and call endSession between rounds so
 * that the next signIn starts fresh. Tests that answer requests from a socket of their own must
 * restore the server with startServerAgain in finally.
 */
package com.ralmenex.bravaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;

import org.junit.Test;

import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;

public class FleetTest extends AppTestBase {

    /**
     * Each row holds the server name, login and password, in the order signIn takes them. Both
     * rows must serve the same units with the same values, because the loops assert identical
     * results for both.
     */
    private static final String[][] ACCOUNTS = {{"Local demo", "demo", "demo"}, {"Pro demo", "fleet", "fleet2024"}};

    /**
     * Reads, through the Robolectric shadow, the resource id that the ImageView's drawable was
     * created from. The result is only meaningful while the drawable still comes from a resource
     * and has not been replaced by a loaded bitmap.
     */
    private static int drawableOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Finds the row by unit name rather than by position. It builds a fresh view with a null
     * convertView, so the row reflects the adapter's data at call time. An unknown name fails the
     * test, with the name as the message.
     */
    static View row(MainTabs tabs, String unitName) {
        ListView list = tabs.findViewById(R.id.units_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Unit) list.getAdapter().getItem(i)).getName().equals(unitName))
                return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError(unitName);
    }

    @Test
    public void unitsListShowsEachUnitAndFollowsUpdates() {
        // Unit 11 must be unknown before sign-in, so no units can be left in the Session singleton
        // from an earlier test.
        assertNull(Session.getInstance().getUnitById(11));
        MainTabs tabs = signIn("Local demo", "demo", "demo");
        ListView list = tabs.findViewById(R.id.units_list);
        assertEquals(3, list.getAdapter().getCount());

        // Emptying the icon map lets the rows built next show their resource icons, which
        // drawableOf can check. The map fills again as icons load, and the wait further down
        // depends on that.
        Session.getInstance().unitIconMap.clear();
        View truck = row(tabs, "Truck 1");
        assertEquals("Brivibas iela 30, Riga", text(truck, R.id.summary));
        assertEquals(R.drawable.car_icon, drawableOf(truck, R.id.icon));
        // Truck 1 and Van 2 differ in each of the three status icons, so each icon is checked in
        // two of its states.
        assertEquals(R.drawable.go_, drawableOf(truck, R.id.stop_go_icon));
        assertEquals(R.drawable.sputnik, drawableOf(truck, R.id.sats_icon));
        assertEquals(R.drawable.st1, drawableOf(truck, R.id.last_time_icon));
        View van = row(tabs, "Van 2");
        assertEquals(R.drawable.stop_gray, drawableOf(van, R.id.stop_go_icon));
        assertEquals(R.drawable.sputnik_x, drawableOf(van, R.id.sats_icon));
        assertEquals(R.drawable.st3, drawableOf(van, R.id.last_time_icon));
        View car = row(tabs, "Car 3");
        // Car 3's summary is its position in degrees and decimal minutes, so 30.0000' stands for
        // half a degree: 57.5 and 25.5.
        assertEquals("N 57° 30.0000' : E 25° 30.0000'", text(car, R.id.summary));
        assertEquals(R.drawable.st4, drawableOf(car, R.id.last_time_icon));

        // The Truck 1 row was built before the icons arrived, yet it must end up showing a bitmap
        // as wide as the cached icon for id 11. The row's ImageView is therefore updated after the
        // row is created.
        waitFor(() -> Session.getInstance().unitIconMap.size() == 3);
        settle();
        Bitmap icon = ((BitmapDrawable) ((ImageView) truck.findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(Session.getInstance().unitIconMap.get(11L).getWidth(), icon.getWidth());

        // After a pause and resume, updateUnits must replace the item objects, and the adapter
        // must hand out exactly the entries of Session's new list.
        mainTabs.pause().resume();
        Object shown = list.getAdapter().getItem(0);
        updateUnits(tabs);
        assertNotSame(shown, list.getAdapter().getItem(0));
        assertSame(Session.getInstance().getUnits().get(0), list.getAdapter().getItem(0));
    }

    @Test
    public void anExpiredSessionSignsInAgainWithTheEnteredPassword() throws Exception {
        // The login contains a space and the password contains spaces and an ampersand, so signing
        // in again must send the entered values intact, not just the first sign-in.
        MainTabs tabs = signIn("Local demo", "night shift", "p@ss w0rd&1");
        String sid = Session.getInstance().getBravaroInterface().getsID();
        // Logging out directly on the test server with the current sid ends the session without
        // the app knowing, so the next update finds it expired.
        new URL(server.address() + "/local/ajax.html?svc=core/logout&params={}&sid=" + sid).openStream().close();
        List<Unit> before = Session.getInstance().getUnits();
        updateUnits(tabs);
        // A new sid together with a new units list shows that the app signed in again and then
        // finished the update.
        assertNotEquals(sid, Session.getInstance().getBravaroInterface().getsID());
        assertNotSame(before, Session.getInstance().getUnits());
    }

    @Test
    public void anExpiredSessionWhoseSignInFailsEndsTheUpdate() throws Exception {
        MainTabs tabs = signIn("Local demo", "demo", "demo");
        List<Unit> before = Session.getInstance().getUnits();
        List<String> asked;
        // The port is only taken inside the try block, and finally restores the normal server even
        // when an assertion fails.
        try (ServerSocket port = takeOverPort()) {
            // Every other request is a sign-in, which is refused; up to four are answered.
            asked = answerInTurn(port, "application/json", "{\"error\":1}", "{\"error\":8}", "{\"error\":1}", "{\"error\":8}");
            updateUnits(tabs);
        } finally {
            startServerAgain();
        }
        // Only two of the four canned answers are used, so the update ends after one refused
        // sign-in instead of retrying. The units list object stays the same.
        assertEquals(2, asked.size());
        assertTrue(asked.get(1).contains("svc=core/login"));
        assertSame(before, Session.getInstance().getUnits());
    }

    @Test
    public void unitDetailsShowTheFuelLevelWhereThereIsASensor() {
        for (String[] account : ACCOUNTS) {
            MainTabs tabs = signIn(account[0], account[1], account[2]);
            View details = openDetails(tabs, "Truck 1");
            assertEquals("Truck 1", text(details, R.id.unit_name));
            assertEquals("Brivibas iela 30, Riga", text(details, R.id.location));
            assertEquals("42 km/h", text(details, R.id.unit_speed));
            assertFalse(text(details, R.id.last_message_time).isEmpty());
            GridLayout grid = details.findViewById(R.id.unit_info_grid_layout);
            // Truck 1 has a fuel sensor, so its grid has eight children, with the fuel label at
            // child 6 and its value at child 7. Van 2's grid, checked below, has five children.
            assertEquals(8, grid.getChildCount());
            assertEquals(tabs.getString(R.string.fuel_level), ((TextView) grid.getChildAt(6)).getText().toString());
            // The expected text is built with String.format in the default locale, giving "126.50
            // l" where the decimal separator is a point.
            assertEquals(String.format("%.2f", 126.5) + " l", ((TextView) grid.getChildAt(7)).getText().toString());
            // Going back and settling returns to the units list, so openDetails can open the next
            // unit from there.
            tabs.onBackPressed();
            settle();

            assertEquals(5, ((GridLayout) openDetails(tabs, "Van 2").findViewById(R.id.unit_info_grid_layout)).getChildCount());
            endSession();
        }
    }

    @Test
    public void commandsAreListedSentOrRefused() {
        for (String[] account : ACCOUNTS) {
            MainTabs tabs = signIn(account[0], account[1], account[2]);
            View details = openDetails(tabs, "Truck 1");
            // The commands screen arrives later under the tag COMMANDS, so the wait covers both
            // the fragment and its view.
            details.findViewById(R.id.show_commands).performClick();
            waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("COMMANDS") != null
                    && tabs.getSupportFragmentManager().findFragmentByTag("COMMANDS").getView() != null);
            View commands = tabs.getSupportFragmentManager().findFragmentByTag("COMMANDS").getView();
            ListView list = commands.findViewById(R.id.commands_list);
            assertEquals(2, list.getAdapter().getCount());
            View first = list.getAdapter().getView(0, null, list);
            assertEquals("Engine block", text(first, R.id.title));
            // Clicking a command opens a confirmation dialog. Its positive button sends the
            // command, and the outcome is written to the error view, here the success text.
            list.performItemClick(first, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> !text(commands, R.id.error).isEmpty());
            assertEquals(tabs.getString(R.string.command_was_send), text(commands, R.id.error));
            tabs.onBackPressed();
            settle();

            // Van 2 has no commands, so the message appears on the details screen itself and no
            // commands list opens.
            View van = openDetails(tabs, "Van 2");
            van.findViewById(R.id.show_commands).performClick();
            waitFor(() -> !text(van, R.id.error).isEmpty());
            assertEquals(tabs.getString(R.string.no_commands_available), text(van, R.id.error));
            tabs.onBackPressed();
            settle();

            // Car 3 lists commands, but sending one fails, and the screen reports this with the
            // no_connection text.
            openDetails(tabs, "Car 3").findViewById(R.id.show_commands).performClick();
            waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("COMMANDS") != null
                    && tabs.getSupportFragmentManager().findFragmentByTag("COMMANDS").getView() != null);
            View refused = tabs.getSupportFragmentManager().findFragmentByTag("COMMANDS").getView();
            ListView carCommands = refused.findViewById(R.id.commands_list);
            carCommands.performItemClick(carCommands.getAdapter().getView(0, null, carCommands), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> !text(refused, R.id.error).isEmpty());
            assertEquals(tabs.getString(R.string.no_connection), text(refused, R.id.error));
            endSession();
        }
    }

    /**
     * Unit markers are taken from the map's first itemized overlay, so the tests depend on that
     * overlay order.
     */
    private static ItemizedIconOverlay markers(MapView map) {
        return map.getItemizedOverlays().get(0);
    }

    @Test
    public void mapShowsTilesUnitsGeofencesAndPois() {
        for (String[] account : ACCOUNTS) {
            MainTabs tabs = signIn(account[0], account[1], account[2]);
            MapView map = openTab(tabs, 1, "tab_map").findViewById(R.id.map_view);
            WebSourceTileLayer tiles = (WebSourceTileLayer) map.getTileProvider().getTileSource();
            // Tiles are requested from the test server's maps path, the same base that sign-in
            // stores under map_url_key.
            assertEquals(server.address() + "/maps/5_3_7.png", tiles.getTileURL(new MapTile(10, 5, 3), false));
            // The map has five markers here but three in the next test, once POIs, geofences and
            // the direction arrow are off. poiIconMap also fills to two icons.
            assertEquals(5, markers(map).size());
            Marker truck = Session.getInstance().getUnits().get(0).getMarker();
            assertEquals("Truck 1", truck.getTitle());
            // With the direction arrow on, Truck 1's marker is twice as tall as Van 2's. With the
            // arrow off, the next test finds equal heights.
            assertEquals(2 * Session.getInstance().getUnits().get(1).getMarker().getHeight(), truck.getHeight());
            double lat = map.getCenter().getLatitude(), lon = map.getCenter().getLongitude();
            assertTrue(lat > 56.9 && lat < 57.5 && lon > 24.1 && lon < 25.5);
            waitFor(() -> hasLayerOverlay(map));
            waitFor(() -> Session.getInstance().poiIconMap.size() == 2);
            // Leaving the map tab and coming back gives a new MapView, which must load its layer
            // overlay again.
            openTab(tabs, 0, "tab_units");
            MapView again = openTab(tabs, 1, "tab_map").findViewById(R.id.map_view);
            assertNotSame(map, again);
            waitFor(() -> hasLayerOverlay(again));
            endSession();
        }
    }

    @Test
    public void mapSettingsOffAndShowOnMapCentresOnTheUnit() {
        MainTabs tabs = signIn("Local demo", "demo", "demo");
        // The settings are written before the map tab is first created, so the map is built with
        // them already off.
        tabs.getSharedPreferences("SETTINGS", 0).edit().putBoolean("show_poi", false).putBoolean("show_geofences", false)
                .putBoolean("show_direction_arrow", false).commit();
        // Show on map switches to the map tab, centred on Van 2's position at zoom 15.
        openDetails(tabs, "Van 2").findViewById(R.id.show_on_map).performClick();
        settle();
        MapView map = ((Fragment) tabs.getSupportFragmentManager().findFragmentByTag("tab_map")).getView().findViewById(R.id.map_view);
        assertEquals(56.9330, map.getCenter().getLatitude(), 0.001);
        assertEquals(24.1420, map.getCenter().getLongitude(), 0.001);
        assertEquals(15, map.getZoomLevel(), 0.01);
        assertEquals(3, markers(map).size());
        Marker truck = Session.getInstance().getUnits().get(0).getMarker();
        assertEquals(Session.getInstance().getUnits().get(1).getMarker().getHeight(), truck.getHeight());
        // Another settle gives any late overlay time to appear before the test asserts that none
        // did.
        settle();
        assertFalse(hasLayerOverlay(map));
    }
}
