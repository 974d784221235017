package com.evrivel.mobile.eossdk;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrivel.mobile.eossdk.stubs.BrowserStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example of 001_eossdk, under Robolectric (the Android host here): the game starts and calls
 * EOSSDK.init, then come the calls that the native library makes, with inputs from the command
 * line (see README.md). It prints what the Java calls returned and each line that reached the
 * native stand-in. Not a test: it asserts nothing, and only `mvn -Pexample` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class EOSSDKExample
{
	private static void print(String Call, Object Result)
	{
		System.out.println(Call + " -> " + Result);
	}

	private static View overlayView(ActivityController<GameActivity> Game, Class<? extends View> Type)
	{
		ViewGroup Root = (ViewGroup)Game.get().getWindow().getDecorView();
		for (int i = 0; i < Root.getChildCount(); i++)
		{
			if (Type.isInstance(Root.getChildAt(i)))
			{
				return Root.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void run() throws Exception
	{
		String ClientId = System.getProperty("clientId", "xyz123");
		String LoginUrl = System.getProperty("loginUrl", "https://login.example.test/authorize?client_id=" + ClientId);
		String Redirect = System.getProperty("redirect", "eos." + ClientId + "://auth?code=abc123");
		String PageUrl = System.getProperty("pageUrl", "https://overlay.example.test/store");
		String Cookie = System.getProperty("cookie", "session=s1");
		String Script = System.getProperty("script", "window.ready = true;");

		// The device has a browser with custom tabs; the game starts and calls EOSSDK.init.
		BrowserStub.install(RuntimeEnvironment.getApplication());
		ActivityController<GameActivity> Game = GameActivity.start();

		// The native library's calls: the login.
		print("EOSSDK.verifyPlatformsOptions(" + ClientId + ")", EOSSDK.verifyPlatformsOptions(ClientId));
		print("EOSSDK.Keychain_WriteValue(ExampleKey, " + ClientId + ")", EOSSDK.Keychain_WriteValue("ExampleKey", ClientId));
		print("EOSSDK.Keychain_ReadValue(ExampleKey)", EOSSDK.Keychain_ReadValue("ExampleKey"));
		print("EOSSDK.PrewarmURL(" + LoginUrl + ")", EOSSDK.PrewarmURL(LoginUrl));
		print("EOSSDK.LaunchURL(" + LoginUrl + ")", EOSSDK.LaunchURL(LoginUrl));
		Game.pause().stop();

		// The browser's redirect, then the game comes back.
		Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Redirect))).create();
		Game.restart().resume();

		// The overlay: a page with a cookie and a script, the page loading, a script, the close button.
		EOSOverlay.LoadURL(1, 1, PageUrl, new String[] {Cookie}, Script, null);
		WebView Page = (WebView)overlayView(Game, EOSOverlayWebView.class);
		WebViewClient Client = shadowOf(Page).getWebViewClient();
		Client.onPageStarted(Page, PageUrl, null);
		// Robolectric's web view reports no progress: this one plays a renderer that finished.
		Client.onPageFinished(new WebView(Game.get())
		{
			@Override
			public int getProgress()
			{
				return 100;
			}
		}, PageUrl);
		EOSOverlay.EvaluateJS(1, 1, 2, "document.title");
		shadowOf(Page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Store\"");

		EOSOverlayClosedButton Close = (EOSOverlayClosedButton)overlayView(Game, EOSOverlayClosedButton.class);
		float X = Close.GetOriginX() + 5;
		float Y = Close.GetOriginY() + 5;
		long Now = SystemClock.uptimeMillis();
		Close.dispatchTouchEvent(MotionEvent.obtain(Now, Now, MotionEvent.ACTION_DOWN, X, Y, 0));
		Close.dispatchTouchEvent(MotionEvent.obtain(Now, Now + 50, MotionEvent.ACTION_UP, X, Y, 0));

		System.out.println("Lines that reached the native library:");
		for (String Line : GameActivity.nativeLines())
		{
			System.out.println("  " + Line);
		}
	}
}
