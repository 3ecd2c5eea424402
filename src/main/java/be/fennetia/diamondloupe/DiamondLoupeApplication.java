package be.fennetia.diamondloupe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import be.fennetia.diamondloupe.authentication.AuthenticationWebService;
import be.fennetia.diamondloupe.gcm.ws.PushNotificationWebService;
import be.fennetia.diamondloupe.util.SharedPreferencesController;
import be.fennetia.diamondloupe.volley.RequestManager;
import be.fennetia.diamondloupe.ws.exception.ForbiddenException;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;

public class DiamondLoupeApplication extends Application {

    private static final String TAG = "DiamondLoupeApplication";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Shared preferences for GCM registration
     */
    private static final String GCM_PREFERENCES = "gcm_preferences";

    /**
     * Property which holds the registration id
     */
    private static final String PROPERTY_REG_ID = "property_reg_id";

    /**
     * Property which holds the app version
     */
    private static final String PROPERTY_APP_VERSION = "property_app_version";

    /**
     * The Google Cloud Messaging instance to use
     */
    private GoogleCloudMessaging gcm;

    /**
     * Activity which will handle the case where the GCM service has to prompt
     * an user error dialog
     */
    private Activity gcmActivity;

    /**
     * The registration id for GCM.
     */
    private String registrationId;


    //analytics
    private Tracker tracker;


    @Override
    public void onCreate() {
        super.onCreate();

		// Init Volley Request Manager
		RequestManager.getInstance(getApplicationContext());

		// Installs one in-memory CookieManager as the process-wide default so cookies set by one
		// HTTP response are sent back on later requests. The cookies are lost when the process
		// ends.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
    }

    //tracker for GoogleAnalytics
    public Tracker getTracker() {
        // Created on first call, then the same tracker is returned every time.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-X");
        }
        return tracker;
    }

    /**
     * Init the app with a Google Cloud Messaging Api and perform a registration
     * if needed.
     *
     * @param activity    If the GCM service requires a request describing a prompt this
     *                    activity will be called.
     * @param username    Passed on to the registration id lookup
     * @param password    Not used
     */
    public void initGcmIfRequired(final Activity activity,String username, String password) {

        // Kept before checkPlayServices runs, because its error dialog is shown on this activity.
        gcmActivity = activity;

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);

            registrationId = getRegistrationId(this,username);

            // Registration runs asynchronously. registrationId is overwritten from the background
            // thread once GCM answers.
            if (registrationId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Only recoverable errors get a dialog. Request code 9000 comes back to gcmActivity's
            // onActivityResult.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, gcmActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "No valid Google Play Services APK found.");
            }
            // false means no registration is attempted in this call.
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration id for application on GCM service. If result is empty, the registration has failed.
     *
     * @return registration id or empty string if the registration is not complete.
     */
    private String getRegistrationId(Context context, String account) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        // Empty means either no id is stored or it belongs to an older app version. Callers treat
        // both cases as "register again".
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration id
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // Always this app's private "gcm_preferences" file, whatever context is passed.
        return getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //this should not happen
            Log.wtf(TAG, "Name of own package not found...");
            // Turned into an unchecked exception because an app can always look up its own
            // installed package.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Register the android device to the GCM service in background thread.
     */
    private void registerInBackground() {
        new RegisterGcmTask(this).execute();
    }

    /**
     * Only a non-null token is stored, so a failed refresh keeps the previously stored token.
     */
    private String getAuthToken(Account account) {
        // Get an new auth token and store it into the preferences
        AuthenticationWebService authenticationWebService = new AuthenticationWebService(getApplicationContext());
        String token = authenticationWebService.getAuthToken(account);
        if (token != null) {
            SharedPreferencesController.storeAuthToken(getApplicationContext(), token);
        } else {
            token = null;
        }

        return token;
    }

    /**
     * Non-static inner class, so it reads and writes the application's gcm and registrationId
     * fields.
     */
    class RegisterGcmTask extends AsyncTask<String, Void, String> {

        public RegisterGcmTask(Context context) {

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                }
                // register blocks on the network, so it only runs inside doInBackground. If it
                // throws IOException, nothing is stored and the next initGcmIfRequired tries
                // again.
                registrationId = gcm.register(Constants.GCM_SENDER_ID); //project number in google cloud dashboard -> sender id
                Log.e("RegisterGcmTask", "doInBackground (line 159): registrationId received");


                // The id is persisted only after the backend accepts it. If the backend call
                // fails, the preferences stay empty and registration is repeated on the next init.
                boolean registerSuccess = sendRegistrationIdToBackend(registrationId);
                if (registerSuccess) {
                    storeRegistrationId(getApplicationContext(), registrationId);
                }

            } catch (IOException ex) {
            }
            // The result is always null. Success shows only through the stored preferences.
            return null;
        }

        /**
         * A ForbiddenException is handled by refreshing the auth token of the first account of
         * this app's type and retrying once. Any other failure returns false.
         */
        private boolean sendRegistrationIdToBackend(String regId) {

            boolean isRegistered = false;

            PushNotificationWebService pushNotificationWebService = new PushNotificationWebService(getApplicationContext());
            try {
                isRegistered = pushNotificationWebService.registerDevice(regId);
            } catch (ForbiddenException e) {

                //try to get the account
                AccountManager am = AccountManager.get(getApplicationContext());
                Account[] accountArray = am.getAccountsByType(Constants.ACCOUNT_TYPE);
                // With no such account there is no retry, and the result stays false.
                if (accountArray != null && accountArray.length > 0) {

                    //refresh auth token
                    getAuthToken(accountArray[0]);

                    //retry
                    try {
                        isRegistered = pushNotificationWebService.registerDevice(regId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return isRegistered;
        }

        /**
         * Stores the registration id and app versionCode in the application's
         * {@code SharedPreferences}.
         *
         * @param registrationId registration id to be persisted.
         */
        private void storeRegistrationId(Context context, String registrationId) {

            // The versionCode is stored with the id so getRegistrationId can drop the id after an
            // app update.
            final SharedPreferences prefs = getGCMPreferences(context);
            int appVersion = getAppVersion(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, registrationId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);

            // commit writes synchronously, which is acceptable here on the background thread.
            editor.commit();
        }
    }

}
