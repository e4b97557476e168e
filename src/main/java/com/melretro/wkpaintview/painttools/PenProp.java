/*
 * Holds one pen's settings: type, shape, colour, maximum and minimum size, maximum and minimum
 * alpha, and paint style. Both alpha setters reject values outside 0–255, log an error and keep
 * the old value. equals and hashCode both use all eight fields.
 */
package com.melretro.wkpaintview.painttools;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.melretro.wkpaintview.view.WkPaintView;

public class PenProp implements Cloneable {

	private static final String TAG = "PenProp";

	private int type = WkPaintView.DEFAULT.PEN_TYPE_DEFAULT;

	private int shape = WkPaintView.DEFAULT.PEN_SHAPE_DEFAULT;

	private int color = Color.BLACK;

	// 画笔最大尺寸: in px
	private float size = WkPaintView.DEFAULT.PEN_SIZE_DEFAULT;

	// 如果有压感之类的笔，画笔最小尺寸: in px
	private static final float MAX_MIN_RATIO = 0f;
	/**
	 * This initializer runs after size's because fields initialize in declaration order, and with
	 * a ratio of 0 minSize starts at 0.
	 */
	private float minSize = MAX_MIN_RATIO * size;

	// 画笔最大 alpha
	private int alpha = 0x00;
	// 如果有压感之类的笔，画笔最小 alpha
	private int minAlpha = 0x00;

	private Paint.Style style = WkPaintView.DEFAULT.PEN_STYLE_DEFAULT;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
		// Unlike setMaxSize, this also recomputes minSize from the new size.
		this.minSize = MAX_MIN_RATIO * size;
	}

	public float getMinSize() {
		return minSize;
	}

	public void setMinSize(float minSize) {
		this.minSize = minSize;
	}

	public float getMaxSize() {
		return size;
	}

	public void setMaxSize(float size) {
		this.size = size;
	}

	public int getMinAlpha() {
		return minAlpha;
	}

	public void setMinAlpha(int minAlpha) {
		if (isValidAlpha(minAlpha)) {
			this.minAlpha = minAlpha;
		}
	}

	public int getMaxAlpha() {
		return alpha;
	}

	public void setMaxAlpha(int alpha) {
		if (isValidAlpha(alpha)) {
			this.alpha = alpha;
		}
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		// Goes through setMaxAlpha so the same range check applies, since alpha and max alpha are
		// one field.
		setMaxAlpha(alpha);
	}

	private boolean isValidAlpha(int alpha) {
		// For example, 256 or -1 logs an error and returns false, so the caller leaves its field
		// unchanged.
		if (alpha < 0 || 255 < alpha) {
			Log.e(TAG, "alpha should be 0 ~ 255");
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "PenProp{"
			+ "type="
			+ type
			+ ", shape="
			+ shape
			+ ", color="
			+ color
			+ ", size="
			+ size
			+ ", alpha="
			+ alpha
			+ ", style="
			+ style
			+ "}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		PenProp penProp = (PenProp) o;

		if (type != penProp.type) {
			return false;
		}
		if (shape != penProp.shape) {
			return false;
		}
		if (color != penProp.color) {
			return false;
		}
		if (Float.compare(penProp.size, size) != 0) {
			return false;
		}
		if (Float.compare(penProp.minSize, minSize) != 0) {
			return false;
		}
		if (alpha != penProp.alpha) {
			return false;
		}
		if (minAlpha != penProp.minAlpha) {
			return false;
		}
		return style == penProp.style;
	}

	@Override
	public int hashCode() {
		int result = type;
		result = 31 * result + shape;
		result = 31 * result + color;
		// Zero hashes to 0 and any other size uses its float bit pattern, which fits the
		// Float.compare test in equals.
		result = 31 * result + (size != +0.0f ? Float.floatToIntBits(size) : 0);
		result = 31 * result + (minSize != +0.0f ? Float.floatToIntBits(minSize) : 0);
		result = 31 * result + alpha;
		result = 31 * result + minAlpha;
		result = 31 * result + style.hashCode();
		return result;
	}

	public void setStyle(Paint.Style style) {
		this.style = style;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getShape() {
		return shape;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	public Paint.Style getStyle() {
		return style;
	}

	/**
	 * Every field is a primitive or an enum constant, so Object.clone's field-by-field copy gives
	 * a fully separate PenProp.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// field use primitive --> shallow clone
		return super.clone();
	}
}
