/*
 * Checks EOSSDK's login and device calls under Robolectric: init with a browser stub, the
 * keychain, prewarming and launching the login URL through a custom tab, a plain browser or a web
 * view inside the game, and the redirect that EOSAuthHandlerActivity takes, which completes or
 * cancels the login when the game resumes. Native calls are read back as recorded lines from
 * GameActivity.nativeLines. Most tests begin with GameActivity.start(); the init test sets the
 * handler's static login data first, starts with startWithoutReset, and expects init to move that
 * data into the keychain.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrivel.mobile.eossdk.stubs.AndroidKeyStoreStub;
import com.evrivel.mobile.eossdk.stubs.BrowserStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest
{
	/**
	 * An https URL; LaunchURL refuses an http one as invalid.
	 */
	private static final String LOGIN_URL = "https://login.example.test/authorize";
	/**
	 * Its scheme is eos. followed by the client id in lower case: "ClientA" from
	 * verifyPlatformsOptions accepts eos.clienta, and eos.clientb is refused.
	 */
	private static final String REDIRECT = "eos.clienta://auth?code=123";

	private Application App;

	@Before
	public void setUp()
	{
		App = RuntimeEnvironment.getApplication();
	}

	private ActivityController<EOSAuthHandlerActivity> redirect(String Url)
	{
		// Creates the handler activity for a VIEW intent of the URL, as a browser's redirect
		// would.
		return Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Url))).create();
	}

	@Test
	public void initKeepsTheActivityBindsTheBrowserAndSavesAnEarlyRedirect() throws Exception
	{
		BrowserStub Browser = BrowserStub.install(App);
		// A redirect that came before the game started, stamped now, so it counts as fresh.
		EOSAuthHandlerActivity.LoginData = REDIRECT;
		EOSAuthHandlerActivity.LoginDataTimestamp = new Date().getTime();
		ActivityController<GameActivity> Game = GameActivity.startWithoutReset();

		assertSame(Game.get(), EOSSDK.GetActivity());
		assertSame(App, EOSSDK.GetApplicationContext());
		assertTrue(Browser.WarmedUp);
		assertNotNull(EOSSDK.mCustomTabsSession);
		assertEquals(REDIRECT, EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
		// init stores the redirect in the keychain under AuthKey and empties the static field.
		assertEquals("", EOSAuthHandlerActivity.LoginData);
	}

	@Test
	public void keychainWritesReadsAndResets() throws Exception
	{
		GameActivity.start();

		assertTrue(EOSSDK.Keychain_WriteValue("Token", "secret"));
		assertEquals("secret", EOSSDK.Keychain_ReadValue("Token"));
		// A key never written reads as an empty string, not null.
		assertEquals("", EOSSDK.Keychain_ReadValue("Never written"));

		EOSSDK.resetKeychain();
		assertEquals("", EOSSDK.Keychain_ReadValue("Token"));

		// Without a key store the keychain can't open: one reset, then it stays closed.
		Security.removeProvider(AndroidKeyStoreStub.NAME);
		// With the key store provider removed the reset fails and logs; putting the stub back lets
		// the keychain open again.
		EOSSDK.resetKeychain();
		AndroidKeyStoreStub.install();
		assertEquals(2, GameActivity.nativeLines("EOSLogger.Log(EOS, ERROR, Resetting EOS SDK keychain: Failed to create").size());
	}

	@Test
	public void prewarmNeedsACustomTabSessionThenLaunchOpensTheCustomTab() throws Exception
	{
		GameActivity.start();
		// No custom tab session has been made yet, so prewarming reports CUSTOM_TAB_EXCEPTION.
		assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL(LOGIN_URL));

		BrowserStub Browser = BrowserStub.install(App);
		EOSSDK.initCustomTabClient();
		// The browser binding completes on the main looper, so it must be idled before the session
		// exists.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.PrewarmURL(LOGIN_URL));
		assertEquals(Uri.parse(LOGIN_URL), Browser.MayLaunchUrl);
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		Intent Started = shadowOf(App).getNextStartedActivity();
		assertEquals(Uri.parse(LOGIN_URL), Started.getData());
		// The launch intent carries the custom tab session, and the login is now IN_PROGRESS.
		assertTrue(Started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		assertEquals(LoginState.IN_PROGRESS, EOSSDK.mLoginState);
	}

	@Test
	public void launchUrlOpensABrowserIntentOrReportsWhyNot() throws Exception
	{
		GameActivity.start();

		// An http URL is refused before anything starts, and the login state stays NONE.
		assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://login.example.test/"));
		assertEquals(LoginState.NONE, EOSSDK.mLoginState);

		// No browser is installed, so nothing resolves the intent.
		assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN_URL));

		// A browser that resolves to the platform's ForwardIntentToParent component counts as
		// none: the result is ACTIVITY_NOT_FOUND_EXCEPTION and no activity starts.
		GameActivity.installPlainBrowser(new ComponentName("android", "com.android.internal.app.ForwardIntentToParent"));
		assertEquals(LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		assertNull(shadowOf(App).getNextStartedActivity());
	}

	@Test
	public void launchUrlStartsAPlainBrowserWithoutACustomTab() throws Exception
	{
		GameActivity.start();
		GameActivity.installPlainBrowser(GameActivity.PLAIN_BROWSER);

		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		Intent Started = shadowOf(App).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Started.getAction());
		assertEquals(Uri.parse(LOGIN_URL), Started.getData());
	}

	@Test
	public void loginDataCachedWithinSixtySecondsCompletesTheLoginWithoutABrowser() throws Exception
	{
		GameActivity.start();
		GameActivity.installPlainBrowser(GameActivity.PLAIN_BROWSER);

		// Cached more than 60 s before: absent, so the browser opens.
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
		// 60001 ms is just past the 60 000 ms limit: the cached redirect is ignored and cleared,
		// and the browser opens.
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(new Date().getTime() - 60001));
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		assertNotNull(shadowOf(App).getNextStartedActivity());
		assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));

		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
		// One second old is within the limit: the login completes from the cache, no activity
		// starts, and the time key is cleared.
		EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(new Date().getTime() - 1000));
		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		assertNull(shadowOf(App).getNextStartedActivity());
		assertEquals(LoginState.COMPLETED, EOSSDK.mLoginState);
		assertTrue(GameActivity.nativeLines().contains("EOSSDK.auth(" + REDIRECT + ")"));
		assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKeyTime));
	}

	@Test
	public void oculusLogsInInsideTheGameThroughLoginWebView() throws Exception
	{
		ActivityController<GameActivity> Game = GameActivity.start();
		// With this manufacturer, LaunchURL loads the URL in a web view added to the game's
		// content view instead of starting an activity.
		ShadowSystemProperties.override("ro.product.manufacturer", "Oculus");

		assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
		assertNull(shadowOf(App).getNextStartedActivity());
		assertTrue(EOSSDK.loginWebView.getSettings().getJavaScriptEnabled());
		assertEquals(LOGIN_URL, shadowOf(EOSSDK.loginWebView).getLastLoadedUrl());
		assertSame(Game.get().findViewById(android.R.id.content), EOSSDK.loginWebView.getParent());

		WebViewClient Client = shadowOf(EOSSDK.loginWebView).getWebViewClient();
		// An ordinary page of the login is loaded in the web view, not overridden, and the view
		// stays visible.
		assertFalse(Client.shouldOverrideUrlLoading(EOSSDK.loginWebView, Renderer.request("https://login.example.test/next", true)));
		assertEquals(View.VISIBLE, EOSSDK.loginWebView.getVisibility());
		// A navigation to the auth path with a code hides the web view and passes the whole URL to
		// EOSSDK.auth.
		Client.shouldOverrideUrlLoading(EOSSDK.loginWebView, Renderer.request("https://login.example.test/epic/auth?code=42", true));
		assertEquals(View.INVISIBLE, EOSSDK.loginWebView.getVisibility());
		assertTrue(GameActivity.nativeLines().contains("EOSSDK.auth(https://login.example.test/epic/auth?code=42)"));
	}

	@Test
	public void redirectCompletesTheLoginOnceWhenTheGameResumes() throws Exception
	{
		ActivityController<GameActivity> Game = GameActivity.start();
		EOSSDK.init(Game.get());
		GameActivity.installPlainBrowser(GameActivity.PLAIN_BROWSER);
		assertTrue(EOSSDK.verifyPlatformsOptions("ClientA"));
		EOSSDK.LaunchURL(LOGIN_URL);
		shadowOf(App).getNextStartedActivity();
		// The browser covers the game, so it pauses and stops before the redirect comes.
		Game.pause().stop();

		ActivityController<EOSAuthHandlerActivity> Handler = redirect(REDIRECT);
		assertEquals(REDIRECT, EOSAuthHandlerActivity.LoginData);
		Intent Back = shadowOf(App).getNextStartedActivity();
		assertEquals(new ComponentName(App, GameActivity.class), Back.getComponent());
		int Flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// The handler brings the game activity back with SINGLE_TOP and CLEAR_TOP set, then
		// finishes itself.
		assertEquals(Flags, Back.getFlags() & Flags);
		assertTrue(Handler.get().isFinishing());

		Game.restart().resume();
		// Two resumes, but EOSSDK.auth runs only once, and the stored redirect is cleared
		// afterwards.
		Game.pause().resume();
		assertEquals(Collections.singletonList("EOSSDK.auth(" + REDIRECT + ")"), authLines());
		assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
	}

	@Test
	public void redirectForAnotherClientKeepsNoDataAndAResumeCancels() throws Exception
	{
		ActivityController<GameActivity> Game = GameActivity.start();
		GameActivity.installPlainBrowser(GameActivity.PLAIN_BROWSER);
		EOSSDK.verifyPlatformsOptions("ClientA");
		EOSSDK.LaunchURL(LOGIN_URL);

		redirect("eos.clientb://auth?code=123");
		// A redirect for another client id is not kept.
		assertEquals("", EOSAuthHandlerActivity.LoginData);

		// The login was in progress and no redirect came, so the resume cancels it and native gets
		// the cancel URL.
		Game.pause().resume();
		assertEquals(LoginState.CANCELED, EOSSDK.mLoginState);
		assertEquals(Arrays.asList("EOSSDK.auth(auth?error=cancelled)"), authLines());
	}

	private static List<String> authLines()
	{
		return GameActivity.nativeLines("EOSSDK.auth(");
	}

	@Test
	public void deviceFacts() throws Exception
	{
		ActivityController<GameActivity> Game = GameActivity.start();

		assertEquals(Build.VERSION.RELEASE, EOSSDK.GetOSVersion());
		// With no installer recorded the market reads "Unknown"; once one is set, its package name
		// is returned.
		assertEquals("Unknown", EOSSDK.GetSalesMarketIdentifier());
		shadowOf(App.getPackageManager()).setInstallSourceInfo(App.getPackageName(), "com.store.app", "com.store.app");
		assertEquals("com.store.app", EOSSDK.GetSalesMarketIdentifier());

		assertEquals(Game.get().getResources().getConfiguration().orientation, EOSSDK.getDeviceOrientation());
		// The orientation follows the current configuration, so switching the qualifiers to
		// landscape changes the result.
		RuntimeEnvironment.setQualifiers("land");
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, EOSSDK.getDeviceOrientation());
	}
}
