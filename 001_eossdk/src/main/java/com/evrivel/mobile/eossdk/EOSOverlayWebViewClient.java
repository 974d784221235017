/*
 * Watches page loads for one overlay WebView and logs them, passing URLs and error text through
 * EOSLog redaction. It reports browser status to EOSOverlay (begin load, end load, load error),
 * keyed by the overlay's instance and browser ids. The delegate is told of page start, complete
 * page finish and render-process loss. SSL errors cancel the request.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.CallSuper;
import androidx.annotation.RequiresApi;

/**
 * Logs page load events and errors and reports browser status changes
 */
class EOSOverlayWebViewClient extends WebViewClient
{
	public final EOSOverlayId OverlayId;
	/**
	 * Called without a null check on page start, finish and renderer loss, so a null delegate
	 * throws on the first page event.
	 */
	private final EOSOverlayWebViewClientDelegate Delegate;

	public EOSOverlayWebViewClient(final EOSOverlayId InOverlayId, final EOSOverlayWebViewClientDelegate InDelegate)
	{
		OverlayId = InOverlayId;
		Delegate = InDelegate;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
	{
		// Let the web view load the URL itself
		return false;
	}

	@Override
	@CallSuper
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
	{
		EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
		super.onPageStarted(view, url, favicon);

		Delegate.onPageStarted();

		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
	}

	@Override
	@CallSuper
	public void onPageFinished(final WebView view, final String url)
	{
		EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
		super.onPageFinished(view, url);
		// Finish callbacks that come before progress reaches 100 are ignored, so END_LOAD and the
		// delegate's onPageFinished go out only for a complete load.
		if (view.getProgress() >= 100)
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);
			Delegate.onPageFinished();
		}
	}

	@Override
	@CallSuper
	public void onLoadResource(final WebView view, final String url)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayWebViewClient.onLoadResource, URL: " + EOSLog.Redact(url));
		super.onLoadResource(view, url);
	}

	@Override
	@CallSuper
	public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
	{
		EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWebViewClient.onReceivedError" +
				", IsMainFrame: " + request.isForMainFrame() +
				", Request URL: " + EOSLog.Redact(request.getUrl().toString()) +
				", Error Code: " + EOSLog.RedactInt(error.getErrorCode()) +
				", Error: " + EOSLog.Redact(error.getDescription().toString()));
		super.onReceivedError(view, request, error);

		// Errors on sub-resources such as images or scripts are only logged; only a failed
		// main-frame request is reported as LOAD_ERROR.
		if (request.isForMainFrame())
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	@CallSuper
	public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onReceivedHttpError" +
				", IsMainFrame: " + request.isForMainFrame() +
				", Request URL: " + EOSLog.Redact(request.getUrl().toString()) +
				", Error Status Code: " + EOSLog.RedactInt(errorResponse.getStatusCode()) +
				", Error: " + EOSLog.Redact(errorResponse.getReasonPhrase()));
		super.onReceivedHttpError(view, request, errorResponse);

		// As with network errors, an HTTP error status on a sub-resource leaves the browser status
		// unchanged.
		if (request.isForMainFrame())
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onReceivedSslError, URL: " + EOSLog.Redact(error.getUrl()) + ", Primary Error: " + EOSLog.RedactInt(error.getPrimaryError()) + ", Error: " + EOSLog.Redact(error.toString()));
		// Cancelling stops the load instead of going on past the certificate error; no browser
		// status is reported for it, it is only logged.
		handler.cancel();
	}

	// only devices on Android API 26+ have onRenderProcessGone
	@RequiresApi(api = Build.VERSION_CODES.O)
	@Override
	@CallSuper
	public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail)
	{
		// When didCrash is false, the system ended the renderer, and this is logged as OOM.
		EOSLog.Overlay.Error(OverlayId + " EOSOverlayWebViewClient.onRenderProcessGone, Browser termination unexpected. Sending crashed status, Detail: " + EOSLog.Redact(detail.toString()) + ", " + ((detail.didCrash() ? "Unexpected crash" : "OOM")));
		super.onRenderProcessGone(view, detail);

		Delegate.onRenderProcessGone();
		// Returning true tells the WebView the app has dealt with the lost renderer, so the app
		// process is not ended with it; this WebView instance cannot be used after this.
		return true;
	}


}
