/*
 * Builds the enhanced diagnostics follow-up request. The constructor copies identifying fields
 * from the reply's diagnostics data. It then turns each response string into integers and pairs it
 * with the ids, request bytes, data type and request type at the same index of the lists passed
 * in.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticProcessRequest {

    public String process_type;
    public String email;

    @SerializedName("organization_key")
    public String organizationKey;

    @SerializedName("version_name")
    public String versionName;
    @SerializedName("version_code")
    public int versionCode;
    public String firmware;
    @SerializedName("serial_number")
    public String serialNumber;

    public List<RequestResponsePair> items = new ArrayList<>();

    /**
     * All six lists are read in parallel by index. requestIDs, responseIDs, requests, dataTypes
     * and requestTypes must each hold at least responses.size() entries, and the reply's
     * enhancedDiagnosticsData must be non-null.
     */
    public DiagnosticProcessRequest(DiagnosticProcessResponse processResponse,
                                    List<Integer> requestIDs, List<Integer> responseIDs, List<List<Integer>> requests, List<String> responses,
                                    List<String> dataTypes, List<Integer> requestTypes) {

        process_type = processResponse.enhancedDiagnosticsData.process_type;
        if (processResponse.enhancedDiagnosticsData.email != null) {
            email = processResponse.enhancedDiagnosticsData.email;
        }
        if (processResponse.enhancedDiagnosticsData.organizationKey != null) {
            organizationKey = processResponse.enhancedDiagnosticsData.organizationKey;
        }
        if (processResponse.enhancedDiagnosticsData.versionName != null) {
            versionName = processResponse.enhancedDiagnosticsData.versionName;
        }
        // versionCode is a primitive here, so it is serialized as 0 when the source value is 0.
        if (processResponse.enhancedDiagnosticsData.versionCode != 0) {
            versionCode = processResponse.enhancedDiagnosticsData.versionCode;
        }
        if (processResponse.enhancedDiagnosticsData.firmware != null) {
            firmware = processResponse.enhancedDiagnosticsData.firmware;
        }
        if (processResponse.enhancedDiagnosticsData.serialNumber != null) {
            serialNumber = processResponse.enhancedDiagnosticsData.serialNumber;
        }
        for (int i=0; i < responses.size(); i++) {

            List<Integer> response = new ArrayList<>();
            // Tokens are read with Integer.decode, so hex, decimal and leading-zero octal tokens
            // mix. For example, "0x10 010 16" gives [16, 8, 16]. A token that fails to parse is
            // printed and dropped, which shortens the list.
            for (String s : responses.get(i).split(" ")) {
                try {
                    response.add(Integer.decode(s));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // The ids are unboxed into ints here, so a null entry in requestIDs or responseIDs
            // throws.
            RequestResponsePair rsp = new RequestResponsePair(requestIDs.get(i),responseIDs.get(i),requests.get(i),response);

            // A null entry leaves dataType or requestType null on the pair, and Gson's default
            // output then omits that field.
            if (dataTypes.get(i) != null) {
                rsp.dataType = dataTypes.get(i);
            }
            if (requestTypes.get(i) != null) {
                rsp.requestType = requestTypes.get(i);
            }
            items.add(rsp);
        }
    }

    /**
     * One serialized item carrying its ids, optional data and request types, and copies of the
     * request and response integer lists.
     */
    public class RequestResponsePair {
        @SerializedName("data_type")
        String dataType;
        @SerializedName("request_type")
        Integer requestType;
        @SerializedName("request_id")
        int requestID;
        @SerializedName("response_id")
        int responseID;
        List<Integer> request = new ArrayList<>();
        List<Integer> response = new ArrayList<>();

        public RequestResponsePair(int requestID, int responseID, List<Integer> request, List<Integer> response) {
            this.requestID = requestID;
            this.responseID = responseID;
            this.request.addAll(request);
            this.response.addAll(response);
        }
        public String toString() {
            return "requestID: " + requestID + ", responseID: " + responseID + ", request: " + request.toString() + ", response: " + response.toString();
        }
    }

    @Override
    public String toString() {
        return "process_type: " + process_type + ", items: " + items.toString();
    }

}
