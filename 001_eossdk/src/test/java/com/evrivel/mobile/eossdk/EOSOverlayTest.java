/*
 * Drives the overlay browser through EOSOverlay's static calls under Robolectric and checks the
 * results in three places: the overlay's views among the children of the game window's decor view,
 * the Robolectric shadows of the web view, and the lines recorded for the native side. setUp
 * starts the game activity and sets a user agent, and each test opens its browser with its own
 * browser id. Robolectric's web view runs no pages, so the tests call the WebViewClient,
 * WebChromeClient and bridge callbacks themselves to play the page's events, then check which
 * native calls, log lines and view states follow.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.evrivel.mobile.eossdk.GameActivity.nativeLines;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EOSOverlayTest
{
	/**
	 * The page every test loads; cookies passed to LoadURL are read back for this URL.
	 */
	private static final String PAGE = "https://overlay.example.test/page";

	private GameActivity Game;

	@Before
	public void setUp() throws Exception
	{
		ActivityController<GameActivity> Controller = GameActivity.start();
		Game = Controller.get();
		// The overlay's web view is expected to add this agent to the end of its user agent string
		// after a space.
		EOSSDK.setUserAgent("GameAgent/1.0");
	}

	/**
	 * Sets only the z-index and visibility; every other field keeps the value the constructor
	 * gives it.
	 */
	private static EOSOverlayWebviewDisplaySettings settings(int ZIndex, boolean Visible)
	{
		EOSOverlayWebviewDisplaySettings Settings = new EOSOverlayWebviewDisplaySettings();
		Settings.ZIndex = ZIndex;
		Settings.bIsVisible = Visible;
		return Settings;
	}

	/** The overlay's view of the given class over the game, or null. */
	private <T extends View> T view(Class<T> Type)
	{
		// Searches the direct children of the decor view only and returns the first match, so the
		// tests expect one browser open at a time.
		ViewGroup Root = (ViewGroup)Game.getWindow().getDecorView();
		for (int i = 0; i < Root.getChildCount(); i++)
		{
			if (Type.isInstance(Root.getChildAt(i)))
			{
				return Type.cast(Root.getChildAt(i));
			}
		}
		return null;
	}

	/**
	 * Opens a visible browser at z-index 0, with no cookies and a start script, for the given
	 * instance and browser ids.
	 */
	private EOSOverlayWebView openPage(long Instance, long Browser)
	{
		EOSOverlay.LoadURL(Instance, Browser, PAGE, new String[0], "window.start()", settings(0, true));
		return view(EOSOverlayWebView.class);
	}

	private static WebViewClient client(WebView View)
	{
		return shadowOf(View).getWebViewClient();
	}

	@Test
	public void loadUrlOpensTheBrowserOverTheGame()
	{
		// A cookie from before the load; LoadURL is expected to clear the whole store before it
		// sets the page's own cookies.
		CookieManager.getInstance().setCookie("https://old.example.test/", "old=1");

		// Instance 1, browser 2, two cookies for the page and z-index 3.
		EOSOverlay.LoadURL(1, 2, PAGE, new String[] {"session=abc", "lang=en"}, "window.start()", settings(3, true));

		// nativeLines with an argument returns only the recorded lines that match the given text.
		assertEquals(Collections.singletonList("EOSOverlay.OnLoadURL(1, 2, true)"), nativeLines("EOSOverlay.OnLoadURL"));
		assertNull(CookieManager.getInstance().getCookie("https://old.example.test/"));
		// Both cookies are set for the page, in the order given.
		assertEquals("session=abc; lang=en", CookieManager.getInstance().getCookie(PAGE));

		EOSOverlayWebView Web = view(EOSOverlayWebView.class);
		assertEquals(PAGE, shadowOf(Web).getLastLoadedUrl());
		assertTrue(Web.getSettings().getJavaScriptEnabled());
		assertTrue(Web.getSettings().getDomStorageEnabled());
		assertTrue(Web.getSettings().getUserAgentString().endsWith(" GameAgent/1.0"));
		assertEquals(View.VISIBLE, Web.getVisibility());
		// The z-index becomes the elevation of the web view, and the close button sits 0.1 above
		// it: z-index 3 gives 3 and 3.1.
		assertEquals(3f, ViewCompat.getElevation(Web), 0f);

		EOSOverlayClosedButton Close = view(EOSOverlayClosedButton.class);
		assertEquals(View.VISIBLE, Close.getVisibility());
		assertEquals(3.1f, ViewCompat.getElevation(Close), 0.001f);
		assertEquals(View.VISIBLE, view(EOSOverlayBackground.class).getVisibility());
		assertEquals(View.VISIBLE, view(EOSOverlayLoadingBar.class).getVisibility());
	}

	@Test
	public void nullSettingsMeanDefaultsAndASecondLoadReplacesTheBrowser()
	{
		// With null settings the web view, close button and background all show, as with a visible
		// browser that has a close button and a darkened background.
		EOSOverlay.LoadURL(1, 3, PAGE, new String[0], "", null);
		EOSOverlayWebView First = view(EOSOverlayWebView.class);
		assertEquals(View.VISIBLE, First.getVisibility());
		assertEquals(View.VISIBLE, view(EOSOverlayClosedButton.class).getVisibility());
		assertEquals(View.VISIBLE, view(EOSOverlayBackground.class).getVisibility());

		EOSOverlayWebviewDisplaySettings Hidden = settings(0, false);
		Hidden.bHasCloseButton = false;
		Hidden.bHasDarkenedBackground = false;
		// Loading again with the same instance and browser ids closes the first browser, which
		// reports CLOSED and destroys its web view, before the second one opens.
		EOSOverlay.LoadURL(1, 3, PAGE, new String[0], "", Hidden);

		assertEquals(Arrays.asList("EOSOverlay.OnLoadURL(1, 3, true)", "EOSOverlay.OnBrowserStatusChange(1, 3, CLOSED)", "EOSOverlay.OnLoadURL(1, 3, true)"),
				nativeLines("EOSOverlay."));
		assertTrue(shadowOf(First).wasDestroyCalled());
		EOSOverlayWebView Second = view(EOSOverlayWebView.class);
		// bIsVisible false leaves the new web view INVISIBLE and the loading bar GONE; the two
		// flags turned off make the close button and the background GONE.
		assertEquals(View.INVISIBLE, Second.getVisibility());
		assertEquals(View.GONE, view(EOSOverlayLoadingBar.class).getVisibility());
		assertEquals(View.GONE, view(EOSOverlayClosedButton.class).getVisibility());
		assertEquals(View.GONE, view(EOSOverlayBackground.class).getVisibility());
	}

	@Test
	public void displaySettingsForOpenAndUnknownBrowsers()
	{
		openPage(1, 4);
		EOSOverlayWebviewDisplaySettings Moved = settings(5, true);

		// GetDisplaySettings returns the very object passed in, and its new z-index 5 becomes the
		// web view's elevation at once.
		assertTrue(EOSOverlay.SetDisplaySettings(1, 4, Moved));
		assertSame(Moved, EOSOverlay.GetDisplaySettings(1, 4));
		assertEquals(5f, ViewCompat.getElevation(view(EOSOverlayWebView.class)), 0f);

		// An unknown instance and browser pair is refused: setting returns false and getting
		// returns null.
		assertFalse(EOSOverlay.SetDisplaySettings(9, 9, Moved));
		assertNull(EOSOverlay.GetDisplaySettings(9, 9));
	}

	@Test
	public void scriptsWaitForThePageThenRunInOrderAndReportResults()
	{
		EOSOverlayWebView Web = openPage(1, 5);
		// The page has not started, so the script waits in a queue instead of running.
		EOSOverlay.EvaluateJS(1, 5, 7, "queued()");
		assertNull(shadowOf(Web).getLastEvaluatedJavascript());

		// onPageStarted makes the page ready, and the waiting scripts then run in order: first the
		// start script from LoadURL with request id 0, then request 7.
		client(Web).onPageStarted(Web, PAGE, null);
		// The browser's log, through the native sink, shows the order the scripts ran in.
		List<String> Ran = nativeLines("EOSLogger.Log(OVERLAY_INTERNAL, VERY_VERBOSE, [I:1 B:5] EOSOverlayBrowser.EvaluateJS, RequestId");
		Ran.removeIf(Line -> !Line.contains("bReadyToEvaluateJavascript: true"));
		assertEquals(2, Ran.size());
		assertTrue(Ran.get(0).contains("RequestId: 0,"));
		assertTrue(Ran.get(1).contains("RequestId: 7,"));
		assertEquals("queued()", shadowOf(Web).getLastEvaluatedJavascript());
		// Answering the web view's callback with "42" reports that result to native under request
		// id 7.
		shadowOf(Web).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
		assertEquals(Collections.singletonList("EOSOverlay.OnEvaluateJavascriptResult(1, 5, 7, 42)"), nativeLines("EOSOverlay.OnEvaluateJavascriptResult"));

		// Once the page is ready, a new script runs at once instead of being queued.
		EOSOverlay.EvaluateJS(1, 5, 8, "later()");
		assertEquals("later()", shadowOf(Web).getLastEvaluatedJavascript());

		// For an unknown pair nothing runs in the page, and the widget manager logs one warning
		// for that pair.
		EOSOverlay.EvaluateJS(9, 9, 9, "nowhere()");
		assertEquals("later()", shadowOf(Web).getLastEvaluatedJavascript());
		assertEquals(1, nativeLines("EOSLogger.Log(OVERLAY, WARNING, [I:9 B:9] EOSOverlayWidgetManager.EvaluateJS").size());
	}

	@Test
	public void endWebviewClosesTheBrowserOnce()
	{
		// Adds an accelerometer so the test can see the open overlay register a sensor listener
		// and its close remove it.
		SensorManager Sensors = (SensorManager)Game.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(Sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		EOSOverlayWebView Web = openPage(1, 6);
		assertFalse(shadowOf(Sensors).getListeners().isEmpty());
		// The web view leaves the game's view tree before it is destroyed.
		boolean[] DestroyedWhenRemoved = {true};
		((ViewGroup)Game.getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
		{
			// Only removals matter; the listener records whether the web view had already been
			// destroyed when it left the view tree.
			@Override public void onChildViewAdded(View Parent, View Child) {}
			@Override public void onChildViewRemoved(View Parent, View Child)
			{
				if (Child == Web)
				{
					DestroyedWhenRemoved[0] = shadowOf(Web).wasDestroyCalled();
				}
			}
		});

		// Closing destroys the web view after taking it out of the view tree, removes the listener
		// and all four overlay views.
		EOSOverlay.EndWebview(1, 6, 0);
		assertTrue(shadowOf(Web).wasDestroyCalled());
		assertFalse(DestroyedWhenRemoved[0]);
		assertTrue(shadowOf(Sensors).getListeners().isEmpty());
		assertNull(view(EOSOverlayWebView.class));
		assertNull(view(EOSOverlayClosedButton.class));
		assertNull(view(EOSOverlayLoadingBar.class));
		assertNull(view(EOSOverlayBackground.class));

		// A second EndWebview for the closed browser reports nothing more: there is one CLOSED
		// line in all, and the browser's settings are gone.
		EOSOverlay.EndWebview(1, 6, 0);
		assertEquals(Collections.singletonList("EOSOverlay.OnBrowserStatusChange(1, 6, CLOSED)"), nativeLines("EOSOverlay.OnBrowserStatusChange"));
		assertNull(EOSOverlay.GetDisplaySettings(1, 6));
	}

	@Test
	public void pageStatusReachesNative()
	{
		EOSOverlayWebView Web = openPage(1, 7);
		WebViewClient Client = client(Web);
		// Robolectric's web view reports no progress: this one plays a renderer that finished.
		WebView Finished = new WebView(Game)
		{
			@Override
			public int getProgress()
			{
				return 100;
			}
		};

		Client.onPageStarted(Web, PAGE, null);
		// Robolectric's own web view reports no progress, so this onPageFinished leaves the
		// loading bar showing and sends no END_LOAD; only the view that reports 100 hides the bar
		// and sends it.
		Client.onPageFinished(Web, PAGE);
		assertEquals(View.VISIBLE, view(EOSOverlayLoadingBar.class).getVisibility());
		Client.onPageFinished(Finished, PAGE);
		assertEquals(View.GONE, view(EOSOverlayLoadingBar.class).getVisibility());

		WebResourceError Error = new WebResourceError()
		{
			@Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			@Override public CharSequence getDescription() { return "host lookup"; }
		};
		// Only the requests for the page's own URL built with true give LOAD_ERROR; the image and
		// script requests built with false give none, so each kind of error reports once.
		Client.onReceivedError(Web, Renderer.request(PAGE + "/image.png", false), Error);
		Client.onReceivedError(Web, Renderer.request(PAGE, true), Error);
		WebResourceResponse NotFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
		Client.onReceivedHttpError(Web, Renderer.request(PAGE + "/script.js", false), NotFound);
		Client.onReceivedHttpError(Web, Renderer.request(PAGE, true), NotFound);

		boolean[] Cancelled = {false};
		// An SSL error cancels the handler instead of going on, and sends no status to native.
		Client.onReceivedSslError(Web, new SslErrorHandler()
		{
			@Override
			public void cancel()
			{
				Cancelled[0] = true;
			}
		}, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate)null, PAGE));
		assertTrue(Cancelled[0]);

		// The crash is handled (true): the web view leaves the game and native gets CRASHED.
		assertTrue(Client.onRenderProcessGone(Web, new RenderProcessGoneDetail()
		{
			@Override public boolean didCrash() { return true; }
			@Override public int rendererPriorityAtExit() { return 0; }
		}));
		assertNull(view(EOSOverlayWebView.class));

		assertEquals(Arrays.asList(
				"EOSOverlay.OnBrowserStatusChange(1, 7, BEGIN_LOAD)",
				"EOSOverlay.OnBrowserStatusChange(1, 7, END_LOAD)",
				"EOSOverlay.OnBrowserStatusChange(1, 7, LOAD_ERROR)",
				"EOSOverlay.OnBrowserStatusChange(1, 7, LOAD_ERROR)",
				"EOSOverlay.OnBrowserStatusChange(1, 7, CRASHED)"), nativeLines("EOSOverlay.OnBrowserStatusChange"));
	}

	@Test
	public void pageBridgeHandsCallsToNativeAndResolvesTheirPromises()
	{
		EOSOverlayWebView Web = openPage(1, 8);
		client(Web).onPageStarted(Web, PAGE, null);
		// The bridge object the page reaches under the name eosBridgeJs.
		EOSOverlayJavascriptInterface Bridge = (EOSOverlayJavascriptInterface)shadowOf(Web).getJavascriptInterface("eosBridgeJs");

		// Callback ids come from a counter that goes up by one on each call.
		long Callback = Bridge.GetNextJavascriptCallbackId();
		long Other = Bridge.GetNextJavascriptCallbackId();
		assertEquals(Callback + 1, Other);
		// The navigation height is given as a CSS pixel string.
		assertEquals("48px", Bridge.GetNavHeight());

		// A second call with the same callback id is dropped, so only the first one reaches
		// native.
		Bridge.OnExecuteJavascriptFunction(Callback, "{\"name\":\"open\"}");
		Bridge.OnExecuteJavascriptFunction(Callback, "{\"name\":\"again\"}");
		assertEquals(Collections.singletonList("EOSOverlay.OnExecuteJavascriptFunction(1, 8, {\"name\":\"open\"})"), nativeLines("EOSOverlay.OnExecuteJavascriptFunction"));

		// The success call makes the page run resolveBridgePromise with the callback id, the
		// success flag and the argument JSON passed in unchanged.
		EOSOverlay.InvokeJavascriptCallback("[1,\"a\"]", 1, Callback, true);
		String Resolve = "window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + Callback + ",\"isSuccess\":true,\"arguments\":[1,\"a\"]})";
		assertEquals(Resolve, shadowOf(Web).getLastEvaluatedJavascript());

		Bridge.OnExecuteJavascriptFunction(Other, "{}");
		// With 5 instead of 1 in the second place, nothing runs in the page: the last script is
		// still the first resolve.
		EOSOverlay.InvokeJavascriptCallback("[2]", 5, Other, false);
		assertEquals(Resolve, shadowOf(Web).getLastEvaluatedJavascript());
	}

	private static MotionEvent touch(int Action, float X, float Y)
	{
		return MotionEvent.obtain(0, 0, Action, X, Y, 0);
	}

	@Test
	public void closeButtonClosesOnATapAndMovesOnADrag()
	{
		openPage(1, 9);
		// Runs the main thread's pending tasks before the close button's origin is read.
		shadowOf(Looper.getMainLooper()).idle();
		EOSOverlayClosedButton Close = view(EOSOverlayClosedButton.class);
		float X = Close.GetOriginX() + 5;
		float Y = Close.GetOriginY() + 5;

		// A touch 100 px right of and below the cross is not taken.
		assertFalse(Close.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, X + 100, Y + 100)));

		// Down, a move of 40 px left and 40 px down, then up: the cross moves by the same offset
		// and does not close the browser.
		assertTrue(Close.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, X, Y)));
		assertTrue(Close.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, X - 40, Y + 40)));
		assertTrue(Close.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, X - 40, Y + 40)));
		assertEquals(X - 40, Close.GetOriginX() + 5, 0.001f);
		assertEquals(Y + 40, Close.GetOriginY() + 5, 0.001f);

		// A drag past the safe area's top margin leaves the cross where it was.
		X = Close.GetOriginX() + 5;
		Y = Close.GetOriginY() + 5;
		Close.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, X, Y));
		Close.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, X, -1000));
		Close.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, X, -1000));
		// The drag toward y = -1000 leaves the cross at the same x, and the browser stays open,
		// with no status sent.
		assertEquals(X, Close.GetOriginX() + 5, 0.001f);
		assertTrue(nativeLines("EOSOverlay.OnBrowserStatusChange").isEmpty());

		// A down and an up only 2 px apart count as a tap: native gets CLOSED and the web view is
		// gone.
		Close.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, X, Y));
		Close.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, X + 2, Y + 2));
		assertEquals(Collections.singletonList("EOSOverlay.OnBrowserStatusChange(1, 9, CLOSED)"), nativeLines("EOSOverlay.OnBrowserStatusChange"));
		assertNull(view(EOSOverlayWebView.class));
	}

	@Test
	public void webViewTakesTouchesInsideItsHitBoxOnly()
	{
		// A web view made by hand, with no display settings, logs false for its touch.
		EOSOverlayWebView Unset = new EOSOverlayWebView(Game, new EOSOverlayId(1, 10));
		Unset.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));

		EOSOverlayWebviewDisplaySettings Settings = settings(0, true);
		EOSOverlay.LoadURL(1, 10, PAGE, new String[0], "", Settings);
		EOSOverlayWebView Web = view(EOSOverlayWebView.class);
		// Without a hit box every touch counts as inside, so this one logs true.
		Web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 400));

		// Hit box from x 10 to 110 and y 10 to 60; the same settings object is passed again after
		// the change.
		Settings.bHitBox = true;
		Settings.HitBoxX = 10;
		Settings.HitBoxY = 10;
		Settings.HitBoxWidth = 100;
		Settings.HitBoxHeight = 50;
		EOSOverlay.SetDisplaySettings(1, 10, Settings);
		// The far corner (110, 60) is still inside and 111 is outside, so both edges are counted
		// in; a touch outside the box also returns false, so it is not taken.
		Web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 110, 60));
		Web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 111, 60));
		assertFalse(Web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 30)));

		List<String> Touches = nativeLines("EOSLogger.Log(OVERLAY_INTERNAL, VERY_VERBOSE, [I:1 B:10] onTouchEvent, isWithinHitBox: ");
		// Keeps only the value between "isWithinHitBox: " (16 characters long) and the next comma.
		Touches.replaceAll(Line -> Line.substring(Line.indexOf("isWithinHitBox: ") + 16, Line.indexOf(',', Line.indexOf("isWithinHitBox: "))));
		assertEquals(Arrays.asList("false", "true", "true", "false", "false"), Touches);
	}

	@Test
	public void loadingBarGrowsToHalfThenNarrowsToTheFarEdgeAndStartsAgain()
	{
		openPage(1, 11);
		EOSOverlayLoadingBar Bar = view(EOSOverlayLoadingBar.class);
		// The bar is laid out 1000 px wide before it starts, so the drawn spans are in those
		// pixels.
		Bar.layout(0, 0, 1000, 4);
		Bar.showLoadingBar();
		Canvas Canvas = new Canvas(Bitmap.createBitmap(1000, 4, Bitmap.Config.ARGB_8888));
		ShadowCanvas Drawn = shadowOf(Canvas);

		// Left and right of the drawn span after 500, 1000, 1500 and 2500 ms: the right edge moves
		// 306 px per 500 ms, the left edge follows from 168 to 627, and after the last step the
		// span is back to zero width at 0.
		float[][] Expected = {{0, 306}, {168, 612}, {627, 918}, {0, 0}};
		long[] Steps = {500, 500, 500, 1000};
		for (int i = 0; i < Steps.length; i++)
		{
			ShadowSystemClock.advanceBy(Duration.ofMillis(Steps[i]));
			Bar.draw(Canvas);
			ShadowCanvas.RectPaintHistoryEvent Rect = Drawn.getLastDrawnRect();
			assertEquals(Expected[i][0], Rect.left, 0.5f);
			assertEquals(Expected[i][1], Rect.right, 0.5f);
		}
	}

	@Test
	public void pageChromeLogsConsoleAndRefusesDialogsAndPermissions()
	{
		EOSOverlayWebView Web = openPage(1, 12);
		WebChromeClient Chrome = shadowOf(Web).getWebChromeClient();

		// Console messages are handled (true) and logged at their own level, with the message text
		// redacted and the line number and source kept.
		assertTrue(Chrome.onConsoleMessage(new ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.WARNING)));
		assertTrue(Chrome.onConsoleMessage(new ConsoleMessage("broken", "page.js", 4, ConsoleMessage.MessageLevel.ERROR)));
		List<String> Console = nativeLines("EOSLogger.Log(OVERLAY_INTERNAL, ");
		Console.removeIf(Line -> !Line.contains("[console]"));
		assertEquals(Arrays.asList(
				"EOSLogger.Log(OVERLAY_INTERNAL, WARNING, [I:1 B:12] EOSWebChromeClient, [console] <Redacted> at 3: page.js)",
				"EOSLogger.Log(OVERLAY_INTERNAL, ERROR, [I:1 B:12] EOSWebChromeClient, [console] <Redacted> at 4: page.js)"), Console);

		// Alerts, confirms, prompts, unload prompts and file choosers each return false.
		assertFalse(Chrome.onJsAlert(Web, PAGE, "alert", null));
		assertFalse(Chrome.onJsConfirm(Web, PAGE, "confirm", null));
		assertFalse(Chrome.onJsPrompt(Web, PAGE, "prompt", "", null));
		assertFalse(Chrome.onJsBeforeUnload(Web, PAGE, "leave", null));
		assertFalse(Chrome.onShowFileChooser(Web, null, null));
		boolean[] Granted = {false};
		// The geolocation callback is never called, and the permission request is denied rather
		// than granted.
		Chrome.onGeolocationPermissionsShowPrompt(PAGE, (Origin, Allow, Retain) -> Granted[0] = true);
		assertFalse(Granted[0]);
		boolean[] Denied = {false};
		Chrome.onPermissionRequest(new PermissionRequest()
		{
			@Override public android.net.Uri getOrigin() { return android.net.Uri.parse(PAGE); }
			@Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
			@Override public void grant(String[] resources) { Granted[0] = true; }
			@Override public void deny() { Denied[0] = true; }
		});
		assertTrue(Denied[0]);
		assertFalse(Granted[0]);
	}

	/** Asks the chrome client for a new window and returns the web view it hands back. */
	private WebView newWindow(WebChromeClient Chrome, WebView Web)
	{
		// The new window's web view comes back through the transport in the message;
		// onCreateWindow must return true.
		WebView.WebViewTransport Transport = Web.new WebViewTransport();
		Message Result = Message.obtain(new Handler(Looper.getMainLooper()), 0, Transport);
		assertTrue(Chrome.onCreateWindow(Web, false, true, Result));
		return Transport.getWebView();
	}

	@Test
	public void aNewWindowOpensOutsideOrGoesToTheClipboard() throws Exception
	{
		EOSOverlayWebView Web = openPage(1, 13);
		WebChromeClient Chrome = shadowOf(Web).getWebChromeClient();
		// Makes starting an activity fail when nothing resolves it, so with no browser installed
		// the first link can't open outside the game.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		WebView Window = newWindow(Chrome, Web);
		// With no browser, the link is copied to the clipboard, not loaded, and the window's web
		// view is destroyed.
		assertFalse(client(Window).shouldOverrideUrlLoading(Window, Renderer.request("https://news.example.test/", true)));
		ClipboardManager Clipboard = (ClipboardManager)Game.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("https://news.example.test/", Clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(shadowOf(Window).wasDestroyCalled());

		// With a plain browser installed, the link opens in a browsable VIEW intent and the load
		// is overridden (true).
		GameActivity.installPlainBrowser(GameActivity.PLAIN_BROWSER);
		Window = newWindow(Chrome, Web);
		assertTrue(client(Window).shouldOverrideUrlLoading(Window, Renderer.request("https://news.example.test/2", true)));
		Intent Started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://news.example.test/2", Started.getDataString());
		assertTrue(Started.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void enabledForNextLaunchIsTrueUntilSet()
	{
		// The flag reads true until it is set, then returns what was set.
		assertTrue(EOSOverlay.GetEnabledForNextLaunch());
		EOSOverlay.SetEnabledForNextLaunch(false);
		assertFalse(EOSOverlay.GetEnabledForNextLaunch());
	}
}
