/*
 * Binds each Command in the list to a command_row view, reusing recycled rows.
 */
package com.ralmenex.bravaro.viewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.Command;

import java.util.List;

/**
 * One row per command: its name, and its type with the link type below.
 */
public class CommandsAdapter extends ArrayAdapter<Command> {

    public CommandsAdapter(Context context, List<Command> list) {
        super(context, R.layout.command_row, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only a null row is inflated. A recycled row is refilled in place, so every field must be
        // set on each call.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.command_row, viewGroup, false);
        Command command = getItem(i);
        ((TextView) view.findViewById(R.id.title)).setText(command.getName());
        ((TextView) view.findViewById(R.id.summary)).setText(command.getType() + " (" + command.getLinkType() + ")");
        return view;
    }
}
