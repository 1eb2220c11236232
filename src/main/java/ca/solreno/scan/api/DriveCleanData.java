/*
 * Holds one drive-clean scan record as public string fields, one per OBD readout key, and converts
 * it to and from a flat JSON object with org.json. toJSONObject writes every KEY_ field plus uuid
 * and a fresh timestamp, and fromJSONString reads them back one key at a time, tolerating missing
 * keys. save runs toJSONString and stores the result in a private SharedPreferences file keyed by
 * uuid, assigning a random uuid first when none is set. toString, toJSONString and save all go
 * through toJSONObject, so each call stamps the current clock time instead of the timestamp field.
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

/**
 * A scan record that always reports Type.DRIVE_CLEAN. Its fields are public and mutable, and none
 * of the methods here copies or validates them.
 */
public class DriveCleanData extends BaseScanData {

    /**
     * These string values are the exact JSON keys used by both toJSONObject and fromJSONString, so
     * changing one makes records already saved under the old key unreadable for that field. Only
     * uuid and timestamp are lowercase; every other key equals its field name.
     */
    public final static String KEY_UUID = "uuid";
    public final static String KEY_TIMESTAMP = "timestamp";
    public final static String KEY_REAL_VIN = "REAL_VIN";
    public final static String KEY_RESULT = "RESULT";
    public final static String KEY_DCF_ID = "DCF_ID";
    public final static String KEY_OTU_ID = "OTU_ID";
    public final static String KEY_INSPECTOR_ID = "INSPECTOR_ID";
    public final static String KEY_VIN = "VIN";
    public final static String KEY_VEH_PLATE = "VEH_PLATE";
    public final static String KEY_VEH_YEAR = "VEH_YEAR";
    public final static String KEY_VEH_MAKE = "VEH_MAKE";
    public final static String KEY_VEH_MODEL = "VEH_MODEL";
    public final static String KEY_VEH_GVWR = "VEH_GVWR";
    public final static String KEY_DATE = "DATE";
    public final static String KEY_TIME = "TIME";
    public final static String KEY_COMM_PROT = "COMM_PROT";
    public final static String KEY_MIL = "MIL";
    public final static String KEY_MISFIRE_STATUS = "MISFIRE_STATUS";
    public final static String KEY_FUEL_STATUS = "FUEL_STATUS";
    public final static String KEY_COMP_STATUS = "COMP_STATUS";
    public final static String KEY_CAT_STATUS = "CAT_STATUS";
    public final static String KEY_CATHTR_STATUS = "CATHTR_STATUS";
    public final static String KEY_EVAP_STATUS = "EVAP_STATUS";
    public final static String KEY_AIR_STATUS = "AIR_STATUS";
    public final static String KEY_AC_STATUS = "AC_STATUS";
    public final static String KEY_O2_STATUS = "O2_STATUS";
    public final static String KEY_HEATEDO2_STATUS = "HEATEDO2_STATUS";
    public final static String KEY_EGR_STATUS = "EGR_STATUS";
    public final static String KEY_RPM = "RPM";
    public final static String KEY_NO_RPM = "NO_RPM";
    public final static String KEY_TOTAL_PID_COUNT = "TOTAL_PID_COUNT";
    public final static String KEY_PCM = "PCM";
    public final static String KEY_DTC_1 = "DTC_1";
    public final static String KEY_DTC_2 = "DTC_2";
    public final static String KEY_DTC_3 = "DTC_3";
    public final static String KEY_DTC_4 = "DTC_4";
    public final static String KEY_DTC_5 = "DTC_5";
    public final static String KEY_DTC_6 = "DTC_6";
    public final static String KEY_DTC_7 = "DTC_7";
    public final static String KEY_DTC_8 = "DTC_8";
    public final static String KEY_STORED_DTC_COUNT = "STORED_DTC_COUNT";
    public final static String KEY_PEND_DTC_1 = "PEND_DTC_1";
    public final static String KEY_PEND_DTC_2 = "PEND_DTC_2";
    public final static String KEY_PEND_DTC_3 = "PEND_DTC_3";
    public final static String KEY_PEND_DTC_4 = "PEND_DTC_4";
    public final static String KEY_PEND_DTC_COUNT = "PEND_DTC_COUNT";
    public final static String KEY_PERM_DTC_1 = "PERM_DTC_1";
    public final static String KEY_PERM_DTC_2 = "PERM_DTC_2";
    public final static String KEY_PERM_DTC_3 = "PERM_DTC_3";
    public final static String KEY_PERM_DTC_4 = "PERM_DTC_4";
    public final static String KEY_PERM_DTC_COUNT = "PERM_DTC_COUNT";
    public final static String KEY_DISTANCE_SINCE_MIL = "DISTANCE_SINCE_MIL";
    public final static String KEY_WARMUPS_SINCE_CC = "WARMUPS_SINCE_CC";
    public final static String KEY_DISTANCE_SINCE_CC = "DISTANCE_SINCE_CC";
    public final static String KEY_MIN_SINCE_MIL = "MIN_SINCE_MIL";
    public final static String KEY_MIN_SINCE_CC = "MIN_SINCE_CC";
    public final static String KEY_CAL_ID = "CAL_ID";
    public final static String KEY_CVN = "CVN";
    public final static String KEY_OBD_CONFORM_STD = "OBD_CONFORM_STD";
    public final static String KEY_FUEL_TYPE = "FUEL_TYPE";
    public final static String KEY_IGN_MON_TYPE = "IGN_MON_TYPE";
    public final static String KEY_DONGLE_DATE = "DONGLE_DATE";
    public final static String KEY_DONGLE_TIME = "DONGLE_TIME";
    public final static String KEY_DONGLE_ID = "DONGLE_ID";

