/*
 * A row that embeds a DateTimePicker and takes no taps itself, so the picker's own fields handle
 * them.
 */
package com.jallanor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdjustmentDateTime extends Adjustment {

	public AdjustmentDateTime(Context context) {
		this(context, null);
	}

	public AdjustmentDateTime(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdjustmentDateTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setSelectableState(false);
		// Attributes are null, and the adjustment's theme is passed as the picker's defStyle.
		DateTimePicker picker = new DateTimePicker(context, null, theme);

		LinearLayout adjMain = (LinearLayout) findViewById(R.id.adjustment_main);
		adjMain.addView(picker);
	}
}
