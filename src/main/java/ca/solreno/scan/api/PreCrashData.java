/*
 * Holds one crash scan's vehicle details, diagnostic strings and sensor value lists, and converts
 * them to and from JSON. fromJSONString fills a new instance key by key, and toJSONObject builds
 * the reverse shape. toJSONString, toString and save all go through toJSONObject. save gives the
 * instance a random uuid if it has none and stores the JSON text under that uuid in the private
 * "result_table" preferences file, so later saves of the same instance replace one entry.
 */
package ca.solreno.scan.api;

import android.content.Context;
import android.content.SharedPreferences;

import ca.solreno.scan.api.model.BaseScanData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreCrashData extends BaseScanData {
    /**
     * These key names are shared by fromJSONString and toJSONObject, so renaming one changes the
     * JSON shape in both directions.
     */
    public static final String KEY_YEAR = "year";
    public static final String KEY_MAKE = "make";
    public static final String KEY_MODEL = "model";
    public static final String KEY_VIN = "vin";
    public static final String KEY_HAVE_CRASH_DATA = "have_crash_data";
    public static final String KEY_EMISSIONS = "emissions";
    public static final String KEY_RECENTDASHLIGHT = "recentDashLight";
    public static final String KEY_DTC = "dtc";

    public static final String KEY_PART_TYPE="part_type";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_TIMESTAMP = "timestamp";

    public static final String KEY_PRE_CRASH_SPEED = "pre_crash_speed";
    public static final String KEY_MAX_ROLL_RATE = "max_roll_rate";
    public static final String KEY_MAX_FRONT_LONG_ACCEL = "max_front_long_accel";
    public static final String KEY_MAX_FRONT_LAT_ACCEL = "max_front_lat_accel";
    public static final String KEY_MAX_SIDE_LAT_ACCEL = "max_side_lat_accel";
    public static final String KEY_MAX_ROLL_LAT_ACCEL = "max_roll_lat_accel";
    public static final String KEY_MAX_ROLL_ANGLE = "max_roll_angle";

    public String  make;
    public int     year;
    public String  model;
    public String  vin;
    /**
     * Each list stays null unless its key was present in the parsed JSON or it was set directly.
     * pre_crash_speed comes from the first element of the Events array rather than from a
     * top-level key.
     */
    public List<Double> pre_crash_speed;
    public List<Double> max_roll_rate;
    public List<Double> max_front_long_accel;
    public List<Double> max_front_lat_accel;
    public List<Double> max_side_lat_accel;
    public List<Double> max_roll_lat_accel;
    public List<Double> max_roll_angle;
    public String have_crash_data;
    public String emissions;
    public String vpwType;
    public String recentDashLight;
    public String dtc;

    /**
     * part_type, uuid and timestamp take part in the JSON conversion here, while requests,
     * process_type, email, request_id, response_id and vpwType do not.
     */
    public List<List<Integer>> requests;
    public int part_type;
    public String uuid;
    public long timestamp;
    public String process_type;
    public String email;
    public Integer request_id;
    public Integer response_id;

    /**
     * Always returns an instance, even on bad input. A JSONException stops parsing at the failing
     * key: fields read before it keep their values, and the rest stay null, or 0 for year,
     * part_type and timestamp. For example, an empty Events array makes getJSONObject(0) throw, so
     * the max_* lists and the three strings after them are never read.
     */
    public static PreCrashData fromJSONString(String json) {
        PreCrashData preCrashData = new PreCrashData();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if ( jsonObject.has(KEY_MAKE)) {
                preCrashData.make = jsonObject.getString(KEY_MAKE);
            }
            if ( jsonObject.has(KEY_YEAR)) {
                preCrashData.year = jsonObject.getInt(KEY_YEAR);
            }
            if ( jsonObject.has(KEY_MODEL)) {
                preCrashData.model = jsonObject.getString(KEY_MODEL);
            }
            if ( jsonObject.has(KEY_VIN) ) {
                preCrashData.vin = jsonObject.getString(KEY_VIN);
            }
            if ( jsonObject.has(KEY_PART_TYPE)) {
                preCrashData.part_type = jsonObject.getInt(KEY_PART_TYPE);
            }
            if ( jsonObject.has(KEY_HAVE_CRASH_DATA)) {
                preCrashData.have_crash_data = jsonObject.getString(KEY_HAVE_CRASH_DATA);
            }
            if ( jsonObject.has(KEY_UUID)) {
                preCrashData.uuid = jsonObject.getString(KEY_UUID);
            }
            if ( jsonObject.has(KEY_TIMESTAMP)) {
                preCrashData.timestamp = jsonObject.getLong(KEY_TIMESTAMP);
            }

            // Only the first Events element is read, and it must hold a pre_crash_speed array or
            // parsing stops here; any further elements are ignored.
            if ( jsonObject.has("Events")) {
                preCrashData.pre_crash_speed = createFromDoubleArray(jsonObject.getJSONArray("Events").getJSONObject(0), KEY_PRE_CRASH_SPEED);
            }
            if ( jsonObject.has(KEY_MAX_ROLL_RATE)) {
                preCrashData.max_roll_rate = createFromDoubleArray(jsonObject, KEY_MAX_ROLL_RATE);
            }
            if ( jsonObject.has(KEY_MAX_FRONT_LONG_ACCEL)) {
                preCrashData.max_front_long_accel = createFromDoubleArray(jsonObject, KEY_MAX_FRONT_LONG_ACCEL);
            }
            if ( jsonObject.has(KEY_MAX_FRONT_LAT_ACCEL)) {
                preCrashData.max_front_lat_accel = createFromDoubleArray(jsonObject, KEY_MAX_FRONT_LAT_ACCEL);
            }
            if ( jsonObject.has(KEY_MAX_SIDE_LAT_ACCEL)) {
                preCrashData.max_side_lat_accel = createFromDoubleArray(jsonObject, KEY_MAX_SIDE_LAT_ACCEL);
            }
            if ( jsonObject.has(KEY_MAX_ROLL_LAT_ACCEL)) {
                preCrashData.max_roll_lat_accel = createFromDoubleArray(jsonObject, KEY_MAX_ROLL_LAT_ACCEL);
            }
            if ( jsonObject.has(KEY_MAX_ROLL_ANGLE)) {
                preCrashData.max_roll_angle = createFromDoubleArray(jsonObject, KEY_MAX_ROLL_ANGLE);
            }
            if ( jsonObject.has(KEY_RECENTDASHLIGHT)) {
                preCrashData.recentDashLight = jsonObject.getString(KEY_RECENTDASHLIGHT);
            }
            if ( jsonObject.has(KEY_EMISSIONS)) {
                preCrashData.emissions = jsonObject.getString(KEY_EMISSIONS);
            }
            if ( jsonObject.has(KEY_DTC)) {
                preCrashData.dtc = jsonObject.getString(KEY_DTC);
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return preCrashData;
    }

    /**
     * Copies every element of the array under key in order. It throws JSONException if the key is
     * missing, is not an array, or holds an element that can't be read as a double. An empty array
     * yields an empty list.
     */
    private static List<Double> createFromDoubleArray(JSONObject jsonObject, String key) throws JSONException {
        List<Double> list = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONArray(key);
        int length = jsonArray.length();
        for ( int i = 0; i<length; i++) {
            list.add(jsonArray.getDouble(i));
        }
        return list;
    }

    @Override
    public Type getType() {
        return Type.CRASH_SCAN;
    }
    @Override
    public long getTimeStamp() {
        return timestamp;
    }

    /**
     * pre_crash_speed is nested as {"pre_crash_speed": [...]} inside a one-element "Events" array.
     * The max_* lists sit at the top level. Each list only appears when non-null.
     */
    public JSONObject toJSONObject() throws JSONException {
        // Null string fields end up absent, because put with a null value removes the key. year
        // and part_type are always written, as 0 when unset.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_MAKE, make);
        jsonObject.put(KEY_YEAR, year);
        jsonObject.put(KEY_MODEL, model);
        jsonObject.put(KEY_VIN, vin);
        jsonObject.put(KEY_PART_TYPE, part_type);
        jsonObject.put(KEY_HAVE_CRASH_DATA, have_crash_data);
        jsonObject.put(KEY_RECENTDASHLIGHT, recentDashLight);
        jsonObject.put(KEY_EMISSIONS, emissions);
        jsonObject.put(KEY_DTC, dtc);
        if ( pre_crash_speed != null ) {
            JSONArray events = new JSONArray();
            events.put(addDoubleArray(new JSONObject(), pre_crash_speed, KEY_PRE_CRASH_SPEED));
            jsonObject.put("Events", events);
        }

        if ( max_roll_rate != null ) {
            jsonObject = addDoubleArray(jsonObject, max_roll_rate, KEY_MAX_ROLL_RATE);
        }
        if ( max_front_long_accel != null ) {
            jsonObject = addDoubleArray(jsonObject, max_front_long_accel, KEY_MAX_FRONT_LONG_ACCEL);
        }
        if ( max_front_lat_accel != null ) {
            jsonObject = addDoubleArray(jsonObject, max_front_lat_accel, KEY_MAX_FRONT_LAT_ACCEL);
        }
        if ( max_side_lat_accel != null ) {
            jsonObject = addDoubleArray(jsonObject, max_side_lat_accel, KEY_MAX_SIDE_LAT_ACCEL);
        }
        if ( max_roll_lat_accel != null ) {
            jsonObject = addDoubleArray(jsonObject, max_roll_lat_accel, KEY_MAX_ROLL_LAT_ACCEL);
        }
        if ( max_roll_angle != null ) {
            jsonObject = addDoubleArray(jsonObject, max_roll_angle, KEY_MAX_ROLL_ANGLE);
        }
        jsonObject.put(KEY_UUID, uuid);
        // The value written is the current time at conversion, not the timestamp field, so a
        // parsed object converted back gets a new value.
        jsonObject.put(KEY_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
        return jsonObject;
    }

    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

    /**
     * Appends the list's values to a new array, stores it under key and returns the same object it
     * was given, so the reassignments in toJSONObject keep pointing at one object.
     */
    private JSONObject addDoubleArray(JSONObject jsonObject, List<Double> list, String key) throws JSONException {
        JSONArray array = new JSONArray();
        for ( Double value: list ) {
            array.put(value);
        }
        jsonObject.put(key, array);
        return jsonObject;
    }

    /**
     * With a null context nothing happens and uuid stays unassigned.
     */
    public void save(Context context) {
        if (context != null) {
            // The uuid serves as the preferences key, so it must exist before the write. An
            // existing uuid is kept, so repeated saves overwrite the same entry.
            if ( uuid ==  null ) {
                this.uuid = UUID.randomUUID().toString();
            }
            try {
                String jsonString = toJSONString();
                SharedPreferences resultTable = context.getSharedPreferences("result_table", Context.MODE_PRIVATE);
                if (resultTable != null) {
                    // apply writes to disk in the background, so save returns before the data is
                    // persisted.
                    resultTable.edit().putString(uuid, jsonString).apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        // Returns an empty string instead of throwing when conversion fails.
        try {
            return toJSONString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
