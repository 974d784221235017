/*
 * Checks the cookie helper under Robolectric. SetCookies writes each cookie for one URL in list
 * order and reports one result through the callback, and RemoveAllCookies empties the store and
 * reports again. The second test swaps in a cookie manager that refuses some cookies, to show that
 * the first refusal ends the run and reports false.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EOSCookiesTest
{
	/**
	 * Every report from either call is appended here, so the list's length counts the reports and
	 * its entries give their values.
	 */
	private final List<Boolean> Results = new ArrayList<>();
	/**
	 * One callback serves both calls in the first test, so its reports pile up in order: [true]
	 * after SetCookies, then [true, true] after RemoveAllCookies.
	 */
	private final ValueCallback<Boolean> Callback = Results::add;

	@Test
	public void setsEachCookieInOrderThenReportsTrue()
	{
		String Url = "https://example.test/page";
		EOSCookies.SetCookies(Url, Arrays.asList("a=1", "b=2"), Callback);

		assertEquals(Arrays.asList(true), Results);
		assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(Url));

		EOSCookies.RemoveAllCookies(Callback);
		assertEquals(Arrays.asList(true, true), Results);
		assertNull(CookieManager.getInstance().getCookie(Url));
	}

	@Test
	public void stopsAtTheFirstRefusedCookie()
	{
		// A cookie manager that refuses cookies named "refused", as a device refuses a bad one.
		List<String> Tried = new ArrayList<>();
		// Replaces the manager that CookieManager.getInstance() returns under Robolectric, so
		// EOSCookies writes through this subclass and every value it tries is recorded.
		ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager()
		{
			@Override
			public void setCookie(String Url, String Value, ValueCallback<Boolean> Done)
			{
				Tried.add(Value);
				super.setCookie(Url, Value, null);
				Done.onReceiveValue(!Value.startsWith("refused"));
			}
		});

		EOSCookies.SetCookies("https://example.test/", Arrays.asList("a=1", "refused=2", "c=3"), Callback);

		// A single false, and "c=3" never tried: the run stops at the refused cookie instead of
		// going on to the rest of the list.
		assertEquals(Arrays.asList(false), Results);
		assertEquals(Arrays.asList("a=1", "refused=2"), Tried);
	}
}
