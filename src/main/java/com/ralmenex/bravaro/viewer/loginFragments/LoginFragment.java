/*
 * Login screen fragment. On creation it shows a progress dialog and fetches the server list on a
 * background thread, then fills the spinner from the Login activity's serversMap. When SETTINGS
 * holds password_saved_key, onResume restores the saved login, password, host and type, and the
 * server loader auto-clicks submit once the list is shown. Submit builds a local or pro interface,
 * either from the saved host or from the selected server, stores it in Session, and logs in on a
 * second thread. The answer "{}" saves the credentials and server, then opens either
 * VerificationFragment or MainTabs. Error answers become messages, and every view change is posted
 * back to the UI thread.
 */
package com.ralmenex.bravaro.viewer.loginFragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralmenex.bravaro.viewer.Constants;
import com.ralmenex.bravaro.viewer.Login;
import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.ResponseHandler;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.BravaroServer;
import com.ralmenex.bravaro.viewer.interfaces.BravaroInterface;
import com.ralmenex.bravaro.viewer.interfaces.BravaroLocalInterface;
import com.ralmenex.bravaro.viewer.interfaces.BravaroProInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoginFragment extends Fragment {
    /**
     * Shared by server loading and login. closeDialog dismisses it and nulls it, so a stale
     * reference is never dismissed twice.
     */
    private ProgressDialog progressDialog;
    /**
     * Chosen on submit and read again in the success callback to store the Bravaro type string.
     */
    private BravaroInterface wi;
    private Login loginActivity;
    private Spinner serverSpinner;
    private BravaroServer bravaroServer;
    private SharedPreferences settings;
    /**
     * Saved server URL, set only in onResume when password_saved_key is true. When it is non-null,
     * submit uses it instead of the spinner and skips the "no server" check.
     */
    private String autoHost;
    /**
     * Saved type string. "local" picks BravaroLocalInterface and any other non-empty value picks
     * BravaroProInterface.
     */
    private String bravaroType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);

        loginActivity = (Login) getActivity();
        hideKeyboard();
        // Mode 0 is Context.MODE_PRIVATE. VerificationFragment reads "nigol" and "auto" from this
        // same file.
        settings = loginActivity.getSharedPreferences("SETTINGS", 0);

        serverSpinner = (Spinner) v.findViewById(R.id.server_spinner);
        EditText passwordEditText = (EditText) v.findViewById(R.id.password);
        // Combining the text class with the password variation keeps the keyboard in plain-text
        // mode while masking input.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return super.getTransformation(source, view);
            }
        });
        passwordEditText.setOnFocusChangeListener(MyOnFocusChangeListener);
        v.findViewById(R.id.login).setOnFocusChangeListener(MyOnFocusChangeListener);
        v.findViewById(R.id.submit).setOnClickListener(submitListener);

        // Starts the server request here, before onResume has set autoHost. The loader thread
        // reads autoHost later, when it matches servers.
        loadServers();
        return v;
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            // Checks run in order: connectivity first, then whether there is anything to log in
            // to. Either failure shows a message and starts no request.
            if (!isNetworkAvailable()) {
                ((TextView) getView().findViewById(R.id.error)).setText(R.string.no_connection);
            } else if (serverSpinner.getSelectedItem() == null && autoHost == null) {
                ((TextView) getView().findViewById(R.id.error)).setText(R.string.fail_to_get_servers);
            } else {
                final Session session = Session.getInstance();
                // The saved-host path needs both a host and a non-empty type. If autoHost is set
                // but bravaroType is "", the spinner selection is used instead.
                if(autoHost != null && !bravaroType.equals("")){
                    if(bravaroType.equals("local")){
                        wi = new BravaroLocalInterface(autoHost);
                    }else {
                        wi = new BravaroProInterface(autoHost);
                    }
                    session.setInterface(wi);
                } else {
                    // serversMap is keyed by the server name shown in the spinner.
                    bravaroServer = loginActivity.serversMap.get(serverSpinner.getSelectedItem().toString());
                    if (bravaroServer.serverType.equals("local")) {
                        wi = new BravaroLocalInterface(bravaroServer.sdkUrl);
                    } else {
                        wi = new BravaroProInterface(bravaroServer.sdkUrl);
                    }
                    session.setInterface(wi);
                }
                // Replaces the shared dialog field, so closeDialog in the callbacks dismisses this
                // login dialog.
                progressDialog = new ProgressDialog(loginActivity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.logging));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The login call runs off the UI thread. Every branch below posts its view changes
                // back through runOnUiThread.
                Thread authorization = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Logging in with the entered credentials.
                        final Session session = Session.getInstance();
                        // The flag stays true until one of the outcome branches resets it to
                        // false.
                        session.logging = true;
                        session.login(((EditText) getView().findViewById(R.id.login)).getText().toString(), ((EditText) getView().findViewById(R.id.password)).getText().toString(), new ResponseHandler() {
                            @Override
                            public void onSuccess(String answer) {
                                // A null answer is treated like a lost connection.
                                if (answer == null) {
                                    loginActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((TextView) loginActivity.findViewById(R.id.error)).setText(R.string.no_connection);
                                            session.logging = false;
                                            closeDialog();
                                        }
                                    });
                                } else if (answer.equals("{}")) {
                                    loginActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPreferences.Editor edit = settings.edit();
                                            // The login is always stored under "nigol". onResume
                                            // and VerificationFragment read it back from there.
                                            edit.putString("nigol", ((EditText) loginActivity.findViewById(R.id.login)).getText().toString());
                                            // The password is kept only when the user asks to save it.
                                            if (((CheckBox) getView().findViewById(R.id.login_password_cb)).isChecked() || settings.getBoolean("password_saved_key", false))
                                                edit.putString("auto", ((EditText) loginActivity.findViewById(R.id.password)).getText().toString());
                                            else
                                                edit.remove("auto");
                                            // For example, with a saved host that URL is stored
                                            // again; otherwise the sdkUrl of the server selected
                                            // in the spinner is stored. onResume restores it into
                                            // autoHost.
                                            edit.putString("srv", autoHost == null ? loginActivity.serversMap.get(serverSpinner.getSelectedItem().toString()).sdkUrl : autoHost);
                                            // The type string stored here decides local versus pro
                                            // on the next saved-host login.
                                            edit.putString("bravaro_type", wi.getBravaroType().getType());
                                            if (autoHost == null) {
                                                // The map URL is written here only for spinner
                                                // logins. For saved-host logins, loadServers
                                                // refreshes it when a listed sdkUrl equals autoHost.
                                                edit.putString("map_url_key", loginActivity.serversMap.get(serverSpinner.getSelectedItem().toString()).mapUrl);
                                            }
                                            // commit is synchronous, so "nigol" and "auto" are on
                                            // disk before VerificationFragment reads them.
                                            edit.commit();
                                            // Verification runs only when the box is checked and
                                            // the account has not yet been verified.
                                            // VerificationFragment sets password_saved_key after
                                            // the SMS code is accepted, and later logins then go
                                            // straight to MainTabs.
                                            if (((CheckBox) getView().findViewById(R.id.login_password_cb)).isChecked() && !settings.getBoolean("password_saved_key", false)) {
                                                // Phone verification saves the password and opens MainTabs.
                                                Bundle args = new Bundle();
                                                // The server's id travels to VerificationFragment,
                                                // which sends it as serverId in both requests.
                                                args.putInt("server_id", loginActivity.serversMap.get(serverSpinner.getSelectedItem().toString()).id);
                                                VerificationFragment verification = new VerificationFragment();
                                                verification.setArguments(args);
                                                loginActivity.getSupportFragmentManager().beginTransaction().replace(R.id.login_container, verification).commit();
                                                closeDialog();
                                                session.logging = false;
                                            } else {
                                                loginActivity.finish();
                                                closeDialog();
                                                startActivity(new Intent(loginActivity, MainTabs.class));
                                                session.logging = false;
                                            }
                                        }
                                    });
                                } else {
                                    // All cases fall through to default. The message is chosen by
                                    // the ternary below instead: {"error":7} gives access_denied,
                                    // {"error":8} gives invalid_user_name_or_password, and
                                    // anything else, such as {"error":3}, gives no_connection.
                                    switch (answer) {
                                        case "{\"error\":7}":     // Access denied
                                        case "{\"error\":8}":     // Invalid user name or password
                                        default:                  // Any other error.
                                            final int message = answer.equals("{\"error\":7}") ? R.string.access_denied : (answer.equals("{\"error\":8}") ? R.string.invalid_user_name_or_password : R.string.no_connection);
                                            loginActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((TextView) getView().findViewById(R.id.error)).setText(message);
                                                    session.logging = false;
                                                    closeDialog();
                                                }
                                            });
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
                    }
                });
                authorization.start();
            }
        }
    };

    /**
     * Hides the keyboard whenever the login or password field loses focus.
     */
    public View.OnFocusChangeListener MyOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                hideKeyboard();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView on every resume. It restores the saved fields, and setting
        // autoHost here switches submit to the saved-host path.
        if (settings.getBoolean("password_saved_key", false)) {
            ((EditText) getView().findViewById(R.id.login)).setText(settings.getString("nigol", ""));
            ((EditText) getView().findViewById(R.id.password)).setText(settings.getString("auto", ""));
            // A missing key yields "", not null, so autoHost becomes non-null whenever
            // password_saved_key is true.
            autoHost = settings.getString("srv", "");
            bravaroType = settings.getString("bravaro_type", "");
        }
    }

    /**
     * Loading servers and populate server spinner.
     */
    private void loadServers() {
        // This dialog stays up until the server request ends, whatever its outcome.
        progressDialog = new ProgressDialog(loginActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread loadServers = new Thread(new Runnable() {
            @Override
            public void run() {
                // Requesting the list of Bravaro servers.
                URL serversDB = null;
                String serversResponse = null;
                try {
                    serversDB = new URL(Constants.PUBLIC_SDK_GET_SERVERS);
                } catch (MalformedURLException e) {
                }
                try {
                    URLConnection httpCon = serversDB.openConnection();
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                    // Only the first line is read, so the whole server list must arrive on one
                    // line.
                    serversResponse = bufReader.readLine();
                    bufReader.close();
                } catch (IOException e) {
                }
                // Dismiss the loading dialog.
                loginActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before parsing, so it closes on failure too.
                        progressDialog.dismiss();
                    }
                });
                // A line that is not a JSON object, such as an error page, counts as no list.
                JsonObject serversResJson = null;
                try {
                    if (serversResponse != null)
                        serversResJson = new JsonParser().parse(serversResponse).getAsJsonObject();
                } catch (JsonParseException | IllegalStateException e) {
                }
                if (serversResJson != null) {
                    // Array index of the server whose sdkUrl equals the saved host. It defaults to
                    // 0, the first spinner entry, and a later match overrides an earlier one.
                    int tempSelectedServer = 0;
                    // A JSON object without a "bravaroServers" array leaves the spinner empty and
                    // shows no error message.
                    if (serversResJson.has("bravaroServers") && serversResJson.get("bravaroServers").isJsonArray()) {
                        JsonArray serversArray = serversResJson.get("bravaroServers").getAsJsonArray();
                        // Parsing servers.
                        for (int i = 0; i < serversArray.size(); i++) {
                            JsonObject serverJson = serversArray.get(i).getAsJsonObject();
                            BravaroServer server = new BravaroServer(serverJson);
                            // Entries lacking sdkUrl or name are not put in the map, but the loop
                            // index still advances past them.
                            if (serverJson.has("sdkUrl") && serverJson.has("name")) {
                                // A repeated name replaces the earlier server under that key.
                                loginActivity.serversMap.put(serverJson.get("name").getAsString(), server);
                                if (settings.getBoolean("password_saved_key", false) && server.sdkUrl.equals(autoHost)) {
                                    settings.edit().putString("map_url_key", server.mapUrl).commit();
                                    tempSelectedServer = i;
                                }
                            }
                        }
                        final int selectedServer = tempSelectedServer;
                        loginActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Spinner labels are serversMap's keys, the same names submit uses
                                // to look the server up.
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(loginActivity, R.layout.simple_icon_spinner_item, loginActivity.serversMap.keySet().toArray(new String[loginActivity.serversMap.size()]));
                                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                                serverSpinner.setAdapter(adapter);
                                serverSpinner.setSelection(selectedServer);
                                if (settings.getBoolean("password_saved_key", false)) {
                                    // With saved credentials, the login starts automatically once
                                    // the list is shown.
                                    getView().findViewById(R.id.submit).performClick();
                                }
                            }
                        });
                    }
                } else {
                    // Fail to get server information.
                    loginActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) getView().findViewById(R.id.error)).setText(R.string.fail_to_get_servers);
                        }
                    });
                }
            }
        });
        loadServers.start();
    }

    /**
     * Checking if Internet connection is available.
     *
     * @return true - if Internet connection is available, otherwise false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) loginActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only if an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void closeDialog() {
        // Both the loader and the login callbacks call this. Nulling the field after dismissing
        // makes a second call do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void hideKeyboard() {
        // With no focused view there is no window token, so nothing is hidden.
        View view = loginActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
