package com.evrivel.mobile.eossdk;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link EOSOverlayWidgetManager} is responsible for keeping track of active {@link EOSOverlayBrowser} instances.
 * Thread-safe.
 */
public final class EOSOverlayWidgetManager
{
	// Internal container for holding active browser instances.
	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> Browsers = new ConcurrentHashMap<>();

	// Unique identifier for each started Javascript callback. A new ID is generated for each started callback.
	private final AtomicLong NextJavascriptCallbackId = new AtomicLong();

	// Internal container for holding callback IDs and which Browser that they occurred on.
	private final ConcurrentHashMap<Long, EOSOverlayId> CallbackBrowsers = new ConcurrentHashMap<>();

	/**
	 * Stores a complete overlay id for the given callback id
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @param CallbackId The id of the callback.
	 * @return true if overlay id is stored, false otherwise
	 */
	@AnyThread
	public boolean StoreOverlayIdForCallback(EOSOverlayId OverlayId, long CallbackId) {
		// putIfAbsent keeps the first mapping. A duplicate CallbackId returns false and leaves the
		// earlier overlay id in place.
		return CallbackBrowsers.putIfAbsent(CallbackId, OverlayId) == null;
	}

	/**
	 * Removes and returns a complete overlay id for the given callback id
	 *
	 * @param CallbackId The id of the callback.
	 * @return previous complete overlay id, null if not found
	 */
	@AnyThread
	@Nullable
	public EOSOverlayId RetrieveOverlayIdForCallback(long CallbackId) {
		// Removal makes lookup one-shot. A second call with the same CallbackId returns null.
		return CallbackBrowsers.remove(CallbackId);
	}

	/**
	 * Retrieves an overlay browser for the given overlay id
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @return the browser, null if not found
	 */
	@AnyThread
	@Nullable
	public EOSOverlayBrowser FindBrowser(EOSOverlayId OverlayId) {
		return Browsers.get(OverlayId);
	}

	/**
	 * Stores an overlay browser for the given overlay id.
	 *
	 * @param Browser The browser to be stored
	 * @param OverlayId The id of the targeted overlay instance.
	 * @return true if overlay browser is stored, false otherwise
	 */
	@AnyThread
	public boolean RegisterBrowser(@NonNull EOSOverlayBrowser Browser, EOSOverlayId OverlayId) {
		// An id that already has a browser keeps it. The new browser is not stored and false is
		// returned.
		return Browsers.putIfAbsent(OverlayId, Browser) == null;
	}

	/**
	 * Removes an overlay browser for the given overlay id
	 *
	 * @param Browser The browser to be removed
	 * @return true if overlay browser is removed, false otherwise
	 */
	@AnyThread
	public boolean UnregisterBrowser(@NonNull EOSOverlayBrowser Browser) {
		// Removal is keyed by the browser's own OverlayId, so whatever browser is mapped under
		// that id is removed, whether or not it is this instance.
		return Browsers.remove(Browser.OverlayId) != null;
	}

	/**
	 * Retrieves the next available identifier for a new Javascript callback. ID's are unique by incrementing the next ID by 1.
	 *
	 * @return the new unique callback id
	 */
	@AnyThread
	public long GetNextJavascriptCallbackId() {
		// getAndIncrement returns the value before the increment, so ids run 0, 1, 2, and so on.
		// After Long.MAX_VALUE they wrap to Long.MIN_VALUE.
		return NextJavascriptCallbackId.getAndIncrement();
	}

	/**
	 * Executes a Javascript method within the associated Javascript context for the target id
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @param CallbackId The id of the callback.
	 * @param JSONString JSON string with all the information about the event to trigger
	 */
	@AnyThread
	public void OnExecuteJavascriptFunction(EOSOverlayId OverlayId, long CallbackId, String JSONString) {
		// store complete overlay id for eventual callback
		if (!StoreOverlayIdForCallback(OverlayId, CallbackId)) {
			// A CallbackId that is already mapped is not forwarded, so the pending callback keeps
			// its original overlay id.
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.OnExecuteJavascriptFunction, StoreOverlayIdForCallback failed, CallbackId: " + CallbackId + ", \n" + Log.getStackTraceString(new Exception()));
			return;
		}

		// The mapping is stored before forwarding so that InvokeJavascriptCallback can resolve
		// CallbackId back to this overlay.
		EOSOverlay.OnExecuteJavascriptFunction(OverlayId.InstanceId, OverlayId.BrowserId, JSONString);
	}

