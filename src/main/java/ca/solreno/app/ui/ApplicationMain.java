/*
 * Starts the process-wide pieces: it builds the dependency graph with a NetworkModule bound to
 * this application, reads the API root from a system property, turns on crash collection and opens
 * preference files that other code reaches through static getters. The getters return null until
 * onCreate has run. The country code, represented clients and app config getters all return the
 * same file, the one named by PREF_NAME.
 */
package ca.solreno.app.ui;

import android.app.Application;
import android.content.SharedPreferences;

import ca.solreno.app.dagger.AppComponent;
import ca.solreno.app.dagger.DaggerAppComponent;
import ca.solreno.app.dagger.NetworkModule;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ApplicationMain extends Application {

    @SuppressWarnings("unused")
    private static final String TAG = "ApplicationMain";

    // region Keys to Shared Preferences

    public static final String PREF_NAME = "pref_name";
    /**
     * Entry names for shared preferences; ActivityMain reads KEY_EMAIL from the PREF_NAME file.
     */
    public static final String KEY_EMAIL = "key_user_email";
    public static final String KEY_PASSWORD = "key_user_password";
    public static final String KEY_ACCESS_TOKEN = "key_access_token";
    public static final String KEY_REFRESH_TOKEN = "key_refresh_token";
    public static final String KEY_COUNTRY_CODE = "key_country_code";
    public static final String KEY_REPRESENTED_CLIENTS = "key_represented_clients";
    public static final String KEY_AUTO_LOGIN_ENABLED = "key_auto_login_enabled";
    public static final String KEY_APP_CONFIG = "key_app_config";
    public static final String KEY_USER_APP_CONFIG = "key_user_app_config";
    public static final String KEY_HAS_D2M_MODE = "key_has_d2m_mode";
    public static final String KEY_USER_ORGANIZATION_KEY = "key_user_organization_key";

    // endregion

    //region Shared Preferences file names

    private static final String SCAN_RESULT_TABLE = "result_table";
    /**
     * Separate preference files, each opened in onCreate.
     */
    private static final String DRIVE_CLEAN_RESULT_TABLE = "drive_clean_result_table";
    private static final String PHOTO_UPLOAD_TABLE = "photo_upload_table";

    //endregion

    public static String API_ROOT;

    /**
     * Static so that code without an Application reference can use the getters. Each field is
     * filled at most once per process because of the null checks in onCreate.
     */
    private static SharedPreferences sScanResultTable;
    private static SharedPreferences sDriveCleanResultTable;
    private static SharedPreferences sCountryCode;
    private static SharedPreferences sPhotoUploadTable;
    private static SharedPreferences sRepresentedClients;
    private static SharedPreferences sAppConfig;

    public AppComponent mAppComponent;

    @Override
    public void onCreate() {
        // The component is built before super.onCreate, so it exists before any activity or
        // fragment of the process is created.
        mAppComponent = DaggerAppComponent.builder().networkModule(new NetworkModule(this)).build();
        // Uses the fixed secure root when the system property named by NetworkModule is unset.
        API_ROOT = System.getProperty(NetworkModule.API_ROOT_PROPERTY, "https://secure.vendor.example");
        super.onCreate();

        // Crash reports are collected without any setting the user can change here.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Each null check keeps an existing handle, so a second onCreate in the same process
        // reopens nothing.
        if (sScanResultTable == null) {
            sScanResultTable = getSharedPreferences(SCAN_RESULT_TABLE, MODE_PRIVATE);
        }

        if (sDriveCleanResultTable == null) {
            sDriveCleanResultTable = getSharedPreferences(DRIVE_CLEAN_RESULT_TABLE, MODE_PRIVATE);
        }

        // Country code, represented clients and app config all open PREF_NAME, the same file that
        // holds the login keys, so the three fields share one file and only the getter names
        // differ.
        if (sCountryCode == null) {
            sCountryCode = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }

        if (sRepresentedClients == null) {
            sRepresentedClients = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }

        if (sAppConfig == null) {
            sAppConfig = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        }

        if (sPhotoUploadTable == null) {
            sPhotoUploadTable = getSharedPreferences(PHOTO_UPLOAD_TABLE, MODE_PRIVATE);
        }
    }

    public static SharedPreferences getScanResultTable() {
        return sScanResultTable;
    }

    public static SharedPreferences getDriveCleanResultTable() {
        return sDriveCleanResultTable;
    }

    public static SharedPreferences getCountryCode() {
        return sCountryCode;
    }

    public static SharedPreferences getPhotoUploadTable() {
        return sPhotoUploadTable;
    }

    public static SharedPreferences getRepresentedClients() {
        return sRepresentedClients;
    }

    public static SharedPreferences getAppConfig() {
        return sAppConfig;
    }
}
