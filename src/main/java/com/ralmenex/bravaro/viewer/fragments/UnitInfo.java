/*
 * Shows one unit's details: it looks up the unit in the shared Session by the "unit_id" argument
 * and fills in its name, location, last-message time and speed. When a "unit_sensors_values"
 * argument above -200 is present, it also adds a fuel-level row to the grid. Four buttons pass the
 * unit id to the host MainTabs activity. The commands button first fetches the unit's commands on
 * a background thread, with a spinner showing and rotation locked. It then either passes the
 * command JSON on or shows an error text that clears itself ten seconds later.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;

import java.text.DateFormat;
import java.util.Date;

public class UnitInfo extends Fragment {

    /**
     * Set in onCreateView as well as here, because onActivityCreated runs after onCreateView; the
     * date formats and click listeners rely on the onCreateView assignment.
     */
    private Activity activity;
    /**
     * Written by the UI-thread callbacks of the commands thread and blanked later by
     * makeErrorTextDisappear.
     */
    private TextView error;
    /**
     * A new dialog is created on each commands click; the field holds the latest one so the
     * thread's callbacks can dismiss it.
     */
    private ProgressDialog loadProgressDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.unit_info, container, false);
        // Without this assignment activity would be null on first creation, and DateFormat below
        // needs it as a context.
        activity = getActivity();
        error = (TextView)v.findViewById(R.id.error);
        // If Session has no unit with this id, the whole block is skipped: the layout keeps its
        // default texts and the buttons get no listeners.
        final Unit u = Session.getInstance().getUnitById(getArguments().getLong("unit_id"));
        if (u != null) {
            TextView unitName = (TextView)v.findViewById(R.id.unit_name);
            unitName.setText(u.getName());
            TextView location = (TextView)v.findViewById(R.id.location);
            // A null location leaves the layout's default text in place.
            if (u.getLocation() != null)
                location.setText(u.getLocation());
            
            TextView unitTime = (TextView)v.findViewById(R.id.last_message_time);
            // These formats follow the user's locale and 12/24-hour setting, taken from the
            // activity context.
            java.text.DateFormat date = android.text.format.DateFormat.getDateFormat(activity);
            java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);
            // The unit time is multiplied by 1000 to give the milliseconds Date expects; the long
            // literal keeps the product in long arithmetic, so 90 becomes 90000 ms.
            Date updateDate = new Date(u.getTime() * 1000L);
            unitTime.setText(date.format(updateDate) + " " +time.format(updateDate));

            TextView speed = (TextView)v.findViewById(R.id.unit_speed);
            // Without this argument no fuel row is added.
            if(getArguments().getString("unit_sensors_values")!=null){
                String sensorsValues = getArguments().getString("unit_sensors_values");
                double dSensorsValues = Double.parseDouble(sensorsValues);
                // Only values above -200.0 add a row: "35.5" shows "35.50" followed by the
                // R.string.l text, while "-200" adds nothing.
                if(dSensorsValues > -200.0){
                    GridLayout gl = (GridLayout)v.findViewById(R.id.unit_info_grid_layout);

                    View topViewLine = v.findViewById(R.id.unit_info_line);

                    View newViewLine = new View(activity);

                    // Copying the existing separator's params gives the new line the same size and
                    // grid specs.
                    GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams(
                            (GridLayout.LayoutParams)topViewLine.getLayoutParams());
                    newViewLine.setLayoutParams(gridParams);
                    newViewLine.setBackgroundColor(Color.parseColor("#EFB815"));

                    TextView sensorTextView = new TextView(activity);

                    GridLayout.LayoutParams paramsTextView = new GridLayout.LayoutParams();
                    sensorTextView.setLayoutParams(paramsTextView);
                    sensorTextView.setText(getString(R.string.fuel_level));
                    sensorTextView.setGravity(Gravity.LEFT);
                    // Converts 10 dp to pixels for the current screen density, so at density 2.0
                    // it gives 20 px; the cast truncates any fraction.
                    int paddingValues = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10
                            , getResources().getDisplayMetrics());
                    sensorTextView.setPadding(paddingValues, paddingValues, paddingValues, paddingValues);
                    sensorTextView.setTextColor(Color.parseColor("#000000"));

                    // Views are appended after the grid's existing children in this order:
                    // separator, label, value.
                    gl.addView(newViewLine);
                    gl.addView(sensorTextView);

                    TextView sensorDataTextview = new TextView(activity);
                    // The value goes in column 1, right-aligned; its row is left to GridLayout's
                    // automatic placement.
                    paramsTextView = new GridLayout.LayoutParams(
                            GridLayout.spec(GridLayout.UNDEFINED),
                            GridLayout.spec(1, GridLayout.RIGHT)
                    );
                    sensorDataTextview.setLayoutParams(paramsTextView);
                    sensorDataTextview.setText(String.format("%.2f",dSensorsValues) + " " +getString(R.string.l));
                    sensorDataTextview.setPadding(paddingValues, paddingValues, paddingValues, paddingValues);
                    sensorDataTextview.setTextColor(Color.parseColor("#000000"));

                    gl.addView(sensorDataTextview);
                }

            }
            // The speed is set whether or not a fuel row was added.
            speed.setText(u.getSpeed() + " " + getString(R.string.kph));
            Button showOnMapButton = (Button)v.findViewById(R.id.show_on_map);
            // Each listener captures the final u and passes only its id on; the casts need the
            // host activity to be a MainTabs.
            showOnMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainTabs)activity).centerUnitOnMap(u.getId());
                }
            });
            Button showTrackButton = (Button)v.findViewById(R.id.show_track);
            showTrackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainTabs)activity).showUnitTrackDialog(u.getId());
                }
            });
            Button execReportButton = (Button)v.findViewById(R.id.execute_report);
            execReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainTabs)activity).showUnitReportDialog(u.getId());
                }
            });
            Button showCommandsButton = (Button)v.findViewById(R.id.show_commands);
            showCommandsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadProgressDialog = new ProgressDialog(activity);
                    loadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loadProgressDialog.setMessage(getString(R.string.loading));
                    loadProgressDialog.setCancelable(false);
                    loadProgressDialog.show();
                    // Locking rotation keeps the activity and its dialog from being recreated
                    // while the thread runs; the saved orientation is restored on the paths below.
                    final int orientation = activity.getRequestedOrientation();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 512 requests the unit's commands
                            final String searchItem = Session.getInstance().getBravaroInterface()
                                    .searchItemById(u.getId(), 512);
                            // A null response is shown as a lost connection.
                            if (searchItem == null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        error.setText(getString(R.string.no_connection));
                                        loadProgressDialog.dismiss();
                                        activity.setRequestedOrientation(orientation);
                                        makeErrorTextDisappear();
                                    }
                                });
                            } else if (searchItem.startsWith("{\"error\"")) {
                                // A response is recognised as a server error only when it starts
                                // exactly with {"error".
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        error.setText("error getting commands");
                                        loadProgressDialog.dismiss();
                                        activity.setRequestedOrientation(orientation);
                                        makeErrorTextDisappear();
                                    }
                                });
                            } else {
                                JsonElement commandsJSONElement;
                                // The JSON layout depends on the interface type: PRO reads the
                                // top-level "cml" value, LOCAL reads "cmds" inside "item".
                                switch (Session.getInstance().getBravaroInterface().getBravaroType()) {
                                    case PRO:
                                        commandsJSONElement = new JsonParser().parse(searchItem).getAsJsonObject().get("cml");

                                        // A "cml" value that serialises to "{}" means the unit has
                                        // no commands.
                                        if (commandsJSONElement.toString().equals("{}")) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    error.setText(getString(R.string.no_commands_available));
                                                    makeErrorTextDisappear();
                                                }
                                            });
                                        } else
                                            ((MainTabs) activity).showUnitCommands(u.getId(), commandsJSONElement.toString());

                                        break;
                                    case LOCAL:
                                        commandsJSONElement = new JsonParser().parse(searchItem).getAsJsonObject().get("item").getAsJsonObject().get("cmds");

                                        // LOCAL accepts only a non-empty array; a missing value, a
                                        // non-array or an empty array all show the no-commands
                                        // message.
                                        if (commandsJSONElement == null || (!commandsJSONElement.isJsonArray()) || (commandsJSONElement.getAsJsonArray().size() == 0)) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    error.setText(getString(R.string.no_commands_available));
                                                    makeErrorTextDisappear();
                                                }
                                            });
                                        } else
                                            ((MainTabs) activity).showUnitCommands(u.getId(), commandsJSONElement.toString());


                                        break;
                                }
                                // Both type branches reach this point, including the no-commands
                                // case, whose message is posted separately.
                                loadProgressDialog.dismiss();
                                activity.setRequestedOrientation(orientation);
                            }
                        }
                    });
                    thread.start();
                }
            });
        }

        return v;
    }

    /**
     * Clears the error message 10000 ms (10 s) after it is set.
     */
    private void makeErrorTextDisappear() {
        // Posting to the view runs the clear on the UI thread. Earlier pending clears are not
        // cancelled, so each one blanks whatever text is showing when it fires.
        error.postDelayed(new Runnable() {
            @Override
            public void run() {
                error.setText("");
            }
        }, 10000);
    }
}
