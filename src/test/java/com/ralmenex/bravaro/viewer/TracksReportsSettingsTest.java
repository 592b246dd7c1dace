/*
 * Tests the track, report and settings tabs on both server types. The custom date and colour
 * pickers are driven through their dialogs, and the platform download manager is played through
 * Robolectric's shadow. pickDay and pickColor act on ShadowDialog's latest dialog, so no other
 * dialog may open between the click that shows a dialog and its use. Tracks are checked by
 * switching to the map tab and waiting for its overlays. Reports are generated, fetched by
 * completeDownload, then opened and shared through intents that must carry the same file URI.
 * Settings toggles are checked in the SETTINGS preferences and again after the tab is rebuilt.
 */
package com.ralmenex.bravaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jallanor.AdjustmentColor;
import com.jallanor.DateTimePicker;
import com.jallanor.views.ColorPickerView;
import com.mapbox.mapboxsdk.views.MapView;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.interfaces.BravaroInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

public class TracksReportsSettingsTest extends AppTestBase {

    /**
     * Each row holds the server name, login and password, in the order signIn takes them.
     */
    private static final String[][] ACCOUNTS = {{"Local demo", "demo", "demo"}, {"Pro demo", "fleet", "fleet2024"}};

    /** Sets a picker's date through its date dialog, days from today. */
    static void pickDay(DateTimePicker picker, int daysFromToday) {
        // Calendar carries days over into the month and year, so -1 on the first of a month gives
        // the last day of the month before.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        picker.findViewById(R.id.date).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) ((LinearLayout) dialog.findViewById(R.id.content_container)).getChildAt(0))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.ok).performClick();
    }

