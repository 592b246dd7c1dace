/*
 * Builds a settings screen whose toggles read their first state from the "SETTINGS" shared
 * preferences and write each change back at once with commit, with every boolean key defaulting to
 * true when absent. The geofences toggle also shows or hides the geofence-name toggle and the
 * view_geofence view, both when the view is built and on each change, so they follow the stored
 * "show_geofences" value. Logout asks for confirmation, clears stored login values, locks
 * orientation behind a non-cancelable spinner, and opens Login once the session's logout reports
 * success.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallanor.Adjustment;
import com.jallanor.AdjustmentCheckBox;
import com.jallanor.OnEdit;
import com.ralmenex.bravaro.viewer.Login;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.ResponseHandler;
import com.ralmenex.bravaro.viewer.classes.Session;

public class SettingsFragment extends Fragment {
	
	/**
	 * Set in both onActivityCreated and onCreateView; the logout dialog and the progress dialog
	 * are built on it.
	 */
	private Activity activity;
	/**
	 * Loaded in onCreateView and shared by every edit listener below; mode 0 is
	 * Context.MODE_PRIVATE.
	 */
	private SharedPreferences settings;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, container, false);
		
		// onCreateView runs before onActivityCreated, so without this assignment activity would
		// still be null when getSharedPreferences is called below.
		activity = getActivity();
		
		// Settings
		settings = activity.getSharedPreferences("SETTINGS", 0);
		
		Adjustment logout = (Adjustment) view.findViewById(R.id.logout);
		logout.setAdjustmentClickListener(logoutAction);
		
		// Puts the stored "nigol" string into the logout_user format; when nothing was stored the
		// empty default is inserted.
		logout.setTitleText(String.format(getString(R.string.logout_user), settings.getString("nigol", "")));
		
		// Zoom buttons
		AdjustmentCheckBox showZoomButtons = (AdjustmentCheckBox) view.findViewById(R.id.show_zoom_buttons);
		showZoomButtons.setCheckBoxChecked(settings.getBoolean("show_zoom_buttons", true));
		showZoomButtons.setEditListener(new OnEdit() {
			
			public void edited(Object newValue) {
				SharedPreferences.Editor editor = settings.edit();
				// Boolean.valueOf on the text stores true only for "true" in any letter case, and
				// false for anything else.
				editor.putBoolean("show_zoom_buttons", Boolean.valueOf(newValue.toString()));
				editor.commit();
			}
		});

		// Compass And Rotation
		AdjustmentCheckBox compassAndRotation = (AdjustmentCheckBox) view.findViewById(R.id.compass_and_rotation);
		compassAndRotation.setCheckBoxChecked(settings.getBoolean("show_compass_and_rotation", true));
		compassAndRotation.setEditListener(new OnEdit() {
			
			public void edited(Object newValue) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_compass_and_rotation", Boolean.valueOf(newValue.toString()));
				editor.commit();
			}
		});
		
		// Show poi
		AdjustmentCheckBox showPoi = (AdjustmentCheckBox) view.findViewById(R.id.poi);
		showPoi.setCheckBoxChecked(settings.getBoolean("show_poi", true));
		showPoi.setEditListener(new OnEdit() {
			
			public void edited(Object newValue) {
				SharedPreferences.Editor editor = settings.edit();
				// Unlike the listeners that parse toString(), this cast needs the checkbox to pass
				// a Boolean object; any other type throws ClassCastException.
				editor.putBoolean("show_poi", (Boolean) newValue);
				editor.commit();
			}
		});
		
		// Show geofences
		final AdjustmentCheckBox geofencesName = (AdjustmentCheckBox) view.findViewById(R.id.geofences_name);
		
		// The starting visibility mirrors the stored geofences flag, so the name toggle is hidden
		// whenever geofences are off.
		if (settings.getBoolean("show_geofences", true)) {
			geofencesName.setVisibility(View.VISIBLE);
			view.findViewById(R.id.view_geofence).setVisibility(View.VISIBLE);
		} else {
			geofencesName.setVisibility(View.GONE);
			view.findViewById(R.id.view_geofence).setVisibility(View.GONE);
		}
		
		geofencesName.setCheckBoxChecked(settings.getBoolean("show_geofences_name", true));
		geofencesName.setEditListener(new OnEdit() {
			
			public void edited(Object newValue) {
				// Clears the session's isGeozoneLayerCreated flag before saving, so code that
				// checks it treats the geozone layer as not yet created.
				Session.getInstance().isGeozoneLayerCreated = false;
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_geofences_name", (Boolean) newValue);
				editor.commit();
			}
		});
				
		// Direction arrow
		AdjustmentCheckBox directionArrow = (AdjustmentCheckBox) view.findViewById(R.id.direction_arrow);
		directionArrow.setCheckBoxChecked(settings.getBoolean("show_direction_arrow", true));
		directionArrow.setEditListener(new OnEdit() {
			
			public void edited(Object newValue) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_direction_arrow", Boolean.valueOf(newValue.toString()));
				editor.commit();
			}
		});
		
		// Geofences
		AdjustmentCheckBox geofences = (AdjustmentCheckBox) view.findViewById(R.id.geofences);
		geofences.setCheckBoxChecked(settings.getBoolean("show_geofences", true));
		geofences.setEditListener(new OnEdit() {
			
			public void edited(Object newValue) {
				boolean checked = Boolean.valueOf(newValue.toString());
				
				if (checked) {
					// Looks the views up through getView() at click time, which works while this
					// fragment's view exists.
					getView().findViewById(R.id.geofences_name).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.view_geofence).setVisibility(View.VISIBLE);
				} else {
					getView().findViewById(R.id.geofences_name).setVisibility(View.GONE);
					getView().findViewById(R.id.view_geofence).setVisibility(View.GONE);
				}
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_geofences", checked);
				editor.commit();
			}
		});
		
		activity = getActivity();
		
		return view;
	}
	
	/**
	 * As a field initializer this listener exists before onCreateView runs, which attaches it to
	 * the logout item.
	 */
	View.OnClickListener logoutAction = new View.OnClickListener() {
		
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setMessage(R.string.settings_logout)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Remove password and logout
					SharedPreferences settings = activity.getSharedPreferences("SETTINGS", 0);
					SharedPreferences.Editor editor = settings.edit();
					// The stored "nigol", the password and the saved-password flag are cleared before
					// the server call, so they are gone even if logout never reports success.
					editor.putString("nigol", "");
					// "auto" is removed outright, so later reads get their own defaults rather
					// than a stored value.
					editor.remove("auto");
					editor.putBoolean("password_saved_key", false);
					editor.commit();
					
					// Locking orientation keeps a rotation from recreating the activity while the
					// spinner is up.
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
					
					final ProgressDialog progressDialog = new ProgressDialog(activity);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.loading));
					// Non-cancelable, so the spinner stays until the logout callback dismisses it.
					progressDialog.setCancelable(false);
					progressDialog.show();
					
					Session.getInstance().logout(new ResponseHandler() {
						
						// Only the no-argument onSuccess ends the flow; this string variant leaves
						// the spinner showing.
						public void onSuccess(String answer) {
							// Do nothing
						}
						
						public void onSuccess() {
							progressDialog.dismiss();
							// Finishing after starting Login means going back does not return to
							// this screen.
							activity.startActivity(new Intent(activity, Login.class));
							activity.finish();
						}
					});
				}
			});
			
			builder.show();
		}
	};
}
