/*
 * Builds the payload that pairs each request sent to the vehicle with the reply received for it,
 * alongside session metadata. The constructor copies the metadata from a
 * DriveCleanProcessResponse's driveCleanData. It then parses each reply line i into integers and
 * joins it with id i and driveCleanData.requests entry i into a RequestResponsePair. Unannotated
 * fields such as process_type and TEST_VIN are written by Gson under their Java names, so renaming
 * them changes the JSON keys.
 */
package ca.solreno.scan.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model representing a process request with the received responses embedded.
 */
public class DriveCleanProcessRequest {

    /**
     * One exchange: its id, the integers sent and the integers received. Being a non-static inner
     * class, it can only be created with an enclosing DriveCleanProcessRequest, as the constructor
     * below does.
     */
    public class RequestResponsePair {
        int id = 0;
        List<Integer> request = new ArrayList<>();
        List<Integer> response = new ArrayList<>();

        /**
         * Copies the elements of both lists with addAll, so later changes to the caller's lists
         * don't reach this pair. Null lists throw NullPointerException.
         */
        public RequestResponsePair(int id, List<Integer> request, List<Integer> response) {
            this.id = id;
            this.request.addAll(request);
            this.response.addAll(response);
        }

        @Override
        public String toString() {
            return "id: " + id + "request: " + request.toString() + ", response: " + response.toString();

        }
    }

    public String process_type;
    public String email;
    @SerializedName("organization_key")
    public String organizationKey;
    public int protocol;
    public String TEST_VIN;
    public String VEH_PLATE;
    public String VEH_GVWR;
    public String DATE;
    public String TIME;
    public String PCM;
    public String DONGLE_DATE;
    public String DONGLE_TIME;
    public String DONGLE_ID;
    @SerializedName("version_name")
    public String versionName;  // app version name
    /**
     * Boxed, so it stays null when the source version code is 0; Gson's default settings then
     * leave it out of the JSON.
     */
    @SerializedName("version_code")
    public Integer versionCode;  // app version code
    public String firmware;  // firmware version
    @SerializedName("serial_number")
    public String serialNumber;  // serial number
    public List<RequestResponsePair> items;

    /**
     * The items parameter holds the ids and shadows the field of the same name; machine2Responses
     * holds one space-separated reply line per request. machine1Response.driveCleanData must be
     * non-null. The ids and driveCleanData.requests must each have at least
     * machine2Responses.size() entries, or get(i) throws IndexOutOfBoundsException.
     */
    public DriveCleanProcessRequest(List<Integer> items, DriveCleanProcessResponse machine1Response, List<String> machine2Responses) {
        this.items = new ArrayList<RequestResponsePair>();

        // process_type is copied unconditionally. Each field below is copied only when set, so a
        // null or zero source leaves this object's default of null or 0.
        this.process_type = machine1Response.driveCleanData.process_type;
        if (machine1Response.driveCleanData.email != null)
            this.email = machine1Response.driveCleanData.email;
        if (machine1Response.driveCleanData.organizationKey != null)
            this.organizationKey = machine1Response.driveCleanData.organizationKey;
        if (machine1Response.driveCleanData.protocol != 0)
            this.protocol = machine1Response.driveCleanData.protocol;
        if (machine1Response.driveCleanData.TEST_VIN != null)
            this.TEST_VIN = machine1Response.driveCleanData.TEST_VIN;
        if (machine1Response.driveCleanData.VEH_PLATE != null)
            this.VEH_PLATE = machine1Response.driveCleanData.VEH_PLATE;
        if (machine1Response.driveCleanData.VEH_GVWR != null)
            this.VEH_GVWR = machine1Response.driveCleanData.VEH_GVWR;
        if (machine1Response.driveCleanData.DATE != null)
            this.DATE = machine1Response.driveCleanData.DATE;
        if (machine1Response.driveCleanData.TIME != null)
            this.TIME = machine1Response.driveCleanData.TIME;
        if (machine1Response.driveCleanData.PCM != null)
            this.PCM = machine1Response.driveCleanData.PCM;
        if (machine1Response.driveCleanData.DONGLE_DATE != null)
            this.DONGLE_DATE = machine1Response.driveCleanData.DONGLE_DATE;
        if (machine1Response.driveCleanData.DONGLE_TIME != null)
            this.DONGLE_TIME = machine1Response.driveCleanData.DONGLE_TIME;
        if (machine1Response.driveCleanData.DONGLE_ID != null)
            this.DONGLE_ID = machine1Response.driveCleanData.DONGLE_ID;
        if (machine1Response.driveCleanData.versionName != null)
            this.versionName = machine1Response.driveCleanData.versionName;
        if (machine1Response.driveCleanData.versionCode != 0)
            this.versionCode = machine1Response.driveCleanData.versionCode;
        if (machine1Response.driveCleanData.firmware != null)
            this.firmware = machine1Response.driveCleanData.firmware;
        if (machine1Response.driveCleanData.serialNumber != null)
            this.serialNumber = machine1Response.driveCleanData.serialNumber;
        // Each reply line yields exactly one pair. Ids and requests are read only up to
        // machine2Responses.size(), so any extra entries in them are ignored.
        for (int i = 0; i < machine2Responses.size(); i++) {
            List<Integer> response = new ArrayList<Integer>();
            String line = machine2Responses.get(i);
            // Integer.decode accepts decimal, 0x or # hex, and leading-0 octal, so "0x41 10 017"
            // yields [65, 10, 15]. A rejected token is logged and dropped, including the empty
            // token that a doubled space produces, so the list can be shorter than the token
            // count.
            for (String dat: line.split(" ")) {
                try {
                    response.add(Integer.decode(dat));
                }
                catch(NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            this.items.add(new RequestResponsePair(items.get(i), machine1Response.driveCleanData.requests.get(i), response));
        }
    }
    @Override
    public String toString() {
        return "process_type: " + this.process_type + ", items: " + this.items.toString();
    }
}
