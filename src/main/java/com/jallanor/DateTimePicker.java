/*
 * Two text fields show the date (dd-MM-yyyy) and the time (HH:mm) of one Calendar. Tapping either
 * field puts the matching picker, preloaded from that Calendar, into a shared dialog. OK writes
 * the picker back into the Calendar, refreshes both fields and notifies the edit listener.
 * mCalendar is the shared state: setDefaultDate replaces it and getSelectedDate returns that same
 * object.
 */
package com.jallanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePicker extends FrameLayout {
	private EditText viewDate, viewTime;
	/**
	 * Static, so all instances share one formatter for each pattern; the time pattern renders 2:07
	 * PM as "14:07".
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
	private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	
	protected OnEdit userEditListener;
	
	public void setEditListener(OnEdit onEdit)
	{
		userEditListener = onEdit;
	}
	
	private AdjustmentDialog dialog;
	private DatePicker datePicker;
	private TimePicker timePicker;

	private LinearLayout contentContainer;
	private Calendar mCalendar;

	/**
	 * OnClick for date and time
	 */
	private View.OnClickListener dateTimeListener = new OnClickListener() {
		public void onClick(View v) {
			// Emptying the container first leaves at most one picker in the single dialog.
			contentContainer.removeAllViews();

			if (v.getId() == R.id.date) {
				// Calendar.MONTH is zero-based, like DatePicker's month, so the value passes
				// through unchanged.
				datePicker.updateDate(mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH));

				contentContainer.addView(datePicker);
			} else if (v.getId() == R.id.time) {
				timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

				contentContainer.addView(timePicker);
			}

			// Both buttons get their listeners again on every open, and cancel is used to close.
			dialog.getNegativeButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});

			dialog.getPositiveButton().setOnClickListener(pickerUpdate);

			dialog.show();
		}
	};

	/**
	 * Update on positive button click
	 */
	private View.OnClickListener pickerUpdate = new OnClickListener() {
		public void onClick(View v) {
			// Tells the pickers apart by which one is attached and visible, since only one is in
			// the container while the dialog shows.
			if (datePicker.isShown()) {
				// Sets only year, month and day, so the hour and minute are kept.
				mCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
			} else {
				// Sets only hour and minute, leaving the date and the seconds as they were.
				mCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				mCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			}

			updateDateViews();
			
			dialog.cancel();
		}
	};

	public DateTimePicker(Context context) {
		this(context, null);
	}

	public DateTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater inflater;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCalendar = Calendar.getInstance();
		
		View view = inflater.inflate(R.layout.date_time_picker, this);

		viewDate = (EditText) view.findViewById(R.id.date);
		viewDate.setOnClickListener(dateTimeListener);
		
		viewTime = (EditText) view.findViewById(R.id.time);
		viewTime.setOnClickListener(dateTimeListener);
		// Runs before any listener can be set, so construction reports nothing.
		updateDateViews();
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.DateTimePicker, defStyle, 0);

		// Theme from dialog_theme, or 0 when absent.
		dialog = new AdjustmentDialog(context,
				typedArray.getResourceId(R.styleable.DateTimePicker_dialog_theme, 0));
		setDialogBackgroundColor(typedArray.getColor(
				R.styleable.DateTimePicker_dialog_background, 0xffffff));

		typedArray.recycle();

		contentContainer = dialog.getContentContainer();
		datePicker = new DatePicker(context);
		
		// setCalendarViewShown exists only from API 11, so older devices keep the default picker.
		if (Build.VERSION.SDK_INT >= 11) {
			datePicker.setCalendarViewShown(false);
		}

		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
	}

	public void setDefaultDate(Calendar calendar) {
		// Stores the caller's object itself, so later picks change that Calendar; a set listener
		// is notified.
		mCalendar = calendar;
		updateDateViews();
	}
	
	public void setDialogBackgroundColor(int backgroundColor) {
		dialog.setBackgroundColor(backgroundColor);
	}
	
	public Calendar getSelectedDate() {
		// Returns the live instance, which later picks keep changing.
		return mCalendar;
	}
	
	private void updateDateViews() {
		// The listener is optional and the constructor calls this method, so null is skipped.
		if (userEditListener != null)
		{
			userEditListener.edited(mCalendar);
		}
		viewDate.setText(dateFormatter.format(mCalendar.getTime()));
		viewTime.setText(timeFormatter.format(mCalendar.getTime()));
	}
}
