/*
 * Full-screen translucent dark view that attaches itself to the given ViewGroup when built and
 * starts hidden. Callers toggle it with showBackground and hideBackground, and destroy detaches
 * it.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

//-------------------------------------------------------------------------
// Android overlay background
//-------------------------------------------------------------------------
@SuppressLint("ViewConstructor")
public class EOSOverlayBackground extends View
{
	public EOSOverlayBackground(Context context, ViewGroup VGroup) {
		super(context);
		// Alpha 0xCC is 204 of 255, about 80 percent opaque.
		setBackgroundColor(Color.argb(0xCC, 0x12, 0x12, 0x12));
		VGroup.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Starts hidden so it does not cover content until showBackground is called.
		hideBackground();
		invalidate();
	}

	public void destroy() {
		setOnTouchListener(null);
		// With no parent, only the touch listener is cleared.
		if (getParent() != null) {
			((ViewGroup)getParent()).removeView(this);
		}
	}

	public void hideBackground() {
		setVisibility(View.GONE);
	}

	public void showBackground() {
		setVisibility(View.VISIBLE);
	}
}