    /** Opens the colour dialog, touches the picker at the given fraction of its width and height, then presses a button. */
    static void pickColor(AdjustmentColor color, float x, float y, int button) {
        color.findViewById(R.id.adjustment_main).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickerView picker = (ColorPickerView) ((LinearLayout) dialog.findViewById(R.id.content_container)).getChildAt(0);
        // A single ACTION_DOWN is sent, with no move or up event, at the given fraction of the
        // picker's size. For example, x 0 and y 0.3 touch the left edge, 30 percent of the way
        // down.
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * picker.getWidth(), y * picker.getHeight(), 0));
        dialog.findViewById(button).performClick();
    }

    /**
     * The map tab replaces the current screen later, so the test waits until its fragment is
     * visible and then until the track's layer overlay exists.
     */
    private static void showTrack(MainTabs tabs, View screen) {
        screen.findViewById(R.id.show_on_map).performClick();
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("tab_map") != null
                && tabs.getSupportFragmentManager().findFragmentByTag("tab_map").isVisible());
        MapView map = tabs.getSupportFragmentManager().findFragmentByTag("tab_map").getView().findViewById(R.id.map_view);
        waitFor(() -> hasLayerOverlay(map));
        // On PRO the geofences come as a layer of their own, after the track
        waitFor(() -> Session.getInstance().getBravaroInterface().getBravaroType() == BravaroInterface.BravaroTypes.LOCAL
                || Session.getInstance().isGeozoneLayerCreated);
        settle();
        // After the track loads, the map must be centred inside a small box around it.
        double lat = map.getCenter().getLatitude(), lon = map.getCenter().getLongitude();
        assertTrue(lat > 56.92 && lat < 56.96 && lon > 23.97 && lon < 24.12);
    }

    @Test
    public void trackOfAnIntervalShowsOnTheMap() {
        for (String[] account : ACCOUNTS) {
            MainTabs tabs = signIn(account[0], account[1], account[2]);
            View tracks = openTab(tabs, 2, "tab_tracks");
            Spinner units = tracks.findViewById(R.id.unit_spinner);
            // Position 1 must hold Truck 1, as the assertion that follows checks.
            units.setSelection(1);
            assertEquals("Truck 1", units.getSelectedItem());

            AdjustmentColor color = tracks.findViewById(R.id.color);
            // A touch at the left edge, 30 percent down, must give red 255 with green equal to
            // blue. A second touch elsewhere followed by cancel must leave that colour unchanged.
            pickColor(color, 0, 0.3f, R.id.ok);
            int red = color.getColor();
            assertEquals(255, Color.red(red));
            assertEquals(Color.green(red), Color.blue(red));
            pickColor(color, 0.6f, 0.3f, R.id.cancel);
            assertEquals(red, color.getColor());

            // Ten to five days ago has no messages on the test server, so the tab shows an error.
            // Yesterday to today does have a track.
            pickDay(tracks.findViewById(R.id.time_from), -10);
            pickDay(tracks.findViewById(R.id.time_to), -5);
            tracks.findViewById(R.id.show_on_map).performClick();
            waitFor(() -> !text(tracks, R.id.error).isEmpty());
            assertEquals(tabs.getString(R.string.no_messages_for_selected_interval), text(tracks, R.id.error));

            pickDay(tracks.findViewById(R.id.time_from), -1);
            pickDay(tracks.findViewById(R.id.time_to), 0);
            showTrack(tabs, tracks);
            endSession();
        }
    }

    @Test
    public void trackFromUnitDetailsIsForThatUnit() {
        MainTabs tabs = signIn("Pro demo", "fleet", "fleet2024");
        // A track opened from unit details is locked to that unit, so its spinner is disabled.
        openDetails(tabs, "Truck 1").findViewById(R.id.show_track).performClick();
        settle();
        View track = tabs.getSupportFragmentManager().findFragmentByTag("TRACK").getView();
        Spinner units = track.findViewById(R.id.unit_spinner);
        assertEquals("Truck 1", units.getSelectedItem());
        assertFalse(units.isEnabled());
        pickDay(track.findViewById(R.id.time_from), -1);
        showTrack(tabs, track);
        // Once the track is shown, the TRACK screen is no longer on the back stack, which is left
        // empty.
        assertEquals(0, tabs.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Plays the download manager: fetches the enqueued export and reports it complete. */
    private static DownloadManager.Request completeDownload(MainTabs tabs) throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) tabs.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request must be queued. Its id is not known in advance, so ids are tried
        // upward from 0 until one holds a request.
        waitFor(() -> downloads.getRequestCount() == 1);
        long id = 0;
        while (downloads.getRequest(id) == null)
            id++;
        DownloadManager.Request request = downloads.getRequest(id);
        // The shadow does not download anything, so the test fetches the request's URI from the
        // test server and writes the bytes to the destination path itself.
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // The status is set to successful before ACTION_DOWNLOAD_COMPLETE is broadcast with the
        // id, so whatever handles the broadcast finds a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        tabs.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        settle();
        return request;
    }

    @Test
    public void reportIsGeneratedDownloadedOpenedAndSent() throws Exception {
        for (String[] account : ACCOUNTS) {
            // The shadow keeps its requests in static state, so it is reset for each account to
            // keep the count at one.
            ShadowDownloadManager.reset();
            MainTabs tabs = signIn(account[0], account[1], account[2]);
            View reports = openTab(tabs, 3, "tab_reports");
            Spinner templates = reports.findViewById(R.id.report);
            assertEquals(2, templates.getAdapter().getCount());
            assertEquals("Trips", templates.getAdapter().getItem(0).toString());
            assertEquals("Fuel usage", templates.getAdapter().getItem(1).toString());

            // Before anything is generated, open only shows the first_generate_report error.
            reports.findViewById(R.id.open_report).performClick();
            assertEquals(tabs.getString(R.string.first_generate_report), text(reports, R.id.error));
            ((Spinner) reports.findViewById(R.id.unit_spinner)).setSelection(1);
            pickDay(reports.findViewById(R.id.time_from), -1);
            reports.findViewById(R.id.generate).performClick();
            DownloadManager.Request request = completeDownload(tabs);
            // The download is the report export call. Its description is the unit name and the
            // template name joined by " - ".
            assertTrue(shadowOf(request).getUri().toString().contains("svc=report/export_result"));
            assertEquals("Truck 1 - Trips", shadowOf(request).getDescription().toString());

            reports.findViewById(R.id.open_report).performClick();
            Intent open = shadowOf(tabs).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            byte[] pdf = Files.readAllBytes(new File(open.getData().getPath()).toPath());
            // ISO-8859-1 maps each byte to one character, so the PDF header and the unit name can
            // be searched for as text.
            assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF") && new String(pdf, "ISO-8859-1").contains("Truck 1"));
            // The viewer comes and goes
            mainTabs.pause().resume();

            reports.findViewById(R.id.send_by_email).performClick();
            Intent chooser = shadowOf(tabs).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The e-mail chooser wraps the send intent, and the stream it attaches must be the
            // same URI that was opened.
            assertEquals(open.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

            // A new day makes the file stale, also after the screen pauses and resumes
            pickDay(reports.findViewById(R.id.time_from), -2);
            mainTabs.pause().resume();
            reports.findViewById(R.id.open_report).performClick();
            assertEquals(tabs.getString(R.string.first_generate_report), text(reports, R.id.error));
            endSession();
        }
    }

    @Test
    public void reportFromUnitDetailsIsForThatUnit() throws Exception {
        ShadowDownloadManager.reset();
        MainTabs tabs = signIn("Local demo", "demo", "demo");
        openDetails(tabs, "Van 2").findViewById(R.id.execute_report).performClick();
        settle();
        View report = tabs.getSupportFragmentManager().findFragmentByTag("REPORT").getView();
        assertFalse(report.findViewById(R.id.unit_spinner).isEnabled());
        ((Spinner) report.findViewById(R.id.report_format)).setSelection(0);
        pickDay(report.findViewById(R.id.time_from), -1);
        report.findViewById(R.id.generate).performClick();
        DownloadManager.Request request = completeDownload(tabs);
        assertEquals("Van 2 - Trips", shadowOf(request).getDescription().toString());
        assertEquals("text/comma-separated-values", shadowOf(request).getMimeType().toString());
        report.findViewById(R.id.open_report).performClick();
        Uri file = shadowOf(tabs).getNextStartedActivity().getData();
        String csv = new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
        // The CSV separates fields with semicolons, as in the "Messages;2" line.
        assertTrue(csv.contains("Messages;2") && csv.contains("Krasta iela 52, Riga"));
    }

    @Test
    public void settingsAreSavedAtOnceAndShownAgain() {
        MainTabs tabs = signIn("Local demo", "demo", "demo");
        View settings = openTab(tabs, 4, "tab_settings");
        int[] toggles = {R.id.show_zoom_buttons, R.id.compass_and_rotation, R.id.poi, R.id.geofences_name, R.id.direction_arrow, R.id.geofences};
        String[] keys = {"show_zoom_buttons", "show_compass_and_rotation", "show_poi", "show_geofences_name", "show_direction_arrow", "show_geofences"};
        // Every switch starts on, so one click each must store false under every key. The toggles
        // and keys arrays are checked in separate loops, so they need not share an order.
        for (int id : toggles)
            settings.findViewById(id).findViewById(R.id.adjustment_main).performClick();
        for (String key : keys)
            assertFalse(key, tabs.getSharedPreferences("SETTINGS", 0).getBoolean(key, true));
        // Turning geofences off also hides the rows that depend on it.
        assertEquals(View.GONE, settings.findViewById(R.id.geofences_name).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.view_geofence).getVisibility());

        openTab(tabs, 0, "tab_units");
        // Leaving and reopening the tab rebuilds the view from the preferences. The checkbox is
        // the last child of each row's adjustment_main.
        View again = openTab(tabs, 4, "tab_settings");
        for (int id : toggles) {
            LinearLayout row = again.findViewById(id).findViewById(R.id.adjustment_main);
            assertFalse(((android.widget.CheckBox) row.getChildAt(row.getChildCount() - 1)).isChecked());
        }
        assertEquals(View.GONE, again.findViewById(R.id.geofences_name).getVisibility());
        // Turning geofences back on shows the name row again and saves true at once.
        again.findViewById(R.id.geofences).findViewById(R.id.adjustment_main).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.geofences_name).getVisibility());
        assertTrue(tabs.getSharedPreferences("SETTINGS", 0).getBoolean("show_geofences", false));
    }
}
