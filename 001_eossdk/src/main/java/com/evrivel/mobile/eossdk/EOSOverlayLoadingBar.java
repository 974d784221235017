package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * View for displaying the loading bar
 */
@SuppressLint("ViewConstructor")
public class EOSOverlayLoadingBar extends View
{
	// Speed of the loading bar, in pixels per second
	private static final float GLoadingBarAnimationRate = 612.0f;
	// Move the left side of the bar at this multiple of the right side animation rate
	private static final float GLoadingBarLeftCatchupRate = 1.5f;
	private long LastRenderMs = 0;
	private float BarLeft = 0, BarRight = 0;
	private final RectF ViewRect = new RectF();
	private final Paint BarPaint;

	public EOSOverlayLoadingBar(final Context Context, final ViewGroup RootView)
	{
		super(Context);
		BarPaint = new Paint();
		BarPaint.setARGB(255, 0, 140, 255);

		final DisplayMetrics Metrics = Context.getResources().getDisplayMetrics();
		final float Density = Metrics.density;   // scale factor (relates density indep pixels to screen pixels, as 160 dpi == 1.0 scale factor)
		// The bar is 4 dp high, rounded up to whole pixels. For example, density 2.75 gives 11 px
		// and density 1.5 gives 6 px.
		final FrameLayout.LayoutParams RootLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(Math.ceil(4 * Density)));

		RootView.addView(this, RootLayoutParams);
		hideLoadingBar();
		invalidate();
	}

	public void destroy()
	{
		if (this.getParent() != null)
		{
			((ViewGroup)this.getParent()).removeView(this);
		}
	}

	@Override
	public void onSizeChanged(final int Width, final int Height, final int OldWidth, final int OldHeight)
	{
		ViewRect.set(0, 0, Width, Height);
		// Restart the animation after a resize so the bar positions match the new width.
		resetProgress();
	}

	@Override
	public void draw(@NonNull final Canvas canvas)
	{
		super.draw(canvas);

		// Update the progress
		long NowMs = SystemClock.uptimeMillis();
		long DeltaTimeMs = (NowMs - LastRenderMs);
		LastRenderMs = NowMs;
		updateProgress(DeltaTimeMs / 1000.0f);

		// Draw the loading bar
		canvas.drawRect(BarLeft, 0, BarRight, ViewRect.height(), BarPaint);

		// ensure continuous rendering
		invalidate();
	}

	public void showLoadingBar()
	{
		resetProgress();
		this.setVisibility(VISIBLE);
	}

	public void hideLoadingBar()
	{
		this.setVisibility(GONE);
	}

	private void resetProgress()
	{
		// Stamp the clock so the first frame after a reset does not jump by the time the bar spent
		// hidden.
		LastRenderMs = SystemClock.uptimeMillis();
		BarLeft = 0;
		BarRight = 0;
	}

	private void updateProgress(float DeltaTimeSeconds)
	{
		// The right side of the bar grows to 50% width
		// Then both sides animate to the far edge of the screen, with the left side moving faster, narrowing the bar to zero
		// Once the bar has narrowed to zero, reset to left side at zero
		if (BarRight < ViewRect.width() / 2)
		{
			// The rate is in raw pixels, not dp, so wider screens take longer to sweep. For
			// example, a 1000 px view reaches its halfway point after about 0.82 s.
			BarRight += GLoadingBarAnimationRate * DeltaTimeSeconds;
			if (BarRight > ViewRect.width() / 2)
			{
				// When the right edge passes the halfway point within one step, the left edge
				// starts from the overshoot times 1.5. For example, with a width of 1000, moving
				// BarRight from 490 to 530 sets BarLeft to 45.
				BarLeft += (BarRight - ViewRect.width() / 2) * GLoadingBarLeftCatchupRate;
			}
		}
		else
		{
			// Both edges are clamped to the width. The left edge moves at 918 px/s against 612
			// px/s for the right edge, so the bar narrows until the left edge is within half a
			// pixel of the right side.
			BarRight = Float.min(ViewRect.width(), BarRight + GLoadingBarAnimationRate * DeltaTimeSeconds);
			BarLeft = Float.min(ViewRect.width(), BarLeft + GLoadingBarAnimationRate * GLoadingBarLeftCatchupRate * DeltaTimeSeconds);

			// Reset to zero when narrowed to zero width
			if (BarLeft >= ViewRect.width() - 0.5f)
			{
				BarLeft = 0;
				BarRight = 0;
			}
		}
	}
}
