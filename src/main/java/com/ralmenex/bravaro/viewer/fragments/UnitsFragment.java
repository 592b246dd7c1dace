/*
 * Lists the session's units and keeps the list current. When the view is created it builds an
 * adapter from Session's units and starts the session's unit updates. While the fragment is
 * resumed, each local "units_updated" broadcast rebuilds the adapter. Tapping a unit shows a
 * loading dialog on the host MainTabs, locks rotation and fetches that unit's sensors on a
 * background thread. It then passes the id, the sensor string and the earlier orientation to
 * MainTabs.showUnitInfo on the UI thread.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.adapters.UnitsAdapter;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;

import java.util.List;

public class UnitsFragment extends Fragment {

    /**
     * Set in onAttach, the earliest of the two assignments, so the listener and receiver can use
     * it.
     */
    private Activity activity;
    private ListView unitsList = null;

    /**
     * Every update replaces the session's unit list, so each broadcast that carries units gets an
     * adapter over the new list. When the units are gone, an existing adapter is emptied instead.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A non-null but empty list still gets a new, empty adapter; the clearing branch runs
            // only when the list is null.
            if (Session.getInstance().getUnits()!=null){
                unitsList.setAdapter(new UnitsAdapter(activity, Session.getInstance().getUnits()));
                ((UnitsAdapter) unitsList.getAdapter()).notifyDataSetChanged();
                unitsList.requestLayout();
            }
            else if (unitsList.getAdapter() != null){
                ((UnitsAdapter) unitsList.getAdapter()).clear();
                ((UnitsAdapter) unitsList.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity=getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance and its fields across activity recreation; onAttach refreshes the
        // activity field each time.
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.units, container, false);
        unitsList = (ListView)v.findViewById(R.id.units_list);

        unitsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The unit comes from whatever adapter is current at tap time, so a list rebuilt
                // by a broadcast is used.
                final Unit unit = (Unit)parent.getAdapter().getItem(position);
                final Long unitId = unit.getId();
                ((MainTabs)activity).mainProgressDialog = new ProgressDialog(activity);
                ((MainTabs)activity).mainProgressDialog.setMessage(getString(R.string.loading));
                ((MainTabs)activity).mainProgressDialog.setCancelable(false);
                ((MainTabs)activity).mainProgressDialog.show();
                // The orientation is captured before locking and passed on to showUnitInfo so it
                // can be restored there.
                final int orientation = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread; the result is passed on unchanged.
                        final String sensors = Session.getInstance().searchSensors(unitId);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainTabs)activity).showUnitInfo(unitId, sensors,orientation);
                            }
                        });
                    }
                });
                thread.start();
            }
        });
        List<Unit> units = Session.getInstance().getUnits();
        // The first adapter is built here only for a non-empty list; otherwise the list stays
        // empty until a broadcast arrives, and dismissLoadProgress is not called.
        if (units != null && units.size() > 0) {
            ((MainTabs)activity).dismissLoadProgress();
            unitsList.setAdapter(new UnitsAdapter(activity,units));
            ((UnitsAdapter)unitsList.getAdapter()).notifyDataSetChanged();
            unitsList.requestLayout();
        }
        // Called on every view creation, including each recreation of the view.
        Session.getInstance().startUnitUpdates(activity);
        return v;
    }


    /**
     * Registered in onResume and unregistered in onPause, so these two calls must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("units_updated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }
}
