/*
 * Lets the user pick a unit, a report template, an export format and a time range, runs the report
 * on the server, and downloads the exported file through the system DownloadManager. The three
 * spinners are filled from Session data in onCreateView. Any later change of selection, or an edit
 * of either time picker, calls clearGeneratedReport, so reportPath and mediaType describe only a
 * file made with the current choices. The generate button runs executeReport and exportResults on
 * a worker thread and enqueues the download; the broadcast receiver, registered in onResume and
 * unregistered in onPause, sets reportPath and mediaType once that download succeeds. The open and
 * e-mail buttons hand that local URI to other apps, and the pair is kept across pauses in the
 * LAST_REPORT preferences.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallanor.DateTimePicker;
import com.jallanor.OnEdit;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.Report;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;
import com.ralmenex.bravaro.viewer.interfaces.BravaroInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportsFragment extends Fragment {

    /**
     * Host activity, taken in both onCreateView and onActivityCreated; the generate listener casts
     * it to MainTabs, so that cast fails under any other host.
     */
    private Activity activity;
    private Spinner reportSpinner;
    private Spinner unitSpinner;
    private Spinner formatSpinner;
    private DateTimePicker timeFrom;
    private DateTimePicker timeTo;
    private TextView error;
    /**
     * Local URI of the last successfully downloaded report, read from the DownloadManager
     * COLUMN_LOCAL_URI; null means there is no current file, and both action buttons check it
     * together with mediaType.
     */
    private String reportPath;
    /**
     * MIME type recorded by DownloadManager for that file; used as the intent type when the file
     * is opened.
     */
    private String mediaType;
    /**
     * Cancelable spinner shown from the moment the download is enqueued until the receiver sees a
     * completed download.
     */
    private ProgressDialog downloadProgress;
    /**
     * LAST_REPORT preferences, opened in onResume, read back there and written in onPause.
     */
    private SharedPreferences lastReport;
    /**
     * Report templates for units, sorted shortest name first; the generate listener also checks
     * that the spinner selection is one of these entries.
     */
    private List<Report> reportList;
    /**
     * Unit name to id. The spinner shows only names, so the id for executeReport is looked up here
     * by the selected text; units sharing a name collapse into one entry, and the last one from
     * getUnits wins.
     */
    private Map<String, Long> unitsMap;
    /**
     * Keys are the format names shown in the spinner. They also become the file extension, whose
     * MIME type the download records. Each value is a distinct power of two and is passed to
     * exportResults as the export format code.
     */
    private static final Map<String, Integer> formatMap;

    static {
        formatMap = new HashMap<>();
        formatMap.put("html", 1);
        formatMap.put("pdf", 2);
        formatMap.put("xls", 4);
        formatMap.put("xlsx", 8);
        formatMap.put("xml", 16);
        formatMap.put("csv", 32);
    }
    /**
     * Id of the Session resource object, set in initReportSpinner and passed to executeReport; it
     * stays null if getResources returned null.
     */
    public Long resourceId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reports, container, false);

        // The activity is taken here as well because the spinner adapters below need a context,
        // and onCreateView runs before onActivityCreated.
        this.activity = getActivity();

        initUnitSpinner(view);
        initReportSpinner(view);
        initFormatSpinner(view);

        timeFrom = (DateTimePicker) view.findViewById(R.id.time_from);
        timeTo = (DateTimePicker) view.findViewById(R.id.time_to);

        error = (TextView) view.findViewById(R.id.error);
        Button generateReport = (Button) view.findViewById(R.id.generate);
        generateReport.setOnClickListener(generateReportListener);

        final Button sendByEmail = (Button) view.findViewById(R.id.send_by_email);

        final Button openReport = (Button) view.findViewById(R.id.open_report);
        openReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The receiver sets both fields together and clearGeneratedReport clears them
                // together, so a null in either means there is no file for the current choices.
                if (reportPath != null && mediaType != null) {
                    try {
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(Uri.parse(reportPath), mediaType);
                        // NO_HISTORY keeps the viewer out of the back stack once the user leaves
                        // it.
                        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        startActivity(target);
                    } catch (ActivityNotFoundException e) {
                        error.setText(String.format(getString(R.string.no_app_to_open_file), mediaType));
                    }
                } else {
                    error.setText(getString(R.string.first_generate_report));
                }
            }
        });
        sendByEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (reportPath != null && mediaType != null) {
                    try {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // The wildcard type lets any app that accepts a shared stream appear in
                        // the chooser; the body text names the chosen unit and report.
                        sendIntent.setType("*/*");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(reportPath));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, unitSpinner.getSelectedItem().toString() + " - " + reportSpinner.getSelectedItem().toString());

                        startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name)));
                    } catch (ActivityNotFoundException e) {
                        error.setText(getString(R.string.no_email_clients));
                    }
                } else {
                    error.setText(getString(R.string.first_generate_report));
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A nonzero unit_id argument preselects that unit by matching its name against the spinner
        // entries and then disables the spinner; 0, which getLong returns for a missing key,
        // leaves the choice free.
        if (getArguments() != null && getArguments().getLong("unit_id") != 0) {
            Unit unit = Session.getInstance().getUnitById(getArguments().getLong("unit_id"));
            for (int i = 0; i < unitSpinner.getAdapter().getCount(); i++) {
                if (unitSpinner.getAdapter().getItem(i).equals(unit.getName())) {
                    unitSpinner.setSelection(i);
                }
            }

            unitSpinner.setEnabled(false);
        }

        // The receiver is registered on every resume and unregistered in onPause, so downloads
        // that finish while the fragment is paused are not seen here.
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        // The default range covers today, from 00:00:00 to 23:59:59 in local time.
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 00);
        from.set(Calendar.MINUTE, 00);
        from.set(Calendar.SECOND, 00);
        timeFrom.setDefaultDate(from);

        Calendar to = Calendar.getInstance();
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        timeTo.setDefaultDate(to);

        // An edit of either bound invalidates the generated file, the same as changing a spinner.
        timeFrom.setEditListener (new OnEdit() {
            @Override
            public void edited(Object text) {
                clearGeneratedReport();
            }
        });

        timeTo.setEditListener (new OnEdit() {

            @Override
            public void edited(Object text) {
                clearGeneratedReport();
            }
        });

        lastReport = activity.getSharedPreferences("LAST_REPORT", Context.MODE_PRIVATE);
        // With the flag set, the saved pair replaces the current fields; with it false, the fields
        // keep whatever they already hold.
        if (lastReport.getBoolean("hasLastReport", false)) {
            reportPath = lastReport.getString("reportPath", "");
            mediaType = lastReport.getString("mediaType", "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        activity.unregisterReceiver(receiver);

        // Saved while a generated file is current, that is, while both fields are non-null, and
        // forgotten otherwise, so onResume does not bring back a file that was cleared.
        if (reportPath != null && mediaType != null) {
            SharedPreferences.Editor lastReportEditor = lastReport.edit();
            lastReportEditor.putBoolean("hasLastReport", true);
            lastReportEditor.putString("reportPath", reportPath);
            lastReportEditor.putString("mediaType", mediaType);
            lastReportEditor.commit();
        } else {
            lastReport.edit().putBoolean("hasLastReport", false).commit();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("reportPath", reportPath);
        outState.putString("mediaType", mediaType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Forgets the current file so that open and send ask for a new report; the downloaded file
     * itself stays on disk.
     */
    private void clearGeneratedReport() {
        reportPath = null;
        mediaType = null;
    }

    private void initFormatSpinner(View view) {
        formatSpinner = (Spinner) view.findViewById(R.id.report_format);

        // The spinner lists the formatMap keys alphabetically (csv, html, pdf, xls, xlsx, xml) and
        // starts at pdf.
        List<String> formats = new ArrayList<String>(formatMap.keySet());
        Collections.sort(formats, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, formats);

        formatSpinner.setAdapter(arrayAdapter);
        formatSpinner.setSelection(formats.indexOf("pdf"));
        // Listener is attached after layout so the initial selection does not clear the report
        formatSpinner.post(new Runnable() {
            @Override
            public void run() {
                formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        clearGeneratedReport();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        });
    }

    private void initUnitSpinner(View view) {
        unitSpinner = (Spinner) view.findViewById(R.id.unit_spinner);

        unitsMap = new HashMap<>();

        // Names go through unitsMap, so the list holds each name once, sorted case-insensitively;
        // a null collection gives an empty spinner, and generate then stops after clearing the
        // error text.
        Collection<Unit> units = Session.getInstance().getUnits();
        if (units != null) {
            for (Unit unit : units) {
                unitsMap.put(unit.getName(), unit.getId());
            }
        }
        List<String> list = new ArrayList<>(unitsMap.keySet());
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, list);

        unitSpinner.setAdapter(arrayAdapter);
        // The listener is attached after layout, as with the format spinner, so filling the
        // adapter does not clear the report.
        unitSpinner.post(new Runnable() {

            @Override
            public void run() {
                unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        clearGeneratedReport();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        });
    }

    private void initReportSpinner(View view) {
        reportSpinner = (Spinner) view.findViewById(R.id.report);

        reportList = new ArrayList<Report>();

        // Only entries of the rep object that are JSON objects with ct equal to avl_unit become
        // Report items, keyed by their id. Without rep, no adapter is set, so generate finds no
        // selection and closes its dialog at once.
        JsonObject res = Session.getInstance().getResources();
        if (res != null) {
            resourceId = res.get("id").getAsLong();
            if (res.get("rep") != null) {
                Set<Map.Entry<String,JsonElement>> reports = res.get("rep").getAsJsonObject().entrySet();
                for (Map.Entry<String,JsonElement> r : reports) {
                    JsonElement re = r.getValue();
                    if (re.isJsonObject() && re.getAsJsonObject().get("ct").getAsString().equals("avl_unit")) {
                        // Bravaro Pro and other Bravaro types store the report name under different keys
                        if (Session.getInstance().getBravaroInterface().getBravaroType() == BravaroInterface.BravaroTypes.PRO) {
                            reportList.add(new Report(re.getAsJsonObject().get("nm").getAsString(), re.getAsJsonObject().get("id").getAsLong()));
                        } else {
                            reportList.add(new Report(re.getAsJsonObject().get("n").getAsString(), re.getAsJsonObject().get("id").getAsLong()));
                        }
                    }
                }

                ArrayAdapter<Report> arrayAdapter = new ArrayAdapter<Report>(activity, R.layout.simple_spinner_item, reportList);
                Collections.sort(reportList, new NameLengthComparator());
                reportSpinner.setAdapter(arrayAdapter);
                reportSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        reportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                clearGeneratedReport();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Orders reports by name length alone, shortest first. Names of 3 and 10 characters give 3 -
     * 10 = -7, so the 3-character name comes first; equal lengths give 0, and because
     * Collections.sort is stable they keep their entry-set order.
     */
    private class NameLengthComparator implements Comparator<Report> {

        @Override
        public int compare(Report lhs, Report rhs) {

            return (lhs.getName().length() - rhs.getName().length());
        }

    }

    /**
     * Shows a blocking loading dialog and locks the orientation, then runs the report and export
     * off the UI thread. Every outcome dismisses the dialog and restores the saved orientation;
     * only a successful run enqueues a download, and that download fills reportPath later through
     * the receiver.
     */
    private View.OnClickListener generateReportListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            error.setText("");
            if (unitSpinner.getSelectedItem() != null) {
                // Lock the orientation while the report is being generated
                final int orientation = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                ((MainTabs)activity).mainProgressDialog = new ProgressDialog(activity);
                final ProgressDialog loadProgressDialog = ((MainTabs)activity).mainProgressDialog;
                loadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadProgressDialog.setMessage(getString(R.string.loading));
                loadProgressDialog.setCancelable(false);
                loadProgressDialog.show();

                // Without a valid selected report, the progress dialog is simply closed again and the
                // orientation unlocked.
                if (reportList == null || reportSpinner == null || reportSpinner.getSelectedItem() == null || !reportList.contains(reportSpinner.getSelectedItem())) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loadProgressDialog.dismiss();
                            activity.setRequestedOrientation(orientation);
                        }
                    });
                } else {
                    // The selected report is read on the UI thread before the worker starts.
                    final Report selected = (Report) reportSpinner.getSelectedItem();
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Local time zone offset in seconds, including daylight saving time
                            Calendar cal = Calendar.getInstance();
                            // For a zone one hour ahead of UTC in summer time, (3600000 + 3600000)
                            // / 1000 = 7200 seconds are passed.
                            int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000;
                            // Both bounds go to executeReport in whole seconds, with milliseconds
                            // truncated; the unit id comes from unitsMap by the selected name. A
                            // null reply is reported as no connection.
                            String resp = Session.getInstance().getBravaroInterface().executeReport(resourceId, selected.getId(), unitsMap.get(unitSpinner.getSelectedItem().toString()), 0L, timeFrom.getSelectedDate().getTimeInMillis() / 1000, timeTo.getSelectedDate().getTimeInMillis() / 1000, 0, offset);
                            if (resp == null) {
                                error.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        error.setText(R.string.no_connection);
                                        loadProgressDialog.dismiss();
                                        activity.setRequestedOrientation(orientation);
                                    }
                                });
                            } else {
                                // Success is detected by the reply text starting with a
                                // reportResult JSON key; any other reply just closes the dialog
                                // and shows no message.
                                if (resp.startsWith("{\"reportResult\"")) {
                                    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

                                    // formatMap turns the selected name into the export code (xlsx
                                    // gives 8), and the returned path is downloaded as a URI.
                                    String path = Session.getInstance().getBravaroInterface().exportResults(formatMap.get(formatSpinner.getSelectedItem().toString()));
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));
                                    request.setTitle(getString(R.string.app_name));
                                    request.setDescription(unitSpinner.getSelectedItem().toString() + " - " + reportSpinner.getSelectedItem().toString());
                                    // The MIME type is looked up from the format name used as an
                                    // extension, for example pdf gives application/pdf.
                                    request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(formatSpinner.getSelectedItem().toString()));
                                    if (Build.VERSION.SDK_INT >= 11)
                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    // The file goes to the public Downloads folder, named from the
                                    // unit text, a space, the report's toString text, a dot and
                                    // the format name.
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, unitSpinner.getSelectedItem().toString() + " " + reportSpinner.getSelectedItem().toString() + "." + formatSpinner.getSelectedItem());
                                    // Enqueue returns at once; the download runs in the system
                                    // service, and its completion reaches the receiver as a
                                    // broadcast.
                                    manager.enqueue(request);
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            loadProgressDialog.dismiss();
                                            activity.setRequestedOrientation(orientation);
                                            // The download dialog replaces the loading one and can
                                            // be cancelled, since it only waits for the completion
                                            // broadcast.
                                            downloadProgress = new ProgressDialog(activity);
                                            downloadProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                            downloadProgress.setMessage(getString(R.string.downloading));
                                            downloadProgress.setCancelable(true);
                                            downloadProgress.show();
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            activity.setRequestedOrientation(orientation);
                                            loadProgressDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    thread.start();
                }
            }
        }
    };

    /**
     * Of the two registered actions, only download completion is acted on. It closes the download
     * dialog and, if DownloadManager reports success, takes the file's local URI and MIME type for
     * the open and send buttons.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog is closed for every completed download, whether or not it
                        // succeeded.
                        if (downloadProgress != null)
                            downloadProgress.dismiss();
                    }
                });
                // Id of the finished download, or 0 if the extra is absent; its row is queried so
                // that only a successful download sets the path and type.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                        reportPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
    };
}
