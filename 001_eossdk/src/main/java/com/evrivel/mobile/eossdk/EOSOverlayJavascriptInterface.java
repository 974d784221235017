/*
 * Exposes a few methods to page javascript through the WebView bridge. Each call either forwards
 * to the shared EOSOverlay.WidgetManager, tagged with this overlay's id, or returns a fixed value.
 * Calls may arrive off the UI thread, and the class keeps no state beyond the immutable OverlayId.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import androidx.annotation.AnyThread;

/**
 * Handles callbacks into Epic Android code from javascript
 */
public final class EOSOverlayJavascriptInterface
{
	public final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(final EOSOverlayId InOverlayId)
	{
		OverlayId = InOverlayId;
	}

	@JavascriptInterface
	@AnyThread
	public long GetNextJavascriptCallbackId()
	{
		final long JavascriptCallbackId = EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSJSBridge.GetNextJavascriptCallbackId: , JavascriptCallbackId: " + JavascriptCallbackId);
		return JavascriptCallbackId;
	}

	@JavascriptInterface
	@AnyThread
	public void OnExecuteJavascriptFunction(long CallbackId, String JSONString)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayJavascriptInterface.OnExecuteJavascriptFunction: , CallbackId: " + CallbackId + ", JSONString: " + EOSLog.Redact(JSONString));
		// The raw JSON is forwarded unchanged; only the log line above redacts it.
		EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, CallbackId, JSONString);
	}

	/**
	 * A constant CSS length handed to page script, independent of screen density.
	 */
	@JavascriptInterface
	@AnyThread
	public String GetNavHeight()
	{
		//noinspection SpellCheckingInspection
		return "48px";
	}

}
