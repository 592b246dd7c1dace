/*
 * A row with a forward arrow that opens a full-width dialog holding a single-line EditText. On OK
 * the text is parsed according to validationType. If parsing succeeds, the parsed value goes to
 * the edit listener, is written back as the summary and the editor text, and the dialog closes.
 * setTypeValidation also picks a numeric keyboard unless setCorrectKeyboardType(false) was called
 * first.
 */
package com.jallanor;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AdjustmentEditValue extends Adjustment {

	private AdjustmentDialog dialog;
	private EditText editText;
	private ValidationTypes validationType = ValidationTypes.TYPE_STRING;
	/**
	 * Read only inside setTypeValidation, so it must be set before that call to have an effect.
	 */
	private boolean correctKeyboardType = true;

	public AdjustmentEditValue(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		ImageView arrow = new ImageView(context);
		arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.forward));

		LinearLayout adjMain = (LinearLayout) findViewById(R.id.adjustment_main);
		adjMain.addView(arrow);

		dialog = new AdjustmentDialog(context, theme);
		dialog.setFillWidth();

		editText = new EditText(context);
		editText.setSingleLine();
		editText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
				));

		dialog.getContentContainer().addView(editText);

		dialog.getPositiveButton().setOnClickListener(okListener);
		setAdjustmentClickListener(editListener);
	}

	public AdjustmentEditValue(Context context) {
		this(context, null);
	}

	public AdjustmentEditValue(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setValue(String value) {
		setSummaryText(value);
		editText.setText(value);
	}

	public static enum ValidationTypes {
		TYPE_STRING, TYPE_INTEGER, TYPE_FLOAT, TYPE_LONG, TYPE_DOUBLE
	}

	public void setTypeValidation(ValidationTypes type) {
		validationType = type;

		// TYPE_STRING leaves the current input type as it is.
		if (correctKeyboardType && type != ValidationTypes.TYPE_STRING) {
			// The signed flag is not added. For example, TYPE_INTEGER gives TYPE_CLASS_NUMBER
			// only, and TYPE_DOUBLE adds TYPE_NUMBER_FLAG_DECIMAL.
			int inputType = InputType.TYPE_CLASS_NUMBER;

			if (validationType == ValidationTypes.TYPE_DOUBLE || validationType == ValidationTypes.TYPE_FLOAT) {
				inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			}

			editText.setInputType(inputType);
		}
	}

	public void setCorrectKeyboardType(boolean correctKeyboardType) {
		this.correctKeyboardType = correctKeyboardType;
	}

	/**
	 * A field initializer, so it is set before the constructor body uses it as the OK listener.
	 */
	private View.OnClickListener okListener = new OnClickListener() {
		public void onClick(View v) {
			Object newValue = null;
			// String.valueOf turns the Editable into its current text.
			String newStringValue = String.valueOf(
					editText.getText());

			try {
				switch (validationType) {
				case TYPE_INTEGER:
					newValue = Integer.parseInt(newStringValue);
					break;
				case TYPE_FLOAT:
					newValue = Float.parseFloat(newStringValue);
					break;
				case TYPE_LONG:
					newValue = Long.parseLong(newStringValue);
					break;
				case TYPE_DOUBLE:
					newValue = Double.parseDouble(newStringValue);
					break;
				case TYPE_STRING:
				default:
					newValue = newStringValue;
					break;
				}
			} catch (NumberFormatException nfe) {
				// Unparsable or overflowing text (e.g. "12a" or "3000000000" for TYPE_INTEGER) is
				// refused: nothing is reported and the dialog stays open.
				return;
			}
			// Receives an Integer, Float, Long or Double, or the raw String for TYPE_STRING; the
			// listener is used without a null check.
			userEditListener.edited(newValue);
			// The parsed number is reformatted: "007" as TYPE_INTEGER becomes "7", and "1" as
			// TYPE_FLOAT becomes "1.0".
			setValue(String.valueOf(newValue));
			dialog.dismiss();
		}
	};

	private View.OnClickListener editListener = new OnClickListener() {      
		public void onClick(View v) {
			dialog.show();
		}
	};
}
