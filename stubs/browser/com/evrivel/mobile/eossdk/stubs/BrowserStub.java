/*
 * Sessions and the last mayLaunchUrl live only in this instance's fields. Warmup ignores its
 * flags, and each call other than warmup, newSession and mayLaunchUrl is refused with null, false
 * or RESULT_FAILURE_DISALLOWED, whatever its arguments.
 */
package com.evrivel.mobile.eossdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a browser installed on the device: an activity that views http and https URLs and
 * a custom-tabs service that takes warmup, new sessions and mayLaunchUrl. {@link #install} plays
 * the device: it registers both with Robolectric's package manager and bind-service shadows.
 */
public class BrowserStub extends CustomTabsService
{
	public static final String PACKAGE = "org.stubs.browser";
	public static final ComponentName ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");

	public boolean WarmedUp = false;
	public Uri MayLaunchUrl;
	private final Set<CustomTabsSessionToken> Sessions = ConcurrentHashMap.newKeySet();

	public static BrowserStub install(Application App) throws PackageManager.NameNotFoundException
	{
		IntentFilter View = new IntentFilter(Intent.ACTION_VIEW);
		View.addCategory(Intent.CATEGORY_DEFAULT);
		View.addCategory(Intent.CATEGORY_BROWSABLE);
		View.addDataScheme("http");
		View.addDataScheme("https");
		shadowOf(App.getPackageManager()).addActivityIfNotPresent(ACTIVITY);
		shadowOf(App.getPackageManager()).addIntentFilterForActivity(ACTIVITY, View);

		ComponentName Service = new ComponentName(PACKAGE, BrowserStub.class.getName());
		shadowOf(App.getPackageManager()).addServiceIfNotPresent(Service);
		shadowOf(App.getPackageManager()).addIntentFilterForService(Service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));

		BrowserStub Browser = Robolectric.setupService(BrowserStub.class);
		Intent Bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
		shadowOf(App).setComponentNameAndServiceForBindServiceForIntent(Bind, Service, Browser.onBind(Bind));
		return Browser;
	}

	@Override
	protected boolean warmup(long Flags)
	{
		WarmedUp = true;
		return true;
	}

	@Override
	protected boolean newSession(CustomTabsSessionToken Session)
	{
		return Sessions.add(Session);
	}

	@Override
	protected boolean mayLaunchUrl(CustomTabsSessionToken Session, Uri Url, Bundle Extras, List<Bundle> OtherLikelyBundles)
	{
		if (!Sessions.contains(Session))
		{
			return false;
		}
		MayLaunchUrl = Url;
		return true;
	}

	@Override
	protected Bundle extraCommand(String CommandName, Bundle Args)
	{
		return null;
	}

	@Override
	protected boolean updateVisuals(CustomTabsSessionToken Session, Bundle Bundle)
	{
		return false;
	}

	@Override
	protected boolean requestPostMessageChannel(CustomTabsSessionToken Session, Uri PostMessageOrigin)
	{
		return false;
	}

	@Override
	protected int postMessage(CustomTabsSessionToken Session, String Message, Bundle Extras)
	{
		return RESULT_FAILURE_DISALLOWED;
	}

	@Override
	protected boolean validateRelationship(CustomTabsSessionToken Session, int Relation, Uri Origin, Bundle Extras)
	{
		return false;
	}

	@Override
	protected boolean receiveFile(CustomTabsSessionToken Session, Uri Uri, int Purpose, Bundle Extras)
	{
		return false;
	}
}
