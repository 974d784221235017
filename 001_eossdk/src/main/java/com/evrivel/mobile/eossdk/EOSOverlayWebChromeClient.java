/*
 * Handles browser-level callbacks for one overlay WebView. Console messages go into the SDK log at
 * a matching level. Pop-up windows become launches of an external activity, or a clipboard copy
 * when nothing can open the URL. Dialogs, geolocation, permission and file-chooser requests are
 * logged as errors and not served. The Activity passed in starts the external activities, and one
 * Toast at a time is kept for the clipboard fallback.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class EOSOverlayWebChromeClient extends WebChromeClient
{
	/**
	 * Starts the external activity for links opened from new windows.
	 */
	private final Activity mActivity;
	/**
	 * The last fallback toast; it is cancelled before a new one is shown, so repeated failures do
	 * not stack toasts.
	 */
	private Toast mToast = null;

	public final EOSOverlayId OverlayId;

	public EOSOverlayWebChromeClient(final Activity Activity, final EOSOverlayId InOverlayId)
	{
		OverlayId = InOverlayId;
		mActivity = Activity;
	}

	@Override
	public void onProgressChanged(final WebView view, final int newProgress)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSWebChromeClient onProgressChanged: " + newProgress + "%");
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage consoleMessage)
	{
		final String LogMsg =
				OverlayId + " EOSWebChromeClient, [console] " +
						EOSLog.Redact(consoleMessage.message()) +
						" at " + consoleMessage.lineNumber() + ": " + consoleMessage.sourceId();

		// DEBUG maps to Verbose, and LOG and TIP share Log; any other level is dropped without
		// logging.
		switch (consoleMessage.messageLevel())
		{
			case DEBUG:
				EOSLog.OverlayInternal.Verbose(LogMsg);
				break;
			case LOG:
			case TIP:
				EOSLog.OverlayInternal.Log(LogMsg);
				break;
			case WARNING:
				EOSLog.OverlayInternal.Warning(LogMsg);
				break;
			case ERROR:
				EOSLog.OverlayInternal.Error(LogMsg);
				break;
			default:
				break;
		}
		// Returning true marks the message as handled, so the WebView does not also write it to
		// the system log.
		return true;
	}

	/**
	 * Launches URLs from new windows outside this app (if possible)
	 * If not possible, copies the URL to the clipboard
	 */
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	{
		// A throwaway WebView handed back as the new window; it never shows a page, only catches
		// the first navigation and then destroys itself.
		final WebView link = new WebView(view.getContext());
		link.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// Builds a VIEW intent for the requested URL in a new task, limited to activities
				// that accept browsable links.
				Intent Link = new Intent()
						.setAction(Intent.ACTION_VIEW)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
						.addCategory(Intent.CATEGORY_BROWSABLE)
						.setData(request.getUrl());
				boolean bHandled = true;

				try
				{
					mActivity.startActivity(Link);
				}
				catch (Exception Err)
				{
					// No activity could open the URL, or starting it failed, so the URL is copied
					// to the clipboard instead and false is returned.
					bHandled = false;
					EOSLog.Eos.Error("Unable to find activity for launching URL. " + Err.getMessage());

					String Url = request.getUrl().toString();
					final ClipboardManager clipboard = (ClipboardManager)view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard != null)
					{
						final ClipData clipData = ClipData.newPlainText("epic_url", Url);
						// Clip extras exist only from API 24; the sensitive flag is set to false
						// so previews of the copied URL are not hidden.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							PersistableBundle extras = new PersistableBundle();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
							{
								extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
							}
							else
							{
								// Before API 33 there is no constant for this key, so the same key
								// string is written literally.
								extras.putBoolean("android.content.extra.IS_SENSITIVE", false);
							}
							clipData.getDescription().setExtras(extras);
						}
						clipboard.setPrimaryClip(clipData);
					}

					// Only toast on Android 12L (32) and older
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
					{
						if (mToast != null)
						{
							mToast.cancel();
						}
						mToast = Toast.makeText(view.getContext(), Url, Toast.LENGTH_LONG);
						mToast.show();
					}

				}
				finally
				{
					// Here view is the throwaway WebView, not the overlay; it is destroyed whether
					// or not the launch worked.
					view.destroy();
				}
				return bHandled;
			}
		});

		// Notify this window to send the new browser instance to sub window
		final WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
		// The transport belongs to the WebView that asked for a new window; sending the message
		// completes the hand-off, and returning true reports that a window was created.
		transport.setWebView(link);
		resultMsg.sendToTarget();

		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsAlert");
		// Returning false lets the WebView apply its default handling for the dialog.
		return false;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsConfirm");
		return false;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsPrompt");
		return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onJsBeforeUnload");
		return false;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsShowPrompt");
	}

	@Override
	public void onGeolocationPermissionsHidePrompt()
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onGeolocationPermissionsHidePrompt");
	}


	@Override
	public void onPermissionRequest(PermissionRequest request)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequest");

		// Always deny permissions
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onPermissionRequestCanceled");
	}

	@Override
	public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams)
	{
		EOSLog.Overlay.Error(OverlayId + " EOSWebChromeClient unexpected onShowFileChooser");
		// Returning false means no chooser is shown and filePathCallback is not kept or called.
		return false;
	}

}
