/*
 * Builds the JSON body that reports a scan's progress for a VIN. It carries the user, the
 * organization key, flags for which scan stages were supported, enabled or completed, the D2M and
 * manual VIN entry flags, and the installed app version. The constructor stores each argument as
 * given, then reads the version from the package manager. Gson writes the private fields too,
 * under their @SerializedName keys.
 */
package ca.solreno.scan.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.SerializedName;

/**
 * Data model for items posted to the server with task progress information populated.
 */
public class EmailPayload {

    public String vin;
    private String username;
    /**
     * Never reassigned in this class, so every payload goes out with origin "Android".
     */
    private String origin = "Android";
    @SerializedName("organization_key")
    private String organizationKey;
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
    @SerializedName("is_d2m")
    private boolean isD2M;
    @SerializedName("manual_vin_entry")
    private boolean manualVinEntry;
    @SerializedName("version_name")
    public String versionName;
    @SerializedName("version_code")
    public int versionCode;

    public EmailPayload(
            Context context,
            String vin,
            String username,
            String organizationKey,
            boolean driveCleanCompleted,
            boolean enhancedDiagnosticsEnabled,
            boolean enhancedDiagnosticsSupported,
            boolean enhancedDiagnosticsCompleted,
            boolean crashScanSupported,
            boolean crashScanCompleted,
            boolean isD2M,
            boolean manualVinEntry) {
        this.vin = vin;
        this.username = username;
        this.organizationKey = organizationKey;
        this.driveCleanCompleted = driveCleanCompleted;
        this.enhancedDiagnosticsEnabled = enhancedDiagnosticsEnabled;
        this.enhancedDiagnosticsSupported = enhancedDiagnosticsSupported;
        this.enhancedDiagnosticsCompleted = enhancedDiagnosticsCompleted;
        this.crashScanSupported = crashScanSupported;
        this.crashScanCompleted = crashScanCompleted;
        this.isD2M = isD2M;
        this.manualVinEntry = manualVinEntry;
        // Looks up this app's own package. If the lookup throws NameNotFoundException, the trace
        // is printed and versionName stays null and versionCode 0, and the payload is still built.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.versionName = pInfo.versionName;
            this.versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Shows only vin, username and origin; the flags and organization key are left out.
     */
    @Override
    public String toString() {
        return "vin: " + this.vin + ", username" + this.username + ", origin" + this.origin;
    }
}
