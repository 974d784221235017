package com.evrivel.mobile.eossdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EOSAuthHandlerActivity extends AppCompatActivity {
    static {
        // The native auth method is in this library, loaded when the class initializes and so
        // before any call to auth.
        System.loadLibrary("EOSSDK");
    }

    // JNI method that hands the redirect URL to the native SDK
    public native void auth(String url);

    // Protected methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eos_web_auth);

        // get the redirect URL, which in our case is the reponse from the web authentication
        Intent incomingIntent = getIntent();
        Uri responseURL = incomingIntent.getData();

        // Pass the URL to the native SDK
        if (responseURL != null) {
            // Native code is told only when the intent carries a URI, but the main activity is
            // restarted either way.
            auth(responseURL.toString());
        }

        // Restart the main activity ourselves
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        // These two flags clear activities above an existing main activity and hand it this intent
        // instead of creating a new instance.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);

        // Finish this activity
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
