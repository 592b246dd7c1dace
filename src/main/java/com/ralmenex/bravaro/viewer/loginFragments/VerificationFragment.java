/*
 * Two-step phone verification, shown after a login where the user asked to save the password. The
 * first submit posts the phone number, country code, saved login, password and server id. When the
 * server answers with error 0, the screen switches to SMS-code entry and the same button is
 * rebound to send the code. When the code is accepted, password_saved_key is set in SETTINGS and
 * MainTabs opens. Requests run on worker threads that dismiss the shared loadProgressDialog and
 * post UI changes through runOnUiThread.
 */
package com.ralmenex.bravaro.viewer.loginFragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.countrieswithflags.CountriesListAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmenex.bravaro.viewer.Constants;
import com.ralmenex.bravaro.viewer.Login;
import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.fragments.AppDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VerificationFragment extends Fragment {

    Login loginActivity;
    Spinner numberSpinner;
    EditText phoneNumber;
    EditText smsCode;
    Button submit;
    SharedPreferences settings;
    TextView textView;
    TextView errorTv;
    ImageView image;
    /**
     * Shown before each request and dismissed by the worker thread when the request finishes.
     */
    public AppDialog loadProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.verification, container, false);
        loginActivity = (Login) getActivity();
        phoneNumber = (EditText) v.findViewById(R.id.login_phone_number);
        smsCode = (EditText) v.findViewById(R.id.verification_sms_code);
        submit = (Button) v.findViewById(R.id.login_verification_submit);
        settings = getActivity().getSharedPreferences("SETTINGS", 0);
        textView = (TextView) v.findViewById(R.id.verification_tv);
        errorTv = (TextView) v.findViewById(R.id.error_verification);
        numberSpinner = (Spinner) v.findViewById(R.id.verification_spinner);
        // Each entry is split at the first comma, and the part before it is used as the dialing
        // code when sending.
        String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);
        numberSpinner.setAdapter(new CountriesListAdapter(loginActivity, countryCodes));
        image = (ImageView) v.findViewById(R.id.verification_image);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // An empty number shows an error and sends nothing.
                if(!TextUtils.isEmpty(phoneNumber.getText().toString())){
                    /*
                   Loading dialog
                    */
                    Bundle bundle = new Bundle();
                    bundle.putInt(AppDialog.PARAM_TYPE, AppDialog.PROGRESS_DIALOG);
                    bundle.putInt(AppDialog.PARAM_TEXT, R.string.loading);
                    loadProgressDialog = AppDialog.newInstance(bundle);
                    loadProgressDialog.show(loginActivity.getSupportFragmentManager(), "progress");
                    sendPhoneNumber();
                } else {
                    errorTv.setText(R.string.verification_text_first);
                }
            }
        });
        return v;
    }

    private void sendPhoneNumber(){
        Thread phoneVerification = new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("phoneNumber", phoneNumber.getText().toString());
                // For example, a selected entry "49,Germany" is sent as "+49".
                jsonObject.addProperty("phoneCode", "+" + numberSpinner.getSelectedItem().toString().split(",")[0]);
                jsonObject.addProperty("login", settings.getString("nigol", ""));
                // Password stored by LoginFragment under "auto" on login success.
                jsonObject.addProperty("pass", settings.getString("auto", ""));
                // Set by LoginFragment. getInt yields 0 if the argument is missing.
                jsonObject.addProperty("serverId", String.valueOf(getArguments().getInt("server_id")));
                String response = null;
                try{
                    // An IOException leaves response null, which leads to the
                    // server_does_not_respond message.
                    response = sendPOSTRequest(Constants.SEND_PHONE_NUMBER_URL, jsonObject.toString());
                } catch (IOException ioException){
                    ioException.printStackTrace();
                }
                // The user may have left the screen meanwhile: the dialog is closed if it is still
                // held by a fragment manager, and nothing more is done for a fragment that is gone.
                if (loadProgressDialog.getFragmentManager() != null)
                    loadProgressDialog.dismissAllowingStateLoss();
                if (!isAdded())
                    return;
                if(response != null){
                    JsonParser jsonParser = new JsonParser();
                    // The body is expected to be a JSON object with a numeric "error" field.
                    JsonObject responseJson = jsonParser.parse(response).getAsJsonObject();
                    if(responseJson != null && responseJson.get("error") != null){
                        // 0 means the number was accepted and an SMS code can be entered.
                        if(responseJson.get("error").getAsInt() ==  0){
                            loginActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorTv.setText("");
                                    textView.setText(R.string.verification_enter_code);
                                    numberSpinner.setVisibility(View.GONE);
                                    phoneNumber.setVisibility(View.GONE);
                                    image.setVisibility(View.GONE);
                                    smsCode.setVisibility(View.VISIBLE);
                                }
                            });
                            // From now on the same button sends the SMS code instead of the phone
                            // number.
                            submit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideKeyboard();
                                    if(TextUtils.isEmpty(smsCode.getText().toString())){
                                        changeErrorMessage(getString(R.string.verification_code_first));
                                    } else {
                                        // Open the progress dialog.
                                        if(loadProgressDialog != null){
                                            loadProgressDialog.show(loginActivity.getSupportFragmentManager(), "progress");
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt(AppDialog.PARAM_TYPE, AppDialog.PROGRESS_DIALOG);
                                            bundle.putInt(AppDialog.PARAM_TEXT, R.string.loading);
                                            loadProgressDialog = AppDialog.newInstance(bundle);
                                            loadProgressDialog.show(loginActivity.getSupportFragmentManager(), "progress");
                                        }
                                        sendSMSCode();
                                    }
                                }
                            });
                        } else {
                            // Any non-zero error from the phone step shows the generic login
                            // error.
                            changeErrorMessage(getString(R.string.login_error));
                        }
                    } else {
                        changeErrorMessage(getString(R.string.login_error));
                    }
                } else {
                    // A null response means the request threw or the server could not be reached.
                    changeErrorMessage(getString(R.string.server_does_not_respond));
                }
            }
        });
        phoneVerification.start();
    }
    private void sendSMSCode(){
        Thread phoneVerification = new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject jsonObject = new JsonObject();
                // The entered SMS code is sent as "key", together with the login and server id.
                jsonObject.addProperty("key", smsCode.getText().toString());
                jsonObject.addProperty("login", settings.getString("nigol", ""));
                jsonObject.addProperty("serverId", String.valueOf(getArguments().getInt("server_id")));
                String response = null;
                try{
                    response = sendPOSTRequest(Constants.SEND_SMS_CODE_URL, jsonObject.toString());
                } catch (IOException ioException){
                    ioException.printStackTrace();
                }
                // The user may have left the screen meanwhile: the dialog is closed if it is still
                // held by a fragment manager, and nothing more is done for a fragment that is gone.
                if (loadProgressDialog.getFragmentManager() != null)
                    loadProgressDialog.dismissAllowingStateLoss();
                if (!isAdded())
                    return;
                if(response != null){
                    JsonParser jsonParser = new JsonParser();
                    JsonObject responseJSON = jsonParser.parse(response).getAsJsonObject();
                    if(responseJSON.get("error") != null){
                        switch (responseJSON.get("error").getAsInt()){
                            case 0:
                                // This flag makes LoginFragment prefill and auto-submit on the
                                // next launch and skip verification afterwards.
                                getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("password_saved_key", true).commit();
                                // Finishes the login activity, then opens MainTabs.
                                getActivity().finish();
                                startActivity(new Intent(getActivity(), MainTabs.class));
                                break;
                            // 5 means the SMS code was wrong. The user stays on the code screen
                            // and can retry.
                            case 5:
                                changeErrorMessage(getString(R.string.verification_invalid_sms));
                                break;
                            default:
                                changeErrorMessage(getString(R.string.login_error));
                                break;
                        }
                    } else {
                        changeErrorMessage(getString(R.string.login_error));
                    }
                } else {
                    changeErrorMessage(getString(R.string.server_does_not_respond));
                }
            }
        });
        phoneVerification.start();
    }
    private String sendPOSTRequest(String urlParam, String json) throws IOException {
        URL url = new URL(urlParam);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 15-second read timeout on the response.
        conn.setReadTimeout(15000);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-type", "application/json");
        OutputStream os;
        BufferedReader bufReader;
        String outputStr = "";
        conn.connect();
        os = conn.getOutputStream();
        // The body is encoded with the platform default charset.
        os.write(json.getBytes());
        bufReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        String answer = "";
        // Lines are joined without separators, then the result is trimmed.
        while ((line = bufReader.readLine()) != null)
            answer += line;
        outputStr = answer.trim();
        os.close();
        bufReader.close();
        conn.disconnect();
        return outputStr;
    }
    /**
     * Posts the text to the UI thread, so the worker threads can call this directly.
     */
    private void changeErrorMessage(final String message){
        loginActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorTv.setText(message);
            }
        });
    }
    private void hideKeyboard() {
        View view = loginActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
