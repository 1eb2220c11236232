package ca.solreno.scan;

/**
 * String resource ids.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int analyzing_frame_number = 2131820580;
        public static int analyzing_retrieved_data = 2131820581;
        public static int analyzing_vin = 2131820582;
        public static int api_root = 2131820583;
        public static int app_name = 2131820584;
        public static int checking_odometer_values = 2131820620;
        public static int checking_vehicle_control_history = 2131820621;
        public static int detecting_event_data_recorder = 2131820707;
        public static int establishing_connection = 2131820750;
        public static int getting_app_config = 2131820764;
        public static int internet_required = 2131820784;
        public static int performing_emissions_test = 2131820859;
        public static int preparing_for_rescan = 2131820862;
        public static int reading_freeze_frame_data = 2131820867;
        public static int reading_vehicle_control_history = 2131820868;
        public static int requesting_vin = 2131820870;
        public static int rescanning_event_data_recorder = 2131820871;
        public static int running_enhanced_diagnostics = 2131820873;
        public static int scanning_event_data_recorder = 2131820889;
        public static int sending_claim_info = 2131820894;
    }

}
