package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A full-size transparent view that draws a draggable cross. Touches that start outside the cross
 * return false from onTouch, so the gesture is not handled here.
 */
public class EOSOverlayClosedButton extends View implements View.OnTouchListener
{
	/**
	 * Drag tolerance in pixels. Movement below this threshold is treated
	 * as a click/touch interaction, otherwise as a drag of the button.
	 */
	private static final float CLICK_DRAG_TOLERANCE = 10.0f;

	/**
	 * A scope helper to monitor changes in device orientation
	 * and keep it updated with the correct position.
	 */
	class SafeArea extends OrientationEventListener
	{
		final EOSOverlayClosedButton mButton;

		public SafeArea(EOSOverlayClosedButton InButton)
		{
			super(InButton.getContext());
			mButton = InButton;

			// Bootstrap the first update of positions.
			onOrientationChanged(0); 

			// Enable listening to changes in orientation.
			enable();
		}

		/**
		 * Orientation change has occurred so we need to detect the device
		 * rotation in relation to it's natural position so that we can place
		 * the button in the top right corner of visible area.
		 */
		@Override
		public void onOrientationChanged(int orientation)
		{
			// The orientation argument is ignored; the placement follows the display rotation.
			Display DefaultDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int Rotation = DefaultDisplay.getRotation();

			ViewGroup.MarginLayoutParams Params = (ViewGroup.MarginLayoutParams)mButton.getLayoutParams();

			// A fixed pixel value, not scaled by density.
			final int Offset = 30;

			// These margins also bound dragging in onTouch. In ROTATION_90 the navigation-bar side
			// is on the right; in ROTATION_270 it is on the left.
			switch (Rotation)
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
				{
					Params.leftMargin = Offset;
					Params.rightMargin = Offset;

					Params.topMargin = GetStatusBarHeight();
					Params.bottomMargin = GetNavigationBarHeight(Configuration.ORIENTATION_PORTRAIT);
				}
				break;
				case Surface.ROTATION_90:
				{
					Params.leftMargin = Offset;
					Params.rightMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
					Params.topMargin = GetStatusBarHeight();
					Params.bottomMargin = Offset;
				}
				break;
				case Surface.ROTATION_270:
				{
					Params.leftMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
					Params.rightMargin = Offset;
					Params.topMargin = GetStatusBarHeight();
					Params.bottomMargin = Offset;
				}
				break;
			}

			mButton.setLayoutParams(Params);
		}

		/**
		 * @param InOrientation the current orientation.
		 * @return half the height of the device navigation bar (if present) in pixels.
		 */
		private int GetNavigationBarHeight(int InOrientation)
		{
			String Resource = Configuration.ORIENTATION_PORTRAIT == InOrientation ? "navigation_bar_height" : "navigation_bar_height_landscape";
			// For example, a 126 px bar gives 63.
			return GetResource(Resource) / 2;
		}

		/**
		 * @return half the height of the system status bar.
		 */
		private int GetStatusBarHeight()
		{
			return GetResource("status_bar_height") / 2;
		}

