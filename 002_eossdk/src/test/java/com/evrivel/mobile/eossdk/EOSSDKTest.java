/*
 * Checks EOSSDK's two Java entry points that the native library calls: the keychain and LaunchURL.
 * Each test starts from init(null) and passes the application to init only where the test needs
 * it.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest
{
	private Application App;

	@Before
	public void setUp() throws Exception
	{
		App = RuntimeEnvironment.getApplication();
		GameActivity.installGame(App);
		// As the first assertions show, init(null) leaves the keychain refusing writes until init
		// gets a context.
		EOSSDK.init(null);
	}

	@Test
	public void keychainNeedsInitThenKeepsValuesEncrypted()
	{
		// Without a context a write gives false and a read gives an empty string, which is also
		// what a key that was never written gives.
		assertFalse(EOSSDK.Keychain_WriteValue("Token", "secret"));
		assertEquals("", EOSSDK.Keychain_ReadValue("Token"));

		EOSSDK.init(App);
		assertTrue(EOSSDK.Keychain_WriteValue("Token", "secret"));
		assertEquals("secret", EOSSDK.Keychain_ReadValue("Token"));
		assertEquals("", EOSSDK.Keychain_ReadValue("Never written"));

		// The preferences, printed as one string, must contain neither the key name nor the value,
		// so both are stored in a transformed form.
		String Stored = App.getSharedPreferences(EOSSDK.KEYCHAIN_PREFS_FILENAME, Context.MODE_PRIVATE).getAll().toString();
		assertFalse(Stored.contains("Token"));
		assertFalse(Stored.contains("secret"));
	}

	@Test
	public void launchUrlStartsABrowserIntentForHttpsOnly() throws Exception
	{
		EOSSDK.init(App);
		// The return codes traced here are 2 with no browser installed, 1 for an http URL that
		// starts nothing, and 0 once a browser can take the https URL.
		assertEquals(2, EOSSDK.LaunchURL("https://login.example.test/"));

		GameActivity.installBrowser(App);
		assertEquals(1, EOSSDK.LaunchURL("http://login.example.test/"));
		assertNull(shadowOf(App).getNextStartedActivity());

		assertEquals(0, EOSSDK.LaunchURL("https://login.example.test/"));
		Intent Started = shadowOf(App).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Started.getAction());
		assertEquals(Uri.parse("https://login.example.test/"), Started.getData());
		int Flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		assertEquals(Flags, Started.getFlags());
	}
}
