package com.ralmenex.bravaro.viewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralmenex.bravaro.viewer.R;
import com.ralmenex.bravaro.viewer.classes.Command;

import java.util.List;

/**
 * One row per command: its name, and its type with the link type below.
 */
public class CommandsAdapter extends BaseAdapter {

    private List<Command> list;
    private LayoutInflater inflater;

    public CommandsAdapter(Context context, List<Command> list) {
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null)
            view = inflater.inflate(R.layout.command_row, viewGroup, false);
        Command command = list.get(i);
        ((TextView) view.findViewById(R.id.title)).setText(command.getName());
        ((TextView) view.findViewById(R.id.summary)).setText(command.getType() + " (" + command.getLinkType() + ")");
        return view;
    }
}