	/**
	 * Interface method to create an actual WebView and load the URL.
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @param URL URL to be loaded
	 * @param Cookies Initial cookies to be loaded into the webview session
	 * @param Javascript Javascript to be loaded automatically onPageFinished
	 * @param DisplaySettings Initial display settings for the overlay. Can be null
	 */
	@AnyThread
	public void LoadURL(EOSOverlayId OverlayId, String URL, String[] Cookies, String Javascript, @Nullable EOSOverlayWebviewDisplaySettings DisplaySettings) {
		if (DisplaySettings == null) {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.LoadURL: no DisplaySettings, creating default ones instead");
		}
		// A separate final local is needed because the lambda below can only capture effectively
		// final variables.
		final EOSOverlayWebviewDisplaySettings FinalDisplaySettings = DisplaySettings != null ? DisplaySettings : new EOSOverlayWebviewDisplaySettings();

		// Nothing calls get() on this task, so an exception thrown inside it is captured by the
		// FutureTask and never rethrown.
		FutureTask<Void> CreateBrowserTask = new FutureTask<>(() -> {
				// Execute the Browser handler on the Activity/UI thread.
				EOSOverlayBrowser NewBrowser = NewBrowser(OverlayId, URL, Javascript, FinalDisplaySettings);
				// Create and/or load the Browser webview instance.
				NewBrowser.LoadURL(URL, Cookies, FinalDisplaySettings);

				return null;
		});

		// runOnUiThread runs the task at once on the UI thread and posts it from any other thread.
		// From a background thread, LoadURL returns before the browser exists.
		EOSSDK.GetActivity().runOnUiThread(CreateBrowserTask);
	}

	/**
	 * Creates a new browser instance
	 */
	@NonNull
	@UiThread
	private EOSOverlayBrowser NewBrowser(EOSOverlayId OverlayId, String URL, String Javascript, @Nullable EOSOverlayWebviewDisplaySettings DisplaySettings) {
		// This holds the result of RegisterBrowser below. It is only used for the error log.
		boolean bDidCreate = false;

		// Check if the browser already exists.
		EOSOverlayBrowser ExistingBrowser = FindBrowser(OverlayId);
		// The old browser must be unregistered first. Otherwise putIfAbsent in RegisterBrowser
		// would keep it and reject the new one.
		if (ExistingBrowser != null) {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Received LoadURL request with browser already open. Closing existing browser, URL: " + EOSLog.Redact(URL));
			// Close the browser.
			ExistingBrowser.EndWebview(false);
			// Remove the browser from the registered list.
			UnregisterBrowser(ExistingBrowser);
		}

		// Create a new browser for this Browser session.
		EOSOverlayBrowser NewBrowser = new EOSOverlayBrowser(EOSSDK.GetActivity(), OverlayId, Javascript, DisplaySettings);

		// Track the Browser session.
		bDidCreate = RegisterBrowser(NewBrowser, OverlayId);
		// On failure the new browser is still returned and loaded, but it is not tracked, so
		// FindBrowser and EndWebview cannot reach it.
		if (!bDidCreate) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayWidgetManager.NewBrowser, Failed to create new Browser");
		}

