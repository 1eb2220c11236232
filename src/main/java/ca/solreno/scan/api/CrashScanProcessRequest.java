/*
 * Builds the crash scan follow-up request sent after a process reply. The constructor copies
 * identifying fields from the reply's crash scan data. It then splits each raw response string
 * into integers and pairs it with the request at the same index in that data.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CrashScanProcessRequest {

    public String process_type;
    public String email;

    @SerializedName("organization_key")
    public String organizationKey;

    @SerializedName("vpw_type")
    public String vpwType; 
    @SerializedName("version_name")
    public String versionName;
    @SerializedName("version_code")
    public Integer versionCode;
    public String firmware;
    @SerializedName("serial_number")
    public String serialNumber;
    @SerializedName("protocol")
    public Integer protocol;

    public List<RequestResponsePair> items = new ArrayList<>();

    public CrashScanProcessRequest(CrashScanProcessResponse processResponse, List<String> responses) {
        process_type = processResponse.crashScanData.process_type;
        if (processResponse.crashScanData.email != null) {
            email = processResponse.crashScanData.email;
        }
        if (processResponse.crashScanData.organizationKey != null) {
            organizationKey = processResponse.crashScanData.organizationKey;
        }
        if (processResponse.crashScanData.vpwType != null) {
            vpwType = processResponse.crashScanData.vpwType;
        }
        if (processResponse.crashScanData.versionName != null) {
            versionName = processResponse.crashScanData.versionName;
        }
        // The source holds an int but this field is an Integer, so a source value of 0 leaves it
        // null, and Gson's default output omits it.
        if (processResponse.crashScanData.versionCode != 0) {
            versionCode = processResponse.crashScanData.versionCode;
        }
        if (processResponse.crashScanData.firmware != null) {
            firmware = processResponse.crashScanData.firmware;
        }
        if (processResponse.crashScanData.serialNumber != null) {
            serialNumber = processResponse.crashScanData.serialNumber;
        }
        if (processResponse.crashScanData.protocol != null) {
            protocol = processResponse.crashScanData.protocol;
        }
        // Requires crashScanData to be non-null and its requests list to hold at least
        // responses.size() entries, because index i is read from both.
        for (int i = 0; i < responses.size(); i++) {
            List<Integer> response = new ArrayList<>();
            // Each space-separated token is parsed with Integer.decode, so "0x41 12 1A" yields
            // [65, 12]. The token 1A throws and is printed and skipped, and empty tokens from
            // doubled spaces are dropped the same way.
            for (String s : responses.get(i).split(" ")) {
                try {
                    response.add(Integer.decode(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            items.add(new RequestResponsePair(processResponse.crashScanData.requests.get(i),response));
        }
    }

    /**
     * Holds copies of both lists, so later changes to the caller's lists do not reach the pair.
     * Gson names the fields request and response.
     */
    public class RequestResponsePair {
        List<Integer> request = new ArrayList<>();
        List<Integer> response = new ArrayList<>();

        public RequestResponsePair(List<Integer> request, List<Integer> response) {
            this.request.addAll(request);
            this.response.addAll(response);
        }
        public String toString() {
            return "request: " + request.toString() + ", response: " + response.toString();
        }
    }

    @Override
    public String toString() {
        return "process_type: " + process_type + ", items: " + items.toString();
    }

}
