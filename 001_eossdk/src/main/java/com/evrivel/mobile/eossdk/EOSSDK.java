/*
 * Opens login pages from an Android activity and passes each login result to the native auth
 * method. LaunchURL picks one of three routes: a web view over the activity when the device
 * manufacturer property matches, a prepared Custom Tab, or a plain browser intent. Results that
 * EOSAuthHandlerActivity leaves in its static fields are copied into encrypted shared preferences
 * with a timestamp. The resume callback reads them back and completes the login while it is still
 * in progress, or cancels it. init must run first, because nearly every method uses mActivity,
 * mContext or the keychain.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EOSSDK
{
	/**
	 * Set only by init and read by most methods, so calling anything before init leaves it null.
	 */
	@SuppressLint("StaticFieldLeak")
	static Activity mActivity;
	@SuppressLint("StaticFieldLeak")
	static Context mContext;
	static CustomTabsClient mCustomTabsClient;
	static CustomTabsSession mCustomTabsSession;
	/**
	 * LaunchURL moves this from NONE to IN_PROGRESS, and only from IN_PROGRESS do CompleteLogin
	 * and CancelLogin move it on, so native auth is reached at most once per launch.
	 */
	static LoginState mLoginState = LoginState.NONE;
	/**
	 * Built by PrewarmURL on the current session and cleared when the service disconnects; while
	 * it is null, LaunchURL uses a plain browser intent instead.
	 */
	static CustomTabsIntent mCustomTabsIntent;

	/**
	 * Receives either the redirect URL from the web view, the cached login data, or the fixed
	 * cancel string from CancelLogin.
	 */
	public static native void auth(String data);

	public static void init(Activity applicationActivity)
	{
		mActivity = applicationActivity;
		// The activity is stored before createKeychain, which passes mActivity to
		// EncryptedSharedPreferences.create.
		mContext = mActivity.getApplicationContext();

		createKeychain();
		initCustomTabClient();

		Application application = mActivity.getApplication();
		if (application != null)
		{
			// Removing the callback before adding it keeps a repeated init from registering it
			// twice, which would run the resume handling twice per resume.
			application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
			application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		}

		// Login data that the handler activity received before init had a keychain is stored now.
		if(!EOSAuthHandlerActivity.LoginData.isEmpty()) {
			CacheLoginData();
		}
	}

	public static void resetKeychain() {
		// Clears the underlying preferences file directly, so a file that can no longer be
		// decrypted is emptied before createKeychain opens it again.
		EOSSDK.GetApplicationContext().getSharedPreferences(EOSSDK.KEYCHAIN_PREFS_FILENAME, Context.MODE_PRIVATE).edit().clear().apply();
		createKeychain();
	}

	/**
	 * On failure this clears the file and tries once more; if that also fails, mSharedPreferences
	 * keeps its earlier value, null on a first run.
	 */
	public static void createKeychain() {
		try
		{
			mSharedPreferences = EncryptedSharedPreferences.create(
					EOSSDK.KEYCHAIN_PREFS_FILENAME,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
					mActivity,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		} catch (Exception e) {
			EOSLog.Eos.Error("Resetting EOS SDK keychain: Failed to create: "+e.getMessage());
			// One reset only: when creating fails again after it, the keychain stays closed
			// rather than the two calls resetting each other without end.
			if (!sResettingKeychain) {
				sResettingKeychain = true;
				try {
					resetKeychain();
				} finally {
					sResettingKeychain = false;
				}
			}
		}
	}

	public static void setUserAgent(String eosUserAgent) {
		EOSUserAgent = eosUserAgent;
	}

	/**
	 * Only stores the client id for the handler activity; the result is always true.
	 */
	public static boolean verifyPlatformsOptions(String clientId)
	{
		EOSAuthHandlerActivity.ClientId = clientId;
		return true;
	}

	public static int getDeviceOrientation()
	{
		// Returns the Configuration orientation constant, for example 1 for portrait and 2 for
		// landscape.
		return mActivity.getResources().getConfiguration().orientation;
	}

	static final Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityCreated(@NonNull Activity activity, Bundle bundle){}

		@Override
		public void onActivityStarted(@NonNull Activity activity){}

		@Override
		public void onActivityResumed(@NonNull Activity activity)
		{
			// Fires for every activity of the app, including the game's own activity after
			// returning from the browser, so fresh handler data is moved into the keychain first.
			if(!EOSAuthHandlerActivity.LoginData.isEmpty()) {
				EOSSDK.CacheLoginData();
			}
			if (!EOSSDK.HasCachedLoginData()) {
				// No valid cached result on resume means the user came back without finishing;
				// CancelLogin does nothing unless a login is IN_PROGRESS.
				EOSSDK.CancelLogin();
			} else {
				switch (EOSSDK.mLoginState) {
					case IN_PROGRESS: {
						// The cached data is cleared right after use, so one login result cannot
						// complete a later launch.
						EOSSDK.CompleteLogin(EOSSDK.GetCachedLoginData());
						EOSSDK.ResetCachedLoginData();
						break;
					}
					case NONE:
						break;
					// COMPLETED and CANCELED also land here and are only logged, leaving any
					// cached data to expire.
					default: {
						EOSLog.EosInternal.Error("Unhandled case: unknown login state");
					}
				}
			}
		}

		@Override
		public void onActivityPaused(@NonNull Activity activity){}

		@Override
		public void onActivityStopped(@NonNull Activity activity){}

		@Override
		public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle){}

		@Override
		public void onActivityDestroyed(@NonNull Activity activity){}
	};

	public static final String AuthKey = "AuthKey";
	public static final String AuthKeyTime = "AuthKeyTime";

	static final String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";
	/**
	 * Stays "Unknown" until setUserAgent is called.
	 */
	public static String EOSUserAgent = "Unknown";
	private static SharedPreferences mSharedPreferences = null;
	/**
	 * Guard that lets createKeychain reset only once per failure instead of recursing through
	 * resetKeychain.
	 */
	private static boolean sResettingKeychain = false;

	/**
	 * Data is written before its timestamp, and the handler's fields are cleared afterwards so the
	 * next resume does not cache the same data again.
	 */
	static void CacheLoginData(){
		Keychain_WriteValue(EOSSDK.AuthKey,EOSAuthHandlerActivity.LoginData);
		Keychain_WriteValue(EOSSDK.AuthKeyTime,String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
		EOSAuthHandlerActivity.ResetData();
	}

	/**
	 * Cached data counts only within 60000 ms of its timestamp: stored at 1000 and checked at
	 * 62000 gives 61000, which is past the limit, so the data is cleared and false is returned;
	 * exactly 60000 still counts.
	 */
	static boolean HasCachedLoginData() {
		String keyTimeString = Keychain_ReadValue(EOSSDK.AuthKeyTime);
		if(keyTimeString != null && !keyTimeString.isEmpty()) {
			long now = new Date().getTime();
			long keyTime = Long.parseLong(keyTimeString);
			final long validityTime = 60000;
			if(now - keyTime > validityTime) {
				ResetCachedLoginData();
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * Returns an empty string when nothing is stored.
	 */
	static String GetCachedLoginData() {
		return Keychain_ReadValue(EOSSDK.AuthKey);
	}
	/**
	 * Writes empty strings instead of removing keys, which HasCachedLoginData reads as no data.
	 */
	static void ResetCachedLoginData() {
		Keychain_WriteValue(EOSSDK.AuthKey, "");
		Keychain_WriteValue(EOSSDK.AuthKeyTime, "");
	}

	@SuppressLint("StaticFieldLeak")
	static WebView loginWebView;

	/**
	 * Watches each navigation in the web view; on the redirect carrying the code it hides and
	 * destroys the view and passes the full URL to native auth, and returning false lets the view
	 * load each URL itself.
	 */
	private static class LocalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			String url = request.getUrl().toString();
			if (url.contains("epic/auth?code="))
			{
				loginWebView.setVisibility(View.INVISIBLE);
				EOSSDK.auth(url);
				loginWebView.removeAllViews();
				loginWebView.destroy();
			}

			return false;
		}
	}

	/**
	 * Ignored unless a login is IN_PROGRESS, so a late or repeated result cannot call auth twice.
	 */
	static void CompleteLogin(String data)
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.COMPLETED;
			auth(data);
		}
	}

	static void CancelLogin()
	{
		if (mLoginState == LoginState.IN_PROGRESS)
		{
			mLoginState = LoginState.CANCELED;
			auth("auth?error=cancelled");
		}
	}

	public static String GetOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * The installer package name, or "Unknown" when the platform records none.
	 */
	public static String GetSalesMarketIdentifier()
	{
		return GetInstallerSourceName();
	}

	private static String GetInstallerInternalName()
	{
		// API 30 and later use getInstallSourceInfo; older versions use the deprecated
		// getInstallerPackageName, and both may give null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			return GetInstallerPackageNameApi30();
		}
		else
		{
			return GetInstallerPackageNameApiBefore30();
		}
	}


	@RequiresApi(api = Build.VERSION_CODES.R)
	private static String GetInstallerPackageNameApi30()
	{
		try {
			PackageManager packageManager = mContext.getPackageManager();
			InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(mActivity.getPackageName());
			return installSourceInfo.getInstallingPackageName();
		} catch (PackageManager.NameNotFoundException e) {
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 NameNotFoundException " + e.getMessage());
			return null;
		}
		catch (Exception e){
			EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 exception " + e.getMessage());
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	private static String GetInstallerPackageNameApiBefore30()
	{
		PackageManager packageManager = mContext.getPackageManager();
		return packageManager.getInstallerPackageName(mActivity.getPackageName());
	}

	private static String GetInstallerSourceName()
	{
		String InstallerInternalName = GetInstallerInternalName();
		if (InstallerInternalName == null)
		{ return "Unknown";}
		else
		{ return InstallerInternalName;}
	}

	public static Activity GetActivity()
	{
		return mActivity;
	}

	public static Context GetApplicationContext() {
		return mContext;
	}

	/**
	 * A missing key reads as an empty string; without a keychain this resets it and also returns
	 * an empty string, so callers see no data.
	 */
	public static String Keychain_ReadValue(String keyName){
		if(mSharedPreferences != null) {
			return mSharedPreferences.getString(keyName, "");
		}
		EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
		resetKeychain();
		return "";
	}

	/**
	 * commit writes synchronously, so a read right after sees the value and the result can be
	 * reported; without a keychain this resets it and returns false.
	 */
	public static boolean Keychain_WriteValue(String keyName, String keyValue){
		if(mSharedPreferences != null) {
			boolean success = mSharedPreferences.edit()
					.putString(keyName, keyValue)
					.commit();
			if(!success) {
				EOSLog.EosInternal.Error("Failed to write new keychain value: [" + keyName + "]");
			}
			return success;
		}
		EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
		resetKeychain();
		return false;
	}

	/**
	 * Binding completes later in mConnection; until then there is no session, and PrewarmURL
	 * fails.
	 */
	static void initCustomTabClient() {
		final String PACKAGE_NAME = getPackageNameToUse();
		if (PACKAGE_NAME == null) {
			EOSLog.EosInternal.Log("No package found for binding custom tab service");
			return;
		}
		if (CustomTabsClient.bindCustomTabsService(mActivity, PACKAGE_NAME, mConnection)) {
			EOSLog.EosInternal.Log("Custom tab bind successful");
		} else {
			EOSLog.EosInternal.Log("Custom tab bind fail");
		}
	}

	final static CustomTabsServiceConnection mConnection = new CustomTabsServiceConnection() {
		@Override
		public void onCustomTabsServiceConnected(@NonNull ComponentName name, @NonNull CustomTabsClient client) {
			// Stores the client, asks it to warm up the browser and opens a session that
			// PrewarmURL needs.
			mCustomTabsClient = client;
			boolean success = mCustomTabsClient.warmup(0);
			if (!success) {
				EOSLog.Eos.Warning("Custom Tab Client warmup failed");
			}
			EOSLog.EosInternal.Log("Custom Tab Client warmup successful");

			mCustomTabsSession = mCustomTabsClient.newSession(null);
			if(mCustomTabsSession == null) {
				EOSLog.Eos.Error("Custom Tab Session failed");
			} else {
				EOSLog.EosInternal.Log("Custom Tab Session successful");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			EOSLog.EosInternal.Log("Custom Tab service disconnected");
			// The intent is cleared with the session it was built on, so LaunchURL falls back to a
			// plain browser intent.
			mCustomTabsClient = null;
			mCustomTabsSession = null;
			mCustomTabsIntent = null;
		}
	};

	static List<ResolveInfo> getResolveInfoList(Intent intent, int flags)
	{
		final PackageManager pm = mActivity.getPackageManager();
		return pm.queryIntentActivities(intent, flags);
	}

	static boolean resolveService(Intent intent)
	{
		final PackageManager pm = mActivity.getPackageManager();
		return pm.resolveService(intent, 0) != null;
	}
	private static String sPackageNameToUse;

	/**
	 * Asks which apps handle browsable http links and keeps the first that also offers the Custom
	 * Tabs service; for example, when two browsers resolve and only the second offers it, the
	 * second is used. Only a found name is kept, so a null result is worked out again on the next
	 * call.
	 */
	static String getPackageNameToUse() {
		final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";


		if (sPackageNameToUse != null) {
			return sPackageNameToUse;
		}

		Intent activityIntent = new Intent()
				.setAction(Intent.ACTION_VIEW)
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setData(Uri.fromParts("http", "", null));

		List<ResolveInfo> resolvedActivityList = getResolveInfoList(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// When no handler is marked default, the query is repeated with no flags so every matching
		// handler is considered.
		if (resolvedActivityList.isEmpty())
		{
			resolvedActivityList = getResolveInfoList(activityIntent, 0);
		}

		List<String> packagesSupportingCustomTabs = new ArrayList<>();
		for (ResolveInfo info : resolvedActivityList) {
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(ACTION_CUSTOM_TABS_CONNECTION);
			serviceIntent.setPackage(info.activityInfo.packageName);
			if (resolveService(serviceIntent)) {
				packagesSupportingCustomTabs.add(info.activityInfo.packageName);
			}
		}

		if (packagesSupportingCustomTabs.isEmpty())
		{
			sPackageNameToUse = null;
		}
		else
		{
			sPackageNameToUse = packagesSupportingCustomTabs.get(0);
		}
		return sPackageNameToUse;
	}

	// returns true if oculus, else false
	private static boolean isOculus()
	{
		try {
			// Reads the system property through reflection; any reflection failure gives false.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String Manufacturer = (String)get.invoke(c, "ro.product.manufacturer");

			if (Manufacturer == null)
				return false;
			else
				return Manufacturer.equals("Oculus");

		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Needs a connected session; mayLaunchUrl is only a hint, so SUCCESS is returned even when it
	 * fails, once the intent LaunchURL will use has been built.
	 */
	public static long PrewarmURL(String URL)
	{
		if(mCustomTabsSession == null) {
			EOSLog.Eos.Error("No Custom Tab Session available");
			return LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
		}

		boolean success = mCustomTabsSession.mayLaunchUrl(Uri.parse(URL), null, null);
		EOSLog.Eos.Log(success
			? "Prewarming URL successful"
			: "Failed to prewarm URL");

		CustomTabColorSchemeParams scheme = new CustomTabColorSchemeParams.Builder()
				.setToolbarColor(Color.parseColor("#272727"))
				.build();
		mCustomTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
				.setDefaultColorSchemeParams(scheme)
				.setShowTitle(true)
				.build();
		int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
		mCustomTabsIntent.intent.addFlags(flags);
		// Tells the browser which app opened the page.
		mCustomTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
				Uri.parse("android-app://" + mActivity.getPackageName()));
		return LaunchUrlResult.SUCCESS.Value();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public static long LaunchURL(String URL)
	{
		// Only https URLs are accepted; this rejection leaves mLoginState unchanged.
		if (!URL.startsWith("https://"))
		{
			EOSLog.Eos.Error("Invalid URL format");
			return LaunchUrlResult.INVALID_URL.Value();
		}

		// The state is set before launching so that the resume callback can complete or cancel
		// this login. A launch that fails sets it back to NONE, as its code already reports it.
		mLoginState = LoginState.IN_PROGRESS;
		try
		{
			if (isOculus())
			{
				// Oculus logs in inside the game: a web view over its activity, no browser.
				loginWebView = new WebView(mActivity);
				loginWebView.getSettings().setJavaScriptEnabled(true);
				loginWebView.setWebViewClient(new LocalWebViewClient());
				mActivity.addContentView(loginWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				loginWebView.loadUrl(URL);
				return LaunchUrlResult.SUCCESS.Value();
			}
			// A result cached within the last 60 seconds completes the login at once, without
			// opening any page.
			if(HasCachedLoginData()) {
				CompleteLogin(GetCachedLoginData());
				ResetCachedLoginData();
			} else if(mCustomTabsIntent != null) {
				mCustomTabsIntent.launchUrl(mActivity, Uri.parse(URL));
			} else {
				Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
				BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				BrowserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				
				PackageManager pm = mActivity.getPackageManager();
				ComponentName cn = BrowserIntent.resolveActivity(pm);
				if (cn != null) {
					// When the resolved component is the cross-profile forwarder, no browser
					// exists in this profile; the profile id is the uid divided by 100000, so uid
					// 1010123 gives profile 10.
					if (cn.getClassName().endsWith("ForwardIntentToParent")) {
						int profileId = android.os.Process.myUid() / 100000;
						EOSLog.Eos.Error("No browser found in current profile " + profileId);
						mLoginState = LoginState.NONE;
						return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
					} else {
						mActivity.startActivity(BrowserIntent);
					}
				}
				else
				{
					EOSLog.Eos.Error("No browser found for intent");
					mLoginState = LoginState.NONE;
					return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
				}
			}
		}
		catch (ActivityNotFoundException notFoundException) {
			EOSLog.Eos.Error("Activity not found. " + notFoundException.getMessage());
			mLoginState = LoginState.NONE;
			return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
		}
		catch (Exception e) {
			EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
			mLoginState = LoginState.NONE;
			return LaunchUrlResult.GENERIC_EXCEPTION.Value();
		}

		// Reached after a page opens or a cached result completes; the login result itself still
		// arrives through auth.
		return LaunchUrlResult.SUCCESS.Value();
	}
}
