/*
 * A non-cancelable dialog with no title, built from a template that has a content container and OK
 * and cancel buttons. Cancel dismisses by default, and OK has no listener until a caller sets one.
 * Callers add their content and listeners through the getters.
 */
package com.jallanor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class AdjustmentDialog extends Dialog {

	private Button positiveButton;
	private Button negativeButton;
	private LinearLayout contentContainer; // TODO insert view (list, scrollview etc)

	public AdjustmentDialog(Context context) {
		this(context, 0);
	}

	public AdjustmentDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.template_dialog);

		// Back presses and taps outside do not close the dialog, so only the button listeners
		// close it.
		setCancelable(false);

		contentContainer = (LinearLayout) findViewById(R.id.content_container);
		
		positiveButton = (Button) findViewById(R.id.ok);
		negativeButton = (Button) findViewById(R.id.cancel);

		// Callers may replace this listener through getNegativeButton.
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setBackgroundColor(int backgroundColor) {
		// Colors the layout's main_container, not the window.
		findViewById(R.id.main_container).setBackgroundColor(backgroundColor);
	}

	public LinearLayout getContentContainer() {
		return contentContainer;
	}

	public Button getPositiveButton() {
		return positiveButton;
	}

	public Button getNegativeButton() {
		return negativeButton;
	}
	
	public void setFillWidth() {
		// Stretches the window to full width with wrap-content height; FILL_PARENT has the same
		// value as MATCH_PARENT.
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
