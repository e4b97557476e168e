/*
 * Marker pressure pen: its mark texture is stamped every 2 units of path length, with base alpha
 * 60.
 */
package com.melretro.wkpaintview.painttools;

import android.content.Context;

public class PressurePenMark extends PressurePen {
	private static final String TAG = "PressurePenMark";

	public PressurePenMark(Context context,PenProp pProp) {
		super(context,pProp);
		init();
	}
	
	private void init(){
		super.setSegmentLen(2.0f);
		super.setPenAlpha(60);
	}
	
	@Override
	public void setFilterBitmapRes(int resId) {
		
	}
	@Override
	public void setFilterBitmapRes(String penRes) {
		// Ignores the argument so the constructor always loads this asset.
		this.mPenResPath = "/assets/texshape_mark.png";
	}
}
