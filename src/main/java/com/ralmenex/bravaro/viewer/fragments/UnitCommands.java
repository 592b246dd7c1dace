/*
 * Lists the commands for one unit from a JSON string passed in the fragment arguments and sends a
 * chosen command after confirmation. The JSON shape depends on the session interface type: PRO
 * reads an object keyed "1", "2" and so on, LOCAL reads an array, and any other type leaves the
 * list empty. A confirmed command is sent on a background thread, and the response text is mapped
 * to a message in the error view on the UI thread.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.adapters.CommandsAdapter;
import com.ralmenex.bravaro.viewer.classes.Command;
import com.ralmenex.bravaro.viewer.classes.Session;
import com.ralmenex.bravaro.viewer.classes.Unit;

import java.util.ArrayList;
import java.util.List;

public class UnitCommands extends Fragment {
	
	private Activity activity;
	private Unit unit;
	private TextView error;
	private ListView commandList;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// The adapter and dialogs below are built on activity, and onCreateView runs before
		// onActivityCreated.
		activity = getActivity();		
		View view = inflater.inflate(R.layout.commands, container, false);
		
		// Needs arguments holding both "unit_id" and "unit_commands"; without arguments
		// getArguments() returns null and this line throws NullPointerException.
		unit = Session.getInstance().getUnitById(getArguments().getLong("unit_id"));		
		String commandResponse = getArguments().getString("unit_commands");
		JsonElement jsonElement = new JsonParser().parse(commandResponse);
		
		List<Command> commands = new ArrayList<Command>();
		
		switch (Session.getInstance().getBravaroInterface().getBravaroType()) {
		case PRO:
			// Reading stops at the first missing key, so keys "1", "2" and "4" yield only the
			// first two commands.
			for (int i = 1; jsonElement.getAsJsonObject().get(String.valueOf(i)) != null; i++) { // Begin from index 1
				commands.add(new Command(jsonElement.getAsJsonObject().get(String.valueOf(i)).getAsJsonObject()));
			}
			break;
		case LOCAL:
			for (int i = 0; i < jsonElement.getAsJsonArray().size(); i++) {
				commands.add(new Command(jsonElement.getAsJsonArray().get(i)));
			}
			break;
		default:
			break;
		}
		
		error = (TextView) view.findViewById(R.id.error);
		
		commandList = (ListView) view.findViewById(R.id.commands_list);
		commandList.setAdapter(new CommandsAdapter(activity, commands));
		commandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items come from CommandsAdapter, which is built on Command objects.
				final Command command = (Command) parent.getAdapter().getItem(position);
				
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				// Not cancelable, so only the send or cancel button closes the dialog.
				alertDialog.setMessage(getString(R.string.send_command) + "\n" + "\"" + command.getName() + "\"?")
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_send, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						Thread thread = new Thread(new Runnable() {
							
							public void run() {
								// The send runs off the UI thread; only the result text is posted
								// back with runOnUiThread.
								final String response = Session.getInstance().getBravaroInterface().sendCommandToUnit(
										unit.getId(),
										command.getName(),
										command.getDescription(),
										command.getLinkType());
								
								activity.runOnUiThread(new Runnable() {
									
									public void run() {
										// Matches the exact response text, so "{}" and error 0
										// count as sent, 20 and 21 get their own messages, and
										// anything else, even the same JSON with other spacing,
										// shows the generic error.
										switch (response) {
										case "{}":
										case "{\"error\":0}":
											error.setText(getString(R.string.command_was_send));
											break;
										case "{\"error\":20}":
											error.setText(getString(R.string.no_connection));
											break;
										case "{\"error\":21}":
											error.setText(getString(R.string.server_does_not_respond));
											break;
										default:
											error.setText(getString(R.string.error_occurred));
											break;
										}
									}
								});
							}
						});
						
						thread.start();
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				
				alertDialog.show();
			}
		});
		
		return view;
	}
}
