/*
 * Pressure pen with the base defaults: untextured circles at 1.6 spacing.
 */
package com.melretro.wkpaintview.painttools;

import android.content.Context;

public class PressurePenInk extends PressurePen {
	
	public PressurePenInk(Context context,PenProp pProp) {
		super(context,pProp);
	}
	
	
}
