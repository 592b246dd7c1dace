/*
 * Covers sign-in through the Login activity against the test server: loading the server list,
 * credentials on Local and Pro, the error texts, saving the password through SMS phone
 * verification, automatic sign-in and signing out. Results are read from the SETTINGS shared
 * preferences, which sign-in writes and sign-out clears, and from the interface held by the
 * Session singleton. Tests that break the server either stop it or take over its port, and they
 * restore it in finally. catchCrashes collects uncaught errors so a test can assert that a failure
 * passed quietly.
 */
package com.ralmenex.bravaro.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.loginFragments.VerificationFragment;
import com.ralmenex.bravaro.viewer.utils.ExceptionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class SignInTest extends AppTestBase {

    /**
     * Every setting lives in the SETTINGS preferences file. Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("SETTINGS", 0);
    }

    @Test
    public void appSetsItsNameAndTheExceptionHandler() {
        // Starting the login screen brings the app up, and it must install ExceptionHandler as the
        // default uncaught handler.
        startLogin();
        assertEquals("Bravaro Viewer", App.APP_NAME);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
    }

    @Test
    public void noServerListShowsItsError() throws Exception {
        // With the server stopped the server list cannot load. Pressing submit must keep that
        // error instead of trying to sign in.
        server.stop();
        try {
            Login login = startLogin();
            assertEquals(login.getString(R.string.fail_to_get_servers), text(login.getWindow().getDecorView(), R.id.error));
            login.findViewById(R.id.submit).performClick();
            assertEquals(login.getString(R.string.fail_to_get_servers), text(login.getWindow().getDecorView(), R.id.error));
        } finally {
            server.start();
        }

        // Here the port answers with HTML instead of JSON. The app must show the same error, and
        // nothing may reach the crash list.
        List<Throwable> crashes = catchCrashes();
        try (ServerSocket port = takeOverPort()) {
            answerInTurn(port, "text/html", "<html><body>Bad gateway</body></html>");
            Login login = startLogin();
            assertEquals(login.getString(R.string.fail_to_get_servers), text(login.getWindow().getDecorView(), R.id.error));
        } finally {
            startServerAgain();
        }
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void signInOnLocalAndProKeepsTheSettings() {
        // Each row adds the bravaro_type that sign-in must store and the ajax path that the srv
        // setting must point to.
        String[][] accounts = {{"Local demo", "demo", "demo", "local", "/local/ajax.html"}, {"Pro demo", "fleet", "fleet2024", "pro", "/pro/ajax.html"}};
        for (String[] account : accounts) {
            MainTabs tabs = signIn(account[0], account[1], account[2]);
            SharedPreferences settings = settings(tabs);
            // The login is saved under nigol. auto stays null because saving the password was not
            // requested.
            assertEquals(account[1], settings.getString("nigol", null));
            assertNull(settings.getString("auto", null));
            assertEquals(server.address() + account[4], settings.getString("srv", null));
            assertEquals(account[3], settings.getString("bravaro_type", null));
            assertEquals(server.address() + "/maps/", settings.getString("map_url_key", null));
            assertEquals(3, Session.getInstance().getUnits().size());
            endSession();
        }
    }

    @Test
    public void wrongPasswordAndNoNetworkShowTheirErrors() {
        Login login = startLogin();
        enterCredentials(login, "demo", "wrong");
        login.findViewById(R.id.submit).performClick();
        waitFor(() -> !text(login.getWindow().getDecorView(), R.id.error).isEmpty());
        assertEquals(login.getString(R.string.invalid_user_name_or_password), text(login.getWindow().getDecorView(), R.id.error));
        // A refused password must not start any activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Without an active network the error appears straight after the click, with no waitFor,
        // so the check happens before any request is made.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enterCredentials(login, "demo", "demo");
        login.findViewById(R.id.submit).performClick();
        assertEquals(login.getString(R.string.no_connection), text(login.getWindow().getDecorView(), R.id.error));
    }

    /** Signs in on "Pro demo" asking to save the password, and gives back the phone verification screen. */
    private static View openPhoneVerification(Login login) {
        selectServer(login, "Pro demo");
        enterCredentials(login, "fleet", "fleet2024");
        ((CheckBox) login.findViewById(R.id.login_password_cb)).setChecked(true);
        login.findViewById(R.id.submit).performClick();
        // The verification screen replaces the login form in login_container later, so the test
        // waits for that fragment type.
        waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.login_container) instanceof VerificationFragment);
        return login.getSupportFragmentManager().findFragmentById(R.id.login_container).getView();
    }

    @Test
    public void rememberPasswordGoesThroughPhoneVerification() {
        Login login = startLogin();
        View screen = openPhoneVerification(login);
        // The chosen server reaches the verification fragment as the argument server_id, which is
        // 2 for Pro demo.
        assertEquals(2, login.getSupportFragmentManager().findFragmentById(R.id.login_container).getArguments().getInt("server_id"));

        // An empty phone number is rejected on the screen itself before anything is sent.
        screen.findViewById(R.id.login_verification_submit).performClick();
        assertEquals(login.getString(R.string.verification_text_first), text(screen, R.id.error_verification));

        ((TextView) screen.findViewById(R.id.login_phone_number)).setText("5551234");
        screen.findViewById(R.id.login_verification_submit).performClick();
        waitFor(() -> screen.findViewById(R.id.verification_sms_code).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.verification_enter_code), text(screen, R.id.verification_tv));
        // The test server records the code it sent under login@server_id, which here is fleet@2.
        String code = server.smsCodes.get("fleet@2");
        assertNotNull(code);

        screen.findViewById(R.id.login_verification_submit).performClick();
        assertEquals(login.getString(R.string.verification_code_first), text(screen, R.id.error_verification));

        ((TextView) screen.findViewById(R.id.verification_sms_code)).setText(code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.login_verification_submit).performClick();
        waitFor(() -> !text(screen, R.id.error_verification).isEmpty());
        assertEquals(login.getString(R.string.verification_invalid_sms), text(screen, R.id.error_verification));
        // A rejected code leaves password_saved_key false.
        assertFalse(settings(login).getBoolean("password_saved_key", false));

        ((TextView) screen.findViewById(R.id.verification_sms_code)).setText(code);
        screen.findViewById(R.id.login_verification_submit).performClick();
        // The right code leads on to MainTabs, sets the saved-password flag and finishes Login.
        openMainTabs(login);
        assertTrue(settings(login).getBoolean("password_saved_key", false));
        assertTrue(login.isFinishing());
    }

    @Test
    public void leavingWhilePhoneVerificationWaitsEndsQuietly() throws Exception {
        Login started = startLogin();
        View screen = openPhoneVerification(started);
        ((TextView) screen.findViewById(R.id.login_phone_number)).setText("5551234");

        List<Throwable> crashes = catchCrashes();
        try (ServerSocket port = takeOverPort()) {
            screen.findViewById(R.id.login_verification_submit).performClick();
            // accept takes the verification request and never answers it. The screen is then left
            // and destroyed while the request is still waiting.
            Socket client = port.accept();
            started.onBackPressed();
            loginScreen.pause().stop().destroy();
            // Closing both sockets makes the pending request fail only after the activity is gone,
            // and that failure must not crash.
            port.close();
            client.close();
            settle();
        } finally {
            server.start();
        }
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void savedPasswordSignsInByItself() {
        // The preferences are written through an activity that is built but not created, so they
        // are in place before Login reads them on start.
        SharedPreferences.Editor edit = settings(Robolectric.buildActivity(Login.class).get()).edit();
        edit.putString("nigol", "fleet").putString("auto", "fleet2024").putString("srv", server.address() + "/pro/ajax.html")
                .putString("bravaro_type", "pro").putBoolean("password_saved_key", true).commit();
        Login login = startLogin();
        // The saved login fills the field, and sign-in goes ahead with no submit click.
        assertEquals("fleet", text(login.getWindow().getDecorView(), R.id.login));
        openMainTabs(login);
        assertEquals("pro", Session.getInstance().getBravaroInterface().getBravaroType().getType());
    }

    @Test
    public void signOutFromSettingsAndByBack() {
        MainTabs tabs = signIn("Local demo", "demo", "demo");
        TabHost tabHost = tabs.findViewById(android.R.id.tabhost);
        // Tab 4 is the settings tab, which holds the logout row labelled with the signed-in login.
        tabHost.setCurrentTab(4);
        settle();
        View logout = tabs.findViewById(R.id.logout);
        assertEquals(tabs.getString(R.string.logout_user, "demo"), text(logout, R.id.title));
        logout.findViewById(R.id.adjustment_main).performClick();
        // Confirming the dialog starts Login, empties the saved login, clears the password flag
        // and finally drops the Session interface.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("", settings(tabs).getString("nigol", null));
        assertFalse(settings(tabs).getBoolean("password_saved_key", true));
        waitFor(tabs::isFinishing);
        assertNull(Session.getInstance().getBravaroInterface());

        MainTabs again = signIn("Local demo", "demo", "demo");
        // Pressing back from MainTabs also signs out and leaves no interface in Session.
        again.onBackPressed();
        waitFor(again::isFinishing);
        assertNull(Session.getInstance().getBravaroInterface());
    }
}