    /**
     * Has no key constant and is skipped by toJSONObject, so a save followed by fromJSONString
     * loses it.
     */
    public String email;

    /**
     * Also the SharedPreferences key used by save; once assigned it is reused, so later saves of
     * the same object overwrite one entry.
     */
    public String uuid;

    /**
     * Filled only by fromJSONString (0 otherwise) and returned by getTimeStamp. toJSONObject
     * ignores it and writes the current time, so a reloaded record carries the time of its last
     * serialization, not of the scan.
     */
    public long timestamp;

    /**
     * Has no key constant and is not serialized by toJSONObject.
     */
    public String TEST_VIN;

    public String REAL_VIN;

    public String RESULT;

    public String DCF_ID;

    public String OTU_ID;

    public String INSPECTOR_ID;

    public String VIN;

    public String VEH_PLATE;

    public String VEH_YEAR;

    public String VEH_MAKE;

    public String VEH_MODEL;

    public String VEH_GVWR;

    public String DATE;

    public String TIME;

    public String COMM_PROT;

    public String MIL;

    public String MISFIRE_STATUS;

    public String FUEL_STATUS;

    public String COMP_STATUS;

    public String CAT_STATUS;

    public String CATHTR_STATUS;

    public String EVAP_STATUS;

    public String AIR_STATUS;

    public String AC_STATUS;

    public String O2_STATUS;

    public String HEATEDO2_STATUS;

    public String EGR_STATUS;

    /**
     * Written as an explicit JSON null when unset and read back through isNull, so both a JSON
     * null and a missing key leave it null.
     */
    public String RPM;

    public String NO_RPM;

    public String TOTAL_PID_COUNT;

    public String PCM;

    /**
     * The eight DTC_ slots follow the same explicit-null convention as RPM in both directions.
     */
    public String DTC_1;

    public String DTC_2;

    public String DTC_3;

    public String DTC_4;

    public String DTC_5;

    public String DTC_6;

    public String DTC_7;

    public String DTC_8;

    /**
     * Unlike the pending and permanent counts, this count is written with a plain put and read
     * with has(), so when null its key is simply absent.
     */
    public String STORED_DTC_COUNT;

