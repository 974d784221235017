/*
 * A WebView for one overlay that turns away touches outside the hit box of its current display
 * settings, measured in density-independent pixels, so they can reach whatever lies beneath.
 * Settings are set on the UI thread through SetDisplaySettings, and until then every touch is
 * refused. destroy also detaches the view from its parent.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

/**
 * Web view that only accepts touches within the hit box of its display settings
 */
@SuppressLint({"ViewConstructor"})
@UiThread
public class EOSOverlayWebView extends WebView
{
	// Screen density, read once at construction and used to turn touch pixels into dp.
	private final float Density;
	final EOSOverlayId OverlayId;
	@Nullable
	private EOSOverlayWebviewDisplaySettings DisplaySettings;

	public EOSOverlayWebView(@NonNull final Context Context, final EOSOverlayId InOverlayId)
	{
		super(Context);
		OverlayId = InOverlayId;
		Density = Context.getResources().getDisplayMetrics().density;
	}

	@UiThread
	public boolean SetDisplaySettings(final EOSOverlayWebviewDisplaySettings InDisplaySettings)
	{
		DisplaySettings = InDisplaySettings;
		return true;
	}

	private boolean isWithinDisplaySettingsHitBox(final float X, final float Y)
	{
		// With no settings yet, no touch is accepted; with bHitBox off, the whole view accepts
		// touches.
		if (DisplaySettings == null)
		{
			return false;
		}
		else if (!DisplaySettings.bHitBox)
		{
			return true;
		}
		// Edges are inclusive: a box at X 10 with width 100 accepts X from 10 to 110.
		return X >= DisplaySettings.HitBoxX && X <= DisplaySettings.HitBoxX + DisplaySettings.HitBoxWidth &&
				Y >= DisplaySettings.HitBoxY && Y <= DisplaySettings.HitBoxY + DisplaySettings.HitBoxHeight;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	@CallSuper
	public boolean onTouchEvent(MotionEvent event)
	{
		// Convert screen pixels to rounded density independent pixels
		final float X = (int)(event.getX() / Density + 0.5f);
		// Rounds to the nearest dp: at density 2.0 a touch at 301 pixels gives 150.5 + 0.5,
		// truncated to 151.
		final float Y = (int)(event.getY() / Density + 0.5f);

		final boolean bIsWithinHitBox = isWithinDisplaySettingsHitBox(X, Y);
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " onTouchEvent, isWithinHitBox: " + bIsWithinHitBox + ", isEnabled: " + isEnabled() + ", isClickable: " + isClickable() + ", X: " + X + ", Y: " + Y + ", Density: " + Density);

		if (bIsWithinHitBox)
		{
			if (isEnabled() && isClickable())
			{
				return super.onTouchEvent(event);
			}
		}

		// Returning false leaves the event unconsumed, so it can go to views behind the overlay.
		return false;
	}

	@Override
	public boolean performClick()
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " performClick, isEnabled: " + isEnabled() + ", isClickable: " + isClickable());
		if (isEnabled() && isClickable())
		{
			return super.performClick();
		}
		return false;
	}

	@Override
	public void destroy()
	{
		// Besides destroying the page, this detaches the view from its parent, first, since a
		// WebView is to leave the view tree before it is destroyed.
		if (this.getParent() != null)
		{
			((ViewGroup)this.getParent()).removeView(this);
		}
		super.destroy();
	}
}
