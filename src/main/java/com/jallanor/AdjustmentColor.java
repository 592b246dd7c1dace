/*
 * Shows a color swatch at the end of the row; a tap opens a dialog whose ColorPickerView is
 * preloaded with the swatch's color. OK copies the picker's color into the swatch and closes the
 * dialog, and the dialog's own cancel listener closes it without a change. No edit listener is
 * called; getColor reads the swatch.
 */
package com.jallanor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jallanor.views.ColorPickerView;
import com.jallanor.views.ColorRectView;

public class AdjustmentColor extends Adjustment {

	private ColorRectView color;
	private AdjustmentDialog dialog;
	private ColorPickerView colorPicker;

	public AdjustmentColor(Context context) {
		this(context, null);
	}

	public AdjustmentColor(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdjustmentColor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		color = new ColorRectView(context);

		LinearLayout adjMain = (LinearLayout) findViewById(R.id.adjustment_main);
		adjMain.addView(color);

		// Uses the theme from adj_theme, which the base constructor has already read.
		dialog = new AdjustmentDialog(context, theme);

		colorPicker = new ColorPickerView(context);
		dialog.getContentContainer().addView(colorPicker);

		((LinearLayout.LayoutParams) dialog.getNegativeButton().getLayoutParams()).leftMargin = 6;
		((LinearLayout.LayoutParams) dialog.getNegativeButton().getLayoutParams()).rightMargin = 3;
		((LinearLayout.LayoutParams) dialog.getPositiveButton().getLayoutParams()).leftMargin = 3;
		((LinearLayout.LayoutParams) dialog.getPositiveButton().getLayoutParams()).rightMargin = 6;

		dialog.getPositiveButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only OK writes to the swatch, so moving the picker and then cancelling leaves
				// the shown color unchanged.
				color.setColor(colorPicker.getColor());
				dialog.dismiss();
			}
		});

		colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int colorChanged) {
			}
		});

		// Instance field initializers run after super returns and before this body, so
		// onColorRectClick is already assigned here.
		setAdjustmentClickListener(onColorRectClick);
	}

	/**
	 * OnClick for ColorRectView
	 */
	public View.OnClickListener onColorRectClick = new OnClickListener() {
		public void onClick(View v) {
			// Preloading the picker means it opens on the current swatch color rather than on the
			// last color picked.
			colorPicker.setColor(color.getColor());
			dialog.show();
		}
	};
	
	public int getColor() {
		return color.getColor();
	}
}