		/**
		 * @param InKey The value lookup term.
		 * @return the value of the requested system resource.
		 */
		private int GetResource(String InKey)
		{
			Resources ContextResources = mButton.getResources();
			int Id = ContextResources.getIdentifier(InKey, "dimen", "android");

			// getIdentifier returns 0 when the resource is missing, and the value is then 0.
			if(Id > 0)
			{
				return ContextResources.getDimensionPixelSize(Id);
			}
			else
			{
				return 0;
			}
		}

	};

	private final SafeArea Area;
	private final Paint CrossPaint;
	private final Paint CrossOutlinePaint;
	/**
	 * HalfSize and OutlineSize are raw pixels. ShortMargin and LargeMargin are dp, converted with
	 * pixelsFromDp.
	 */
	final float HalfSize = 15;
	final float OutlineSize = 2;	
	final float ShortMargin = 27;	
	final float LargeMargin = 48;	
	private final RectF ViewRect = new RectF();

	float RectWidth = 0;
	float SafeSpaceWidth = 0;
	float SafeSpaceHeight = 0;

	private float downRawX;
	private float downRawY;

	private float downDisplacementX;
	private float downDisplacementY;

	private float xDisplacement;
	private float yDisplacement;
	
	private boolean StartedTouchInside = false;

	private EOSOverlayBrowser OverlayBrowser;

	public EOSOverlayClosedButton(Context InActivity, ViewGroup BrowserContainerView, EOSOverlayBrowser InOverlayBrowser)
	{
		super(InActivity);
		OverlayBrowser = InOverlayBrowser;

		CrossPaint = new Paint();
		CrossPaint.setColor(Color.WHITE);		
		CrossPaint.setStrokeWidth(5.0f);

		CrossOutlinePaint = new Paint();
		CrossOutlinePaint.setColor(Color.BLACK);
		CrossOutlinePaint.setStrokeWidth(10.0f);

		// Add the button to the view.
		BrowserContainerView.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Configure safe area monitoring and updating.
		Area = new SafeArea(this);

		setOnTouchListener(this);

		// Hide the close button by default, the application
		// needs to call showCloseButton() to display it to the user.
		hideCloseButton();

		// Disable the default shadow of this view.
		this.setOutlineProvider(null);

		invalidate();
	}

	public void destroy()
	{
		setOnTouchListener(null);
		// Stops the orientation listener, which would otherwise keep this view and its browser.
		Area.disable();
		if(getParent() != null)
		{
			((ViewGroup)getParent()).removeView(this);
		}
	}

	/**
	 * Converts dp to px. For example, 48 at density 2.75 gives 132.
	 */
	public float pixelsFromDp(float InPixels)
	{
		return InPixels * getContext().getResources().getDisplayMetrics().density;
	}

	private void setLandscapeMode()
	{		
		SafeSpaceWidth = pixelsFromDp(LargeMargin);
		SafeSpaceHeight = pixelsFromDp(ShortMargin);
	}

	private void setPortraitMode()
	{
		SafeSpaceWidth = pixelsFromDp(ShortMargin);
		SafeSpaceHeight = pixelsFromDp(LargeMargin);
	}

	public void onSizeChanged(int W, int H, int OldW, int OldH)
	{
		// Reset the displacements.
		xDisplacement = 0.0f;
		yDisplacement = 0.0f;

		ViewRect.set(0, 0, W, H);

		RectWidth = ViewRect.width();

		// Set up detection or orientation changes 'by hand'.
		if(OldW == 0 && OldH == 0)
		{
			/* View creation */
			if(W > H)
			{
				setLandscapeMode();
			}
			else
			{
				setPortraitMode();
			}

		}
		else if(W < OldW && H > OldH)
		{
			/* Portrait */
			setPortraitMode();
		}
		else if(W > OldW && H < OldH)
		{
			/* Landscape */
			setLandscapeMode();
		}
	}

	public float GetOriginX()
	{
		// For example, width 1080 in portrait at density 2.75: 1080 - 74.25 + 30 = 1035.75.
		return (RectWidth - SafeSpaceWidth) + 30.0f + xDisplacement;
	}

	public float GetOriginY()
	{
		// For example, portrait at density 2.75: 132 - 30 = 102.
		return (SafeSpaceHeight - 30.0f + yDisplacement);
	}

	@Override 
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		final float ContentSize = HalfSize * 2.0f;
		final float OX = GetOriginX();
		final float OY = GetOriginY();

		// left to right backslash
		canvas.drawLine(OX - OutlineSize, OY - OutlineSize, OX + OutlineSize + ContentSize, OY + OutlineSize +ContentSize, CrossOutlinePaint);
		
		// right to left slash
		canvas.drawLine(OX - OutlineSize, OY + OutlineSize +ContentSize, OX + OutlineSize + ContentSize, OY - OutlineSize, CrossOutlinePaint);

		// left to right backslash
		canvas.drawLine(OX, OY, OX + ContentSize, OY + ContentSize, CrossPaint);
		
		// right to left slash
		canvas.drawLine(OX, OY + ContentSize, OX + ContentSize, OY, CrossPaint);

		// Requesting another draw keeps the view redrawing, so drag changes to the displacement
		// show up.
		invalidate();
	}

	public void showCloseButton()
	{
		setVisibility(View.VISIBLE);
	}

	public void hideCloseButton()
	{
		// GONE takes no layout space and receives no touches.
		setVisibility(View.GONE);
	}

	/**
	 * Returns if the InX and InY are inside the touch area of the button.
	 *
	 * @param InX Coordinate to check
	 * @param InY Coordinate to check
	 * @return True if the button is touched on those coordinates. 
	 */
	public boolean IsTouchInside(float InX, float InY)
	{
		final float OX = GetOriginX();
		final float OY = GetOriginY();

		// The hit box runs from OX-15 to OX+45 (likewise for Y): the 30 px cross plus 15 px on
		// each side.
		RectF AreaRect = new RectF(OX - HalfSize, OY - HalfSize, OX + HalfSize + (2.0f*HalfSize), OY + HalfSize + (2.0f*HalfSize));

		return AreaRect.contains(InX, InY);
	}
	
	/**
	 * Touch listener callback implementation.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		switch (motionEvent.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Store the kicking off touch.
				downRawX = motionEvent.getRawX();
				downRawY = motionEvent.getRawY();

				// The raw position minus the current offset is stored, so a new drag continues
				// from the previous one.
				downDisplacementX = downRawX - xDisplacement;
				downDisplacementY = downRawY - yDisplacement;

				// Check if we kick off inside the button area to enable
				// drag and/or click of the button.
				boolean IsInside = IsTouchInside(motionEvent.getX(), motionEvent.getY());

				if(IsInside)
				{
					StartedTouchInside = true;
					return true;
				}
				else
				{
					// Returning false means later events of this gesture are not handled by this
					// listener.
					return false;
				}
			}
			case MotionEvent.ACTION_UP:
			{
				// Swipe or Click - depending on how the up really happened.
				float upRawX = motionEvent.getRawX();
				float upRawY = motionEvent.getRawY();

				float upDX = upRawX - downRawX;
				float upDY = upRawY - downRawY;

				StartedTouchInside = false;
				// A click.
				if(Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE)
				{
					return performClick();
				}

				return true;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Position of button.
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();

				float LastX = GetOriginX() - xDisplacement;
				float LastY = GetOriginY() - yDisplacement;

				float delta_xDisplacement = motionEvent.getRawX() - downDisplacementX;
				float delta_yDisplacement = motionEvent.getRawY() - downDisplacementY;

				float finalX = LastX + delta_xDisplacement;
				float finalY = LastY + delta_yDisplacement;

				int viewWidth = view.getWidth();
				int viewHeight = view.getHeight();

				/* Can't move outside the boundaries of the safe area. */
				if ((finalX > layoutParams.leftMargin) && (finalX < viewWidth - layoutParams.rightMargin)
					&&
					((finalY > layoutParams.topMargin) && (finalY < viewHeight - layoutParams.bottomMargin)))
				{
					xDisplacement = delta_xDisplacement;
					yDisplacement = delta_yDisplacement;
				}

				return true;
			}
		}

		return false;
	}
	
	public boolean performClick()
	{
		// A click closes the whole browser with CLOSED status.
		OverlayBrowser.EndWebview(false);
		return super.performClick();
	}
}
