package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply pairing each request of a process with its parsed response, in the same order.
 */
public class TechstreamProcessRequest {

    public String process_type;
    public List<RequestResponsePair> items = new ArrayList<>();
    public String email;

    @SerializedName("organization_key")
    public String organizationKey;

    @SerializedName("version_name")
    public String versionName;

    @SerializedName("version_code")
    public Integer versionCode;

    public String firmware;

    @SerializedName("serial_number")
    public String serialNumber;

    /**
     * l must not be longer than techstreamData.requests, or get(ii) throws. Requests beyond l's
     * length are left unpaired. Null source fields and a versionCode of 0 stay null here, which
     * Gson omits by default.
     */
    public TechstreamProcessRequest(TechstreamProcessResponse pd, List<String> l) {
        process_type = pd.techstreamData.process_type;
        if (pd.techstreamData.email != null) {
            email = pd.techstreamData.email;
        }
        if (pd.techstreamData.organizationKey != null) {
            organizationKey = pd.techstreamData.organizationKey;
        }
        if (pd.techstreamData.versionName != null) {
            versionName = pd.techstreamData.versionName;
        }
        if (pd.techstreamData.versionCode != 0) {
            versionCode = pd.techstreamData.versionCode;
        }
        if (pd.techstreamData.firmware != null) {
            firmware = pd.techstreamData.firmware;
        }
        if (pd.techstreamData.serialNumber != null) {
            serialNumber = pd.techstreamData.serialNumber;
        }
        for (int ii=0; ii<l.size(); ii++) {
            // Each entry is space-separated numbers. Integer.decode accepts decimal, "0x" or "#"
            // hex and leading-zero octal, e.g. "0x7E 010 5" gives [126, 8, 5]. An unparsable
            // token, including the empty token from a double space, is dropped. So a response list
            // can be shorter than its token count.
            String[] values = l.get(ii).split(" ");
            List<Integer> responseList = new ArrayList<>();
            for (String s : values) {
                try {
                    responseList.add(Integer.decode(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            items.add(new RequestResponsePair(pd.techstreamData.requests.get(ii), responseList));
        }
    }

    /**
     * Copies both lists, so later changes to the inputs do not reach the pair.
     */
    public class RequestResponsePair {
        List<Integer> request = new ArrayList<>();
        List<Integer> response = new ArrayList<>();

        public RequestResponsePair(List<Integer> q, List<Integer> r) {
            request.addAll(q);
            response.addAll(r);
        }

        @Override
        public String toString() {
            return "request: " + request.toString() + ", response: " + response.toString();
        }
    }

    @Override
    public String toString() {
        return "process_type: " + process_type + ", items: " + items.toString();
    }
}
