package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's part for the tests and the example: its launch activity loads libEOSSDK (the
 * stand-in from stubs/native) and calls EOSSDK.init as a game does.
 */
public class GameActivity extends Activity
{
	static
	{
		System.loadLibrary("EOSSDK");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EOSSDK.init(this);
	}

	/**
	 * Plays the device (its key store, the game as the package's launch activity) and starts the
	 * game, from the state a new process has.
	 */
	static ActivityController<GameActivity> start() throws Exception
	{
		EOSAuthHandlerActivity.ResetData();
		return startWithoutReset();
	}

	/**
	 * As start(), but keeps a redirect that the handler activity took before the game started.
	 */
	static ActivityController<GameActivity> startWithoutReset() throws Exception
	{
		AndroidKeyStoreStub.install();
		EOSSDK.mLoginState = LoginState.NONE;
		EOSSDK.mCustomTabsIntent = null;
		EOSSDK.mCustomTabsSession = null;
		EOSSDK.EOSUserAgent = "Unknown";
		EOSAuthHandlerActivity.ClientId = "";
		ReflectionHelpers.setStaticField(EOSSDK.class, "sPackageNameToUse", null);

		Application App = RuntimeEnvironment.getApplication();
		ComponentName Game = new ComponentName(App, GameActivity.class);
		IntentFilter Launcher = new IntentFilter(Intent.ACTION_MAIN);
		Launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(App.getPackageManager()).addActivityIfNotPresent(Game);
		shadowOf(App.getPackageManager()).addIntentFilterForActivity(Game, Launcher);
		ActivityController<GameActivity> Controller = Robolectric.buildActivity(GameActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return Controller;
	}

	static final ComponentName PLAIN_BROWSER = new ComponentName("org.stubs.plain", "org.stubs.plain.Browser");

	/**
	 * Plays a browser on the device that views https URLs and offers no custom tabs.
	 */
	static void installPlainBrowser(ComponentName Browser) throws Exception
	{
		IntentFilter View = new IntentFilter(Intent.ACTION_VIEW);
		View.addCategory(Intent.CATEGORY_DEFAULT);
		View.addCategory(Intent.CATEGORY_BROWSABLE);
		View.addDataScheme("https");
		Application App = RuntimeEnvironment.getApplication();
		shadowOf(App.getPackageManager()).addActivityIfNotPresent(Browser);
		shadowOf(App.getPackageManager()).addIntentFilterForActivity(Browser, View);
	}

	/**
	 * Each line that reached the native stand-in, in order.
	 */
	static List<String> nativeLines()
	{
		List<String> Lines = new ArrayList<>();
		for (ShadowLog.LogItem Item : ShadowLog.getLogsForTag("EOSSDKNative"))
		{
			Lines.add(Item.msg);
		}
		return Lines;
	}

	/**
	 * The lines that reached the native stand-in and start with the given prefix, in order.
	 */
	static List<String> nativeLines(String Prefix)
	{
		List<String> Lines = nativeLines();
		Lines.removeIf(Line -> !Line.startsWith(Prefix));
		return Lines;
	}
}