    public String PEND_DTC_1;

    public String PEND_DTC_2;

    public String PEND_DTC_3;

    public String PEND_DTC_4;

    /**
     * Uses the explicit-null convention, as do all PERM_ fields and the distance, warm-up, minute,
     * CAL_ID, CVN and OBD_CONFORM_STD fields below.
     */
    public String PEND_DTC_COUNT;

    public String PERM_DTC_1;

    public String PERM_DTC_2;

    public String PERM_DTC_3;

    public String PERM_DTC_4;

    public String PERM_DTC_COUNT;

    public String DISTANCE_SINCE_MIL;

    public String WARMUPS_SINCE_CC;

    public String DISTANCE_SINCE_CC;

    public String MIN_SINCE_MIL;

    public String MIN_SINCE_CC;

    public String CAL_ID;

    public String CVN;

    public String OBD_CONFORM_STD;

    public String FUEL_TYPE;

    public String IGN_MON_TYPE;

    public String DONGLE_DATE;

    public String DONGLE_TIME;

    public String DONGLE_ID;

    /**
     * These annotations name the fields only for Gson; the org.json methods here neither read nor
     * write any field in this group.
     */
    @SerializedName("serial_number") public String serialNumber;
    @SerializedName("version_name") public String versionName;
    @SerializedName("version_code") public int versionCode;
    @SerializedName("organization_key") public String organizationKey;
    @SerializedName("total_number_of_requests") public int totalNumberOfRequests;

    public String process_type;
    public String firmware;
    /**
     * Defaults to 0; like process_type, firmware and requests it is not part of the JSON produced
     * or parsed here.
     */
    public int protocol = 0;
    /**
     * Nested list of integers, also outside the JSON format handled by this class.
     */
    public List<List<Integer>> requests;

    /**
     * Constant regardless of the record's contents.
     */
    @Override
    public Type getType() {
        return Type.DRIVE_CLEAN;
    }
    /**
     * Returns the stored field, which is 0 on a new record until fromJSONString or other code sets
     * it.
     */
    @Override
    public long getTimeStamp() {
        return timestamp;
    }

