/*
 * Draws its field with three stacked gradients and turns a touch position back into HSV with the
 * same geometry, so the picked colour matches the pixel under the finger. The picked colour lives
 * in color; setColor redraws the strip, but only touches notify the listener.
 */
package com.jallanor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field: hue runs from left to right, the upper half fades from white to the full hue and
 * the lower half from the full hue to black. A touch picks the colour under it; a strip along the
 * bottom shows the picked colour.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

	private int color = Color.BLUE;
	private OnColorChangedListener listener;
	private final Paint paint = new Paint();
	private final int width, height, strip;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// dp is pixels per density-independent pixel and the casts truncate. At density 1.5 the
		// preferred size is 384 by 288 pixels with a 36-pixel strip, and the strip counts inside
		// the height.
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		width = (int) (256 * dp);
		height = (int) (192 * dp);
		strip = (int) (24 * dp);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the preferred size when the parent leaves it free, clamps it to an
		// AT_MOST limit and takes an EXACTLY size as given.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), field = getHeight() - strip;
		paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, field, paint);
		paint.setShader(new LinearGradient(0, 0, 0, field / 2f, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, w, field / 2f, paint);
		paint.setShader(new LinearGradient(0, field / 2f, 0, field, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(0, field / 2f, w, field, paint);
		// A paint with a shader ignores its colour, so the shader is cleared before the strip is
		// filled with the picked colour.
		paint.setShader(null);
		paint.setColor(color);
		canvas.drawRect(0, field, w, getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int field = getHeight() - strip;
		float x = Math.max(0, Math.min(event.getX(), getWidth() - 1));
		float y = Math.max(0, Math.min(event.getY(), field));
		// This inverts the drawing. With a field 192 pixels high, y = 48 gives saturation 0.5 and
		// value 1, and y = 144 gives saturation 1 and value 0.5. A touch on the strip clamps to
		// the field's bottom edge and yields black.
		float[] hsv = {360f * x / getWidth(), Math.min(1f, 2 * y / field), Math.min(1f, 2 * (field - y) / field)};
		setColor(Color.HSVToColor(hsv));
		if (listener != null)
			listener.onColorChanged(color);
		return true;
	}
}
