package com.evrivel.mobile.eossdk;

/**
 * Stores a request to evaluate javascript on a Webview/Browser/Overlay
 */
public final class EOSOverlayQueuedEvaluateJavascript
{
	/**
	 * The fields are final, so a queued request cannot change after it is created.
	 */
	final long RequestId;
	final boolean bWantsResult;
	final String Source;

	public EOSOverlayQueuedEvaluateJavascript(final long InRequestId, final boolean InbWantsResult, final String InSource)
	{
		RequestId = InRequestId;
		bWantsResult = InbWantsResult;
		Source = InSource;
	}

}
