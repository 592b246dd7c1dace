/*
 * getView and getDropDownView differ only in the layout they pass to fillRow. fillRow splits the
 * entry, gets the flag drawable from flagOf by reflection over R.drawable, and fills the flag,
 * code and name views of that row.
 */
package com.example.countrieswithflags;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Spinner adapter over "callingCode,ISO" entries. Each row shows the country's flag, "+code" and
 * the country's name; the items themselves stay the raw entries.
 */
public class CountriesListAdapter extends ArrayAdapter<String> {

    public CountriesListAdapter(Context context, String[] values) {
        super(context, R.layout.country_list_item, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return fillRow(position, convertView, parent, R.layout.country_list_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return fillRow(position, convertView, parent, R.layout.country_drop_down);
    }

    private View fillRow(int position, View row, ViewGroup parent, int layout) {
        // A recycled row is reused as it is, so it must come from the same layout. Only a null row
        // is inflated, with attachToRoot false because the adapter view adds the row itself.
        if (row == null)
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        // Each entry needs a comma. "44,GB" gives entry[0] "44" and entry[1] "GB", and the flag is
        // looked up as "gb"; without a comma entry[1] throws ArrayIndexOutOfBoundsException. The
        // name comes from a Locale that has only that country, shown in the default locale's
        // language.
        String[] entry = getItem(position).split(",");
        ((ImageView) row.findViewById(R.id.imgViewFlag)).setImageResource(flagOf(entry[1].toLowerCase(Locale.ROOT)));
        ((TextView) row.findViewById(R.id.txtViewCallCode)).setText("+" + entry[0]);
        ((TextView) row.findViewById(R.id.txtViewCountryName)).setText(new Locale("", entry[1]).getDisplayCountry());
        return row;
    }

    /**
     * The flag is the drawable named by the ISO code, or starting with it and "_" where the code
     * alone is a Java keyword ("do"). 0 when there is none.
     */
    private static int flagOf(String iso) {
        for (Field field : R.drawable.class.getFields()) {
            if (field.getName().equals(iso) || field.getName().startsWith(iso + "_")) {
                try {
                    return field.getInt(null);
                } catch (IllegalAccessException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
