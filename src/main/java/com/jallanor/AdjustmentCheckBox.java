/*
 * Adds a checkbox that starts checked to the end of the row; a tap anywhere on the row flips it.
 * The new state is reported through the edit listener and then shown on the box.
 */
package com.jallanor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class AdjustmentCheckBox extends Adjustment {
	
	private CheckBox checkBox;

	public AdjustmentCheckBox(Context context) {
		this(context, null);
	}

	public AdjustmentCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdjustmentCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		checkBox = new CheckBox(context);
		checkBox.setChecked(true);
		// The box cannot be clicked itself, so the row listener is the only thing that changes its
		// state.
		checkBox.setClickable(false);
		
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				boolean newChecked = !checkBox.isChecked();

				// Receives a Boolean. The listener is called without a null check, so
				// setEditListener must run before the first tap.
				userEditListener.edited(newChecked);
				checkBox.setChecked(newChecked);
			}
		};
        
		setAdjustmentClickListener(clickListener);
		LinearLayout adjMain = (LinearLayout) findViewById(R.id.adjustment_main);
		adjMain.addView(checkBox);
	}
	
	public void setCheckBoxChecked(boolean checked) {
		checkBox.setChecked(checked);
	}
}
