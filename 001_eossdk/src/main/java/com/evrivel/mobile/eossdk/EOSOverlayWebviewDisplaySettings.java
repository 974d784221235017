/*
 * Plain mutable holder for how an overlay web view is shown and which touches it accepts;
 * EOSOverlayWebView reads bHitBox and the HitBox fields to filter touches. Defaults give a visible
 * view with a close button, darkened background and exclusive input, and no hit box.
 */
package com.evrivel.mobile.eossdk;

import androidx.annotation.NonNull;

/**
 * Display settings of an overlay web view
 */
public class EOSOverlayWebviewDisplaySettings
{
	public int ZIndex = 0;
	public boolean bHasCloseButton = true;
	public boolean bHasDarkenedBackground = true;
	public boolean bIsVisible = true;
	public boolean bEnableExclusiveInputMode = true;
	/**
	 * The HitBox fields are compared with touch positions in dp, and they are ignored while
	 * bHitBox is false.
	 */
	public boolean bHitBox = false;
	public float HitBoxX = 0.0f;
	public float HitBoxY = 0.0f;
	public float HitBoxWidth = 0.0f;
	public float HitBoxHeight = 0.0f;
	public boolean bUseSafeArea = false;

	@NonNull
	@Override
	public String toString()
	{
		return "EOSOverlayWebviewDisplaySettings{" +
				"ZIndex=" + ZIndex +
				", bHasCloseButton=" + bHasCloseButton +
				", bHasDarkenedBackground=" + bHasDarkenedBackground +
				", bIsVisible=" + bIsVisible +
				", bEnableExclusiveInputMode=" + bEnableExclusiveInputMode +
				", bHitBox=" + bHitBox +
				", HitBoxX=" + HitBoxX +
				", HitBoxY=" + HitBoxY +
				", HitBoxWidth=" + HitBoxWidth +
				", HitBoxHeight=" + HitBoxHeight +
				", bUseSafeArea=" + bUseSafeArea +
				'}';
	}
}
