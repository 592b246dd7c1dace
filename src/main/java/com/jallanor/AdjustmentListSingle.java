/*
 * A row with a forward arrow that opens a dialog listing entries as a single-choice list. Tapping
 * an item reports its index, closes the dialog and shows that entry as the summary; OK only
 * closes. setValues must run before the row is first tapped, because the item handler reads
 * `entries`.
 */
package com.jallanor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class AdjustmentListSingle extends Adjustment {

	private AdjustmentDialog dialog;
	/**
	 * Kept so setValues can build the adapter after construction.
	 */
	private Context context;
	private ListView listView;

	private String[] entries;

	public AdjustmentListSingle(Context context) {
		this(context, null);
	}

	public AdjustmentListSingle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdjustmentListSingle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		ImageView arrow = new ImageView(context);
		arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.forward));

		LinearLayout adjMain = (LinearLayout) findViewById(R.id.adjustment_main);
		adjMain.addView(arrow);

		dialog = new AdjustmentDialog(context, theme);

		listView = new ListView(context);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
				));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The checked mark comes from CHOICE_MODE_SINGLE's own click handling; this call
				// only moves the list's selection.
				parent.setSelection(position);

				// Reports the Integer position, not the entry text.
				userEditListener.edited(position);
				dialog.dismiss();

				setSummaryText(entries[position]);
			}
		});

		dialog.getContentContainer().addView(listView);
		dialog.getPositiveButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		setAdjustmentClickListener(editListener);
	}

	public void setValues(String[] entries) {
		// Checks the first entry, so entries must not be empty.
		setValues(entries, 0);
	}

	public void setValues(String[] entries, int defaultIndex) {
		this.entries = entries;
		listView.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, entries));
		// defaultIndex must be inside the array. For example, with three entries and index 1, the
		// second row is checked and the summary shows entries[1].
		listView.setItemChecked(defaultIndex, true);
		setSummaryText(entries[defaultIndex]);
	}

	private View.OnClickListener editListener = new OnClickListener() {
		public void onClick(View v) {
			dialog.show();
		}
	};
}