    /**
     * Builds a record from a string in the shape written by toJSONObject. A missing key leaves its
     * field null, or 0 for timestamp, and so does a JSON null under the keys that toJSONObject
     * writes as JSON null when unset. This method never returns null.
     */
    public static DriveCleanData fromJSONString(String json) {
        // Created before the try so that a parse failure still returns an object: unparsable input
        // gives an all-empty record, and a failure at one key keeps every field read before it.
        final DriveCleanData result = new DriveCleanData();
        try {
            // Throws JSONException for text that is not a JSON object, which jumps to the catch
            // with nothing filled in.
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(KEY_UUID)) {
                result.uuid = jsonObject.getString(KEY_UUID);
            }
            if (jsonObject.has(KEY_TIMESTAMP)) {
                // getLong accepts a number or a numeric string; anything else throws and stops the
                // rest of the keys from being read.
                result.timestamp = jsonObject.getLong(KEY_TIMESTAMP);
            }
            if (jsonObject.has(KEY_REAL_VIN)) {
                result.REAL_VIN = jsonObject.getString(KEY_REAL_VIN);
            }
            if (jsonObject.has(KEY_RESULT)) {
                result.RESULT = jsonObject.getString(KEY_RESULT);
            }
            if (jsonObject.has(KEY_DCF_ID)) {
                result.DCF_ID = jsonObject.getString(KEY_DCF_ID);
            }
            if (jsonObject.has(KEY_OTU_ID)) {
                result.OTU_ID = jsonObject.getString(KEY_OTU_ID);
            }
            if (jsonObject.has(KEY_INSPECTOR_ID)) {
                result.INSPECTOR_ID = jsonObject.getString(KEY_INSPECTOR_ID);
            }
            if (jsonObject.has(KEY_VIN)) {
                result.VIN = jsonObject.getString(KEY_VIN);
            }
            if (jsonObject.has(KEY_VEH_PLATE)) {
                result.VEH_PLATE = jsonObject.getString(KEY_VEH_PLATE);
            }
            if (jsonObject.has(KEY_VEH_YEAR)) {
                result.VEH_YEAR = jsonObject.getString(KEY_VEH_YEAR);
            }
            if (jsonObject.has(KEY_VEH_MAKE)) {
                result.VEH_MAKE = jsonObject.getString(KEY_VEH_MAKE);
            }
            if (jsonObject.has(KEY_VEH_MODEL)) {
                result.VEH_MODEL = jsonObject.getString(KEY_VEH_MODEL);
            }
            if (jsonObject.has(KEY_VEH_GVWR)) {
                result.VEH_GVWR = jsonObject.getString(KEY_VEH_GVWR);
            }
            if (jsonObject.has(KEY_DATE)) {
                result.DATE = jsonObject.getString(KEY_DATE);
            }
            if (jsonObject.has(KEY_TIME)) {
                result.TIME = jsonObject.getString(KEY_TIME);
            }
            if (jsonObject.has(KEY_COMM_PROT)) {
                result.COMM_PROT = jsonObject.getString(KEY_COMM_PROT);
            }
            if (jsonObject.has(KEY_MIL)) {
                result.MIL = jsonObject.getString(KEY_MIL);
            }
            if (jsonObject.has(KEY_MISFIRE_STATUS)) {
                result.MISFIRE_STATUS = jsonObject.getString(KEY_MISFIRE_STATUS);
            }
            if (jsonObject.has(KEY_FUEL_STATUS)) {
                result.FUEL_STATUS = jsonObject.getString(KEY_FUEL_STATUS);
            }
            if (jsonObject.has(KEY_COMP_STATUS)) {
                result.COMP_STATUS = jsonObject.getString(KEY_COMP_STATUS);
            }
            if (jsonObject.has(KEY_CAT_STATUS)) {
                result.CAT_STATUS = jsonObject.getString(KEY_CAT_STATUS);
            }
            if (jsonObject.has(KEY_CATHTR_STATUS)) {
                result.CATHTR_STATUS = jsonObject.getString(KEY_CATHTR_STATUS);
            }
            if (jsonObject.has(KEY_EVAP_STATUS)) {
                result.EVAP_STATUS = jsonObject.getString(KEY_EVAP_STATUS);
            }
            if (jsonObject.has(KEY_AIR_STATUS)) {
                result.AIR_STATUS = jsonObject.getString(KEY_AIR_STATUS);
            }
            if (jsonObject.has(KEY_AC_STATUS)) {
                result.AC_STATUS = jsonObject.getString(KEY_AC_STATUS);
            }
            if (jsonObject.has(KEY_O2_STATUS)) {
                result.O2_STATUS = jsonObject.getString(KEY_O2_STATUS);
            }
            if (jsonObject.has(KEY_HEATEDO2_STATUS)) {
                result.HEATEDO2_STATUS = jsonObject.getString(KEY_HEATEDO2_STATUS);
            }
            if (jsonObject.has(KEY_EGR_STATUS)) {
                result.EGR_STATUS = jsonObject.getString(KEY_EGR_STATUS);
            }
            // isNull is true for a missing key as well as for JSON null, so this guard covers both
            // cases and matches toJSONObject writing JSONObject.NULL for RPM.
            if (!jsonObject.isNull(KEY_RPM)) {
                result.RPM = jsonObject.getString(KEY_RPM);
            }
            // Back to has(): NO_RPM is written with a plain put, so a null value never appears as
            // a key to read.
            if (jsonObject.has(KEY_NO_RPM)) {
                result.NO_RPM = jsonObject.getString(KEY_NO_RPM);
            }
            if (jsonObject.has(KEY_TOTAL_PID_COUNT)) {
                result.TOTAL_PID_COUNT = jsonObject.getString(KEY_TOTAL_PID_COUNT);
            }
            if (jsonObject.has(KEY_PCM)) {
                result.PCM = jsonObject.getString(KEY_PCM);
            }
            // Each reader check mirrors its writer: keys that toJSONObject can emit as
            // JSONObject.NULL are guarded with isNull, the rest with has().
            if (!jsonObject.isNull(KEY_DTC_1)) {
                result.DTC_1 = jsonObject.getString(KEY_DTC_1);
            }
            if (!jsonObject.isNull(KEY_DTC_2)) {
                result.DTC_2 = jsonObject.getString(KEY_DTC_2);
            }
            if (!jsonObject.isNull(KEY_DTC_3)) {
                result.DTC_3 = jsonObject.getString(KEY_DTC_3);
            }
            if (!jsonObject.isNull(KEY_DTC_4)) {
                result.DTC_4 = jsonObject.getString(KEY_DTC_4);
            }
            if (!jsonObject.isNull(KEY_DTC_5)) {
                result.DTC_5 = jsonObject.getString(KEY_DTC_5);
            }
            if (!jsonObject.isNull(KEY_DTC_6)) {
                result.DTC_6 = jsonObject.getString(KEY_DTC_6);
            }
            if (!jsonObject.isNull(KEY_DTC_7)) {
                result.DTC_7 = jsonObject.getString(KEY_DTC_7);
            }
            if (!jsonObject.isNull(KEY_DTC_8)) {
                result.DTC_8 = jsonObject.getString(KEY_DTC_8);
            }
            // Its writer uses a plain put, so has() is enough here, whereas PEND_DTC_COUNT just
            // below is written as explicit null and guarded with isNull.
            if (jsonObject.has(KEY_STORED_DTC_COUNT)) {
                result.STORED_DTC_COUNT = jsonObject.getString(KEY_STORED_DTC_COUNT);
            }
            if (!jsonObject.isNull(KEY_PEND_DTC_1)) {
                result.PEND_DTC_1 = jsonObject.getString(KEY_PEND_DTC_1);
            }
            if (!jsonObject.isNull(KEY_PEND_DTC_2)) {
                result.PEND_DTC_2 = jsonObject.getString(KEY_PEND_DTC_2);
            }
            if (!jsonObject.isNull(KEY_PEND_DTC_3)) {
                result.PEND_DTC_3 = jsonObject.getString(KEY_PEND_DTC_3);
            }
            if (!jsonObject.isNull(KEY_PEND_DTC_4)) {
                result.PEND_DTC_4 = jsonObject.getString(KEY_PEND_DTC_4);
            }
            if (!jsonObject.isNull(KEY_PEND_DTC_COUNT)) {
                result.PEND_DTC_COUNT = jsonObject.getString(KEY_PEND_DTC_COUNT);
            }
            if (!jsonObject.isNull(KEY_PERM_DTC_1)) {
                result.PERM_DTC_1 = jsonObject.getString(KEY_PERM_DTC_1);
            }
            if (!jsonObject.isNull(KEY_PERM_DTC_2)) {
                result.PERM_DTC_2 = jsonObject.getString(KEY_PERM_DTC_2);
            }
            if (!jsonObject.isNull(KEY_PERM_DTC_3)) {
                result.PERM_DTC_3 = jsonObject.getString(KEY_PERM_DTC_3);
            }
            if (!jsonObject.isNull(KEY_PERM_DTC_4)) {
                result.PERM_DTC_4 = jsonObject.getString(KEY_PERM_DTC_4);
            }
            if (!jsonObject.isNull(KEY_PERM_DTC_COUNT)) {
                result.PERM_DTC_COUNT = jsonObject.getString(KEY_PERM_DTC_COUNT);
            }
            if (!jsonObject.isNull(KEY_DISTANCE_SINCE_MIL)) {
                result.DISTANCE_SINCE_MIL = jsonObject.getString(KEY_DISTANCE_SINCE_MIL);
            }
            if (!jsonObject.isNull(KEY_WARMUPS_SINCE_CC)) {
                result.WARMUPS_SINCE_CC = jsonObject.getString(KEY_WARMUPS_SINCE_CC);
            }
            if (!jsonObject.isNull(KEY_DISTANCE_SINCE_CC)) {
                result.DISTANCE_SINCE_CC = jsonObject.getString(KEY_DISTANCE_SINCE_CC);
            }
            if (!jsonObject.isNull(KEY_MIN_SINCE_MIL)) {
                result.MIN_SINCE_MIL = jsonObject.getString(KEY_MIN_SINCE_MIL);
            }
            if (!jsonObject.isNull(KEY_MIN_SINCE_CC)) {
                result.MIN_SINCE_CC = jsonObject.getString(KEY_MIN_SINCE_CC);
            }
            if (!jsonObject.isNull(KEY_CAL_ID)) {
                result.CAL_ID = jsonObject.getString(KEY_CAL_ID);
            }
            if (!jsonObject.isNull(KEY_CVN)) {
                result.CVN = jsonObject.getString(KEY_CVN);
            }
            if (!jsonObject.isNull(KEY_OBD_CONFORM_STD)) {
                result.OBD_CONFORM_STD = jsonObject.getString(KEY_OBD_CONFORM_STD);
            }
            // FUEL_TYPE through DONGLE_ID are written with plain puts and omitted when null, so
            // has() is the matching guard.
            if (jsonObject.has(KEY_FUEL_TYPE)) {
                result.FUEL_TYPE = jsonObject.getString(KEY_FUEL_TYPE);
            }
            if (jsonObject.has(KEY_IGN_MON_TYPE)) {
                result.IGN_MON_TYPE = jsonObject.getString(KEY_IGN_MON_TYPE);
            }
            if (jsonObject.has(KEY_DONGLE_DATE)) {
                result.DONGLE_DATE = jsonObject.getString(KEY_DONGLE_DATE);
            }
            if (jsonObject.has(KEY_DONGLE_TIME)) {
                result.DONGLE_TIME = jsonObject.getString(KEY_DONGLE_TIME);
            }
            if (jsonObject.has(KEY_DONGLE_ID)) {
                result.DONGLE_ID = jsonObject.getString(KEY_DONGLE_ID);
            }
        } catch (JSONException e) {
            // The exception is swallowed; callers get a partly filled record and cannot tell it
            // from one whose JSON simply lacked those keys.
            e.printStackTrace();
        }
        // Never null, even for unparsable input.
        return result;
    }

    /**
     * Reads the numeric array under keyName into a new list in array order. getJSONArray throws if
     * the key is missing or not an array, and getDouble throws on an element that is not numeric,
     * so callers get either the whole list or an exception.
     */
    private List<Double> createFromDoubleArray(JSONObject json, String keyName) throws JSONException {
        final List<Double> result = new ArrayList<>();
        final JSONArray rawJSONArray = json.getJSONArray(keyName);
        for (int i = 0, l = rawJSONArray.length(); i < l; i++) {
            result.add(rawJSONArray.getDouble(i));
        }
        return result;
    }

    /**
     * Builds a fresh object on every call; the key order of put calls has no effect on lookup but
     * keeps the output grouped as the fields are declared.
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject result = new JSONObject();
        // org.json's put with a null value removes or omits the key, so every plain put below
        // leaves unset fields out of the output entirely rather than writing JSON null.
        result.put(KEY_REAL_VIN, this.REAL_VIN);
        result.put(KEY_RESULT, this.RESULT);
        result.put(KEY_DCF_ID, this.DCF_ID);
        result.put(KEY_OTU_ID, this.OTU_ID);
        result.put(KEY_INSPECTOR_ID, this.INSPECTOR_ID);
        result.put(KEY_VIN, this.VIN);
        result.put(KEY_VEH_PLATE, this.VEH_PLATE);
        result.put(KEY_VEH_YEAR, this.VEH_YEAR);
        result.put(KEY_VEH_MAKE, this.VEH_MAKE);
        result.put(KEY_VEH_MODEL, this.VEH_MODEL);
        result.put(KEY_VEH_GVWR, this.VEH_GVWR);
        result.put(KEY_DATE, this.DATE);
        result.put(KEY_TIME, this.TIME);
        result.put(KEY_COMM_PROT, this.COMM_PROT);
        result.put(KEY_MIL, this.MIL);
        result.put(KEY_MISFIRE_STATUS, this.MISFIRE_STATUS);
        result.put(KEY_FUEL_STATUS, this.FUEL_STATUS);
        result.put(KEY_COMP_STATUS, this.COMP_STATUS);
        result.put(KEY_CAT_STATUS, this.CAT_STATUS);
        result.put(KEY_CATHTR_STATUS, this.CATHTR_STATUS);
        result.put(KEY_EVAP_STATUS, this.EVAP_STATUS);
        result.put(KEY_AIR_STATUS, this.AIR_STATUS);
        result.put(KEY_AC_STATUS, this.AC_STATUS);
        result.put(KEY_O2_STATUS, this.O2_STATUS);
        result.put(KEY_HEATEDO2_STATUS, this.HEATEDO2_STATUS);
        result.put(KEY_EGR_STATUS, this.EGR_STATUS);
        // JSONObject.NULL keeps the key present with an explicit null, which fromJSONString
        // detects with isNull.
        result.put(KEY_RPM, this.RPM == null ? JSONObject.NULL : this.RPM);
        result.put(KEY_NO_RPM, this.NO_RPM);
        result.put(KEY_TOTAL_PID_COUNT, this.TOTAL_PID_COUNT);
        result.put(KEY_PCM, this.PCM);
        result.put(KEY_DTC_1, this.DTC_1 == null ? JSONObject.NULL : this.DTC_1);
        result.put(KEY_DTC_2, this.DTC_2 == null ? JSONObject.NULL : this.DTC_2);
        result.put(KEY_DTC_3, this.DTC_3 == null ? JSONObject.NULL : this.DTC_3);
        result.put(KEY_DTC_4, this.DTC_4 == null ? JSONObject.NULL : this.DTC_4);
        result.put(KEY_DTC_5, this.DTC_5 == null ? JSONObject.NULL : this.DTC_5);
        result.put(KEY_DTC_6, this.DTC_6 == null ? JSONObject.NULL : this.DTC_6);
        result.put(KEY_DTC_7, this.DTC_7 == null ? JSONObject.NULL : this.DTC_7);
        result.put(KEY_DTC_8, this.DTC_8 == null ? JSONObject.NULL : this.DTC_8);
        result.put(KEY_STORED_DTC_COUNT, this.STORED_DTC_COUNT);
        result.put(KEY_PEND_DTC_1, this.PEND_DTC_1 == null ? JSONObject.NULL : this.PEND_DTC_1);
        result.put(KEY_PEND_DTC_2, this.PEND_DTC_2 == null ? JSONObject.NULL : this.PEND_DTC_2);
        result.put(KEY_PEND_DTC_3, this.PEND_DTC_3 == null ? JSONObject.NULL : this.PEND_DTC_3);
        result.put(KEY_PEND_DTC_4, this.PEND_DTC_4 == null ? JSONObject.NULL : this.PEND_DTC_4);
        result.put(KEY_PEND_DTC_COUNT, this.PEND_DTC_COUNT == null ? JSONObject.NULL : this.PEND_DTC_COUNT);
        result.put(KEY_PERM_DTC_1, this.PERM_DTC_1 == null ? JSONObject.NULL : this.PERM_DTC_1);
        result.put(KEY_PERM_DTC_2, this.PERM_DTC_2 == null ? JSONObject.NULL : this.PERM_DTC_2);
        result.put(KEY_PERM_DTC_3, this.PERM_DTC_3 == null ? JSONObject.NULL : this.PERM_DTC_3);
        result.put(KEY_PERM_DTC_4, this.PERM_DTC_4 == null ? JSONObject.NULL : this.PERM_DTC_4);
        result.put(KEY_PERM_DTC_COUNT, this.PERM_DTC_COUNT == null ? JSONObject.NULL : this.PERM_DTC_COUNT);
        result.put(KEY_DISTANCE_SINCE_MIL, this.DISTANCE_SINCE_MIL == null ? JSONObject.NULL : this.DISTANCE_SINCE_MIL);
        result.put(KEY_WARMUPS_SINCE_CC, this.WARMUPS_SINCE_CC == null ? JSONObject.NULL : this.WARMUPS_SINCE_CC);
        result.put(KEY_DISTANCE_SINCE_CC, this.DISTANCE_SINCE_CC == null  ? JSONObject.NULL : this.DISTANCE_SINCE_CC);
        result.put(KEY_MIN_SINCE_MIL, this.MIN_SINCE_MIL == null ? JSONObject.NULL : this.MIN_SINCE_MIL);
        result.put(KEY_MIN_SINCE_CC, this.MIN_SINCE_CC == null ? JSONObject.NULL : this.MIN_SINCE_CC);
        result.put(KEY_CAL_ID, this.CAL_ID == null ? JSONObject.NULL : this.CAL_ID);
        result.put(KEY_CVN, this.CVN == null ? JSONObject.NULL : this.CVN);
        result.put(KEY_OBD_CONFORM_STD, this.OBD_CONFORM_STD == null ? JSONObject.NULL : this.OBD_CONFORM_STD);
        result.put(KEY_FUEL_TYPE, this.FUEL_TYPE);
        result.put(KEY_IGN_MON_TYPE, this.IGN_MON_TYPE);
        result.put(KEY_DONGLE_DATE, this.DONGLE_DATE);
        result.put(KEY_DONGLE_TIME, this.DONGLE_TIME);
        result.put(KEY_DONGLE_ID, this.DONGLE_ID);

        // A null uuid is omitted here as well, so only records that went through save, or had a
        // uuid set, carry one in their JSON.
        result.put(KEY_UUID, uuid);
        // Current clock time in milliseconds, not this.timestamp; two calls a second apart produce
        // JSON differing in this key, and each reload through fromJSONString picks up the newer
        // value.
        result.put(KEY_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
        return result;
    }

    /**
     * Writes value as a JSON array under keyName, in list order, and returns the same json object
     * it was given so the call can be chained; it mutates json rather than copying it.
     */
    private JSONObject addDoubleArray(JSONObject json, List<Double> value, String keyName)
            throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (Double item : value) {
            jsonArray.put(item);
        }
        json.put(keyName, jsonArray);
        return json;
    }

    /**
     * Compact JSON with a new timestamp on every call, since it delegates to toJSONObject.
     */
    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

    /**
     * Stores this record as JSON in the private "drive_clean_result_table" preferences file, under
     * its uuid. A null context does nothing and returns without assigning a uuid.
     */
    public void save(Context context) {
        if (context == null) {
            return;
        }
        // The uuid is set before serializing so the stored JSON contains the same uuid it is
        // stored under; later saves reuse it and replace the earlier entry.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        try {
            String data = toJSONString();
            // Every record shares this one preferences file, one string entry per uuid.
            SharedPreferences driveCleanSP = context.getSharedPreferences("drive_clean_result_table", Context.MODE_PRIVATE);
            if (driveCleanSP != null) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a read right after save sees the new value.
                driveCleanSP.edit()
                        .putString(uuid, data)
                        .apply();
            }
        } catch (JSONException e) {
            // On a serialization failure nothing is stored, but the uuid assigned above stays on
            // the object.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Returns the same JSON text as toJSONString, so logging a record also stamps a fresh
        // timestamp into the text.
        try {
            return toJSONString();
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty string stands for a failed serialization, since toString cannot throw a
            // checked exception.
            return "";
        }
    }
}
