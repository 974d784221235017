/*
 * Receives an auth redirect URI delivered to this activity, checks that the part of its scheme
 * after the first dot matches the lower-cased ClientId, stores the whole URI in the static
 * LoginData, then relaunches the app's launcher activity and closes its own task. ClientId must be
 * set before the redirect arrives, and the static fields are shared state that ResetData clears.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.CallSuper;

import java.util.Date;

public class EOSAuthHandlerActivity extends Activity {
	static public String ClientId = "";
	static public String LoginData = "";
	static public long LoginDataTimestamp = 0;

	@Override
	@CallSuper
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Resume main activity and pass the redirect along
		Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		if (intent == null) {
			EOSLog.Eos.Error("Failed to get application intent");
			return;
		}
		Intent incomingIntent = this.getIntent();
		Uri incomingData = incomingIntent.getData();
		// A launch with no data still resumes the app but leaves LoginData as it was.
		if (incomingData != null) {
			String incomingScheme = incomingData.getScheme();
			if (incomingScheme != null) {
				// For scheme "eos.abc123" this yields "abc123"; with no dot, indexOf gives -1 and
				// the whole scheme is compared.
				String schemeClientId = incomingScheme.substring(incomingScheme.indexOf(".") + 1);
				String deploymentClientId = ClientId.toLowerCase();

				// On a mismatch LoginData keeps its previous value and the app is not resumed.
				if (!schemeClientId.equals(deploymentClientId)) {
					Log.e("EOSAuthHandlerActivity", "Data scheme does not match client id");
					finishAndRemoveTask();
					return;
				}
			}

			LoginData = incomingData.toString();
		}

		// CLEAR_TOP with SINGLE_TOP brings an existing app activity forward instead of stacking a
		// new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		startActivity(intent);
		finishAndRemoveTask();
	}

	static public void ResetData() {
		LoginData = "";
		LoginDataTimestamp = 0;
	}

	{
		// Runs on every construction, before onCreate, so the timestamp marks when the latest
		// handler instance was created.
		LoginDataTimestamp = (new Date()).getTime();
	}
}
