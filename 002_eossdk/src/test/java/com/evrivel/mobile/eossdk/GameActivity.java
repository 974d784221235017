package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStub;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's part for the tests and the example: its launch activity loads libEOSSDK (the
 * stand-in from stubs/native) and calls EOSSDK.init with its application context, as a game does.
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
		EOSSDK.init(getApplicationContext());
	}

	/**
	 * Plays the device: its key store, and the game as the package's launch activity.
	 */
	static void installGame(Application App) throws Exception
	{
		AndroidKeyStoreStub.install();
		ComponentName Game = new ComponentName(App, GameActivity.class);
		IntentFilter Launcher = new IntentFilter(Intent.ACTION_MAIN);
		Launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(App.getPackageManager()).addActivityIfNotPresent(Game);
		shadowOf(App.getPackageManager()).addIntentFilterForActivity(Game, Launcher);
	}

	/**
	 * Plays a browser installed on the device, one that views https URLs.
	 */
	static void installBrowser(Application App) throws Exception
	{
		ComponentName Browser = new ComponentName("org.stubs.browser", "org.stubs.browser.BrowserActivity");
		IntentFilter View = new IntentFilter(Intent.ACTION_VIEW);
		View.addCategory(Intent.CATEGORY_DEFAULT);
		View.addDataScheme("https");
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
}
