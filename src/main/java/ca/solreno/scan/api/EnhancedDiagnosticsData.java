/*
 * Holds the results of an enhanced diagnostics scan and reports itself to BaseScanData as type
 * DIAGNOSTICS with the stored timestamp. Gson uses the @SerializedName keys for the whole object.
 * fromJSONString, toJSONObject and toJSONString go through org.json instead and carry only
 * dtc_list, so every other field is lost on an org.json round trip.
 */
package ca.solreno.scan.api;

import ca.solreno.scan.api.model.BaseScanData;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model representing the results of the enhanced diagnostics scan.
 */
public class EnhancedDiagnosticsData extends BaseScanData {
    public static final String KEY_DTC_LIST = "dtc_list";

    public String process_type;
    @SerializedName("organization_key")
    public String organizationKey;
    public List<Command> commands;
    public int number_of_requests;
    public String email;
    public List<String> dtc_list;
    public String firmware;
    @SerializedName("serial_number")
    public String serialNumber;
    @SerializedName("version_name")
    public String versionName;
    @SerializedName("version_code")
    public int versionCode;
    public long timestamp;

    /**
     * Malformed JSON is logged and yields an empty object, and a missing key leaves dtc_list null.
     * {"dtc_list":["A","B"]} gives a two-entry list. A dtc_list value that is not an array throws
     * JSONException, which is caught the same way.
     */
    public static EnhancedDiagnosticsData fromJSONString(String input) {
        EnhancedDiagnosticsData data = new EnhancedDiagnosticsData();
        JSONObject obj;
        try {
            obj = new JSONObject(input);
            if(obj.has(KEY_DTC_LIST)) {
                data.dtc_list = EnhancedDiagnosticsData.createFromStringArray(obj, KEY_DTC_LIST);
            }
        } catch (JSONException ex){
            ex.printStackTrace();
        }
        return data;
    }

    @Override
    public Type getType() {
        return Type.DIAGNOSTICS;
    }

    @Override
    public long getTimeStamp() {
        return this.timestamp;
    }

    private static List<String> createFromStringArray(JSONObject obj, String key) throws JSONException {
        List<String> list = new ArrayList<String>();
        JSONArray array = obj.getJSONArray(key);

        for(int i = 0, count = array.length(); i < count; i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();

        // org.json's put removes the key when the value is null, so a null list gives {} rather
        // than a null entry.
        obj.put(KEY_DTC_LIST, this.dtc_list == null ? null : new JSONArray(this.dtc_list));

        return obj;
    }

    public String toJSONString() throws JSONException {
        return toJSONObject().toString();
    }

    /**
     * Returns the empty string when serialization fails.
     */
    @Override
    public String toString() {
        String tmp = "";
        try {
            tmp = toJSONString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return tmp;
    }
}
