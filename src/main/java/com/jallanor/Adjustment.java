/*
 * A list-row widget with an icon, a title and a summary, filled from XML attributes; subclasses
 * reuse it by appending their own control to the inner main row and attaching a click action to
 * it. A subclass calls the base constructor first, which inflates the layout and sets `theme`, and
 * then finds `adjustment_main` to add views. User changes are reported through `userEditListener`.
 * setSelectableState sets the row's background and clickability together.
 */
package com.jallanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Adjustment extends FrameLayout {
	
	/**
	 * Subclasses call this when the user changes a value; it stays null until setEditListener is
	 * called.
	 */
	protected OnEdit userEditListener;
	
	public void setEditListener(OnEdit onEdit)
	{
		userEditListener = onEdit;
	}
	
	private ImageView icon;
	private TextView title;
	private TextView summary;
	private LinearLayout main;
	/**
	 * Resource id read from adj_theme, or 0 when absent; subclasses pass it on to the dialogs and
	 * pickers they build.
	 */
	protected int theme;
	/**
	 * Resource id read from adj_background, or -1 when absent, which setAdjustmentBackground maps
	 * to the platform list selector.
	 */
	private int adjustmentBackground;
	
	public Adjustment(Context context) {
		this(context, null);
	}

	public Adjustment(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Adjustment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater ;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout to the frame and returns the frame, so
		// the lookups below search this view.
		View view =  inflater.inflate(R.layout.adjustment, this);
		
		icon = (ImageView) view.findViewById(R.id.adj_icon);
		title = (TextView) view.findViewById(R.id.title);
		summary = (TextView) view.findViewById(R.id.summary);
		main = (LinearLayout) view.findViewById(R.id.adjustment_main);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Adjustment, defStyle, 0);
		Drawable iconImage = typedArray.getDrawable(R.styleable.Adjustment_adj_icon);
		String titleText = typedArray.getString(R.styleable.Adjustment_adj_title_text);
		String summaryText = typedArray.getString(R.styleable.Adjustment_adj_summary_text);
		theme = typedArray.getResourceId(R.styleable.Adjustment_adj_theme, 0);
		
		// -1 marks an unset color and leaves the layout's own text color in place.
		int titleColor = typedArray.getColor(R.styleable.Adjustment_adj_title_color, -1);
		int summaryColor = typedArray.getColor(R.styleable.Adjustment_adj_summary_color, -1);
		adjustmentBackground = typedArray.getResourceId(R.styleable.Adjustment_adj_background, -1);
		
		
		// With no icon, title or summary the whole container is hidden, and the color attributes
		// are not applied.
		if (iconImage == null && titleText == null && summaryText == null) {
			// Hide the entire adjustment view, because there is no point for blank one
			view.findViewById(R.id.adjustment_contanier).setVisibility(View.GONE);
		} else {
			if (iconImage != null) {
				icon.setImageDrawable(iconImage);
			}
			
			if (titleText != null) {
				title.setText(titleText);
			}
			
			if (summaryText != null) {
				summary.setText(summaryText);
			}
			
			if (titleColor != -1) {
				title.setTextColor(titleColor);
			}
			
			if (summaryColor != -1) {
				summary.setTextColor(summaryColor);
			}
		}
	
		// All attribute values are read before this point, because the TypedArray must not be used
		// after recycle.
		typedArray.recycle();
		// Applies the adj_background background and makes the row clickable and focusable;
		// subclasses may turn this off again afterwards.
		setSelectableState(true);
	}

	public void setTitleText(String text) {
		title.setText(text);
	}

	public void setSummaryText(String text) {
		summary.setText(text);
	}

	public void setAdjustmentBackground(int res) {
		// For example, an unset adj_background (-1) falls back to list_selector_background.
		if (res != -1) {
			main.setBackgroundResource(res);
		} else {
			main.setBackgroundResource(android.R.drawable.list_selector_background);
		}
	}

	public void setAdjustmentSelectable(boolean adjustmentSelectable) {
		main.setFocusable(adjustmentSelectable);
		main.setClickable(adjustmentSelectable);
	}

	public void setAdjustmentClickListener(OnClickListener listener) {
		main.setOnClickListener(listener);
	}

	public void setSelectableState(boolean enable) {
		// The background is applied again each time selectability changes.
		setAdjustmentBackground(adjustmentBackground);
		setAdjustmentSelectable(enable);
	}
}
