package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;

public class EOSCookies {
	@AnyThread
	static public void RemoveAllCookies(@NonNull ValueCallback<Boolean> Callback) {
		// Nothing to remove, so removal is skipped and success is reported at once.
		if (CookieManager.getInstance().hasCookies()) {
			CookieManager.getInstance().removeAllCookies(Callback);
		} else {
			// If the system doesn't have any cookies to remove, just invoke
			// the callback.
			Callback.onReceiveValue(true);
		}
	}

	@AnyThread
	static public void SetCookies(String URL, @NonNull List<String> Cookies, @NonNull ValueCallback<Boolean> Callback) {
		// Cookies are set one at a time, each after the previous one succeeded
		if (!Cookies.isEmpty()) {
			final String Cookie = Cookies.get(0);
			// Asynchronous recursion over subList views of the caller's list. The list must stay
			// unchanged until Callback fires.
			CookieManager.getInstance().setCookie(URL, Cookie, success -> {
				if (success) {
					// Continue with the rest of the list
					SetCookies(URL, Cookies.subList(1, Cookies.size()), Callback);
				} else {
					// Stops at the first failure. Cookies already set stay set and later ones are
					// never tried.
					Callback.onReceiveValue(false);
				}
			});
		} else {
			// An empty list, or the end of the chain, reports success.
			Callback.onReceiveValue(true);
		}
	}
}
