/*
 * Builds the reply to a process. The constructor copies the process type and the account and
 * device details from a TechstreamProcessResponse, then pairs each request with its parsed
 * response. Each response string is split on single spaces and every token is decoded as an
 * integer, so "0x41 0x0C" becomes [65, 12] and pairs with requests.get(0).
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TechstreamProcessRequest {

    public String process_type;
    /**
     * Starts empty, so toString and serialization still work when no responses were given.
     */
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
     * responses must not be longer than techstreamData.requests, or get(i) throws. Requests beyond
     * the length of responses are left unpaired. Null source fields and a versionCode of 0 stay
     * null here, which Gson omits by default.
     */
    public TechstreamProcessRequest(TechstreamProcessResponse processResponse, List<String> responses) {
        process_type = processResponse.techstreamData.process_type;
        if (processResponse.techstreamData.email != null) {
            email = processResponse.techstreamData.email;
        }
        if (processResponse.techstreamData.organizationKey != null) {
            organizationKey = processResponse.techstreamData.organizationKey;
        }
        if (processResponse.techstreamData.versionName != null) {
            versionName = processResponse.techstreamData.versionName;
        }
        if (processResponse.techstreamData.versionCode != 0) {
            versionCode = processResponse.techstreamData.versionCode;
        }
        if (processResponse.techstreamData.firmware != null) {
            firmware = processResponse.techstreamData.firmware;
        }
        if (processResponse.techstreamData.serialNumber != null) {
            serialNumber = processResponse.techstreamData.serialNumber;
        }
        for (int i=0; i<responses.size(); i++) {
            // Splitting on one space means doubled or leading spaces produce empty tokens, which
            // fail to decode and are dropped. A blank string yields an empty response list.
            String[] values = responses.get(i).split(" ");
            List<Integer> responseList = new ArrayList<>();
            for (String s : values) {
                try {
                    // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so
                    // "010" becomes 8, not 10.
                    responseList.add(Integer.decode(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            items.add(new RequestResponsePair(processResponse.techstreamData.requests.get(i), responseList));
        }
    }

    /**
     * Copies both lists into its own ArrayLists on construction, so later changes to the source
     * lists don't reach the pair.
     */
    public class RequestResponsePair {
        List<Integer> request = new ArrayList<>();
        List<Integer> response = new ArrayList<>();

        public RequestResponsePair(List<Integer> request, List<Integer> response) {
            this.request.addAll(request);
            this.response.addAll(response);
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
