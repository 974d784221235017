package com.evrivel.mobile.eossdk;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of 002_eossdk, under Robolectric (the Android host here): the game starts and calls
 * EOSSDK.init, then come the calls that the native library makes, with inputs from the command
 * line (see README.md), and the browser's redirect. It prints what the Java calls returned and
 * each line that reached the native stand-in. Not a test: it asserts nothing, and only
 * `mvn -Pexample` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class EOSSDKExample
{
	private static void print(String Call, Object Result)
	{
		System.out.println(Call + " -> " + Result);
	}

	@Test
	public void run() throws Exception
	{
		String Key = System.getProperty("key", "RefreshToken");
		String Value = System.getProperty("value", "token-123");
		String LoginUrl = System.getProperty("loginUrl", "https://login.example.test/authorize");
		String Redirect = System.getProperty("redirect", "eos.xyz123://auth?code=abc123");

		// The device has the game and a browser; the game starts and calls EOSSDK.init.
		Application App = RuntimeEnvironment.getApplication();
		GameActivity.installGame(App);
		GameActivity.installBrowser(App);
		Robolectric.buildActivity(GameActivity.class).setup();

		// The native library's calls.
		print("EOSSDK.Keychain_WriteValue(" + Key + ", " + Value + ")", EOSSDK.Keychain_WriteValue(Key, Value));
		print("EOSSDK.Keychain_ReadValue(" + Key + ")", EOSSDK.Keychain_ReadValue(Key));
		print("EOSSDK.LaunchURL(" + LoginUrl + ")", EOSSDK.LaunchURL(LoginUrl));

		// The browser's redirect.
		Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Redirect))).create();

		System.out.println("Lines that reached the native library:");
		for (String Line : GameActivity.nativeLines())
		{
			System.out.println("  " + Line);
		}
	}
}
