/*
 * Lists summaries of past vehicle requests. Each summary has an id, creation and modification date
 * strings, a report-created flag, a VIN and a make. Every field defaults to 0, false or an empty
 * string, and items defaults to an empty list, so an absent key leaves no null.
 */
package ca.solreno.scan.api;

import java.util.ArrayList;
import java.util.List;

public class VehicleRequestSummaryResponse {
    public static class VehicleRequestSummaryItem {
        public int id = 0;
        public String date_created = "";
        public boolean report_created = false;
        public String date_modified = "";
        public String vin = "";
        public String make = "";

        @Override
        public String toString() {
            return "id: " + id + ", report_created: " + report_created +
                    ", date_created: " + date_created + ", date_modified: " + date_modified +
                    ", vin: " + vin + ", make: " + make;
        }
    }

    public List<VehicleRequestSummaryItem> items = new ArrayList<>();

    @Override
    public String toString() {
        return "items: " + items.toString();
    }
}
