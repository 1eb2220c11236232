/*
 * Builds the payload that pairs each request from a GmAscmProcessResponse with the reply received
 * for it. The constructor copies metadata from gmAscmData. It then parses reply line i into
 * integers and joins it with requests entry i into a RequestResponsePair. Unlike
 * DriveCleanProcessRequest, the pairs carry no id.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GmAscmProcessRequest {

    public class RequestResponsePair {
        List<Integer> request = new ArrayList<>();
        List<Integer> response = new ArrayList<>();

        /**
         * Copies both lists element by element, so the pair shares no list with the caller. Null
         * arguments throw NullPointerException.
         */
        public RequestResponsePair(List<Integer> request, List<Integer> response) {
            this.request.addAll(request);
            this.response.addAll(response);
        }

        @Override
        public String toString() {
            return "request: " + request.toString() + ", response: " + response.toString();

        }
    }

    public String process_type;
    public String email;
    @SerializedName("organization_key")
    public String organizationKey;
    @SerializedName("protocol")
    public Integer protocol;
    @SerializedName("version_name")
    public String versionName;  // app version name
    @SerializedName("version_code")
    public Integer versionCode;  // app version code
    public String firmware;  // firmware version
    @SerializedName("serial_number")
    public String serialNumber;  // serial number

    public List<RequestResponsePair> items;

    /**
     * gmAscmData must be non-null. Its requests list needs at least machine2Responses.size()
     * entries, or get(i) throws IndexOutOfBoundsException, and surplus requests are ignored.
     * versionCode stays null when the source int is 0, and protocol stays null when absent, so
     * Gson's default settings omit both.
     */
    public GmAscmProcessRequest(GmAscmProcessResponse machine1Response, List<String> machine2Responses) {
        this.items = new ArrayList<RequestResponsePair>();

        this.process_type = machine1Response.gmAscmData.process_type;

        if (machine1Response.gmAscmData.email != null)
            this.email = machine1Response.gmAscmData.email;
        if (machine1Response.gmAscmData.organizationKey != null)
            this.organizationKey = machine1Response.gmAscmData.organizationKey;
        if (machine1Response.gmAscmData.versionName != null)
            this.versionName = machine1Response.gmAscmData.versionName;
        if (machine1Response.gmAscmData.versionCode != 0)
            this.versionCode = machine1Response.gmAscmData.versionCode;
        if (machine1Response.gmAscmData.firmware != null)
            this.firmware = machine1Response.gmAscmData.firmware;
        if (machine1Response.gmAscmData.serialNumber != null)
            this.serialNumber = machine1Response.gmAscmData.serialNumber;
        if (machine1Response.gmAscmData.protocol != null)
            this.protocol = machine1Response.gmAscmData.protocol;

        for (int i = 0; i < machine2Responses.size(); i++) {
            List<Integer> response = new ArrayList<Integer>();
            String line = machine2Responses.get(i);
            // Integer.decode reads "0x1F 12" as [31, 12]. Tokens it rejects, such as the empty
            // ones from doubled spaces, are logged and skipped.
            for (String dat: line.split(" ")) {
                try {
                    response.add(Integer.decode(dat));
                }
                catch(NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            this.items.add(new RequestResponsePair(machine1Response.gmAscmData.requests.get(i), response));
        }
    }
    @Override
    public String toString() {
        return "process_type: " + this.process_type + ", items: " + this.items.toString();
    }
}
