package com.evrivel.mobile.eossdk;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/**
 * Plays the renderer's part where Robolectric's WebView does not: the requests it hands to a
 * web view client.
 */
final class Renderer
{
	static WebResourceRequest request(String Url, boolean MainFrame)
	{
		return new WebResourceRequest()
		{
			@Override public Uri getUrl() { return Uri.parse(Url); }
			@Override public boolean isForMainFrame() { return MainFrame; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return false; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
