/*
 * Bubble pressure pen: stamps its bubble texture every 50 units of path length, giving separate
 * bubbles.
 */
package com.melretro.wkpaintview.painttools;

import android.content.Context;

public class PressurePenBubble extends PressurePen {
	
	
	public PressurePenBubble(Context context,PenProp pProp) {
		super(context,pProp);
		init();
	}
	private void init(){
		super.setSegmentLen(50.0f);
	}
	@Override
	public void setFilterBitmapRes(int resId) {
		
	}
	@Override
	public void setFilterBitmapRes(String penRes) {
		// Ignores the argument so this asset is always loaded.
		this.mPenResPath = "/assets/texcolor_bubble.png";
	}
}
