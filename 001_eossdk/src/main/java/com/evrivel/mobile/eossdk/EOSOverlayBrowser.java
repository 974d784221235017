package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle EOSOverlayBrowsers. NOTE: Instances of EOSOverlayBrowser should only be created, updated on or destroyed on the UI thread.
 */
public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate
{
	/**
	 * Constructor.
	 *
	 * @param InActivity The Android Activity to use
	 * @param InOverlayId Overlay instance and browser Id.
	 * @param InitialJavascript Javascript to evaluate once the first page starts loading.
	 * @param DisplaySettings The display settings.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@UiThread
	public EOSOverlayBrowser(@NonNull Activity InActivity, @NonNull EOSOverlayId InOverlayId, @NonNull String InitialJavascript, @Nullable EOSOverlayWebviewDisplaySettings DisplaySettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(InOverlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(InitialJavascript));

		OverlayId = InOverlayId;
		// The initial script is queued with request id 0 and no result callback. It is therefore
		// the first entry flushed by onPageStarted, ahead of any EvaluateJS call made before the
		// page starts.
		DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(0, false, InitialJavascript));

		// The overlay views are added to the root view of the activity's content, so they sit
		// above the app's own content.
		ViewGroup BrowserContainerView = (ViewGroup)InActivity.findViewById(android.R.id.content).getRootView();

		WebViewBackground = new EOSOverlayBackground(InActivity, BrowserContainerView);
		WebView = new EOSOverlayWebView(InActivity, OverlayId);

		WebView.addJavascriptInterface(new EOSOverlayJavascriptInterface(InOverlayId), "eosBridgeJs");
		// The SDK token is appended after a single space to the platform default user agent,
		// giving "<default> <EOSUserAgent>".
		WebView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(InActivity) + String.format(" %s", EOSSDK.EOSUserAgent));
		WebView.getSettings().setJavaScriptEnabled(true);
		WebView.setWebChromeClient(new EOSOverlayWebChromeClient(InActivity, OverlayId));
		WebView.setWebViewClient(new EOSOverlayWebViewClient(InOverlayId, this));
		WebView.setBackgroundColor(Color.TRANSPARENT);

		// Enable localStorage
		WebView.getSettings().setDomStorageEnabled(true);

		// Support multiple windows
		WebView.getSettings().setSupportMultipleWindows(true);

		// Disable the default shadow of the WebView.
		WebView.setOutlineProvider(null);

		// The WebView stays hidden and non-interactive until LoadURL applies display settings
		// through SetDisplaySettings.
		SetVisibility(WebView, false);// Not visible until a URL is loaded.

		FrameLayout.LayoutParams WebLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		BrowserContainerView.addView(WebView, WebLayoutParams);

		if(DisplaySettings != null && DisplaySettings.bUseSafeArea)
		{
			// Only with bUseSafeArea: the margins follow the system window insets so the page
			// stays clear of the system bars.
			ViewCompat.setOnApplyWindowInsetsListener(WebView, (view, windowInsets) -> {

				Insets SystemWindowInsets = windowInsets.getSystemWindowInsets();

				ViewGroup.MarginLayoutParams Params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
				Params.topMargin = SystemWindowInsets.top;
				Params.bottomMargin = SystemWindowInsets.bottom;
				Params.leftMargin = SystemWindowInsets.left;
				Params.rightMargin = SystemWindowInsets.right;

				int Orientation = InActivity.getResources().getConfiguration().orientation;
				if(Orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					int NavigationBarHeight = GetNavigationBarHeight(InActivity, Orientation);

					// In portrait the bottom margin is at least the navigation bar resource
					// height. For example, a 0 px inset with a 126 px bar gives a 126 px margin.
					Params.bottomMargin = Math.max(Params.bottomMargin, NavigationBarHeight);
				}

				view.setLayoutParams(Params);

				// The insets are returned unconsumed, so other views still receive them.
				return windowInsets;
			});
		}

		WebView.invalidate();

		LoadingBar = new EOSOverlayLoadingBar(InActivity, BrowserContainerView);
		// The loading bar is raised so it draws above the WebView added just before it.
		LoadingBar.bringToFront();

		try
		{
			// A failure here is only logged. CloseButton then stays null, and every later use
			// checks for null.
			CloseButton = new EOSOverlayClosedButton(InActivity, BrowserContainerView, this);
		}
		catch(Exception e)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser close button error " + e);
		}
	}

	/**
	 * Set visibility and touch input of a view.
	 *
	 * @param ViewToSet The view to update.
	 * @param bVisibility visibility and touch input
	 */
	@UiThread
	public void SetVisibility(View ViewToSet, boolean bVisibility)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + bVisibility);

		if(bVisibility == true)
		{
			ViewToSet.setVisibility(View.VISIBLE);
			ViewToSet.setClickable(true);
			ViewToSet.setFocusable(true);
			ViewToSet.setEnabled(true);
			ViewToSet.setFocusableInTouchMode(true);
		}
		else
		{
			// INVISIBLE keeps the layout space. Clearing clickable, focusable and enabled keeps
			// the hidden view from taking input.
			ViewToSet.setVisibility(View.INVISIBLE);
			ViewToSet.setClickable(false);
			ViewToSet.setFocusable(false);
			ViewToSet.setEnabled(false);
			ViewToSet.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Get height of the navigation bar.
	 *
	 * @param context Current context.
	 * @param Orientation Current orientation.
	 *
	 * @return Height of the navigation bar if present
	 */
	private int GetNavigationBarHeight(Context context, int Orientation)
	{
		Resources ContextResources = context.getResources();
		String Resource = Orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape";
		int Id = ContextResources.getIdentifier(Resource, "dimen", "android");

		// getIdentifier returns 0 when the resource does not exist; the height is then 0.
		if(Id > 0)
		{
			return ContextResources.getDimensionPixelSize(Id);
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Start loading the contents for the URL.
	 *
	 * @param InUrl URL to load next.
	 * @param InCookies Cookies to insert before the page is loaded.
	 * @param InDisplaySettings Display settings to use while the url is being loaded.
	 */
	@UiThread
	public void LoadURL(@NonNull String InUrl, @NonNull String[] InCookies, @NonNull EOSOverlayWebviewDisplaySettings InDisplaySettings)
	{
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(InUrl) + ", Cookies: " + EOSLog.Redact(Arrays.toString(InCookies)));

		// The steps run in order: clear all cookies, set only the given ones, then load. Any
		// failing step reports OnLoadURL false and stops, so the page never loads with the old
		// cookies.
		EOSCookies.RemoveAllCookies((RemoveAllCookiesResult) -> {
			if(RemoveAllCookiesResult == false)
			{
				EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
				return;
			}

			EOSCookies.SetCookies(InUrl, Arrays.asList(InCookies), (SetCookiesResult) -> {
				if(SetCookiesResult == false)
				{
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				// The cookie callbacks are asynchronous, so EndWebview may have cleared the
				// WebView in the meantime.
				if(EOSOverlayBrowser.this.WebView == null)
				{
					EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
					EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
					return;
				}

				SetDisplaySettings(InDisplaySettings);

				// The loading bar is shown only for visible browsers.
				ShouldHaveLoadingBar = InDisplaySettings.bIsVisible;

				EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
				// Success is reported before loadUrl is called, not after the page loads.
				EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);

				EOSOverlayBrowser.this.WebView.loadUrl(InUrl);

				if(LoadingBar != null && ShouldHaveLoadingBar)
				{
					LoadingBar.showLoadingBar();
				}

				// SetDisplaySettings stores the new value before posting its UI work, so this read
				// already sees InDisplaySettings.
				if(CloseButton != null && GetDisplaySettings().bHasCloseButton == true)
				{
					CloseButton.showCloseButton();
				}

				if(WebViewBackground != null && GetDisplaySettings().bHasDarkenedBackground == true)
				{
					WebViewBackground.showBackground();
				}
			});
		});
	}

	/**
	 * Release the WebView and the views created with it by this Browser tab.
	 *
	 * @param bWasCrash If the WebView crashed and the browser was closed as a result of that.
	 * @return true if the WebView was shutdown.
	 */
	@UiThread
	public boolean EndWebview(boolean bWasCrash)
	{
		// A second call returns false and sends no status change, so CLOSED or CRASHED is reported
		// at most once.
		if(WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}

		if(LoadingBar != null)
		{
			LoadingBar.destroy();
			LoadingBar = null;
		}

		if(CloseButton != null)
		{
			CloseButton.destroy();
			CloseButton = null;
		}

		if(WebViewBackground != null)
		{
			WebViewBackground.destroy();
			WebViewBackground = null;
		}

		// The child views are removed before the WebView is destroyed. The status is reported only
		// after WebView is null, so calls made from the status callback see no browser.
		WebView.destroy();
		WebView = null;

		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + bWasCrash);
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, bWasCrash ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
		return true;
	}

	/**
	 * Evaluate a piece of Javascript.
	 *
	 * @param inRequestId Value passed back to the application to identify which call this is if the request result needs to be retrieved.
	 * @param inWantsResult If a callback should be made to send back the result to EOS SDK.
	 * @param inJavascriptSource The actual javascript to run.
	 * @return If the javascript was sent successfully.
	 */
	@UiThread
	public boolean EvaluateJS(long inRequestId, boolean inWantsResult, String inJavascriptSource)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + inRequestId + ", bWantsResult: " + inWantsResult + ", bReadyToEvaluateJavascript: " + bReadyToEvaluateJavascript + ", Javascript: " + EOSLog.Redact(inJavascriptSource));

		if(WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + inRequestId + ", bWantsResult: " + inWantsResult);
			return false;
		}

		// Queued requests return true even though they have not run yet.
		if(bReadyToEvaluateJavascript == false)
		{
			// The page has not started loading yet; queue the javascript until onPageStarted.
			DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(inRequestId, inWantsResult, inJavascriptSource));
			return true;
		}

		// The result arrives later, on the callback, and is forwarded only when requested.
		WebView.evaluateJavascript(inJavascriptSource, (EvalOutput) -> {
			EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + inRequestId + ", bWantsResult: " + inWantsResult + ", EvalOutput: " + EOSLog.Redact(EvalOutput));

			if(inWantsResult)
			{
				EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, inRequestId, EvalOutput);
			}
		});

		return true;
	}

	/**
	 * Resolves a bridge promise on the web page with the given arguments.
	 *
	 * @param inArgumentsJSONString - the arguments to pass to the Javascript function.
	 * @param inCallbackId - (internal, used by the SDK) ID to identify this callback invocation on the web page.
	 * @param inSuccessful - (internal, used by the SDK) whether this is a 'success' or a 'failure' callback for bridge promise.
	 */
	@UiThread
	public boolean InvokeJavascriptCallback(String inArgumentsJSONString, long inCallbackId, boolean inSuccessful)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + inCallbackId + ", IsSuccess: " + inSuccessful + ", ArgumentsString: " + EOSLog.Redact(inArgumentsJSONString));

		if(WebView == null)
		{
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + inCallbackId);
			return false;
		}

		JSONObject ScriptJSON = new JSONObject();
		try
		{
			ScriptJSON.put("callbackId", inCallbackId);
			ScriptJSON.put("isSuccess", inSuccessful);

			StringBuilder Script = new StringBuilder();
			Script.append("window.__eos_detail__.resolveBridgePromise( ").append(ScriptJSON);
			// This strips the closing brace so the raw arguments can be spliced into the object.
			// For example, {"callbackId":5,"isSuccess":true} with arguments [1] becomes
			// resolveBridgePromise( {"callbackId":5,"isSuccess":true,"arguments":[1]}).
			// inArgumentsJSONString is inserted as-is and must be JSON value text.
			Script.deleteCharAt(Script.length() - 1);
			Script.append(",\"arguments\":").append(inArgumentsJSONString).append("}").append(")");

			// Request id -1 with no result: the callback's outcome is not reported back.
			return EvaluateJS(-1, /*bWantsResult =*/false, Script.toString());
		}
		catch(JSONException JSONE)
		{
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(JSONE.toString()));
			JSONE.printStackTrace();
			return false;
		}
	}

	/**
	 * Set display settings. It will update performance critical values before updating a view.
	 *
	 * @param InDisplaySettings Display settings for the current webview.
	 */
	@AnyThread
	public void SetDisplaySettings(@NonNull EOSOverlayWebviewDisplaySettings InDisplaySettings)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + InDisplaySettings);
		// The value is stored atomically before the UI work, so GetDisplaySettings on any thread
		// sees it at once. The view changes follow on the UI thread.
		DisplaySettings.set(InDisplaySettings);

		FutureTask<Boolean> UiThreadTask = new FutureTask<>(() -> {
			if(WebView == null)
			{
				EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
				return false;
			}
			SetVisibility(WebView, InDisplaySettings.bIsVisible);
			if(InDisplaySettings.bIsVisible)
			{
				WebView.bringToFront();
				if(CloseButton != null)
				{
					CloseButton.bringToFront();
				}
			}
			ViewCompat.setElevation(WebView, InDisplaySettings.ZIndex);
			if(CloseButton != null)
			{
				// The close button sits 0.1 above the WebView's elevation so it draws on top. For
				// example, ZIndex 2 gives 2.1.
				ViewCompat.setElevation(CloseButton, InDisplaySettings.ZIndex + 0.1f);
			}
			return WebView.SetDisplaySettings(InDisplaySettings);
		});

		// runOnUiThread runs the task immediately when called on the UI thread; otherwise it is
		// posted.
		EOSSDK.GetActivity().runOnUiThread(UiThreadTask);
	}

	/**
	 * Retrieve the current display settings.
	 * @return The current display settings.
	 */
	@AnyThread
	@NonNull
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings()
	{
		return DisplaySettings.get();
	}

	@UiThread
	@Override
	public void onPageStarted()
	{
		// Only the first onPageStarted flushes the queue. The flag is never reset, so later
		// EvaluateJS calls run directly.
		if(bReadyToEvaluateJavascript == false)
		{
			bReadyToEvaluateJavascript = true;
			for(EOSOverlayQueuedEvaluateJavascript Javascript : DeferredEvaluateJSSource)
			{
				// The flag is already true here, so EvaluateJS evaluates directly instead of
				// adding to the list being iterated.
				EvaluateJS(Javascript.RequestId, Javascript.bWantsResult, Javascript.Source);
			}
			// The queue is cleared after the loop, since removing entries during iteration would
			// throw.
			DeferredEvaluateJSSource.clear();
		}
	}

	// Hides the loading bar once the page has finished loading.
	@UiThread
	@Override
	public void onPageFinished()
	{
		if(LoadingBar != null)
		{
			LoadingBar.hideLoadingBar();
		}
	}

	@UiThread
	@Override
	public void onRenderProcessGone()
	{
		// A lost render process ends the browser with CRASHED status.
		EndWebview(true);
	}

	/**
	 * The main web view
	 */
	private @Nullable EOSOverlayWebView WebView;
	/**
	 * The close button
	 */
	private @Nullable EOSOverlayClosedButton CloseButton;
	/**
	 * A loading bar for the main web view
	 */
	private @Nullable EOSOverlayLoadingBar LoadingBar;
	/**
	 * The background of the main webview
	 */
	private @Nullable EOSOverlayBackground WebViewBackground;

	/**
	 * Display settings for current webview
	 */
	private final @NonNull AtomicReference<EOSOverlayWebviewDisplaySettings> DisplaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

	/**
	 * Data holding information about a source code string that needs to be evaluated at some point in time.
	 */
	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

	/**
	 * OverlayId - the instance and browser ids for this browser.
	 */
	public final @NonNull EOSOverlayId OverlayId;

	/**
	 * If loading bar should be created.
	 */
	private boolean ShouldHaveLoadingBar = false;

	/**
	 * This flag is set to true the first time page content starts to load. At that time, each deferred javascript
	 * source is evaluated. In the case where Javascript evaluation is requested before content is loaded, any
	 * information about how to evaluate the Javascript is stored in DeferredEvaluateJSSource. Otherwise the
	 * Javascript is evaluated at the time of the request.
	 */
	private boolean bReadyToEvaluateJavascript;
}
