/*
 * Builds the JSON body that reports a scan task's progress for a VIN. It carries the user, the
 * client organization key, flags for which scan stages were supported, enabled or completed, and
 * the installed app version. The constructor stores its arguments as given, then reads the version
 * from the package manager. Gson writes the private fields under their @SerializedName keys, so
 * clientOrganizationKey goes out as organization_key.
 */
package ca.solreno.scan.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.SerializedName;

/**
 * Data model for items posted to the server with task progress information populated.
 */
public class PostScanTaskRequest {

    public String vin;
    private String username;
    /**
     * Never reassigned here, so every request carries origin "Android".
     */
    private String origin = "Android";
    @SerializedName("organization_key")
    private String clientOrganizationKey;
    @SerializedName("drive_clean_completed")
    private boolean driveCleanCompleted;
    @SerializedName("enhanced_diagnostics_enabled")
    private boolean enhancedDiagnosticsEnabled;
    @SerializedName("enhanced_diagnostics_supported")
    private boolean enhancedDiagnosticsSupported;
    @SerializedName("enhanced_diagnostics_completed")
    private boolean enhancedDiagnosticsCompleted;
    @SerializedName("crash_scan_supported")
    private boolean crashScanSupported;
    @SerializedName("crash_scan_completed")
    private boolean crashScanCompleted;
    @SerializedName("version_name")
    public String versionName;
    @SerializedName("version_code")
    public int versionCode;
    public PostScanTaskRequest(
            Context context,
            String vin,
            String username,
            String clientOrganizationKey,
            boolean driveCleanCompleted,
            boolean enhancedDiagnosticsEnabled,
            boolean enhancedDiagnosticsSupported,
            boolean enhancedDiagnosticsCompleted,
            boolean crashScanSupported,
            boolean crashScanCompleted) {
        this.vin = vin;
        this.username = username;
        this.clientOrganizationKey = clientOrganizationKey;
        this.driveCleanCompleted = driveCleanCompleted;
        this.enhancedDiagnosticsEnabled = enhancedDiagnosticsEnabled;
        this.enhancedDiagnosticsSupported = enhancedDiagnosticsSupported;
        this.enhancedDiagnosticsCompleted = enhancedDiagnosticsCompleted;
        this.crashScanSupported = crashScanSupported;
        this.crashScanCompleted = crashScanCompleted;
        // If the lookup of this app's own package throws NameNotFoundException, the trace is
        // printed and versionName stays null and versionCode 0. Construction still succeeds.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionName = pInfo.versionName;
            this.versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Shows only vin, username and origin.
     */
    @Override
    public String toString() {
        return "vin: " + this.vin + ", username" + this.username + ", origin" + this.origin;
    }
}
