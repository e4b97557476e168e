/*
 * Pencil pressure pen: pencil texture every 3 units, base alpha 200; PressurePen also rotates each
 * pencil stamp by an angle from its position.
 */
package com.melretro.wkpaintview.painttools;

import android.content.Context;

public class PressurePencil extends PressurePen {
	private static final String TAG = "PressurePencil";
	
	public PressurePencil(Context context,PenProp pProp) {
		super(context,pProp);
		init();
	}
	
	private void init(){
		super.setSegmentLen(3.0f);
		super.setPenAlpha(200);
	}
	
	@Override
	public void setFilterBitmapRes(int res){
		
	}
	@Override
	public void setFilterBitmapRes(String penRes) {
		// Argument ignored; this asset always loads.
		mPenResPath = "/assets/brush_pencil.png";
	}
}
