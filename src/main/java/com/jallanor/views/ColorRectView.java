/*
 * Fills its whole area with one colour, asks for a 32 dp square and repaints whenever setColor
 * changes the colour; getColor returns the last value set.
 */
package com.jallanor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A square swatch filled with its colour, blue until one is set.
 */
public class ColorRectView extends View {

	private int color = Color.BLUE;
	private final int size;

	public ColorRectView(Context context) {
		this(context, null);
	}

	public ColorRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// drawColor paints the full canvas, so a parent that forces a non-square size gets a
		// filled rectangle, not a square.
		canvas.drawColor(color);
	}
}
