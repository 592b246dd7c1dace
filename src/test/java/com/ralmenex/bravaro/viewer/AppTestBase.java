/*
 * startLogin, signIn and openMainTabs walk from the launcher to MainTabs; openDetails, openTab and
 * updateUnits act inside it. Each returns only after waitFor or settle has seen the result. Static
 * fields carry the server and the current controllers between these helpers. takeOverPort,
 * answerInTurn and startServerAgain must run in that order: the first frees the port, the second
 * answers on it, and the third waits for that answering before restarting the server.
 */
package com.ralmenex.bravaro.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.mapbox.mapboxsdk.overlay.TilesOverlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.ralmenex.bravaro.viewer.classes.ResponseHandler;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the stand-in server once, drives the app as a user would and waits, idling the main
 * looper, for the background threads that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;
    /** The controller of the MainTabs that openMainTabs started, for pausing and resuming it. */
    protected static ActivityController<MainTabs> mainTabs;
    /** The controller of the Login that startLogin started, for leaving it. */
    protected static ActivityController<Login> loginScreen;
    /** The thread of the last answerInTurn: the port it answers on is let go only when it ends. */
    protected static Thread answering;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.shared();
    }

    @After
    public void endSession() {
        // Logs out only when a session interface exists, so a test that never signed in skips
        // this; the next test then starts without a session.
        if (Session.getInstance().getBravaroInterface() != null) {
            // A one-element array lets the anonymous handler set a flag that the lambda reads,
            // since captured locals must be effectively final. Only the argument-less onSuccess
            // marks the logout as done.
            final boolean[] done = {false};
            Session.getInstance().logout(new ResponseHandler() {
                public void onSuccess(String response) {
                }

                public void onSuccess() {
                    done[0] = true;
                }
            });
            waitFor(() -> done[0]);
        }
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            // Idling runs whatever the background threads posted to the main looper, so each pass
            // checks the condition after that work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // After 15 seconds without the condition the test fails with "timed out"; the 20 ms
            // sleep gives background threads time between passes.
            assertTrue("timed out", System.nanoTime() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for work that leaves nothing to wait for. */
    protected static void settle() {
        // 25 passes of 20 ms take about half a second. Sleeping before each idle lets background
        // work post its results first.
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the launcher and waits until the server list has loaded into its spinner. */
    protected static Login startLogin() {
        loginScreen = Robolectric.buildActivity(Login.class).setup();
        Login started = loginScreen.get();
        // Also stops waiting once the error view shows text, so a failed load returns too and the
        // caller's asserts report it.
        waitFor(() -> ((Spinner) started.findViewById(R.id.server_spinner)).getAdapter() != null
                || !text(started.getWindow().getDecorView(), R.id.error).isEmpty());
        return started;
    }

    protected static void selectServer(Login login, String name) {
        Spinner spinner = login.findViewById(R.id.server_spinner);
        // Items are compared with equals against the name. With duplicates the last match stays
        // selected, and an absent name leaves the selection unchanged.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(name))
                spinner.setSelection(i);
        }
    }

    protected static void enterCredentials(Login login, String user, String password) {
        ((TextView) login.findViewById(R.id.login)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
    }

    /** Signs in on the named server and opens MainTabs from the intent Login started. */
    protected static MainTabs signIn(String serverName, String user, String password) {
        Login login = startLogin();
        selectServer(login, serverName);
        enterCredentials(login, user, password);
        login.findViewById(R.id.submit).performClick();
        return openMainTabs(login);
    }

    /** Taps the unit in the units list and waits for its details. */
    protected static View openDetails(MainTabs tabs, String unitName) {
        ListView list = tabs.findViewById(R.id.units_list);
        // Clicks every unit with that name. With no match there is nothing to wait for, and
        // waitFor fails on its timeout.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Unit) list.getAdapter().getItem(i)).getName().equals(unitName))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // Waiting for the name in the DETAILS view, not just for the fragment, skips a view that
        // still shows a previous unit.
        waitFor(() -> tabs.getSupportFragmentManager().findFragmentByTag("DETAILS") != null
                && tabs.getSupportFragmentManager().findFragmentByTag("DETAILS").getView() != null
                && text(tabs.getSupportFragmentManager().findFragmentByTag("DETAILS").getView(), R.id.unit_name).equals(unitName));
        return tabs.getSupportFragmentManager().findFragmentByTag("DETAILS").getView();
    }

    /** Switches MainTabs to a tab and gives back the tab fragment's view. */
    protected static View openTab(MainTabs tabs, int index, String tag) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // Switching tabs gives no event to wait for, so settle gives the fragment time to be
        // created.
        settle();
        return tabs.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Whether the map shows a server layer (track or geofences) over its base tiles. */
    protected static boolean hasLayerOverlay(MapView map) {
        for (Object overlay : map.getOverlays()) {
            // The base map layer is a TilesOverlay too, so it is excluded by identity.
            if (overlay instanceof TilesOverlay && overlay != map.getMapOverlay())
                return true;
        }
        return false;
    }

    /** Runs one update of the units, as the timer does, and waits until it has ended. */
    protected static void updateUnits(MainTabs tabs) {
        final boolean[] updated = {false};
        // Calls searchUnit directly rather than waiting for the timer; settle then lets
        // main-looper work that follows the callback run.
        Session.getInstance().searchUnit(tabs, new ResponseHandler() {
            public void onSuccess(String response) {
            }

            public void onSuccess() {
                updated[0] = true;
            }
        });
        waitFor(() -> updated[0]);
        settle();
    }

    /** Collects what the app's threads throw and leave uncaught, from now on. */
    protected static List<Throwable> catchCrashes() {
        // The list is synchronized because the handler adds from the crashing thread while the
        // test reads on its own thread.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    /**
     * Stops the stand-in and listens on its port in its place, for a test that plays a server
     * that answers badly or late. The caller starts the stand-in again.
     */
    protected static ServerSocket takeOverPort() throws Exception {
        server.stop();
        ServerSocket port = new ServerSocket();
        // SO_REUSEADDR must be set before bind; it lets the bind succeed while the stopped
        // server's port may still linger in TIME_WAIT.
        port.setReuseAddress(true);
        port.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(server.address()).getPort()));
        // accept gives up after 15 seconds with a SocketTimeoutException, an IOException, which
        // ends the answering thread and closes the port.
        port.setSoTimeout(15_000);
        return port;
    }

    /**
     * Answers the next requests on that port from a thread of its own, one body each in turn, then
     * closes the port. Gives back the first line of each request it answered.
     */
    protected static List<String> answerInTurn(ServerSocket port, String type, String... bodies) {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        answering = new Thread(() -> {
            // Try-with-resources closes the port after the last body or on any IOException, and
            // startServerAgain relies on that; with no bodies the port closes at once.
            try (ServerSocket closing = port) {
                for (String body : bodies) {
                    Socket client = port.accept();
                    // The request head is read before replying. The list fills from this thread
                    // after answerInTurn has returned.
                    asked.add(readRequest(client));
                    reply(client, type, body);
                }
            } catch (IOException e) {
                // the test has ended
            }
        });
        answering.start();
        return asked;
    }

    /** Starts the stand-in again once the thread of the last answerInTurn has let go of its port. */
    protected static void startServerAgain() throws Exception {
        // join returns at once for a thread that has already ended, so answering need not be
        // cleared.
        if (answering != null)
            answering.join();
        server.start();
    }

    /** Reads a request's head from a client of that port and gives back its first line. */
    private static String readRequest(Socket client) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the head is read byte for byte; any body is
        // left unread.
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String first = in.readLine();
        // Stops at the blank line that ends the head, or at end of stream; the first line looks
        // like "GET /path HTTP/1.1".
        for (String line = first; line != null && !line.isEmpty(); line = in.readLine()) {
        }
        return first;
    }

    /** Answers a request with a body of the given type and closes the connection. */
    private static void reply(Socket client, String type, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not chars: a body "é" is one char but two bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().write(bytes);
        client.close();
    }

    protected static MainTabs openMainTabs(Login login) {
        // peekNextStartedActivity waits without consuming the intent. getNextStartedActivity then
        // takes it, so MainTabs starts with its extras.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        mainTabs = Robolectric.buildActivity(MainTabs.class, intent).setup();
        MainTabs tabs = mainTabs.get();
        waitFor(() -> tabs.loadProgressDialog == null && Session.getInstance().getResources() != null);
        return tabs;
    }
}
