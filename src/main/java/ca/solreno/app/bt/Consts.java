/*
 * Holds shared names and codes: UPDATEFROMSERVICE, LOCALINTENT_KEY_* keys, connection-state codes
 * 100 to 102, and BTSERVICE_INTENT_* names with their year, make, model and VIN parameters. The
 * values only need to match between the code that writes an entry and the code that reads it.
 */
package ca.solreno.app.bt;

public class Consts {


    /**
     * Fields declared without final can be reassigned at run time, and every reader then sees the
     * new value.
     */
    public static String UPDATEFROMSERVICE = "UPDATEFROMSERVICE";
    /**
     * Codes 100, 101 and 102 stand for success, connecting and failed; they are stored as boxed
     * Integer objects.
     */
    public static Integer STATE_CONNECTION_SUCCESS = 100;
    public static Integer STATE_CONNECTION_CONNECTING = 101;
    public static Integer STATE_CONNECTION_FAILED = 102;
    public static String LOCALINTENT_KEY_ID = "id";
    public static String LOCALINTENT_KEY_STATE = "connectionstate";
    public static String LOCALINTENT_KEY_PROGRESS = "progress";
    public static String LOCALINTENT_KEY_MESSAGE = "message";
    public static String LOCALINTENT_KEY_RESULT = "result";
    public static String LOCALINTENT_KEY_VEHICLEINFO = "vehicleInfo";
    public static String LOCLAINTENT_KEY_SHOWALERTMESSAGE = "alertmessage";
    public static String LOCALINTENT_KEY_CRASHSCANDATA = "crashscandata";
    public static String LOCALINTENT_KEY_MAXSTEPS = "maxsteps";
    public static String LOCALINTENT_KEY_PROGRESSTEPS = "progresssteps";
    public static String LOCALINTENT_KEY_SHOWSCANSTATUS = "showscanstatus";

    public static String LOCALINTENT_KEY_TASK_STATUS_COMPLETE = "taskcomplete";

    /**
     * These keys are final, unlike the fields above.
     */
    public static final String KEY_ORGANIZATION_KEY = "organization_key";
    /**
     * KEY_VIN, BTSERVICE_INTENT_VIN and BTSERVICE_INTENT_PARAM_VIN all hold the same text, so
     * using more than one of them in a single bundle or intent addresses the same entry.
     */
    public static final String KEY_VIN = "vin";
    public static final String KEY_CLIENT_NAME = "client_name";

    public static final String SHOW_MODEL_SELECT_DIALOG = "show_model_select_dialog";


    public static final String BTSERVICE_INTENT_PROCESS_VIN = "process_vin";
    public static String BTSERVICE_INTENT_STOP_SERVICE = "stopservice";
    public static String BTSERVICE_INTENT_CONNECT = "connect";
    public static String BTSERVICE_INTENT_VIN = "vin";
    public static String BTSERVICE_INTENT_CRASHDATA = "crashdata";
    public static final String BTSERVICE_INTENT_PARAM_YEAR = "year";
    public static final String BTSERVICE_INTENT_PARAM_MAKE = "make";
    public static final String BTSERVICE_INTENT_PARAM_MODEL = "model";
    public static String BTSERVICE_INTENT_PARAM_VIN = "vin";
}
