/*
 * Lets the user choose a unit, a time range, a line width and a colour, then asks the session to
 * build a "messages" layer for them on a background thread. Unit names map to ids through unitsMap
 * and width labels to pixel values through widthMap; each spinner lists its map's keys in sorted
 * order. onResume may preselect and lock the unit from the fragment arguments, and resets the
 * range to today. The answer string picks the message for the error view or, on success, makes the
 * hosting MainTabs centre the map on the layer; each path dismisses the spinner and restores the
 * earlier orientation on the UI thread.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallanor.AdjustmentColor;
import com.jallanor.DateTimePicker;
import com.ralmenex.bravaro.viewer.MainTabs;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TracksFragment extends Fragment {
	
	private Activity activity;
	
	// Parts of interface
	private Spinner unitSpinner;
	/**
	 * Its labels are the keys of widthMap.
	 */
	private Spinner widthSpinner;
	/**
	 * Start of the interval; its date is read in milliseconds and sent in seconds.
	 */
	private DateTimePicker timeFrom;
	private DateTimePicker timeTo;
	private AdjustmentColor color;
	/**
	 * Shows the result text after a failed layer request.
	 */
	private TextView error;
	
	// Data
	private Map<String, Long> unitsMap;
	/**
	 * Width label to pixel width; the points-only label maps to 0 and "3px" to "15px" map to 3
	 * through 15.
	 */
	private Map<String, Integer> widthMap;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tracks, container, false);
		
		activity = getActivity();
		
		// The spinner adapters are built with activity, so it is assigned first.
		initUnitSpinner(view);
		
		initWidthSpinner(view);
		
		timeFrom = (DateTimePicker) view.findViewById(R.id.time_from);
		timeTo = (DateTimePicker) view.findViewById(R.id.time_to);
		color = (AdjustmentColor) view.findViewById(R.id.color);
		error = (TextView) view.findViewById(R.id.error);
		
		Button showOnMap = (Button) view.findViewById(R.id.show_on_map);
		showOnMap.setOnClickListener(showTrack);
		
		timeFrom.requestLayout();
		timeTo.requestLayout();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Check bundle
		if (getArguments() != null && getArguments().getLong("unit_id") != 0) {
			Unit unit = Session.getInstance().getUnitById(getArguments().getLong("unit_id"));
			
			// Matches spinner labels against the unit's name; with no break, the last matching
			// position wins.
			for (int i = 0; i < unitSpinner.getAdapter().getCount(); i++) {
				if (unitSpinner.getAdapter().getItem(i).equals(unit.getName())) {
					unitSpinner.setSelection(i);
				}
			}
			
			// The disabled state is read later in showTrack as the sign that the unit came from
			// the arguments.
			unitSpinner.setEnabled(false);
		}
		
		// Default time
		Calendar calendarFrom = Calendar.getInstance();
		// The range is today from 00:00:00 to 23:59:59. This runs on every resume, so earlier
		// picks are reset.
		calendarFrom.set(Calendar.HOUR_OF_DAY, 00);
		calendarFrom.set(Calendar.MINUTE, 00);
		calendarFrom.set(Calendar.SECOND, 00);
		timeFrom.setDefaultDate(calendarFrom);
		
		Calendar calendarTo = Calendar.getInstance();
		calendarTo.set(Calendar.HOUR_OF_DAY, 23);
		calendarTo.set(Calendar.MINUTE, 59);
		calendarTo.set(Calendar.SECOND, 59);
		timeTo.setDefaultDate(calendarTo);
	}
	
	/**
	 * Starts the layer request for the current choices; it does nothing while the unit spinner has
	 * no selection, as happens when there are no units.
	 */
	View.OnClickListener showTrack = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			if (unitSpinner.getSelectedItem() != null) {
				// Lock to current orientation
				final int orientation = activity.getRequestedOrientation();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				
				final ProgressDialog loadProgressDialog = new ProgressDialog(activity);
				loadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadProgressDialog.setMessage(getString(R.string.loading));
				loadProgressDialog.setCancelable(false);
				loadProgressDialog.show();
				
				// The network call runs off the UI thread, and every view change goes back through
				// runOnUiThread.
				Thread thread = new Thread(new Runnable() {
					
					public void run() {
						// Times are turned from milliseconds to seconds by integer division, e.g.
						// 86399999 ms becomes 86399; the colour goes as unpadded hex, e.g.
						// 0xFF00FF00 gives "ff00ff00".
						String answer = Session.getInstance().createLayer(
								"messages",
								unitsMap.get(unitSpinner.getSelectedItem().toString()),
								timeFrom.getSelectedDate().getTimeInMillis() / 1000,
								timeTo.getSelectedDate().getTimeInMillis() / 1000,
								0,
								Integer.toHexString(color.getColor()),
								widthMap.get(widthSpinner.getSelectedItem().toString()),
								1,
								1,
								Integer.toHexString(color.getColor()),
								1);
						
						// A null answer is reported as no connection.
						if (answer == null) {
							// No connection
							activity.runOnUiThread(new Runnable() {
								
								public void run() {
									error.setText(R.string.no_connection);
									
									loadProgressDialog.dismiss();
									activity.setRequestedOrientation(orientation);
								}
							});
						} else {
							// Any answer starting with {"error" is shown as no messages for the
							// chosen interval.
							if (answer == null || answer.startsWith("{\"error\"")) { // Error
								activity.runOnUiThread(new Runnable() {
									
									public void run() {
										error.setText(getString(R.string.no_messages_for_selected_interval));
										
										loadProgressDialog.dismiss();
										activity.setRequestedOrientation(orientation);
									}
								});
							} else {
								activity.runOnUiThread(new Runnable() {
									
									public void run() {
										((MainTabs) activity).centerTrackOnMap("layer", !unitSpinner.isEnabled());
										
										loadProgressDialog.dismiss();
										activity.setRequestedOrientation(orientation);
									}
								});
							}
						}
					}
				});
						
				thread.start();
			}			
		}
	};
	
	/**
	 * Units with equal names collide in the map, so the later one's id wins and the spinner shows
	 * one entry; a null unit list gives an empty spinner.
	 */
	private void initUnitSpinner(View view) {
		// Units spinner
		unitSpinner = (Spinner) view.findViewById(R.id.unit_spinner);
		
		unitsMap = new HashMap<String, Long>();
		List<Unit> units = Session.getInstance().getUnits();
		
		if (units != null) {
			for (Unit unit : units) {
				unitsMap.put(unit.getName(), unit.getId());
			}
		}
		
		List<String> list = new ArrayList<String>(unitsMap.keySet());
        // Case-insensitive order, so "alpha" and "Beta" sort as a, b rather than by character
        // code.
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, list);
        unitSpinner.setAdapter(arrayAdapter);
	}
	
	/**
	 * The thirteen "Npx" labels and the points-only label are sorted with AlphanumComparator, so
	 * "9px" comes before "10px" instead of after it as plain string order would put it.
	 */
	private void initWidthSpinner(View view) {
		// Width spinner
		widthMap = new HashMap<String, Integer>();
		widthMap.put(getString(R.string.points_only), 0);
		
		// Runs i from 3 through 15, giving thirteen labels.
		for (int i = 3; i < 16; i++) {
			widthMap.put(i + "px", i);
		}
		
		widthSpinner = (Spinner) view.findViewById(R.id.width_spinner);
		List<String> list = new ArrayList<String>(widthMap.keySet());
        Collections.sort(list, new AlphanumComparator());
        
        ArrayAdapter<String> width_arrayAdapter = new ArrayAdapter<String>(activity, R.layout.simple_spinner_item, list);
        widthSpinner.setAdapter(width_arrayAdapter);
        // Picks the seventh sorted label; which one that is depends on where the localized
        // points-only label sorts among the px labels.
        widthSpinner.setSelection(6);
	}
	
	/**
	 * Splits each string into runs of digits and runs of other characters and compares them pair
	 * by pair: digit runs as numbers, other runs with String.compareTo. Any argument that is not a
	 * String compares equal to everything.
	 */
	public class AlphanumComparator implements Comparator<Object>
	{
	    private final boolean isDigit(char ch)
	    {
	        // 48 to 57 are the character codes of '0' to '9'.
	        return ch >= 48 && ch <= 57;
	    }

	    /** Returns the run of digits or non-digits that starts at marker; slength is the length of s **/
	    private final String getChunk(String s, int slength, int marker)
	    {
	        StringBuilder chunk = new StringBuilder();
	        // marker has to be below slength; compare only calls this while its marker is inside
	        // the string.
	        char c = s.charAt(marker);
	        chunk.append(c);
	        
	        marker++;
	        
	        if (isDigit(c)) {
	            while (marker < slength) {
	                c = s.charAt(marker);
	                
	                if (!isDigit(c))
	                    break;
	                
	                chunk.append(c);
	                
	                marker++;
	            }
	        } else {
	            while (marker < slength) {
	                c = s.charAt(marker);
	                
	                if (isDigit(c))
	                    break;
	                
	                chunk.append(c);
	                
	                marker++;
	            }
	        }
	        
	        return chunk.toString();
	    }

		public int compare(Object stuff1, Object stuff2) {
			if ((stuff1 instanceof String) && (stuff2 instanceof String)) {
	            String s1 = (String) stuff1;
	            String s2 = (String) stuff2;
	            
	            int thisMarker = 0;
	            int thatMarker = 0;
	            int s1Length = s1.length();
	            int s2Length = s2.length();

	            while (thisMarker < s1Length && thatMarker < s2Length) {
	                String thisChunk = getChunk(s1, s1Length, thisMarker);
	                thisMarker += thisChunk.length();

	                String thatChunk = getChunk(s2, s2Length, thatMarker);
	                thatMarker += thatChunk.length();

	                // If both chunks contain numeric characters, sort them numerically
	                int result = 0;
	                
	                // A digit run against a non-digit run falls to compareTo, where the digit's
	                // lower code sorts first when the other run starts with a letter.
	                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
	                    // Simple chunk comparison by length.
	                    int thisChunkLength = thisChunk.length();
	                    // Without leading zeros a longer digit run is a larger number, e.g. "9"
	                    // against "10" gives 1 - 2 = -1, so 9 sorts first; "007" still counts as
	                    // longer than "10".
	                    result = thisChunkLength - thatChunk.length();
	                    
	                    // If equal, the first different number counts
	                    if (result == 0) {
	                        // With equal lengths the first differing digit decides, e.g. "12"
	                        // against "15" gives '2' - '5' = -3.
	                        for (int i = 0; i < thisChunkLength; i++) {
	                            result = thisChunk.charAt(i) - thatChunk.charAt(i);
	                            
	                            if (result != 0)
	                                return result;
	                        }
	                    }
	                } else
	                    result = thisChunk.compareTo(thatChunk);

	                if (result != 0)
	                    return result;
	            }
	            
	            // Reached when one string runs out with all chunks equal, e.g. "ab" against "ab1"
	            // gives 2 - 3 = -1, so the shorter one sorts first.
	            return s1Length - s2Length;
	        }

	        return 0;
		}
	}
}