		return NewBrowser;
	}

	/**
	 * Method to end and destroy a WebView.
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @param TabId The id of the tab instance. Unused
	 */
	@AnyThread
	public void EndWebview(EOSOverlayId OverlayId, long TabId) {
		FutureTask<Void> EndWebviewTask = new FutureTask<>(() -> {
				// The lookup runs on the UI thread when the task executes, not at call time. A
				// LoadURL posted earlier from the same thread has therefore already registered its
				// browser.
				EOSOverlayBrowser Browser = FindBrowser(OverlayId);
				// Check if an instance of the browser exists.
				if (Browser == null) {
					EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EndWebview, No such browser can be found");
					return null;
				}

				// Instruct the browser to end the webview session.
				Browser.EndWebview(false);
				// Remove the webview instance from the active list.
				UnregisterBrowser(Browser);

				return null;
		});

		EOSSDK.GetActivity().runOnUiThread(EndWebviewTask);
	}

	/**
	 * Interface method to trigger setting various display properties on the WebView.
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @param DisplaySettings Settings to modify the overlay display state. Can be null
	 * @return true if successful, false otherwise
	 */
	@AnyThread
	public boolean SetDisplaySettings(EOSOverlayId OverlayId, @Nullable EOSOverlayWebviewDisplaySettings DisplaySettings) {
		// A null argument is replaced by default settings rather than rejected.
		if (DisplaySettings == null) {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings: no DisplaySettings, creating default ones instead");
			DisplaySettings = new EOSOverlayWebviewDisplaySettings();
		}

		// Find the associated instance of the browser.
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		// Unlike the other entry points, this runs on the caller's thread and is not posted to the
		// UI thread.
		if (Browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.SetDisplaySettings, No such browser can be found");
			return false;
		}

		Browser.SetDisplaySettings(DisplaySettings);

		return true;
	}

	/**
	 * Interface method to trigger retrieval of display properties of the WebView.
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @return the overlay display settings if successful, null otherwise
	 */
	@AnyThread
	@Nullable
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId OverlayId) {
		// Find the associated instance of the browser.
		EOSOverlayBrowser Browser = FindBrowser(OverlayId);
		if (Browser == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.GetDisplaySettings, No such browser can be found");
			return null;
		}

		return Browser.GetDisplaySettings();
	}

	/**
	 * Interface method to trigger evaluating Javascript for the WebView.
	 *
	 * @param OverlayId The id of the targeted overlay instance.
	 * @param RequestId The id of the command.
	 * @param Javascript Javascript to be evaluated
	 */
	@AnyThread
	public void EvaluateJS(EOSOverlayId OverlayId, long RequestId, String Javascript) {
		// The Boolean result is never read. A missing browser is only logged.
		FutureTask<Boolean> EvaluateJSTask = new FutureTask<>(
			// Execute the Browser handler on the Activity/UI thread.
			() -> {
				EOSOverlayBrowser Browser = FindBrowser(OverlayId);
				if (Browser == null) {
					EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.EvaluateJS, Eval JS Failed because no such browser can be found, RequestId: " + RequestId);
					return false;
				}

				return Browser.EvaluateJS(RequestId, true, Javascript);
			}
		);

		EOSSDK.GetActivity().runOnUiThread(EvaluateJSTask);
	}

	/**
	 * Interface method to trigger invoking the Javascript callback.
	 *
	 * @param ArgumentsString Arguments to be returned to javascript function as callback
	 * @param InstanceId The unique ID of the overlay instance.
	 * @param CallbackId Unique ID of the Javascript callback
	 * @param IsSuccess set to true if the call is deemed successful, false otherwise
	 */
	@AnyThread
	public void InvokeJavascriptCallback(String ArgumentsString, long InstanceId, long CallbackId, boolean IsSuccess) {
		FutureTask<Boolean> InvokeJavascriptCallbackTask = new FutureTask<>(
			// Execute the Browser handler on the Activity/UI thread.
			() -> {
				// Retrieve the overlay identifier that is associated to this call back.
				EOSOverlayId OverlayId = RetrieveOverlayIdForCallback(CallbackId);
				// Check if the callback exists in the cache.
				if (OverlayId == null) {
					// No overlay id is known here, so the log is built from the caller's
					// InstanceId alone.
					EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, No such callback can be found, CallbackId: " + CallbackId);
					return false;
				}

				// Sanity Check - Make sure that the api instance id that called is the same instance id associated with the callback identifier
				if (OverlayId.InstanceId != InstanceId) {
					// At this point the stored mapping has already been removed, so a retry with
					// the correct InstanceId finds nothing.
					EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(InstanceId) + "EOSOverlayWidgetManager.InvokeJavascriptCallback, Mismatch between stored InstanceId and calling InstanceId, Stored OverlayId: " + OverlayId + ", CallbackId: " + CallbackId);
					return false;
				}

				// Find the associated instance of the browser.
				EOSOverlayBrowser Browser = FindBrowser(OverlayId);
				if (Browser == null) {
					EOSLog.Overlay.Warning(OverlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No such browser can be found");
					return false;
				}

				return Browser.InvokeJavascriptCallback(ArgumentsString, CallbackId, IsSuccess);
			}
		);

		EOSSDK.GetActivity().runOnUiThread(InvokeJavascriptCallbackTask);
	}
}
