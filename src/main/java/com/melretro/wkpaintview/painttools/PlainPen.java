/*
 * A pen that keeps the base paint settings and describes itself by its properties.
 */
package com.melretro.wkpaintview.painttools;

public class PlainPen extends PenAbstract {

	public PlainPen(PenProp penProp) {
		super(penProp);
	}

	@Override
	public String toString() {
		return getPenProp().toString();
	}
}
