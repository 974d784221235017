/*
 * Callbacks from EOSOverlayWebViewClient for page start, complete page finish and renderer loss.
 */
package com.evrivel.mobile.eossdk;

public interface EOSOverlayWebViewClientDelegate
{
	void onPageStarted();

	void onPageFinished();

	void onRenderProcessGone();
}
