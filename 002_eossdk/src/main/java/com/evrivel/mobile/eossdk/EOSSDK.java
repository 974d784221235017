package com.evrivel.mobile.eossdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

/**
 * init must run first, since every method here goes through ApplicationContext.
 */
public class EOSSDK {

    private static final String LOG_TAG = "EOSSDK";
    static Context ApplicationContext = null;

    // Errors
    private static final int ERR_NO_ERROR = 0;
    /**
     * LaunchURL returns these codes, so callers depend on the numbers staying the same.
     */
    private static final int ERR_NONVALID_URL = 1;
    private static final int ERR_RESOLVEACTIVITY_NULL = 2;
    private static final int ERR_ACTIVITYNOTFOUND_EXCEPTION = 3;
    private static final int ERR_GENERIC_EXCEPTION = 4;

    // Public methods
    public static void init(Context applicationContext) {
        ApplicationContext = applicationContext;
    }

    /*
    |-------------------------
    | Keychain - Public functions
    |-------------------------
    */
    final static String KEYCHAIN_PREFS_FILENAME = "EOS_KeychainPreferences";

    /**
     * Returns "" both for a missing key and for any failure, including an ApplicationContext that
     * was never set.
     */
    public static String Keychain_ReadValue(String keyName) {
        String result = "";
        // Get SharedPreferences instance for our keychain filename
        try {
            // The store is reopened on each call. Key names are encrypted deterministically (SIV)
            // so the same name finds the same entry, and the master key is created once and then
            // reused.
            SharedPreferences sharedPreferences =
                    EncryptedSharedPreferences.create(
                            KEYCHAIN_PREFS_FILENAME,
                            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                            ApplicationContext,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );

            // Retrieved saved value
            result = sharedPreferences.getString(keyName, "");
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "[JAVA} Keychain_ReadValue: Failed with exception " + e.getMessage());
        }

        return result;
    }

    public static boolean Keychain_WriteValue(String keyName, String keyValue) {
        // Get SharedPreferences instance for our keychain filename
        try {
            SharedPreferences sharedPreferences =
                    EncryptedSharedPreferences.create(
                            KEYCHAIN_PREFS_FILENAME,
                            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                            ApplicationContext,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    );

            // Update value
            return sharedPreferences.edit().putString(keyName, keyValue).commit();
        }
        catch (Exception e) {
            Log.d(LOG_TAG, "[JAVA} Keychain_WriteValue: Failed with exception " + e.getMessage());
        }
        return false;
    }

    /*
    |-------------------------
    | Public functions
    |-------------------------
    */
    public static int LaunchURL(String URL) {
        /*
        Check for valid browser link.
        (If it does not start with https://, then just return without launching the web browser or showing overlay)
        */
        if (!URL.startsWith("https://")) {
            return ERR_NONVALID_URL;
        }

        try {
            // Pass the URL to an Android Intent to launch the default Web Browser
            Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));

            // Set flags to open Browser overlay immediately.
            BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            BrowserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // NEW_TASK is required because this starts from a context that is not an activity.
            BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            // This is to check if there is any app for the intent on the package names of installed apps on the device
            if (BrowserIntent.resolveActivity(ApplicationContext.getPackageManager()) == null)
            {
                // Returning 2 here keeps startActivity from being called when no app can open the
                // link.
                return ERR_RESOLVEACTIVITY_NULL;
            }

            // Launch the browser
            ApplicationContext.startActivity(BrowserIntent);

        } catch (ActivityNotFoundException e) {
            return ERR_ACTIVITYNOTFOUND_EXCEPTION;
        } catch (Exception e) {
            return ERR_GENERIC_EXCEPTION;
        }

        return ERR_NO_ERROR;
    }
}
