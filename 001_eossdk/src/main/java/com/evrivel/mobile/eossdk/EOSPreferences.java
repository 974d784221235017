/*
 * Stores whether the overlay should be enabled on the next launch, as one boolean in a private
 * SharedPreferences file named after the app package plus an "_eos" suffix.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.AnyThread;

/**
 * EOS Preferences helper class.
 */
public class EOSPreferences {
	private static final String OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY = "EOSSDK.OverlayEnabledForNextLaunch";

	@AnyThread
	private static SharedPreferences GetSharedPreferences() {
		Context context = EOSSDK.GetApplicationContext();
		return context.getSharedPreferences(context.getPackageName() + "_eos", Context.MODE_PRIVATE);
	}

	@AnyThread
	public static boolean GetEnabledForNextLaunch() {
		SharedPreferences SharedPrefs = GetSharedPreferences();
		// A flag that has never been written reads as true.
		return SharedPrefs.getBoolean(OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY, true);
	}

	@AnyThread
	public static void SetEnabledForNextLaunch(boolean bIsEnabled) {
		SharedPreferences SharedPrefs = GetSharedPreferences();
		SharedPreferences.Editor SharedPrefsEditor = SharedPrefs.edit();
		SharedPrefsEditor.putBoolean(OVERLAY_ENABLED_FOR_NEXT_LAUNCH_KEY, bIsEnabled);
		// apply() writes to disk asynchronously, but later reads in this process already see the
		// new value.
		SharedPrefsEditor.apply();
	}
}
