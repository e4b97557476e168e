/*
 * Plain holder for a stroke's start point and its latest point, with all four coordinates starting
 * at zero.
 */
package com.melretro.wkpaintview.painttools;

/**
 * 记录 DownX DownY MoveX MoveY
 */
public class FirstCurrentPosition {

	public float firstX;
	
	public float firstY;

	public float currentX;
	
	public float currentY;
	
	public FirstCurrentPosition() {
		firstX = 0f;
		firstY = 0f;
		currentX = 0f;
		currentY = 0f;
	}
}
