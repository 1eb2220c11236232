/*
 * Models one crash scan record for a vehicle and moves it between two JSON forms. Gson maps the
 * annotated fields when the record travels inside process messages. fromJSONString and
 * toJSONObject build a separate form by hand from the KEY_ constants. save stores that hand-built
 * form in private SharedPreferences under the record's uuid, and toString returns the same text.
 * The hand-built form leaves out process_type, requests, organizationKey, the request and response
 * ids, and the version, firmware, serial and protocol fields, so those move only as Gson fields.
 */
package ca.solreno.scan.api;

import android.content.Context;
import android.content.SharedPreferences;

import ca.solreno.scan.api.model.BaseScanData;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashScanData extends BaseScanData {

    /**
     * Keys of the hand-built JSON form. Some differ from the Gson names further down, for example
     * obdSwitchRequired here and obd_switch_required for Gson, so text from one form does not fill
     * the same fields in the other.
     */
    public static final String KEY_PART_TYPE = "part_type";
    public static final String KEY_HAVE_CRASH_DATA = "have_crash_data";
    public static final String KEY_MAKE = "make";
    public static final String KEY_YEAR = "year";
    public static final String KEY_MODEL = "model";
    public static final String KEY_VIN = "vin";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_RESULTS = "results";
    public static final String KEY_EMISSIONS = "emissions";
    public static final String KEY_DTC = "dtc";
    public static final String KEY_ENHANCED_DTC = "enhanced_dtc";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DRIVE_CLEAN_COMPLETED = "driveCleanCompleted";
    public static final String KEY_ENHANCED_DIAGNOSTICS_ENABLED = "enhancedDiagnosticsEnabled";
    public static final String KEY_ENHANCED_DIAGNOSTICS_SUPPORTED = "enhancedDiagnosticsSupported";
    public static final String KEY_ENHANCED_DIAGNOSTICS_COMPLETED = "enhancedDiagnosticsCompleted";
    public static final String KEY_CRASH_SCAN_SUPPORTED = "crashScanSupported";
    public static final String KEY_CRASH_SCAN_COMPLETED = "crashScanCompleted";
    public static final String KEY_FRAME_NUMBER = "frameNumber";
    public static final String KEY_OBD_SWITCH_REQUIRED = "obdSwitchRequired";
    public static final String KEY_MANUAL_VIN_ENTRY = "manualVinEntry";

    /**
     * Keys for the crash measurement lists. toJSONObject writes each one only when its list is
     * non-null, and fromJSONString reads each one only when it is present.
     */
    public static final String KEY_PRE_CRASH_SPEED = "pre_crash_speed";
    public static final String KEY_MAX_ROLL_RATE = "max_roll_rate";
    public static final String KEY_MAX_FRONT_LONG_ACCEL = "max_front_long_accel";
    public static final String KEY_MAX_FRONT_LAT_ACCEL = "max_front_lat_accel";
    public static final String KEY_MAX_SIDE_LAT_ACCEL = "max_side_lat_accel";
    public static final String KEY_MAX_ROLL_LAT_ACCEL = "max_roll_lat_accel";
    public static final String KEY_MAX_ROLL_ANGLE = "max_roll_angle";
    public static final String KEY_RECENTDASHLIGHT = "recentDashLight";

    public String email;

    @SerializedName("organization_key")
    public String organizationKey;

    public String process_type;
    /**
     * Each inner list holds the values of one request. CrashScanProcessRequest pairs entry i with
     * the i-th response string, so the order must match the order of the responses.
     */
    public List<List<Integer>> requests;

    @SerializedName("obd_switch_required")
    public boolean obdSwitchRequired;

    @SerializedName("request_id")
    public Integer requestID;
    @SerializedName("response_id")
    public Integer responseID;

    @SerializedName("vpw_type")
    public String vpwType;
    @SerializedName("version_name")
    public String versionName;
    @SerializedName("version_code")
    public int versionCode;
    public String firmware;
    @SerializedName("serial_number")
    public String serialNumber;
    public Integer protocol;

    /**
     * These are primitives, so a record parsed without these keys holds 0 for each, and
     * toJSONObject writes that 0 back out.
     */
    public int part_type;
    public int year;
    public String make, model, vin, recentDashLight, emissions, dtc, enhanced_dtc, have_crash_data, uuid;
    /**
     * These wrappers stay null when their keys are missing. A null passed to JSONObject.put
     * removes the key, so toJSONObject leaves it out and the absence survives a round trip.
     */
    public Boolean driveCleanCompleted, enhancedDiagnosticsEnabled, enhancedDiagnosticsSupported, 
                   enhancedDiagnosticsCompleted, crashScanSupported, crashScanCompleted;
    public String frameNumber;
    public boolean manualVinEntry;
    public long timestamp;
    public JSONObject results;

    public List<Double> max_roll_rate;
    public List<Double> max_front_long_accel;
    public List<Double> max_front_lat_accel;
    public List<Double> max_side_lat_accel;
    public List<Double> max_roll_lat_accel;
    public List<Double> max_roll_angle;

    /**
     * Reads each known key only if it is present, so missing keys keep the field defaults. A
     * JSONException is printed and the partly filled object is still returned. For example,
     * {"make":"X","year":"abc"} sets make to X, then getInt fails on year, and no later key is
     * read. Malformed text fails in the constructor and yields an object with only defaults.
     */
    public static CrashScanData fromJSONString(String jsonString) {

        CrashScanData ret = new CrashScanData();

        try {
            JSONObject data = new JSONObject(jsonString);

            if (data.has(KEY_MAKE))
                ret.make = data.getString(KEY_MAKE);

            if (data.has(KEY_YEAR))
                ret.year = data.getInt(KEY_YEAR);

            if (data.has(KEY_MODEL))
                ret.model = data.getString(KEY_MODEL);

            if (data.has(KEY_VIN))
                ret.vin = data.getString(KEY_VIN);

            if (data.has(KEY_PART_TYPE))
                ret.part_type = data.getInt(KEY_PART_TYPE);

            if (data.has(KEY_HAVE_CRASH_DATA))
                ret.have_crash_data = data.getString(KEY_HAVE_CRASH_DATA);

            if (data.has(KEY_UUID))
                ret.uuid = data.getString(KEY_UUID);

            // This value is whatever toJSONObject stamped at serialization time, not a time
            // carried over from earlier.
            if (data.has(KEY_TIMESTAMP))
                ret.timestamp = data.getLong(KEY_TIMESTAMP);

            // A list whose elements cannot be read as numbers throws here, which stops the reading
            // of every key after it.
            if (data.has(KEY_MAX_ROLL_RATE))
                ret.max_roll_rate = createFromDoubleArray(data, KEY_MAX_ROLL_RATE);

            if (data.has(KEY_MAX_FRONT_LONG_ACCEL))
                ret.max_front_long_accel = createFromDoubleArray(data,KEY_MAX_FRONT_LONG_ACCEL);

            if (data.has(KEY_MAX_FRONT_LAT_ACCEL))
                ret.max_front_lat_accel = createFromDoubleArray(data, KEY_MAX_FRONT_LAT_ACCEL);

            if (data.has(KEY_MAX_SIDE_LAT_ACCEL))
                ret.max_side_lat_accel = createFromDoubleArray(data, KEY_MAX_SIDE_LAT_ACCEL);

            if (data.has(KEY_MAX_ROLL_LAT_ACCEL))
               ret.max_roll_lat_accel = createFromDoubleArray(data, KEY_MAX_ROLL_LAT_ACCEL);

            if (data.has(KEY_MAX_ROLL_ANGLE))
                ret.max_roll_angle = createFromDoubleArray(data, KEY_MAX_ROLL_ANGLE);

            if (data.has(KEY_RECENTDASHLIGHT))
                ret.recentDashLight = data.getString(KEY_RECENTDASHLIGHT);

            if (data.has(KEY_EMISSIONS))
                ret.emissions = data.getString(KEY_EMISSIONS);

            if (data.has(KEY_DTC))
                ret.dtc = data.getString(KEY_DTC);

            // Keeps the nested object taken from the parsed data; its content is not copied into
            // fields.
            if (data.has(KEY_RESULTS))
                ret.results = data.getJSONObject(KEY_RESULTS);

            if (data.has(KEY_ENHANCED_DTC))
                ret.enhanced_dtc = data.getString(KEY_ENHANCED_DTC);

            if (data.has(KEY_EMAIL))
                ret.email = data.getString(KEY_EMAIL);

            if (data.has(KEY_DRIVE_CLEAN_COMPLETED))
                ret.driveCleanCompleted = data.getBoolean(KEY_DRIVE_CLEAN_COMPLETED);

            if (data.has(KEY_ENHANCED_DIAGNOSTICS_ENABLED))
                ret.enhancedDiagnosticsEnabled = data.getBoolean(KEY_ENHANCED_DIAGNOSTICS_ENABLED);

            if (data.has(KEY_ENHANCED_DIAGNOSTICS_SUPPORTED))
                ret.enhancedDiagnosticsSupported = data.getBoolean(KEY_ENHANCED_DIAGNOSTICS_SUPPORTED);

            if (data.has(KEY_ENHANCED_DIAGNOSTICS_COMPLETED))
                ret.enhancedDiagnosticsCompleted = data.getBoolean(KEY_ENHANCED_DIAGNOSTICS_COMPLETED);

            if (data.has(KEY_CRASH_SCAN_SUPPORTED))
                ret.crashScanSupported = data.getBoolean(KEY_CRASH_SCAN_SUPPORTED);

            if (data.has(KEY_CRASH_SCAN_COMPLETED))
                ret.crashScanCompleted = data.getBoolean(KEY_CRASH_SCAN_COMPLETED);

            if (data.has(KEY_OBD_SWITCH_REQUIRED))
                ret.obdSwitchRequired = data.getBoolean(KEY_OBD_SWITCH_REQUIRED);

            if (data.has(KEY_FRAME_NUMBER))
                ret.frameNumber = data.getString(KEY_FRAME_NUMBER);

            if (data.has(KEY_MANUAL_VIN_ENTRY)) {
                ret.manualVinEntry = data.getBoolean(KEY_MANUAL_VIN_ENTRY);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns each element of the array under the key as a JSONObject, in order. It throws
     * JSONException if the key is missing, if the value is not an array, or if any element is not
     * an object.
     */
    private static List<JSONObject> createFromJSONArray(JSONObject data, String jsonKeyString) throws JSONException {
        List<JSONObject> ret = new ArrayList<>();
        JSONArray jsonArray = data.getJSONArray(jsonKeyString);
        for (int i = 0, s = jsonArray.length(); i < s; i++) {
            ret.add(jsonArray.getJSONObject(i));
        }
        return ret;
    }

    /**
     * Copies the array under the key into doubles, in order; for example [1.5, 2] gives [1.5,
     * 2.0]. It throws JSONException if the array is missing or an element cannot be read as a
     * number.
     */
    private static List<Double> createFromDoubleArray(JSONObject data, String jsonKeyString) throws JSONException {
        List<Double> ret = new ArrayList<>();
        JSONArray jsonArray = data.getJSONArray(jsonKeyString);
        for (int i = 0, s = jsonArray.length(); i < s; i++) {
            ret.add(jsonArray.getDouble(i));
        }
        return ret;
    }

    /**
     * Same walk as above, reading each element as a string.
     */
    private static List<String> createFromStringArray(JSONObject data, String jsonKeyString) throws JSONException {
        List<String> ret = new ArrayList<>();
        JSONArray jsonArray = data.getJSONArray(jsonKeyString);
        for (int i = 0, s = jsonArray.length(); i < s; i++) {
            ret.add(jsonArray.getString(i));
        }
        return ret;
    }

    @Override
    public BaseScanData.Type getType() {
        return Type.CRASH_SCAN;
    }

    @Override
    public long getTimeStamp() {
        return timestamp;
    }

    /**
     * Writes every scalar field. Null values drop their keys, while primitives are always present.
     * A list is written only when it is non-null; an empty list is written as [].
     */
    public JSONObject toJSONObject() throws JSONException {

        JSONObject ret = new JSONObject();

        ret.put(KEY_PART_TYPE, this.part_type);
        ret.put(KEY_HAVE_CRASH_DATA, this.have_crash_data);
        ret.put(KEY_MAKE, this.make);
        ret.put(KEY_YEAR, this.year);
        ret.put(KEY_MODEL, this.model);
        ret.put(KEY_VIN, this.vin);

        ret.put(KEY_RECENTDASHLIGHT, this.recentDashLight);
        ret.put(KEY_EMISSIONS, this.emissions);
        ret.put(KEY_DTC, this.dtc);
        ret.put(KEY_EMAIL, this.email);
        ret.put(KEY_ENHANCED_DTC, this.enhanced_dtc);

        ret.put(KEY_DRIVE_CLEAN_COMPLETED, this.driveCleanCompleted);
        ret.put(KEY_ENHANCED_DIAGNOSTICS_ENABLED, this.enhancedDiagnosticsEnabled);
        ret.put(KEY_ENHANCED_DIAGNOSTICS_SUPPORTED, this.enhancedDiagnosticsSupported);
        ret.put(KEY_ENHANCED_DIAGNOSTICS_COMPLETED, this.enhancedDiagnosticsCompleted);
        ret.put(KEY_CRASH_SCAN_SUPPORTED, this.crashScanSupported);
        ret.put(KEY_CRASH_SCAN_COMPLETED, this.crashScanCompleted);

        ret.put(KEY_OBD_SWITCH_REQUIRED, this.obdSwitchRequired);
        ret.put(KEY_FRAME_NUMBER, this.frameNumber);

        ret.put(KEY_MANUAL_VIN_ENTRY, this.manualVinEntry);

        if (this.max_roll_rate != null)
            ret = addDoubleArray(ret, this.max_roll_rate, KEY_MAX_ROLL_RATE);

        if (this.max_front_long_accel != null)
            ret = addDoubleArray(ret,this.max_front_long_accel,KEY_MAX_FRONT_LONG_ACCEL);

        if (this.max_front_lat_accel != null)
            ret = addDoubleArray(ret,this.max_front_lat_accel,KEY_MAX_FRONT_LAT_ACCEL);

        if (this.max_side_lat_accel != null)
            ret = addDoubleArray(ret,this.max_side_lat_accel,KEY_MAX_SIDE_LAT_ACCEL);

        if (this.max_roll_lat_accel != null)
            ret = addDoubleArray(ret,this.max_roll_lat_accel,KEY_MAX_ROLL_LAT_ACCEL);

        if (this.max_roll_angle != null)
            ret = addDoubleArray(ret,this.max_roll_angle,KEY_MAX_ROLL_ANGLE);

        ret.put(KEY_UUID, this.uuid);
        // Writes the current clock time instead of this.timestamp, so every serialization,
        // including every save and toString, stamps the record afresh.
        ret.put(KEY_TIMESTAMP,Calendar.getInstance().getTimeInMillis());
        ret.put(KEY_RESULTS,this.results);

        return ret;
    }

    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

    /**
     * Appends the values to a new JSONArray in list order and puts it on the object passed in. It
     * returns that same object, so the callers' reassignment of ret keeps one instance.
     */
    private JSONObject addDoubleArray(JSONObject jsonObject, List<Double> array, String key) throws JSONException {

        JSONArray jsonArray = new JSONArray();

        for (Double v : array) {
            jsonArray.put(v);
        }

        jsonObject.put(key,jsonArray);

        return jsonObject;
    }

    /**
     * Persists the hand-built JSON under the record's uuid in the "result_table" preferences. A
     * null context returns without assigning a uuid or writing anything.
     */
    public void save(Context c) {

        if (c == null)
            return;

        // The uuid is assigned before serializing, so the stored JSON carries the same uuid that
        // serves as its key. Saving the same object again overwrites that entry instead of adding
        // a new one.
        if (this.uuid == null)
            this.uuid = UUID.randomUUID().toString();

        try {

            String dump = this.toJSONString();

            SharedPreferences sp = c.getSharedPreferences("result_table",Context.MODE_PRIVATE);

            if (sp != null) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, with no result reported.
                sp.edit().putString(this.uuid,dump).apply();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        // Returns the same text that save stores, with a fresh timestamp. If serialization fails,
        // it prints the error and returns an empty string.
        try {
            return toJSONString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
}
