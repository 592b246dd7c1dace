/*
 * Runs the main screen: a five-tab host (units, map, tracks, reports, settings) whose tab icons
 * swap between two images and whose content slides in from the side of the newly chosen tab, plus
 * unit detail screens pushed onto the back stack over R.id.main_container. On creation it searches
 * the session's units behind a progress dialog if none are cached, and starts a background thread
 * that stores the first resource item found into the session. Fragments call the public methods to
 * open unit info, commands, tracks and reports, or to jump to the map tab after a unit id or layer
 * name is put into the activity's intent extras. Unit icons are downloaded off the UI thread and
 * cached in the session. Pressing back with an empty back stack logs out before finishing.
 */
package com.ralmenex.bravaro.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralmenex.bravaro.viewer.classes.ResponseHandler;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;
import com.ralmenex.bravaro.viewer.fragments.AppDialog;
import com.ralmenex.bravaro.viewer.fragments.MapboxFragment;
import com.ralmenex.bravaro.viewer.fragments.ReportsFragment;
import com.ralmenex.bravaro.viewer.fragments.SettingsFragment;
import com.ralmenex.bravaro.viewer.fragments.TracksFragment;
import com.ralmenex.bravaro.viewer.fragments.UnitCommands;
import com.ralmenex.bravaro.viewer.fragments.UnitInfo;
import com.ralmenex.bravaro.viewer.fragments.UnitsFragment;
import com.ralmenex.bravaro.viewer.utils.TabIconContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainTabs extends FragmentActivity {
    /**
     * Tags for screens pushed over the tabs, then the tab spec tags; the tab tags are also the
     * keys of tabsIcons and the ids that onTabChanged receives.
     */
    private final String DETAILS = "DETAILS", TRACK = "TRACK", REPORT = "REPORT", COMMANDS = "COMMANDS",
            TAB_SETTINGS = "tab_settings",
            TAB_REPORTS = "tab_reports",
            TAB_TRACKS = "tab_tracks",
            TAB_UNITS = "tab_units",
            TAB_MAP = "tab_map";
    /**
     * Keys for fragment arguments and intent extras; they are public, so code outside this class
     * can use the same keys.
     */
    public static final String UNIT_ID = "unit_id", UNIT_SENSORS_VALUES = "unit_sensors_values",
            UNIT_COMMANDS = "unit_commands", LAYER_NAME = "layer_name";
    private FragmentTabHost mTabHost;
    /**
     * Never assigned in this class; showUnitInfo and onDestroy dismiss it only when it is
     * non-null.
     */
    public ProgressDialog mainProgressDialog;
    /**
     * Tab tag to icon holder, so onTabChanged can enable the selected tab's icon and disable the
     * other four.
     */
    private Map<String, TabIconContent> tabsIcons;
    // The tab shown before the current one, for the direction of the slide.
    private int lastTab;
    public boolean isMapReady;

    /**
     * Set only while the initial unit search runs; dismissLoadProgress sets it back to null, so a
     * second dismissal does nothing.
     */
    public AppDialog loadProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabs);

        // Units are searched only when the session has none cached; otherwise no dialog is shown
        // at all.
        if(Session.getInstance().getUnits()==null) {
            Bundle args = new Bundle();
            args.putInt(AppDialog.PARAM_TYPE, AppDialog.PROGRESS_DIALOG);
            args.putInt(AppDialog.PARAM_TEXT, R.string.loading);

            loadProgressDialog = AppDialog.newInstance(args);
            loadProgressDialog.show(getSupportFragmentManager(), "progress");

            // Only the no-argument onSuccess is acted on, and dismissLoadProgress moves the
            // dismissal onto the UI thread whichever thread the callback runs on.
            Session.getInstance().searchUnit(this, new ResponseHandler() {
                @Override
                public void onSuccess() {
                    dismissLoadProgress();
                }

                @Override
                public void onSuccess(String answer) {
                }
            });
        }
        // searchItemsByProperty returns the response string directly, so it runs on its own
        // thread; nothing waits for it, and the tabs may be built and shown before the resources
        // are set.
        Thread searchResourceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                // the data flags requested for the resource differ between Bravaro Local and Bravaro Pro
                switch (Session.getInstance().getBravaroInterface().getBravaroType()) {
                    case LOCAL:
                        response = Session.getInstance().getBravaroInterface().searchItemsByProperty("avl_resource", "sys_name",
                                "*", "", 1, 14337L, 0, 100);
                        break;

                    case PRO:
                        response = Session.getInstance().getBravaroInterface().searchItemsByProperty("avl_resource", "sys_name",
                                "*", "", 1, 57345L, 0, 100);
                        break;
                    default:
                        break;
                }
                // A response that starts with an error object, a null from a Bravaro type outside
                // the switch, or an empty items array leaves the session resources unchanged. Only
                // the first item found is kept.
                if (response != null && !response.startsWith("{\"error\"")) {
                    JsonElement jelement = new JsonParser().parse(response);
                    // Each check guards an accessor that would throw on a missing or wrongly typed
                    // value; for example, {"items":[]} passes the first two checks and stops at
                    // size().
                    if (jelement.isJsonObject() && jelement.getAsJsonObject().get("items") != null && jelement.getAsJsonObject().get("items").getAsJsonArray().size() > 0) {
                        Session.getInstance().setResources(jelement.getAsJsonObject().get("items").getAsJsonArray().get(0).getAsJsonObject());
                    }
                }
            }
        });
        searchResourceThread.start();

        // setup must run before any addTab; tab fragments go into realtabcontent, apart from
        // main_container, where the detail screens are added.
        mTabHost = findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        tabsIcons = new HashMap<>();

        // Each tab gets its own inflated indicator; the units icon starts with its first drawable
        // and every other tab with its second, because the first tab added is the one shown at
        // start.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_holo, mTabHost.getTabWidget(), false);
        ImageView units_icon = tabIndicator.findViewById(android.R.id.icon);
        tabsIcons.put(TAB_UNITS, new TabIconContent(units_icon, R.drawable.ka, R.drawable.kaw));
        units_icon.setImageResource(R.drawable.ka);
        units_icon.setVisibility(View.VISIBLE);

        mTabHost.addTab(mTabHost.newTabSpec(TAB_UNITS).setIndicator(tabIndicator),
                UnitsFragment.class, null);

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_holo, mTabHost.getTabWidget(), false);
        ImageView map_icon = tabIndicator.findViewById(android.R.id.icon);
        tabsIcons.put(TAB_MAP, new TabIconContent(map_icon, R.drawable.er, R.drawable.erw));
        map_icon.setImageResource(R.drawable.erw);
        map_icon.setVisibility(View.VISIBLE);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_MAP).setIndicator(tabIndicator),
                MapboxFragment.class, null);


        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_holo, mTabHost.getTabWidget(), false);
        ImageView tracks_icon = tabIndicator.findViewById(android.R.id.icon);
        tabsIcons.put(TAB_TRACKS, new TabIconContent(tracks_icon, R.drawable.tr, R.drawable.trw));
        tracks_icon.setImageResource(R.drawable.trw);
        tracks_icon.setVisibility(View.VISIBLE);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_TRACKS).setIndicator(tabIndicator),
                TracksFragment.class, null);

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_holo, mTabHost.getTabWidget(), false);
        ImageView reports_icon = tabIndicator.findViewById(android.R.id.icon);
        tabsIcons.put(TAB_REPORTS, new TabIconContent(reports_icon, R.drawable.za, R.drawable.zaw));
        reports_icon.setImageResource(R.drawable.zaw);
        reports_icon.setVisibility(View.VISIBLE);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_REPORTS).setIndicator(tabIndicator),
                ReportsFragment.class, null);

        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_holo, mTabHost.getTabWidget(), false);
        ImageView settings_icon = tabIndicator.findViewById(android.R.id.icon);
        tabsIcons.put(TAB_SETTINGS, new TabIconContent(settings_icon, R.drawable.kon, R.drawable.konw));
        settings_icon.setImageResource(R.drawable.konw);
        settings_icon.setVisibility(View.VISIBLE);
        mTabHost.addTab(mTabHost.newTabSpec(TAB_SETTINGS).setIndicator(tabIndicator),
                SettingsFragment.class, null);

        // Only real tab switches reach this listener, so lastTab starting at 0 matches the units
        // tab shown first.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                for (Map.Entry<String, TabIconContent> tab : tabsIcons.entrySet()) {
                    if (tab.getKey().equals(tabId))
                        tab.getValue().enable();
                    else
                        tab.getValue().disable();
                }
                // Slide direction comes from comparing tab indexes: going from reports (3) to map
                // (1), 1 > 3 is false, so the view enters from the left and lastTab becomes 1.
                int oldPos = lastTab;
                lastTab = mTabHost.getCurrentTab();
                View root = mTabHost.getCurrentView();
                if (mTabHost.getCurrentTab() > oldPos) {
                    root.setAnimation(inFromRightAnimation());
                } else {
                    root.setAnimation(inFromLeftAnimation());
                }
            }
        });

    }

    /**
     * Moves the view from one parent width to the right back to its place over 240 ms, speeding up
     * as it goes; the vertical offsets stay 0.
     */
    public Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromRight.setDuration(240);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Mirror of inFromRightAnimation: starts one parent width to the left and ends in place after
     * 240 ms.
     */
    public Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(240);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Adds a UnitInfo screen over main_container without removing what is underneath, and back
     * pops it. The sensors string is passed only when non-null. The requested orientation is set
     * before the commit.
     */
    public void showUnitInfo(Long unitId, String sensors, int orientation) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment detailsFragment = new UnitInfo();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID, unitId);
        if (sensors != null)
            args.putString(UNIT_SENSORS_VALUES, sensors);
        detailsFragment.setArguments(args);
        transaction.add(R.id.main_container, detailsFragment, DETAILS);
        transaction.addToBackStack("");
        if (mainProgressDialog != null)
            mainProgressDialog.dismiss();
        setRequestedOrientation(orientation);
        transaction.commit();

    }

    /**
     * Unlike the other detail screens, this replaces whatever sits in main_container; the back
     * stack entry still lets back restore it.
     */
    public void showUnitCommands(Long unitId, String commands) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment commandsFragment = new UnitCommands();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID, unitId);
        args.putString(UNIT_COMMANDS, commands);
        commandsFragment.setArguments(args);
        transaction.replace(R.id.main_container, commandsFragment, COMMANDS);
        transaction.addToBackStack("");
        transaction.commit();
    }

    /**
     * The unit id goes into the activity's own intent before the top back-stack entry is popped
     * and the map tab is selected.
     */
    public void centerUnitOnMap(Long unitId) {
        this.getIntent().putExtra(UNIT_ID, unitId);
        this.getSupportFragmentManager().popBackStack();
        mTabHost.setCurrentTabByTag(TAB_MAP);
    }

    /**
     * Adds a TracksFragment for one unit over main_container, separate from the tracks tab's own
     * instance.
     */
    public void showUnitTrackDialog(Long unitId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment trackFragment = new TracksFragment();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID, unitId);
        trackFragment.setArguments(args);
        transaction.add(R.id.main_container, trackFragment, TRACK);
        transaction.addToBackStack("");
        transaction.commit();
    }

    /**
     * Adds a ReportsFragment for one unit over main_container, separate from the reports tab's own
     * instance.
     */
    public void showUnitReportDialog(Long unitId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment reportFragment = new ReportsFragment();
        Bundle args = new Bundle();
        args.putLong(UNIT_ID, unitId);
        reportFragment.setArguments(args);
        transaction.add(R.id.main_container, reportFragment, REPORT);
        transaction.addToBackStack("");
        transaction.commit();
    }

    /**
     * Stores the layer name in the intent extras; when isTrackEnd is true the top two back-stack
     * entries are popped first, otherwise only the tab changes.
     */
    public void centerTrackOnMap(String name, boolean isTrackEnd) {
        this.getIntent().putExtra(LAYER_NAME, name);
        if(isTrackEnd) {
            this.getSupportFragmentManager().popBackStack();
            this.getSupportFragmentManager().popBackStack();
        }
        mTabHost.setCurrentTabByTag(TAB_MAP);
    }

    /**
     * Fetches the unit's icon at size 32 on a new thread, scales it by the screen density and
     * caches it in the session's unitIconMap by unit id. Views are touched only through
     * runOnUiThread. For example, a bitmap 32 px high on a density 2.0 screen becomes 64 by 64.
     */
    public void downloadAndSetUnitIcon(Unit unit, boolean isMapFragment, ImageView image) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    url = new URL(Session.getInstance().getBravaroInterface().getUnitIconUrl(unit.getId(), 32));
                } catch (MalformedURLException e) {
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitm = BitmapFactory.decodeStream(input);
                    connection.disconnect();
                    if (bitm != null) {
                        // Both sides come from the height, so an icon that is not square comes out
                        // square.
                        int size = (int) (bitm.getHeight() * getResources().getDisplayMetrics().density);
                        Bitmap bmp = Bitmap.createScaledBitmap(bitm,size,size,true);
                        Session.getInstance().unitIconMap.put(unit.getId(), bmp);
                        // image may be null when the caller only needs the cache or the marker
                        // filled.
                        if (image != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    image.setImageBitmap(bmp);
                                }
                            });
                        }
                        // The map marker is replaced only for map callers and only when the unit
                        // already has a marker.
                        if (unit.getMarker() != null && isMapFragment) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    unit.getMarker().setMarker(new BitmapDrawable(getResources(), bmp));
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onDestroy() {
        if (mainProgressDialog != null && mainProgressDialog.isShowing())
            mainProgressDialog.dismiss();
        // The last-report preferences are cleared only when the activity is really finishing, not
        // when it is destroyed for a configuration change; commit writes them synchronously.
        if (isFinishing()) {
            SharedPreferences prefs= getSharedPreferences("LAST_REPORT", Context.MODE_PRIVATE);
            if (prefs.getBoolean("hasLastReport", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("reportPath", "");
                editor.putString("mediaType", "");
                editor.putBoolean("hasLastReport", false);
                editor.commit();
            }
            super.onDestroy();
        } else
            super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means back would leave the screen: the orientation is locked so a
        // rotation cannot recreate the activity, a spinner that cannot be cancelled covers the
        // logout, and the activity finishes only in the success callback.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            Session.getInstance().logout(new ResponseHandler() {
                @Override
                public void onSuccess() {
                    progressDialog.dismiss();
                    MainTabs.this.finish();
                }

                @Override
                public void onSuccess(String answer) {
                }
            });
        } else
            super.onBackPressed();
    }

    /**
     * Can be called from any thread. dismissAllowingStateLoss still dismisses after the activity
     * state has been saved, and clearing the field makes any later call do nothing.
     */
    public void dismissLoadProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadProgressDialog != null) {
                    loadProgressDialog.dismissAllowingStateLoss();
                    loadProgressDialog = null;
                }
            }
        });
    }
}
