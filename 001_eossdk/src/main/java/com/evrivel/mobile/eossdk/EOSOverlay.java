/*
 * Static bridge between native code and the Java webview overlay. Methods called from native code
 * take an instance id and a browser id, combine them into a new EOSOverlayId and forward to the
 * single shared WidgetManager. The native methods carry load events, JavaScript function calls,
 * evaluation results and browser status changes back the other way. The enabled-for-next-launch
 * flag is read and written through EOSPreferences.
 */
package com.evrivel.mobile.eossdk;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

public final class EOSOverlay {
	/**
	 * Lifecycle states reported back through OnBrowserStatusChange.
	 */
	public enum BrowserStatus {
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}

	/**
	 * One manager serves every instance and browser, so all forwarding calls share its state.
	 */
	public final static EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	@AnyThread
	public static native void OnLoadURL(long InstanceId, long BrowserId, boolean bInitialLoad);

	@AnyThread
	public static native void OnExecuteJavascriptFunction(long InstanceId, long BrowserId, String FunctionName);

	/**
	 * RequestId matches a result to the EvaluateJS call that carried the same id.
	 */
	@AnyThread
	public static native void OnEvaluateJavascriptResult(long InstanceId, long BrowserId, long RequestId, String ResultString);

	@AnyThread
	public static native void OnBrowserStatusChange(long InstanceId, long BrowserId, BrowserStatus Status);

	@AnyThread
	public static boolean SetDisplaySettings(long InstanceId, long BrowserId, @Nullable EOSOverlayWebviewDisplaySettings DisplaySettings) {
		return WidgetManager.SetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId), DisplaySettings);
	}

	@AnyThread
	@Nullable
	public static EOSOverlayWebviewDisplaySettings GetDisplaySettings(long InstanceId, long BrowserId) {
		return WidgetManager.GetDisplaySettings(new EOSOverlayId(InstanceId, BrowserId));
	}

	@AnyThread
	public static void LoadURL(long InstanceId, long BrowserId, String URL, String[] Cookies, String Javascript, @Nullable EOSOverlayWebviewDisplaySettings DisplaySettings) {
		WidgetManager.LoadURL(new EOSOverlayId(InstanceId, BrowserId), URL, Cookies, Javascript, DisplaySettings);
	}

	@AnyThread
	public static void EndWebview(long InstanceId, long BrowserId, long TabId) {
		// TabId is passed along separately and is not part of the overlay key.
		WidgetManager.EndWebview(new EOSOverlayId(InstanceId, BrowserId), TabId);
	}

	@AnyThread
	public static void EvaluateJS(long InstanceId, long BrowserId, long RequestId, String Javascript) {
		WidgetManager.EvaluateJS(new EOSOverlayId(InstanceId, BrowserId), RequestId, Javascript);
	}

	@AnyThread
	public static void InvokeJavascriptCallback(String ArgumentsString, long InstanceId, long CallbackId, boolean IsSuccess) {
		// Only the instance id is used here, so the callback is not tied to a particular browser.
		WidgetManager.InvokeJavascriptCallback(ArgumentsString, InstanceId, CallbackId, IsSuccess);
	}

	@AnyThread
	public static boolean GetEnabledForNextLaunch() {
		return EOSPreferences.GetEnabledForNextLaunch();
	}

	@AnyThread
	public static void SetEnabledForNextLaunch(boolean bIsEnabled) {
		EOSPreferences.SetEnabledForNextLaunch(bIsEnabled);
	}
}
