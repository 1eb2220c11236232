/*
 * Shows a full-screen form that collects claim details for a scanned vehicle and passes them to
 * the parent fragment on submit. onActivityCreated reads the VIN, organization key, client name
 * and a JSON AppConfig from the arguments. configureInputFields then reveals only the fields the
 * config enables, gives each a TextWatcher that keeps a shared valid flag current, and fetches any
 * stored claim for the VIN to prefill them. When the location field is enabled, onStart runs
 * permission, settings, update and geocoding steps to fill in an address. Submit checks the valid
 * flags and hands the values to onSubmitClaimInfo only when every shown field passes.
 */
package ca.solreno.app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ca.solreno.app.R;
import ca.solreno.app.ui.ApplicationMain;
import ca.solreno.app.ui.InterfaceFragmentRequest;
import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.ClaimInfo;
import ca.solreno.scan.api.GetClaimInfoResponse;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//
// Dialog for entering the claim information of a scanned vehicle before it is submitted.
//
public class DialogFragmentClaimInfo extends DialogFragment {

    private static final String TAG = "DialogFragmentClaimInfo";         // Tag for logging purposes

    /**
     * Filled by the Dagger injection in onAttach, so it cannot be used before the fragment is
     * attached; getClaimInfo is the only place it is called.
     */
    @Inject
    ApiService mApiService;

    /**
     * Set in onActivityCreated from the parent fragment. It stays null when there is no parent
     * fragment or the parent does not implement the interface, and submit then only dismisses the
     * dialog.
     */
    private InterfaceFragmentRequest mCallback;     // Reference to fragment requests (digest decisions and requests)

    /**
     * Both typefaces are loaded from assets in onActivityCreated; the bold one is used only for
     * the location alert dialog title and its buttons.
     */
    private Typeface mTypefaceBold;                 // Typeface for printing text in bold
    private Typeface mTypefaceRegular;
    /**
     * Read from the "vin" argument; getClaimInfo Base64-encodes it to look up stored claim data,
     * so it must be non-null by the time that request is built.
     */
    private String mVin;
    /**
     * When the "client_name" argument is present, the client title and name views are made visible
     * and show it; otherwise they keep their layout visibility.
     */
    private String mClientName;
    /**
     * Parsed from JSON in onActivityCreated. Every configure method and validator reads its has*
     * and *Mandatory flags, so it must be set before configureInputFields runs.
     */
    private AppConfig mAppConfig;                                           // User's app specific configurations

    /**
     * Organization key from the arguments. It is sent back with every submit and gates prefilling:
     * setClaimInfo copies stored values only when this key equals the key on the stored claim.
     */
    private String mOrganizationKey;
    /**
     * Claim values returned by getClaimInfo, held until setClaimInfo copies them into the fields.
     * For the three int values, zero is treated as no stored value.
     */
    private String mClaimNumber;
    private String mPolicyNumber;
    private String mStockNumber;
    private String mLicensePlate;
    private int mOdometerReading;
    private int mPostedSpeedLimit;
    private int mNumberOfOccupants;

    /**
     * All three location fields are created together in initializeLocationVariables, which onStart
     * calls only when the location field is configured; until then they are null.
     */
    private FusedLocationProviderClient mFusedLocationClient;   // Location service client to know current location (lat & long) using FusedLocationProviderApi
    private LocationRequest mLocationRequest;                   // Request object to send to Fused Location Provider API inside Google Play Services
    private LocationCallback mLocationCallback;                 // Callback to receive current location from Google Play Services
    private final int LOCATION = 2480;                          // Request code for the location permission and location settings requests
    /**
     * Coordinates of the last fix; both stay 0 until getLocation succeeds. getAddress skips
     * geocoding while both are 0, and submit sends whatever they hold, including 0 and 0.
     */
    private double mLatitude;
    private double mLongitude;

    /**
     * The radio group and its buttons are looked up only when hasWasStationary is set; the null
     * checks elsewhere use the group reference to mean "field not shown".
     */
    private RadioGroup rg_claim_info_was_stationary;
    private RadioButton rb_claim_info_was_stationary_yes;
    private RadioButton rb_claim_info_was_stationary_no;

    /**
     * Boxed so that null can mean the stored claim gave no answer; setClaimInfo then leaves both
     * radio buttons unchecked.
     */
    private Boolean mWasStationary;
    private String mReportedVin;
    private String mNotes;

    /**
     * Organization key carried by the stored claim; compared with mOrganizationKey so that another
     * organization's stored values are never copied into the form, except the reported VIN.
     */
    private String mOrganizationKeyFromDB;

    /**
     * Each EditText stays null until its configure method runs, so a non-null reference is how the
     * rest of the class tells that a field is enabled and visible.
     */
    private EditText et_claim_info_claim_number;
    private EditText et_claim_info_policy_number;
    private EditText et_claim_info_stock_number;
    private EditText et_claim_info_license_plate;
    private EditText et_claim_info_odometer_reading;
    private EditText et_claim_info_posted_speed;
    private EditText et_claim_info_number_of_occupants;
    private EditText et_claim_info_current_location;
    private EditText et_claim_info_notes;
    private EditText et_claim_info_reported_vin;

    /**
     * Looked up only when the config enables the personal-vehicle checkbox; otherwise it stays
     * null and isPersonalVehicle stays false.
     */
    private CheckBox cb_claim_info_personal_vehicle;

    /**
     * The four formatting watchers are kept so that a second configure call can remove the old
     * watcher before adding a new one.
     */
    private TextWatcher claimNumberTextWatcher;
    private TextWatcher policyNumberTextWatcher;
    private TextWatcher stockNumberTextWatcher;
    private TextWatcher licensePlateTextWatcher;

    /**
     * The warning text is swapped between the consent and personal-vehicle messages by the
     * checkbox; submit can be disabled by the No button of the location alert.
     */
    private TextView tv_claim_info_warning;
    private TextView tv_claim_info_submit;

    /**
     * Status icons beside each field: a watcher shows the ic_no_data drawable when the value
     * passes, and submit swaps in ic_detected for fields that fail.
     */
    private ImageView iv_claim_info_claim_number;
    private ImageView iv_claim_info_policy_number;
    private ImageView iv_claim_info_stock_number;
    private ImageView iv_claim_info_license_plate;
    private ImageView iv_claim_info_odometer_reading;
    private ImageView iv_claim_info_posted_speed;
    private ImageView iv_claim_info_number_of_occupants;
    private ImageView iv_claim_info_was_stationary;
    private ImageView iv_claim_info_current_location;
    private ImageView iv_claim_info_notes;
    private ImageView iv_claim_info_reported_vin;

    /**
     * Tracks whether the fragment is between onPause and onResume, so the claim request callback
     * knows whether it may touch the views.
     */
    private boolean onPaused = false;
    /**
     * Set when the claim request finishes while paused; onResume then issues the whole request
     * again rather than replaying the stored response.
     */
    private boolean callGetClaimInfoOnResume = false;

    /**
     * Hints and units are kept in fields so that onResume can pass the same values to a repeated
     * getClaimInfo call and resetClaimInfoHint can restore them.
     */
    private String mClaimNumberHint;
    private String mPolicyNumberHint;
    private String mStockNumberHint;
    private String mLicensePlateHint;
    private String mOdometerReadingUnit;
    private String mSpeedUnit;
    private String mNotesHint;

    /**
     * Re-entry guards: each formatting watcher clears and rewrites its own field, which fires
     * afterTextChanged again, so the flag is false during that rewrite to stop recursion.
     */
    private boolean claimNumberTextWatcherEnabled = true;
    private boolean policyNumberTextWatcherEnabled = true;
    private boolean stockNumberTextWatcherEnabled = true;
    private boolean licensePlateTextWatcherEnabled = true;

    /**
     * One flag per field, set by that field's watcher or radio listener and read by submit.
     * Configure methods set the flag true up front for optional fields; mandatory fields stay
     * false until their input is checked.
     */
    private boolean claimNumberValid = false;
    private boolean policyNumberValid = false;
    private boolean stockNumberValid = false;
    private boolean licensePlateValid = false;
    private boolean odometerReadingValid = false;
    private boolean speedLimitValid = false;
    private boolean numberOfOccupantsValid = false;
    private boolean wasStationaryValid = false;
    private boolean scanLocationValid = false;
    private boolean notesValid = false;
    private boolean reportedVinValid = false;

    /**
     * Mirrors the personal-vehicle checkbox; when true, submit skips validation and sends fixed
     * values.
     */
    private boolean isPersonalVehicle = false;
    /**
     * Stops a second location alert from opening while one is on screen; set after show and
     * cleared by the dismiss listener.
     */
    private boolean alertDialogShowing = false;

    /**
     * Lays out raw characters in the template: each of the placeholders #, ?, ! and * takes the
     * next input character and any other template character is copied as is. For template "##-##",
     * "123" becomes "12-3" and "12" stays "12", because the loop stops once input runs out, so a
     * separator appears only when a character follows it. A null template returns the input
     * unchanged.
     */
    private String applyFormatting(String inputText, String inputFormat) {
        String outputText = "";
        if (inputFormat == null) {
            return inputText;
        }
        // Cutting the input to the placeholder count keeps formatPos inside the template, since
        // the loop moves past at most every placeholder and the literals between them.
        if (inputText.length() > maxNumberOfDigits(inputFormat)) {
            inputText = inputText.substring(0, maxNumberOfDigits(inputFormat));
        }
        int charPos = 0;
        int formatPos = 0;
        // charPos moves only on placeholders while formatPos moves on every step, which is how
        // literal characters are inserted without consuming input.
        while (charPos < inputText.length()) {
            if ((inputFormat.charAt(formatPos) == '#') || (inputFormat.charAt(formatPos) == '?') || (inputFormat.charAt(formatPos) == '!') || (inputFormat.charAt(formatPos) == '*')) {
                outputText += inputText.charAt(charPos);
                charPos += 1;
            } else {
                outputText += inputFormat.charAt(formatPos);
            }
            formatPos += 1;
        }
        return outputText;
    }

    /**
     * Strips template literals back out, walking input and template position by position.
     * Placeholder positions keep their character, and matching literals are dropped. At the first
     * literal that does not match, the rest of the input is kept whole and the walk stops. For
     * "##-##": "12-34" gives "1234", "123" gives "123" (the 3 sits where the dash should be), and
     * "12-" gives "12".
     */
    private String removeFormatting(String inputText, String inputFormat) {
        String outputText = "";
        if (inputFormat == null) {
            return inputText;
        }
        // Input longer than the template is cut to the template length so that
        // inputFormat.charAt(i) stays in range.
        if (inputText.length() > inputFormat.length()) {
            inputText = inputText.substring(0, inputFormat.length());
        }
        for (int i = 0; i < inputText.length(); i++) {
            if ((inputFormat.charAt(i) == '#') || (inputFormat.charAt(i) == '?') || (inputFormat.charAt(i) == '!') || (inputFormat.charAt(i) == '*')) {
                outputText += inputText.charAt(i);
            } else {
                if (inputFormat.charAt(i) != inputText.charAt(i)) {
                    outputText += inputText.substring(i);
                    break;
                }
            }
        }
        return outputText;
    }

    /**
     * Counts the placeholder characters in the template by deleting everything else four times and
     * adding the lengths; for "CL-####" this is 4, the most raw characters applyFormatting will
     * place.
     */
    private int maxNumberOfDigits(String inputFormat) {
        return inputFormat.replaceAll("[^#]", "").length() + inputFormat.replaceAll("[^?]", "").length() + inputFormat.replaceAll("[^!]", "").length() + inputFormat.replaceAll("[^*]", "").length();
    }

    /**
     * Empty text counts as all zeros because the loop never finds a non-zero character; only the
     * claim number watcher uses this, to keep an all-zero number out of the green state.
     */
    private boolean isAllZeros(String inputText) {
        for (int i=0; i<inputText.length(); i++) {
            if (inputText.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the set of characters a numeric field accepts: the fixed digit and punctuation set
     * plus every template character not already in it, so the template's own literals can be typed
     * or pasted. Used only for mandatory fields whose template has no ? placeholder.
     */
    private DigitsKeyListener createDigitsKeyListener(String inputFormat) {
        String defaultAppendString = "01234567890+-,.;()/*";
        String validDigits = defaultAppendString;
        for (int i=0; i<inputFormat.length(); i++) {
            if (!defaultAppendString.contains(Character.toString(inputFormat.charAt(i)))) {
                validDigits += inputFormat.charAt(i);
            }
        }
        return DigitsKeyListener.getInstance(validDigits);
    }

    /**
     * True when the text starts with the template's literal prefix; text shorter than the prefix,
     * including empty text, counts as lacking it.
     */
    private boolean inputPrefixPresent(String inputText, String inputFormat) {
        String prefix = getInputPrefix(inputFormat);
        if (inputText.length() < prefix.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (inputText.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the template text before its earliest placeholder of any of the four kinds. For
     * "CL-####" the earliest is # at index 3, giving "CL-"; a template with no placeholders gives
     * "". Collecting every match and taking the minimum finds the first placeholder whatever its
     * kind.
     */
    private String getInputPrefix(String inputFormat) {
        ArrayList<Integer> matchPositions = new ArrayList<>(Collections.<Integer>emptyList());
        for (int i=0; i<4; i++) {
            int match = inputFormat.indexOf("#?!*".charAt(i));
            if (match != -1) {
                matchPositions.add(match);
            }
        }
        if (matchPositions.isEmpty()) {
            return "";
        }
        int firstMatch = Collections.min(matchPositions);
        return inputFormat.substring(0, firstMatch);
    }

    /**
     * Optional fields and fields without a template always pass. Otherwise the text must be
     * exactly as long as the template, and each placeholder position must hold the right kind: # a
     * digit, ? a letter, ! a letter or digit, * anything; literal positions are not checked here.
     * For "##-##", "12-34" passes and "12-3" fails on length.
     */
    private boolean isInputValid(String inputText, String inputFormat, boolean isMandatory) {
        if ((inputFormat == null) || (! isMandatory)) {
            return true;
        }
        if (inputText.length() == inputFormat.length()) {
            for (int i = 0; i < inputText.length(); i++) {
                if (inputFormat.charAt(i) == '#') {
                    if (! Character.isDigit(inputText.charAt(i))) {
                        return false;
                    }
                }
                if (inputFormat.charAt(i) == '?') {
                    if (! Character.isLetter(inputText.charAt(i))) {
                        return false;
                    }
                }
                if (inputFormat.charAt(i) == '!') {
                    if ((! Character.isDigit(inputText.charAt(i))) && (! Character.isLetter(inputText.charAt(i)))) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Inject the ApiService through the application's Dagger component
        ((ApplicationMain) (context.getApplicationContext())).mAppComponent.inject(this);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the app's full-screen dialog style with no frame, so the form fills the window
        // instead of showing as a floating dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Keep the keyboard hidden when the dialog opens
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The layout holds every possible field; configureInputFields later decides which ones
        // become visible.
        return inflater.inflate(R.layout.dialog_fragment_claim_info, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Set onClick listeners for buttons and labels (text views)
        view.findViewById(R.id.tv_claim_info_submit).setOnClickListener(submitClickListener);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup happens here rather than in onViewCreated because it needs both the activity's
        // assets and the view; everything below assumes getView() is non-null.
        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");

        // Set typefaces
        ((TextView) getView().findViewById(R.id.tv_claim_info_client_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_client)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_subtitle)).setTypeface(mTypefaceRegular);
        ((CheckBox) getView().findViewById(R.id.cb_claim_info_personal_vehicle)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_claim_number_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_claim_number)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_policy_number_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_policy_number)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_stock_number_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_stock_number)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_license_plate_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_license_plate)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_odometer_reading_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_odometer_reading)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_posted_speed_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_posted_speed)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_number_of_occupants_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_number_of_occupants)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_was_stationary_title)).setTypeface(mTypefaceRegular);
        ((RadioButton) getView().findViewById(R.id.rb_claim_info_was_stationary_yes)).setTypeface(mTypefaceRegular);
        ((RadioButton) getView().findViewById(R.id.rb_claim_info_was_stationary_no)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_current_location_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_current_location)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_notes_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_notes)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_claim_info_reported_vin_title)).setTypeface(mTypefaceRegular);
        ((EditText) getView().findViewById(R.id.et_claim_info_reported_vin)).setTypeface(mTypefaceRegular);
        // Warning and submit references are kept in fields because the checkbox listener rewrites
        // the warning text and the location alert can disable submit.
        tv_claim_info_warning = getView().findViewById(R.id.tv_claim_info_warning);
        tv_claim_info_warning.setTypeface(mTypefaceRegular);
        tv_claim_info_submit = getView().findViewById(R.id.tv_claim_info_submit);
        tv_claim_info_submit.setTypeface(mTypefaceRegular);

        // Get a reference to the parent fragment
        Fragment parentFragment = getParentFragment();

        // If the parent fragment is an InterfaceFragmentRequest instance, set the mCallback
        // to that instance. If not, the mCallback is null.
        try {
            // Casting a null parent succeeds and leaves mCallback null; only a parent of another
            // type throws and is caught.
            mCallback = (InterfaceFragmentRequest)parentFragment;
        } catch (ClassCastException e) {
            e.printStackTrace();
            mCallback = null;
        }

        // All setup relies on these arguments being present; the VIN in particular is needed by
        // getClaimInfo, which runs at the end of this method.
        mVin = getArguments().getString("vin");
        mOrganizationKey = getArguments().getString("organization_key");
        mClientName = getArguments().getString("client_name");
        if (mClientName != null) {
            getView().findViewById(R.id.tv_claim_info_client_title).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tv_claim_info_client).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.tv_claim_info_client)).setText(mClientName);
        }

        // The config must be parsed before the checkbox block and configureInputFields, both of
        // which read its flags.
        mAppConfig = new Gson().fromJson(getArguments().getString("key_app_config", ""), AppConfig.class);
        if (mAppConfig.hasPersonalVehicleCheckbox) {
            cb_claim_info_personal_vehicle = getView().findViewById(R.id.cb_claim_info_personal_vehicle);
            cb_claim_info_personal_vehicle.setVisibility(View.VISIBLE);
            // Checking the box hides every configured field and shows the personal-vehicle
            // warning; unchecking calls configureInputFields(false), which shows the fields again
            // and re-binds their watchers without a second claim request.
            cb_claim_info_personal_vehicle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (cb_claim_info_personal_vehicle.isChecked()) {
                        isPersonalVehicle = true;
                        hideInputFields();
                        tv_claim_info_warning.setText(getResources().getString(R.string.claim_info_personal_vehicle_warning));
                    } else {
                        isPersonalVehicle = false;
                        configureInputFields(false);
                        tv_claim_info_warning.setText(getResources().getString(R.string.claim_info_consent));
                    }
                }
            });
        }

        // Passing true shows the enabled fields and starts the stored-claim request for the VIN.
        configureInputFields(true);
    }


    @Override
    public void onPause() {

        // Recorded before super so that a claim response arriving during the pause defers its UI
        // updates to onResume.
        onPaused = true;
        super.onPause();
    }


    @Override
    public void onResume() {

        onPaused = false;
        // A request that finished while paused is issued again from the start, since the views
        // were not updated with its result.
        if (callGetClaimInfoOnResume) {
            getClaimInfo(mClaimNumberHint, mPolicyNumberHint, mStockNumberHint, mLicensePlateHint, mOdometerReadingUnit, mSpeedUnit, mNotesHint);
        }
        super.onResume();
    }


    /**
     * Hides the title and container of every field that was configured, using the non-null
     * EditText (or radio group) as the test. The views keep their text and valid flags;
     * configureInputFields shows them again.
     */
    private void hideInputFields() {
        if (et_claim_info_claim_number != null) {
            getView().findViewById(R.id.tv_claim_info_claim_number_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_claim_number).setVisibility(View.GONE);
        }
        if (et_claim_info_policy_number != null) {
            getView().findViewById(R.id.tv_claim_info_policy_number_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_policy_number).setVisibility(View.GONE);
        }
        if (et_claim_info_stock_number != null) {
            getView().findViewById(R.id.tv_claim_info_stock_number_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_stock_number).setVisibility(View.GONE);
        }
        if (et_claim_info_license_plate != null) {
            getView().findViewById(R.id.tv_claim_info_license_plate_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_license_plate).setVisibility(View.GONE);
        }
        if (et_claim_info_odometer_reading != null) {
            getView().findViewById(R.id.tv_claim_info_odometer_reading_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_odometer_reading).setVisibility(View.GONE);
        }
        if (et_claim_info_posted_speed != null) {
            getView().findViewById(R.id.tv_claim_info_posted_speed_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_posted_speed).setVisibility(View.GONE);
        }
        if (et_claim_info_number_of_occupants != null) {
            getView().findViewById(R.id.tv_claim_info_number_of_occupants_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_number_of_occupants).setVisibility(View.GONE);
        }
        if (rg_claim_info_was_stationary != null) {
            getView().findViewById(R.id.tv_claim_info_was_stationary_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_was_stationary).setVisibility(View.GONE);
        }
        if (et_claim_info_current_location != null) {
            getView().findViewById(R.id.tv_claim_info_current_location_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_current_location).setVisibility(View.GONE);
        }
        if (et_claim_info_notes != null) {
            getView().findViewById(R.id.tv_claim_info_notes_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_notes).setVisibility(View.GONE);
        }
        if (et_claim_info_reported_vin != null) {
            getView().findViewById(R.id.tv_claim_info_reported_vin_title).setVisibility(View.GONE);
            getView().findViewById(R.id.cl_claim_info_reported_vin).setVisibility(View.GONE);
        }
    }


    /**
     * Shows and wires the fields the config enables, in layout order, and sets the keyboard action
     * so that every field moves to the next one except the last, which finishes input. The
     * getClaim flag decides whether the stored claim is fetched afterwards; the checkbox passes
     * false to avoid a second request.
     */
    private void configureInputFields(boolean getClaim) {

        // IME_ACTION_NEXT is 5, so imeOptions + 1 below is 6, IME_ACTION_DONE, used for the field
        // that closes the chain.
        int imeOptions = EditorInfo.IME_ACTION_NEXT;

        // The country code, falling back to "CA" when none is stored under key_country_code, is
        // used only to choose units when the config leaves them unset.
        String countryCode = ApplicationMain.getCountryCode().getString("key_country_code", "CA");

        if (mAppConfig.hasClaimNumber) {
            mClaimNumberHint = mAppConfig.claimNumberHint;
            configureClaimNumberInput(mAppConfig.claimNumberFormat, mClaimNumberHint, imeOptions);
        }
        if (mAppConfig.hasPolicyNumber) {
            mPolicyNumberHint = mAppConfig.policyNumberHint;
            configurePolicyNumberInput(mAppConfig.policyNumberFormat, mPolicyNumberHint, imeOptions);
        }
        if (mAppConfig.hasStockNumber) {
            mStockNumberHint = mAppConfig.stockNumberHint;
            configureStockNumberInput(mAppConfig.stockNumberFormat, mStockNumberHint, imeOptions);
        }
        if (mAppConfig.hasLicensePlate) {
            mLicensePlateHint = mAppConfig.licensePlateHint;
            configureLicensePlateInput(mAppConfig.licensePlateFormat, mLicensePlateHint, imeOptions);
        }

        // Config units win; otherwise US and UK get miles and every other code gets km. The chosen
        // unit fills the hint and is sent with submit.
        if (mAppConfig.hasOdometerReading) {
            if (mAppConfig.odometerReadingUnit != null) {
                mOdometerReadingUnit = mAppConfig.odometerReadingUnit;
            } else {
                if ((countryCode != null) && (countryCode.equals("US") || countryCode.equals("UK"))) {
                    mOdometerReadingUnit = "miles";
                } else {
                    mOdometerReadingUnit = "km";
                }
            }
            configureOdometerReadingInput(mOdometerReadingUnit, imeOptions);
        }

        if (mAppConfig.hasPostedSpeedLimit) {
            if (mAppConfig.speedUnit != null) {
                mSpeedUnit = mAppConfig.speedUnit;
            } else {
                // Same rule as the odometer: US and UK get mph, and any other country code gets
                // km/h.
                switch (countryCode) {
                    case "US":
                    case "UK":
                        mSpeedUnit = "mph";
                        break;
                    default:
                        mSpeedUnit = "km/h";
                        break;
                }
            }
            configurePostedSpeedInput(mSpeedUnit, imeOptions);
        }

        if (mAppConfig.hasNumberOfOccupants) {
            configureNumberOfOccupantsInput(imeOptions);
        }

        if (mAppConfig.hasWasStationary) {
            configureWasStationaryInput();
        }

        if (mAppConfig.hasScanLocation) {
            configureLocationInput(imeOptions);
        }

        // Notes get the Done action whenever they are shown, even when the reported VIN field
        // follows them.
        if (mAppConfig.hasNotes) {
            mNotesHint = mAppConfig.notesHint;
            configureNotesInput(mNotesHint, imeOptions + 1);
        }

        // Without a reported VIN field, the else chain checks fields from the bottom of the form
        // upwards and gives Done to the last one that exists. Was-stationary is skipped because it
        // is a radio group, not a text field.
        if (mAppConfig.hasReportedVin) {
            configureReportedVinInput(imeOptions + 1);
        } else {
            if (et_claim_info_notes != null) {
                et_claim_info_notes.setImeOptions(imeOptions + 1);
            } else if (et_claim_info_current_location != null) {
                et_claim_info_current_location.setImeOptions(imeOptions + 1);
            } else if (et_claim_info_number_of_occupants != null) {
                et_claim_info_number_of_occupants.setImeOptions(imeOptions + 1);
            } else if (et_claim_info_posted_speed != null) {
                et_claim_info_posted_speed.setImeOptions(imeOptions + 1);
            } else if (et_claim_info_odometer_reading != null) {
                et_claim_info_odometer_reading.setImeOptions(imeOptions + 1);
            } else if (et_claim_info_license_plate != null) {
                et_claim_info_license_plate.setImeOptions(imeOptions + 1);
            } else if (et_claim_info_stock_number != null) {
                et_claim_info_stock_number.setImeOptions(imeOptions + 1);
            } else if (et_claim_info_claim_number != null) {
                et_claim_info_claim_number.setImeOptions(imeOptions + 1);
            }
        }

        // Runs after every field is configured so that setClaimInfo and the hint methods find the
        // EditText references already set.
        if (getClaim) {
            getClaimInfo(mClaimNumberHint, mPolicyNumberHint, mStockNumberHint, mLicensePlateHint, mOdometerReadingUnit, mSpeedUnit, mNotesHint);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // The location field is assigned in configureInputFields during onActivityCreated, which
        // runs before onStart, so this check reflects the config. Each start rebuilds the client
        // and callback and checks permission again.
        if (et_claim_info_current_location != null) {
            initializeLocationVariables();
            checkLocationPermission();
        }
    }

    @Override
    public void onStop() {
        // Updates still waiting for a fix stop with the dialog; onStart asks for them again.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        super.onStop();
    }

    /**
     * Shows the claim number field and binds formatting and validation to its template. A template
     * caps the length at the template's length. Mandatory fields whose template has no ? get a
     * phone keypad that accepts only the characters from createDigitsKeyListener; all others get
     * upper-case text input. The watcher rewrites the text through removeFormatting and
     * applyFormatting after every edit.
     */
    private void configureClaimNumberInput(String claimNumberFormat, String claimNumber, int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_claim_number_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_claim_number).setVisibility(View.VISIBLE);

        et_claim_info_claim_number = getView().findViewById(R.id.et_claim_info_claim_number);
        et_claim_info_claim_number.setImeOptions(imeOptions);

        if (claimNumber != null) {
            // The configured example is inserted into the hint string resource; with no example
            // the hint is empty.
            et_claim_info_claim_number.setHint(getString(R.string.claim_info_claim_number_hint, claimNumber));
        } else {
            et_claim_info_claim_number.setHint("");
        }

        if (claimNumberFormat != null) {
            et_claim_info_claim_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(claimNumberFormat.length())});
        }

        if (((mAppConfig != null) && (mAppConfig.claimNumberMandatory)) && (claimNumberFormat != null) && (! claimNumberFormat.contains("?"))) {
            et_claim_info_claim_number.setKeyListener(createDigitsKeyListener(claimNumberFormat));
            et_claim_info_claim_number.setRawInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            et_claim_info_claim_number.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        // Removing the previous watcher keeps a single formatter on the field when
        // configureInputFields runs again after the personal-vehicle box is cleared.
        if (claimNumberTextWatcher != null) {
            et_claim_info_claim_number.removeTextChangedListener(claimNumberTextWatcher);
        }

        claimNumberTextWatcher = new TextWatcher() {

            // Default colors are read when the watcher is created, before any green is applied, so
            // resetting restores the theme color.
            ColorStateList claimNumberDefaultColors = et_claim_info_claim_number.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (claimNumberTextWatcherEnabled) {
                    String claimNumberText = et_claim_info_claim_number.getText().toString();
                    // The literal prefix is put back when missing, so typing "5" into an empty
                    // field with template "CL-####" becomes "CL-5", and clearing the field leaves
                    // it empty. Removing the formatting and applying it again moves separators
                    // into place after any insert or delete.
                    if ((claimNumberFormat != null) && (! inputPrefixPresent(claimNumberText, claimNumberFormat))) {
                        claimNumberText = getInputPrefix(claimNumberFormat) + claimNumberText;
                    }
                    String pureNumber = removeFormatting(claimNumberText, claimNumberFormat);
                    String newFormattedClaimNumber = applyFormatting(pureNumber, claimNumberFormat);
                    // The guard is off while the text is cleared and rewritten; both edits call
                    // this method again and would otherwise recurse. Rewriting by append leaves
                    // the cursor at the end.
                    claimNumberTextWatcherEnabled = false;
                    et_claim_info_claim_number.getText().clear();
                    et_claim_info_claim_number.append(newFormattedClaimNumber);
                    claimNumberTextWatcherEnabled = true;
                    // The valid flag follows isInputValid alone; the green state also needs the
                    // stripped number not to be all zeros.
                    claimNumberValid = isInputValid(newFormattedClaimNumber, claimNumberFormat, mAppConfig.claimNumberMandatory);
                    if (claimNumberValid && (! isAllZeros(pureNumber))) {
                        et_claim_info_claim_number.setTextColor(getResources().getColor(R.color.status_green));
                        iv_claim_info_claim_number.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                        iv_claim_info_claim_number.setVisibility(View.VISIBLE);
                    } else {
                        resetClaimNumberUI();
                    }
                }
            }

            private void resetClaimNumberUI() {
                et_claim_info_claim_number.setTextColor(claimNumberDefaultColors);
                iv_claim_info_claim_number.setVisibility(View.INVISIBLE);
            }
        };
        et_claim_info_claim_number.addTextChangedListener(claimNumberTextWatcher);

        // The icon is looked up after the watcher is attached, so the watcher must not fire before
        // this; nothing edits the field between these steps.
        iv_claim_info_claim_number = getView().findViewById(R.id.iv_claim_info_claim_number);
        // Optional fields start valid so an untouched empty field does not block submit; mandatory
        // ones stay false until the watcher accepts a value.
        if (! mAppConfig.claimNumberMandatory) {
            claimNumberValid = true;
        }
    }

    /**
     * Same formatting, keyboard and validation scheme as the claim number field, applied to the
     * policy number template; unlike the claim number, an all-zero value shows green.
     */
    private void configurePolicyNumberInput(String policyNumberFormat, String policyNumber, int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_policy_number_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_policy_number).setVisibility(View.VISIBLE);

        et_claim_info_policy_number = getView().findViewById(R.id.et_claim_info_policy_number);
        et_claim_info_policy_number.setImeOptions(imeOptions);

        if (policyNumber != null) {
            et_claim_info_policy_number.setHint(getString(R.string.claim_info_policy_number_hint, policyNumber));
        } else {
            et_claim_info_policy_number.setHint("");
        }

        if (policyNumberFormat != null) {
            et_claim_info_policy_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(policyNumberFormat.length())});
        }

        if (((mAppConfig != null) && (mAppConfig.policyNumberMandatory)) && (policyNumberFormat != null) && (! policyNumberFormat.contains("?"))) {
            et_claim_info_policy_number.setKeyListener(createDigitsKeyListener(policyNumberFormat));
            et_claim_info_policy_number.setRawInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            et_claim_info_policy_number.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        // Drops the watcher from an earlier configuration so the field is formatted once per edit.
        if (policyNumberTextWatcher != null) {
            et_claim_info_policy_number.removeTextChangedListener(policyNumberTextWatcher);
        }

        policyNumberTextWatcher = new TextWatcher() {

            ColorStateList policyNumberDefaultColors = et_claim_info_policy_number.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (policyNumberTextWatcherEnabled) {
                    String policyNumberText = et_claim_info_policy_number.getText().toString();
                    // The prefix is restored before reformatting, as for the claim number.
                    if ((policyNumberFormat != null) && (!inputPrefixPresent(policyNumberText, policyNumberFormat))) {
                        policyNumberText = getInputPrefix(policyNumberFormat) + policyNumberText;
                    }
                    String pureNumber = removeFormatting(policyNumberText, policyNumberFormat);
                    String newFormattedPolicyNumber = applyFormatting(pureNumber, policyNumberFormat);
                    // The guard blocks the watcher re-entry caused by clearing and appending the
                    // formatted text.
                    policyNumberTextWatcherEnabled = false;
                    et_claim_info_policy_number.getText().clear();
                    et_claim_info_policy_number.append(newFormattedPolicyNumber);
                    policyNumberTextWatcherEnabled = true;
                    policyNumberValid = isInputValid(newFormattedPolicyNumber, policyNumberFormat, mAppConfig.policyNumberMandatory);
                    if (policyNumberValid) {
                        et_claim_info_policy_number.setTextColor(getResources().getColor(R.color.status_green));
                        iv_claim_info_policy_number.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                        iv_claim_info_policy_number.setVisibility(View.VISIBLE);
                    } else {
                        resetPolicyNumberUI();
                    }
                }
            }

            private void resetPolicyNumberUI() {
                et_claim_info_policy_number.setTextColor(policyNumberDefaultColors);
                iv_claim_info_policy_number.setVisibility(View.INVISIBLE);
            }
        };
        et_claim_info_policy_number.addTextChangedListener(policyNumberTextWatcher);

        iv_claim_info_policy_number = getView().findViewById(R.id.iv_claim_info_policy_number);
        if (! mAppConfig.policyNumberMandatory) {
            policyNumberValid = true;
        }
    }

    /**
     * Same formatting, keyboard and validation scheme as the claim number field, applied to the
     * stock number template, without the all-zero check.
     */
    private void configureStockNumberInput(String stockNumberFormat, String stockNumber, int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_stock_number_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_stock_number).setVisibility(View.VISIBLE);

        et_claim_info_stock_number = getView().findViewById(R.id.et_claim_info_stock_number);
        et_claim_info_stock_number.setImeOptions(imeOptions);

        if (stockNumber != null) {
            et_claim_info_stock_number.setHint(getString(R.string.claim_info_stock_number_hint, stockNumber));
        } else {
            et_claim_info_stock_number.setHint("");
        }

        if (stockNumberFormat != null) {
            et_claim_info_stock_number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(stockNumberFormat.length())});
        }

        if (((mAppConfig != null) && (mAppConfig.stockNumberMandatory)) && (stockNumberFormat != null) && (! stockNumberFormat.contains("?"))) {
            et_claim_info_stock_number.setKeyListener(createDigitsKeyListener(stockNumberFormat));
            et_claim_info_stock_number.setRawInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            et_claim_info_stock_number.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        // Only one stock number watcher stays attached across repeated configuration.
        if (stockNumberTextWatcher != null) {
            et_claim_info_stock_number.removeTextChangedListener(stockNumberTextWatcher);
        }

        stockNumberTextWatcher = new TextWatcher() {

            ColorStateList stockNumberDefaultColors = et_claim_info_stock_number.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (stockNumberTextWatcherEnabled) {
                    String stockNumberText = et_claim_info_stock_number.getText().toString();
                    if ((stockNumberFormat != null) && (!inputPrefixPresent(stockNumberText, stockNumberFormat))) {
                        stockNumberText = getInputPrefix(stockNumberFormat) + stockNumberText;
                    }
                    String pureNumber = removeFormatting(stockNumberText, stockNumberFormat);
                    String newFormattedStockNumber = applyFormatting(pureNumber, stockNumberFormat);
                    // The guard blocks re-entry while the formatted text is written back.
                    stockNumberTextWatcherEnabled = false;
                    et_claim_info_stock_number.getText().clear();
                    et_claim_info_stock_number.append(newFormattedStockNumber);
                    stockNumberTextWatcherEnabled = true;
                    stockNumberValid = isInputValid(newFormattedStockNumber, stockNumberFormat, mAppConfig.stockNumberMandatory);
                    if (stockNumberValid) {
                        et_claim_info_stock_number.setTextColor(getResources().getColor(R.color.status_green));
                        iv_claim_info_stock_number.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                        iv_claim_info_stock_number.setVisibility(View.VISIBLE);
                    } else {
                        resetStockNumberUI();
                    }
                }
            }

            private void resetStockNumberUI() {
                et_claim_info_stock_number.setTextColor(stockNumberDefaultColors);
                iv_claim_info_stock_number.setVisibility(View.INVISIBLE);
            }
        };
        et_claim_info_stock_number.addTextChangedListener(stockNumberTextWatcher);

        iv_claim_info_stock_number = getView().findViewById(R.id.iv_claim_info_stock_number);
        if (! mAppConfig.stockNumberMandatory) {
            stockNumberValid = true;
        }
    }

    /**
     * Same scheme as the other formatted fields, with two additions: the config can rename the
     * field's title, and the watcher restores the cursor after rewriting the text instead of
     * leaving it at the end.
     */
    private void configureLicensePlateInput(String licensePlateFormat, String licensePlate, int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_license_plate_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_license_plate).setVisibility(View.VISIBLE);

        et_claim_info_license_plate = getView().findViewById(R.id.et_claim_info_license_plate);
        et_claim_info_license_plate.setImeOptions(imeOptions);

        if (mAppConfig.licensePlateTitle != null) {
            ((TextView) getView().findViewById(R.id.tv_claim_info_license_plate_title)).setText(mAppConfig.licensePlateTitle);
        }

        if (licensePlate != null) {
            et_claim_info_license_plate.setHint(getString(R.string.claim_info_license_plate_hint, licensePlate));
        } else {
            et_claim_info_license_plate.setHint("");
        }

        if (licensePlateFormat != null) {
            et_claim_info_license_plate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(licensePlateFormat.length())});
        }

        if (((mAppConfig != null) && (mAppConfig.licensePlateMandatory)) && (licensePlateFormat != null) && (! licensePlateFormat.contains("?"))) {
            et_claim_info_license_plate.setKeyListener(createDigitsKeyListener(licensePlateFormat));
            et_claim_info_license_plate.setRawInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            et_claim_info_license_plate.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        // Removes an earlier watcher so reconfiguring does not stack formatters.
        if (licensePlateTextWatcher != null) {
            et_claim_info_license_plate.removeTextChangedListener(licensePlateTextWatcher);
        }

        licensePlateTextWatcher = new TextWatcher() {

            ColorStateList licensePlateDefaultColors = et_claim_info_license_plate.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (licensePlateTextWatcherEnabled) {
                    String licensePlateText = et_claim_info_license_plate.getText().toString();
                    if ((licensePlateFormat != null) && (!inputPrefixPresent(licensePlateText, licensePlateFormat))) {
                        licensePlateText = getInputPrefix(licensePlateFormat) + licensePlateText;
                    }
                    String pureNumber = removeFormatting(licensePlateText, licensePlateFormat);
                    String newFormattedLicensePlate = applyFormatting(pureNumber, licensePlateFormat);
                    licensePlateTextWatcherEnabled = false;
                    // The selection is saved before clearing because clearing and appending move
                    // the cursor to the end. A collapsed cursor is put back at its old index when
                    // that index still fits the new text; a range selection or an index past the
                    // end goes to the end. Because the index is reused as is, an inserted
                    // separator can leave the cursor one character early.
                    int licenseCursorPositionStart = et_claim_info_license_plate.getSelectionStart();
                    int licenseCursorPositionEnd = et_claim_info_license_plate.getSelectionEnd();
                    et_claim_info_license_plate.getText().clear();
                    et_claim_info_license_plate.append((newFormattedLicensePlate));
                    if ((licenseCursorPositionStart == licenseCursorPositionEnd) && (licenseCursorPositionStart <= et_claim_info_license_plate.getText().length())) {
                        et_claim_info_license_plate.setSelection(licenseCursorPositionStart);
                    } else {
                        et_claim_info_license_plate.setSelection(et_claim_info_license_plate.getText().length());
                    }
                    licensePlateTextWatcherEnabled = true;
                    // Validation runs on the reformatted text, after the guard is back on.
                    licensePlateValid = isInputValid(newFormattedLicensePlate, licensePlateFormat, mAppConfig.licensePlateMandatory);
                    if (licensePlateValid) {
                        et_claim_info_license_plate.setTextColor(getResources().getColor(R.color.status_green));
                        iv_claim_info_license_plate.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                        iv_claim_info_license_plate.setVisibility(View.VISIBLE);
                    } else {
                        resetLicensePlateUI();
                    }
                }
            }

            private void resetLicensePlateUI() {
                et_claim_info_license_plate.setTextColor(licensePlateDefaultColors);
                iv_claim_info_license_plate.setVisibility(View.INVISIBLE);
            }
        };
        et_claim_info_license_plate.addTextChangedListener(licensePlateTextWatcher);

        iv_claim_info_license_plate = getView().findViewById(R.id.iv_claim_info_license_plate);
        if (! mAppConfig.licensePlateMandatory) {
            licensePlateValid = true;
        }
    }

    /**
     * Shows the odometer field with the unit in its hint. Its watcher accepts any whole number
     * above zero; empty text passes only for an optional field, and green appears only for
     * non-empty valid text.
     */
    private void configureOdometerReadingInput(String odometerReadingUnit, int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_odometer_reading_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_odometer_reading).setVisibility(View.VISIBLE);

        et_claim_info_odometer_reading = getView().findViewById(R.id.et_claim_info_odometer_reading);
        et_claim_info_odometer_reading.setImeOptions(imeOptions);
        et_claim_info_odometer_reading.setHint(getString(R.string.claim_info_odometer_reading_hint, odometerReadingUnit));
        et_claim_info_odometer_reading.addTextChangedListener(new TextWatcher() {

            ColorStateList odometerDefaultColors = et_claim_info_odometer_reading.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringOdometer = et_claim_info_odometer_reading.getText().toString();
                odometerReadingValid = isOdometerReadingValid(stringOdometer);
                if (odometerReadingValid && (stringOdometer.length() > 0)) {
                    et_claim_info_odometer_reading.setTextColor(getResources().getColor(R.color.status_green));
                    iv_claim_info_odometer_reading.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                    iv_claim_info_odometer_reading.setVisibility(View.VISIBLE);
                } else {
                    resetOdometerReadingUI();
                }
            }

            // "12345" passes, "0" fails, and text that does not parse as an int, including values
            // beyond the int range, fails through the caught NumberFormatException.
            private boolean isOdometerReadingValid(String stringOdometer) {
                if (stringOdometer.length() > 0) {
                    try {
                        if (Integer.valueOf(stringOdometer) > 0) {
                            return true;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    return false;
                } else {
                    return (! mAppConfig.odometerReadingMandatory);
                }
            }

            private void resetOdometerReadingUI() {
                et_claim_info_odometer_reading.setTextColor(odometerDefaultColors);
                iv_claim_info_odometer_reading.setVisibility(View.INVISIBLE);
            }
        });

        iv_claim_info_odometer_reading = getView().findViewById(R.id.iv_claim_info_odometer_reading);
        if (! mAppConfig.odometerReadingMandatory) {
            odometerReadingValid = true;
        }
    }

    /**
     * Shows the posted speed field with the unit in its hint; its watcher validates each edit and
     * colors the field and icon the same way as the odometer field.
     */
    private void configurePostedSpeedInput(String postedSpeedLimitUnit, int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_posted_speed_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_posted_speed).setVisibility(View.VISIBLE);

        et_claim_info_posted_speed = getView().findViewById(R.id.et_claim_info_posted_speed);
        et_claim_info_posted_speed.setImeOptions(imeOptions);
        et_claim_info_posted_speed.setHint(getString(R.string.claim_info_posted_speed_hint, postedSpeedLimitUnit));
        et_claim_info_posted_speed.addTextChangedListener(new TextWatcher() {

            ColorStateList defaultColors = et_claim_info_posted_speed.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringSpeedLimit = et_claim_info_posted_speed.getText().toString();
                speedLimitValid = isSpeedLimitValid(stringSpeedLimit);
                if (speedLimitValid && (stringSpeedLimit.length() > 0)) {
                    et_claim_info_posted_speed.setTextColor(getResources().getColor(R.color.status_green));
                    iv_claim_info_posted_speed.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                    iv_claim_info_posted_speed.setVisibility(View.VISIBLE);
                } else {
                    resetSpeedLimitUI();
                }
            }

            // A speed must be from 5 through 120 in steps of 5, whatever the unit: "50" and "55"
            // pass, "52" and "125" fail, and "0" fails the lower bound. Empty text passes only
            // when the field is optional.
            private boolean isSpeedLimitValid(String stringSpeedLimit) {
                if (stringSpeedLimit.length() > 0) {
                    try {
                        int speedLimit = Integer.valueOf(stringSpeedLimit);
                        if ((speedLimit > 0) && (speedLimit <= 120) && (speedLimit % 5 == 0)) {
                            return true;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    return false;
                } else {
                    return (! mAppConfig.postedSpeedLimitMandatory);
                }
            }

            private void resetSpeedLimitUI() {
                et_claim_info_posted_speed.setTextColor(defaultColors);
                iv_claim_info_posted_speed.setVisibility(View.INVISIBLE);
            }
        });

        iv_claim_info_posted_speed = getView().findViewById(R.id.iv_claim_info_posted_speed);
        if (! mAppConfig.postedSpeedLimitMandatory) {
            speedLimitValid = true;
        }
    }

    /**
     * Shows the number-of-occupants field; its watcher validates every edit and shows green only
     * for non-empty valid text.
     */
    private void configureNumberOfOccupantsInput(int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_number_of_occupants_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_number_of_occupants).setVisibility(View.VISIBLE);

        et_claim_info_number_of_occupants = getView().findViewById(R.id.et_claim_info_number_of_occupants);
        et_claim_info_number_of_occupants.setImeOptions(imeOptions);
        et_claim_info_number_of_occupants.addTextChangedListener(new TextWatcher() {

            ColorStateList defaultColors = et_claim_info_number_of_occupants.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String strNumberOfOccupants = et_claim_info_number_of_occupants.getText().toString();
                numberOfOccupantsValid = isNumberOfOccupantsValid(strNumberOfOccupants);
                if (numberOfOccupantsValid && (strNumberOfOccupants.length() > 0)) {
                    et_claim_info_number_of_occupants.setTextColor(getResources().getColor(R.color.status_green));
                    iv_claim_info_number_of_occupants.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                    iv_claim_info_number_of_occupants.setVisibility(View.VISIBLE);
                } else {
                    resetNumberOfOccupantsUI();
                }
            }

            private boolean isNumberOfOccupantsValid(String stringNumberOfOccupants) {
                // An optional count is valid empty or as any whole number that fits in an int,
                // since submit parses it. A mandatory one must parse to 0 through 10 inclusive,
                // and empty fails. Zero is accepted here, unlike the odometer and the speed limit.
                if ((! mAppConfig.numberOfOccupantsMandatory) && (stringNumberOfOccupants.length() == 0)) {
                    return true;
                }
                if (stringNumberOfOccupants.length() > 0) {
                    try {
                        int numberOfOccupants = Integer.valueOf(stringNumberOfOccupants);
                        if ((! mAppConfig.numberOfOccupantsMandatory) || ((numberOfOccupants >= 0) && (numberOfOccupants <= 10))) {
                            return true;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                }
                return false;
            }

            private void resetNumberOfOccupantsUI() {
                et_claim_info_number_of_occupants.setTextColor(defaultColors);
                iv_claim_info_number_of_occupants.setVisibility(View.INVISIBLE);
            }
        });

        iv_claim_info_number_of_occupants = getView().findViewById(R.id.iv_claim_info_number_of_occupants);
        if (! mAppConfig.numberOfOccupantsMandatory) {
            numberOfOccupantsValid = true;
        }
    }

    /**
     * Shows the was-stationary radio group. Any check, whether from a tap or from setClaimInfo,
     * marks the answer valid and shows the icon; a radio group cannot be unchecked by the user, so
     * the flag never returns to false.
     */
    private void configureWasStationaryInput() {

        getView().findViewById(R.id.tv_claim_info_was_stationary_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_was_stationary).setVisibility(View.VISIBLE);
        iv_claim_info_was_stationary = getView().findViewById(R.id.iv_claim_info_was_stationary);
        rg_claim_info_was_stationary = getView().findViewById(R.id.rg_claim_info_was_stationary);
        rg_claim_info_was_stationary.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                wasStationaryValid = true;
                iv_claim_info_was_stationary.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                iv_claim_info_was_stationary.setVisibility(View.VISIBLE);
            }
        });
        // The buttons are kept so that setClaimInfo can check the stored answer.
        rb_claim_info_was_stationary_yes = getView().findViewById(R.id.rb_claim_info_was_stationary_yes);
        rb_claim_info_was_stationary_no = getView().findViewById(R.id.rb_claim_info_was_stationary_no);

        // Optional groups start valid; submit then sends null as the answer if nothing is checked.
        if (! mAppConfig.wasStationaryMandatory) {
            wasStationaryValid = true;
        }
    }

    /**
     * Shows the location field; text comes from typing or from getAddress, and both go through the
     * same watcher.
     */
    private void configureLocationInput(int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_current_location_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_current_location).setVisibility(View.VISIBLE);

        et_claim_info_current_location = getView().findViewById(R.id.et_claim_info_current_location);
        et_claim_info_current_location.setImeOptions(imeOptions);
        et_claim_info_current_location.addTextChangedListener(new TextWatcher() {

            ColorStateList defaultColors = et_claim_info_current_location.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringScanLocation = et_claim_info_current_location.getText().toString();
                scanLocationValid = isScanLocationValid(stringScanLocation);
                if (scanLocationValid && (stringScanLocation.length() > 0)) {
                    et_claim_info_current_location.setTextColor(getResources().getColor(R.color.status_green));
                    iv_claim_info_current_location.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                    iv_claim_info_current_location.setVisibility(View.VISIBLE);
                } else {
                    resetScanLocationUI();
                }
            }

            // An optional location always passes, including empty; a mandatory one needs any
            // non-empty text, with no format check.
            private boolean isScanLocationValid(String stringScanLocation) {
                if (! mAppConfig.scanLocationMandatory) {
                    return true;
                }
                if (stringScanLocation.length() > 0) {
                    return true;
                }
                return false;
            }

            private void resetScanLocationUI() {
                et_claim_info_current_location.setTextColor(defaultColors);
                iv_claim_info_current_location.setVisibility(View.INVISIBLE);
            }
        });

        // Optional locations start valid so submit accepts an empty field before any fix arrives.
        iv_claim_info_current_location = getView().findViewById(R.id.iv_claim_info_current_location);
        if (! mAppConfig.scanLocationMandatory) {
            scanLocationValid = true;
        }
    }

    /**
     * Shows the notes field with the configured example in its hint; any non-empty text passes,
     * and empty text passes only when notes are optional.
     */
    private void configureNotesInput(String notesHint, int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_notes_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_notes).setVisibility(View.VISIBLE);

        et_claim_info_notes = getView().findViewById(R.id.et_claim_info_notes);
        et_claim_info_notes.setImeOptions(imeOptions);

        if (notesHint != null) {
            et_claim_info_notes.setHint(getString(R.string.claim_info_notes_hint, notesHint));
        } else {
            et_claim_info_notes.setHint("");
        }

        et_claim_info_notes.addTextChangedListener(new TextWatcher() {

            ColorStateList notesDefaultColors = et_claim_info_notes.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringNotes = et_claim_info_notes.getText().toString();
                notesValid = isNotesValid(stringNotes);
                if (notesValid && (stringNotes.length() > 0)) {
                    et_claim_info_notes.setTextColor(getResources().getColor(R.color.status_green));
                    iv_claim_info_notes.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                    iv_claim_info_notes.setVisibility(View.VISIBLE);
                } else {
                    resetNotesUI();
                }
            }

            private boolean isNotesValid(String stringNotes) {
                if (stringNotes.length() > 0) {
                    return true;
                }
                return (! mAppConfig.notesMandatory);
            }

            private void resetNotesUI() {
                et_claim_info_notes.setTextColor(notesDefaultColors);
                iv_claim_info_notes.setVisibility(View.INVISIBLE);
            }
        });

        iv_claim_info_notes = getView().findViewById(R.id.iv_claim_info_notes);
        if (! mAppConfig.notesMandatory) {
            notesValid = true;
        }

    }

    /**
     * Shows the reported VIN field. Its watcher accepts exactly 17 characters from A to Z and 0 to
     * 9 regardless of the config; "1HGCM82633A004352" passes, while lower case or 16 characters
     * fail.
     */
    private void configureReportedVinInput(int imeOptions) {

        getView().findViewById(R.id.tv_claim_info_reported_vin_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cl_claim_info_reported_vin).setVisibility(View.VISIBLE);

        et_claim_info_reported_vin = getView().findViewById(R.id.et_claim_info_reported_vin);
        et_claim_info_reported_vin.setImeOptions(imeOptions);

        et_claim_info_reported_vin.addTextChangedListener(new TextWatcher() {

            ColorStateList reportedVinDefaultColors = et_claim_info_reported_vin.getTextColors();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String stringReportedVin = et_claim_info_reported_vin.getText().toString();
                reportedVinValid = isReportedVinValid(stringReportedVin);
                if (reportedVinValid && (stringReportedVin.length() > 0)) {
                    et_claim_info_reported_vin.setTextColor(getResources().getColor(R.color.status_green));
                    iv_claim_info_reported_vin.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                    iv_claim_info_reported_vin.setVisibility(View.VISIBLE);
                } else {
                    resetReportedVinUI();
                }
            }

            private boolean isReportedVinValid(String stringReportedVin) {
                // The length check and the anchored pattern together require the whole text to be
                // 17 upper-case letters or digits.
                if ((stringReportedVin.length() == 17) && (stringReportedVin.matches("^[A-Z0-9]*$"))) {
                    return true;
                }
                return false;
            }

            private void resetReportedVinUI() {
                et_claim_info_reported_vin.setTextColor(reportedVinDefaultColors);
                iv_claim_info_reported_vin.setVisibility(View.INVISIBLE);
            }
        });

        // An optional VIN starts valid, but the watcher sets the flag false for any text that
        // fails, including empty text after editing; submit only blocks on that when the VIN is
        // mandatory.
        iv_claim_info_reported_vin = getView().findViewById(R.id.iv_claim_info_reported_vin);
        if (! mAppConfig.reportedVinMandatory) {
            reportedVinValid = true;
        }

    }

    /**
     * Builds the client, request and callback that the rest of the location chain shares;
     * checkLocationEnable needs mLocationRequest, and requestLocationUpdates needs all three, so
     * this must run before checkLocationPermission.
     */
    private void initializeLocationVariables() {
        // Initialize Fused Location Provider Client
        if (getActivity() != null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

            // Create location request object and set interval and priority
            mLocationRequest = LocationRequest.create();
            // Updates arrive every 5 s, no faster than every 1 s, at high accuracy. They stop
            // after the first usable fix in getLocation, or when the dialog stops.
            mLocationRequest.setInterval(5000);         // unit MS
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Each update triggers getLocation, which reads the provider's last known location
            // rather than the result passed in; a null last location leaves updates running for
            // the next callback.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    getLocation();
                }
            };
        }
    }

    // Check for location permission on the device
    private void checkLocationPermission() {
        // Without fine location, both coarse and fine are requested under code LOCATION; with it
        // already granted, the flow goes straight to the settings check.
        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request permission
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                requestPermissions(permissions, LOCATION);

                // The user's answer is delivered to onRequestPermissionsResult
            }
            else {
                checkLocationEnable();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only results for code LOCATION are handled; other request codes fall through the switch
        // unhandled.
        switch (requestCode) {
            // Switch on the requestCode to make sure we're handling a response to our request
            case LOCATION:
                // Cycle through all permissions requested in the checkLocationPermission method and grantResults array
                for (int i = 0; i < grantResults.length; i++) {
                    // Only the fine location entry decides the outcome. If fine location is
                    // denied, or the result arrays are empty because the request was interrupted,
                    // the loop ends without returning and the alert is shown.
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // If fine location was granted, continue with the location settings check
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            checkLocationEnable();                              // Accepted
                            return;                                             // Loop is exited
                        }
                    }
                }

                // The alert's Yes button calls checkLocationPermission again, so the user can
                // retry from the dialog.
                Log.d(TAG, "User denied permission");
                showAlertDialog();                                              // Denied

                break;

        }

    }

    /**
     * Asks the settings client whether device settings can serve mLocationRequest. On success,
     * updates start. When the status is RESOLUTION_REQUIRED, the system dialog is opened with code
     * LOCATION, and onActivityResult decides what follows. Any other status code leaves the
     * location hint as it is.
     */
    private void checkLocationEnable() {
        // Check user's location settings are satisfied
        if (getActivity() != null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            SettingsClient client = LocationServices.getSettingsClient(getActivity());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            // If location services are disabled, show native dialogue
            task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                    try {
                        // getResult rethrows a failed check as the ApiException named here, so the
                        // success path and the failure path are split by this try.
                        task.getResult(ApiException.class);
                        // All location settings are satisfied
                        requestLocationUpdates();
                    } catch (ApiException exception) {
                        switch (exception.getStatusCode()) {
                            // Enable location on the phone using the native dialog
                            // Transferred to onActivityResult
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // The cast and the start of the resolution dialog are wrapped
                                // because either can throw; a failure is only printed.
                                try {
                                    // Cast to a resolvable exception
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // show the dialog by calling startResolutionForResult
                                    // and then handle the returned result in onActivityResult
                                    resolvable.startResolutionForResult(getActivity(), LOCATION);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                        }

                    }
                }
            });
        }
    }

    // Handle the user's response to the location settings dialog
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an accepted settings dialog for code LOCATION starts updates; anything else is
        // logged and the location field stays as it is.
        if ((requestCode == LOCATION) && (resultCode == Activity.RESULT_OK)) {
            requestLocationUpdates();
        } else {
            Log.d(TAG, "User refused to enable location service");
        }
    }
    // Request location update
    private void requestLocationUpdates() {
        // Updates start only while the location field is empty, so a typed or already geocoded
        // address is never replaced. Fine location permission is checked again because this can
        // run after the user has changed it; the loading hint shows until getAddress fills the
        // field.
        if (et_claim_info_current_location.getText().toString().isEmpty()) {
            if (getActivity() != null) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    et_claim_info_current_location.setHint(getString(R.string.claim_info_current_location_loading));
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                }
            }
        }
    }

    // Receive the last user's location
    private void getLocation() {
        // Reads the last known location once the updates have produced a fix. A non-null location
        // stores the coordinates, stops the updates so only one address is looked up, and starts
        // geocoding; a null one does nothing and waits for the next update.
        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            mLatitude = location.getLatitude();
                            mLongitude = location.getLongitude();
                            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                            getAddress();
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches any stored claim for the VIN and prefills the form. The VIN is Base64-encoded with
     * NO_WRAP, so no line breaks go into the request. Field hints read "loading" until the call
     * ends. On success the returned values are copied into the m* fields. After either outcome,
     * the views are updated only when not paused; otherwise the retry flag is set and onResume
     * issues the request again.
     */
    private void getClaimInfo(String claimNumberHint, String policyNumberHint, String stockNumberHint, String licensePlateHint, String odometerReadingUnit, String speedUnit, String notesHint) {

        // Cleared first so that a request started from onResume is not repeated by a later resume
        // unless it too finishes while paused.
        callGetClaimInfoOnResume = false;
        setClaimInfoHintToLoading();
        String vinEncoded = Base64.encodeToString(mVin.getBytes(), Base64.NO_WRAP);
        mApiService.getClaimInfo(vinEncoded).enqueue(new Callback<GetClaimInfoResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetClaimInfoResponse> call, @NonNull Response<GetClaimInfoResponse> response) {

                if (response.isSuccessful()) {
                    // Each stored value is copied even if it is null or zero; setClaimInfo treats
                    // those as absent.
                    ClaimInfo claimInfo = response.body().claimInfo;
                    mOrganizationKeyFromDB = claimInfo.organizationKey;
                    mClaimNumber = claimInfo.claimNumber;
                    mPolicyNumber = claimInfo.policyNumber;
                    mStockNumber = claimInfo.stockNumber;
                    mLicensePlate = claimInfo.licensePlate;
                    mOdometerReading = claimInfo.odometerReading;
                    mPostedSpeedLimit = claimInfo.postedSpeedLimit;
                    mNumberOfOccupants = claimInfo.numberOfOccupants;
                    mWasStationary = claimInfo.wasStationary;
                    mNotes = claimInfo.notes;
                    mReportedVin = claimInfo.reportedVin;
                }

                // An unsuccessful response still reaches setClaimInfo, which then works from
                // whatever the m* fields already hold.
                if (! onPaused) {
                    setClaimInfo();
                    resetClaimInfoHint(claimNumberHint, policyNumberHint, stockNumberHint, licensePlateHint, odometerReadingUnit, speedUnit, notesHint);
                } else {
                    callGetClaimInfoOnResume = true;
                }

            }

            @Override
            public void onFailure(@NonNull Call<GetClaimInfoResponse> call, @NonNull Throwable t) {
                // On failure nothing is filled in; the hints are restored so the loading text does
                // not stay.
                if (! onPaused) {
                    resetClaimInfoHint(claimNumberHint, policyNumberHint, stockNumberHint, licensePlateHint, odometerReadingUnit, speedUnit, notesHint);
                } else {
                    callGetClaimInfoOnResume = true;
                }
            }
        });

    }

    /**
     * Copies the stored values into the shown fields. Setting text fires each field's watcher, so
     * prefilled values are formatted, validated and colored as if typed, and checking a radio
     * button marks the answer valid. A value is used only when present (non-null, or non-zero for
     * the counts) and when the stored organization key matches this one; the reported VIN skips
     * the organization check.
     */
    private void setClaimInfo() {

        if ((mClaimNumber != null) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_claim_number != null) {
                et_claim_info_claim_number.setText(mClaimNumber);
            }
        }
        if ((mPolicyNumber != null) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_policy_number != null) {
                et_claim_info_policy_number.setText(mPolicyNumber);
            }
        }
        if ((mStockNumber != null) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_stock_number != null) {
                et_claim_info_stock_number.setText(mStockNumber);
            }
        }
        if ((mLicensePlate != null) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_license_plate != null) {
                et_claim_info_license_plate.setText(mLicensePlate);
            }
        }
        // Counts are written with Locale.US so the digits are ASCII and parse back with
        // Integer.valueOf in the watchers and in submit.
        if ((mOdometerReading != 0) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_odometer_reading != null) {
                et_claim_info_odometer_reading.setText(String.format(Locale.US, "%d", mOdometerReading));
            }
        }
        if ((mPostedSpeedLimit != 0) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_posted_speed != null) {
                et_claim_info_posted_speed.setText(String.format(Locale.US, "%d", mPostedSpeedLimit));
            }
        }
        if ((mNumberOfOccupants != 0) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_number_of_occupants != null) {
                et_claim_info_number_of_occupants.setText(String.format(Locale.US, "%d", mNumberOfOccupants));
            }
        }
        // A stored true checks Yes and a stored false checks No; either one fires the group
        // listener and sets wasStationaryValid.
        if ((mWasStationary != null) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (mWasStationary && (rb_claim_info_was_stationary_yes != null)) {
                rb_claim_info_was_stationary_yes.setChecked(true);
            } else if ((! mWasStationary) && (rb_claim_info_was_stationary_no != null)) {
                rb_claim_info_was_stationary_no.setChecked(true);
            }
        }
        if ((mNotes != null) && (mOrganizationKey.equals(mOrganizationKeyFromDB))) {
            if (et_claim_info_notes != null) {
                et_claim_info_notes.setText(mNotes);
            }
        }
        if ((mReportedVin != null)) {
            if (et_claim_info_reported_vin != null) {
                et_claim_info_reported_vin.setText(mReportedVin);
            }
        }
    }

    /**
     * Puts the loading hint on every shown text field while the claim request runs; the location
     * field is left alone because its hint tracks the location lookup instead.
     */
    private void setClaimInfoHintToLoading() {

        if (et_claim_info_claim_number != null) {
            et_claim_info_claim_number.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_policy_number != null) {
            et_claim_info_policy_number.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_stock_number != null) {
            et_claim_info_stock_number.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_license_plate != null) {
            et_claim_info_license_plate.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_odometer_reading != null) {
            et_claim_info_odometer_reading.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_posted_speed != null) {
            et_claim_info_posted_speed.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_number_of_occupants != null) {
            et_claim_info_number_of_occupants.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_notes != null) {
            et_claim_info_notes.setHint(R.string.claim_info_loading);
        }
        if (et_claim_info_reported_vin != null) {
            et_claim_info_reported_vin.setHint(R.string.claim_info_loading);
        }

    }

    /**
     * Restores each shown field's hint from the saved examples and units once the claim request
     * ends. Formatted fields and notes get an empty hint when they have no example; odometer and
     * speed hints are replaced only when a unit is known.
     */
    private void resetClaimInfoHint(String claimNumberHint, String policyNumberHint, String stockNumberHint, String licensePlateHint, String odometerReadingUnit, String speedUnit, String notesHint) {

        if (et_claim_info_claim_number != null) {
            if (claimNumberHint != null) {
                et_claim_info_claim_number.setHint(getString(R.string.claim_info_claim_number_hint, claimNumberHint));
            } else {
                et_claim_info_claim_number.setHint("");
            }
        }
        if (et_claim_info_policy_number != null) {
            if (policyNumberHint != null) {
                et_claim_info_policy_number.setHint(getString(R.string.claim_info_policy_number_hint, policyNumberHint));
            } else {
                et_claim_info_policy_number.setHint("");
            }
        }
        if (et_claim_info_stock_number != null) {
            if (stockNumberHint != null) {
                et_claim_info_stock_number.setHint(getString(R.string.claim_info_stock_number_hint, stockNumberHint));
            } else {
                et_claim_info_stock_number.setHint("");
            }
        }
        if (et_claim_info_license_plate != null) {
            if (licensePlateHint != null) {
                et_claim_info_license_plate.setHint(getString(R.string.claim_info_license_plate_hint, licensePlateHint));
            } else {
                et_claim_info_license_plate.setHint("");
            }
        }
        if ((et_claim_info_odometer_reading != null)  && (odometerReadingUnit != null)) {
            et_claim_info_odometer_reading.setHint(getString(R.string.claim_info_odometer_reading_hint, odometerReadingUnit));
        }
        if ((et_claim_info_posted_speed != null) && (speedUnit != null)) {
            et_claim_info_posted_speed.setHint(getString(R.string.claim_info_posted_speed_hint, speedUnit));
        }
        if (et_claim_info_number_of_occupants != null) {
            et_claim_info_number_of_occupants.setHint(R.string.claim_info_number_of_occupants_hint);
        }
        if (et_claim_info_notes != null) {
            if (notesHint != null) {
                et_claim_info_notes.setHint(getString(R.string.claim_info_notes_hint, notesHint));
            } else {
                et_claim_info_notes.setHint("");
            }
        }
        if (et_claim_info_reported_vin != null) {
            et_claim_info_reported_vin.setHint(getResources().getString(R.string.claim_info_reported_vin_hint));
        }
    }

    /**
     * Turns the stored coordinates into the first address line, using the device locale.
     * Coordinates of exactly 0 and 0 are the values before any fix and are skipped. The lookup
     * runs on the calling thread. Any exception, including an empty result list, is printed and
     * leaves the field and hint unchanged. Setting the text fires the location watcher, which
     * validates it.
     */
    private void getAddress() {
        if ((mLatitude != 0) || (mLongitude != 0)) {
            try {
                Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
                Address address = addresses.get(0);
                et_claim_info_current_location.setText(address.getAddressLine(0));
                et_claim_info_current_location.setHint("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the location permission alert at most once at a time. It cannot be cancelled, so the
     * user must choose a button: Yes runs the permission check again; No closes it and disables
     * submit for the rest of this dialog's life. The dismiss listener clears the showing flag
     * after either choice.
     */
    private void showAlertDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (! alertDialogShowing) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);

                        View dialogAlertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_warning, null);

                        ((TextView) dialogAlertView.findViewById(R.id.tv_dialog_warning)).setTypeface(mTypefaceBold);
                        // Both the title and the message are set on the inflated warning layout
                        // before the dialog is built.
                        if (dialogAlertView.findViewById(R.id.tv_dialog_warning) != null) {
                            ((TextView)dialogAlertView.findViewById(R.id.tv_dialog_warning)).setText(R.string.claim_info_location_permission_title);
                        }
                        TextView tv_dialog_message = dialogAlertView.findViewById(R.id.tv_dialog_message);
                        tv_dialog_message.setTypeface(mTypefaceRegular);
                        tv_dialog_message.setText(R.string.claim_info_location_permission_message);

                        builder.setView(dialogAlertView)
                                .setPositiveButton(R.string.claim_info_location_permission_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkLocationPermission();
                                    }
                                })
                                .setNegativeButton(R.string.claim_info_location_permission_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (tv_claim_info_submit != null) {
                                            tv_claim_info_submit.setEnabled(false);
                                        }
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        alertDialogShowing = false;
                                    }
                                })
                                .setCancelable(false);
                        // The showing flag is set only after show; until the posted runnable runs,
                        // another call could still post a second alert.
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        alertDialogShowing = true;

                        ((Button) dialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                        ((Button) dialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                    }
                });
            }
        }
    }

    //
    // Performs click response for the submit button.
    //
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Two paths: personal vehicle sends fixed values and closes; otherwise every shown
            // field is checked against its valid flag.
            if (v.getId() == R.id.tv_claim_info_submit) {

                    if (isPersonalVehicle) {

                        if (mCallback != null) {
                            // The fixed values replace the form: the fixed text "Test Scan" as the
                            // claim number, empty strings and zero counts, no stationary answer,
                            // and the current coordinates with the units. The dialog closes even
                            // when there is no callback.
                            mCallback.onSubmitClaimInfo(mOrganizationKey, true, "Test Scan", "", "", "", 0, mOdometerReadingUnit, 0, mSpeedUnit, 0, null, mLatitude, mLongitude, "", "", "");
                        }

                        dismiss();

                    } else {

                        // Values default to empty strings, zero and null, so fields that are
                        // hidden or left empty while optional are sent as those defaults.
                        boolean isValid = true;

                        String claimNumber = "";
                        String policyNumber = "";
                        String stockNumber = "";
                        String licensePlate = "";
                        int odometerReading = 0;
                        int postedSpeedLimit = 0;
                        int numberOfOccupants = 0;
                        Boolean wasStationary = null;
                        String scanLocation = "";
                        String notes = "";
                        String reportedVin = "";

                        // Each invalid field is highlighted; only the first invalid field receives focus
                        boolean claimNumberShakeAnimation = false;
                        // Each failing field turns yellow and shows the ic_detected icon; a
                        // passing field adds its text to the submitted values. The *ShakeAnimation
                        // flags are used only to give focus to the first failing field in form
                        // order, so a later field takes focus only when every earlier flag is
                        // false.
                        if (et_claim_info_claim_number != null) {
                            if (!claimNumberValid) {
                                et_claim_info_claim_number.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_claim_number.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_claim_number.setVisibility(View.VISIBLE);
                                isValid = false;
                                claimNumberShakeAnimation = true;
                                et_claim_info_claim_number.requestFocus();
                            } else {
                                claimNumber = et_claim_info_claim_number.getText().toString();
                                claimNumberShakeAnimation = false;
                            }
                        }
                        boolean policyNumberShakeAnimation = false;
                        if (et_claim_info_policy_number != null) {
                            if (!policyNumberValid) {
                                et_claim_info_policy_number.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_policy_number.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_policy_number.setVisibility(View.VISIBLE);
                                isValid = false;
                                policyNumberShakeAnimation = true;
                                if (! claimNumberShakeAnimation) {
                                    et_claim_info_policy_number.requestFocus();
                                }
                            } else {
                                policyNumber = et_claim_info_policy_number.getText().toString();
                                policyNumberShakeAnimation = false;
                            }
                        }
                        boolean stockNumberShakeAnimation = false;
                        if (et_claim_info_stock_number != null) {
                            if (!stockNumberValid) {
                                et_claim_info_stock_number.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_stock_number.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_stock_number.setVisibility(View.VISIBLE);
                                isValid = false;
                                stockNumberShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation)) {
                                    et_claim_info_stock_number.requestFocus();
                                }
                            } else {
                                stockNumber = et_claim_info_stock_number.getText().toString();
                                stockNumberShakeAnimation = false;
                            }
                        }
                        boolean licensePlateShakeAnimation = false;
                        if (et_claim_info_license_plate != null) {
                            if (!licensePlateValid) {
                                et_claim_info_license_plate.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_license_plate.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_license_plate.setVisibility(View.VISIBLE);
                                isValid = false;
                                licensePlateShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation)) {
                                    et_claim_info_license_plate.requestFocus();
                                }
                            } else {
                                licensePlate = et_claim_info_license_plate.getText().toString();
                                licensePlateShakeAnimation = false;
                            }
                        }
                        boolean odometerReadingShakeAnimation = false;
                        if (et_claim_info_odometer_reading != null) {
                            if (!odometerReadingValid) {
                                et_claim_info_odometer_reading.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_odometer_reading.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_odometer_reading.setVisibility(View.VISIBLE);
                                isValid = false;
                                odometerReadingShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation) && (! licensePlateShakeAnimation)) {
                                    et_claim_info_odometer_reading.requestFocus();
                                }
                            } else {
                                // An empty optional odometer keeps 0; non-empty text here has
                                // already passed the watcher's parse, so Integer.valueOf does not
                                // throw on it.
                                String odometerReadingString = et_claim_info_odometer_reading.getText().toString();
                                if (! odometerReadingString.isEmpty()) {
                                    odometerReading = Integer.valueOf(et_claim_info_odometer_reading.getText().toString());
                                }
                                odometerReadingShakeAnimation = false;
                            }
                        }
                        boolean postedSpeedLimitShakeAnimation = false;
                        if (et_claim_info_posted_speed != null) {
                            if (!speedLimitValid) {
                                et_claim_info_posted_speed.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_posted_speed.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_posted_speed.setVisibility(View.VISIBLE);
                                isValid = false;
                                postedSpeedLimitShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation) && (! licensePlateShakeAnimation) && (! odometerReadingShakeAnimation)) {
                                    et_claim_info_posted_speed.requestFocus();
                                }
                            } else {
                                // An empty optional speed keeps 0; non-empty valid text is a
                                // multiple of 5 from 5 through 120.
                                String speedLimitString = et_claim_info_posted_speed.getText().toString();
                                if (!speedLimitString.isEmpty()) {
                                    postedSpeedLimit = Integer.valueOf(et_claim_info_posted_speed.getText().toString());
                                }
                                postedSpeedLimitShakeAnimation = false;
                            }
                        }
                        boolean numberOfOccupantsShakeAnimation = false;
                        if (et_claim_info_number_of_occupants != null) {
                            if (!numberOfOccupantsValid) {
                                et_claim_info_number_of_occupants.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_number_of_occupants.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_number_of_occupants.setVisibility(View.VISIBLE);
                                isValid = false;
                                numberOfOccupantsShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation) && (! licensePlateShakeAnimation) && (! odometerReadingShakeAnimation) && (! postedSpeedLimitShakeAnimation)) {
                                    et_claim_info_number_of_occupants.requestFocus();
                                }
                            } else {
                                // An empty optional count keeps 0, which cannot be told apart from
                                // a typed 0 once submitted.
                                String numberOfOccupantsString = et_claim_info_number_of_occupants.getText().toString();
                                if (!numberOfOccupantsString.isEmpty()) {
                                    numberOfOccupants = Integer.valueOf(et_claim_info_number_of_occupants.getText().toString());
                                }
                                numberOfOccupantsShakeAnimation = false;
                            }
                        }
                        boolean wasStationaryShakeAnimation = false;
                        if (rg_claim_info_was_stationary != null) {
                            if (!wasStationaryValid) {
                                iv_claim_info_was_stationary.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_was_stationary.setVisibility(View.VISIBLE);
                                isValid = false;
                                wasStationaryShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation) && (! licensePlateShakeAnimation) && (! odometerReadingShakeAnimation) && (! postedSpeedLimitShakeAnimation) && (! numberOfOccupantsShakeAnimation)) {
                                    rg_claim_info_was_stationary.requestFocus();
                                }
                            } else {
                                // With nothing checked in an optional group, the ID matches
                                // neither button and the answer stays null.
                                int selectedRadioButtonId = rg_claim_info_was_stationary.getCheckedRadioButtonId();
                                if (selectedRadioButtonId == R.id.rb_claim_info_was_stationary_yes) {
                                    wasStationary = true;
                                } else if (selectedRadioButtonId == R.id.rb_claim_info_was_stationary_no) {
                                    wasStationary = false;
                                }
                                wasStationaryShakeAnimation = false;
                            }
                        }
                        boolean scanLocationShakeAnimation = false;
                        if (et_claim_info_current_location != null) {
                            if (!scanLocationValid) {
                                et_claim_info_current_location.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_current_location.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_current_location.setVisibility(View.VISIBLE);
                                isValid = false;
                                scanLocationShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation) && (! licensePlateShakeAnimation) && (! odometerReadingShakeAnimation) && (! postedSpeedLimitShakeAnimation) && (! numberOfOccupantsShakeAnimation) && (! wasStationaryShakeAnimation)) {
                                    et_claim_info_current_location.requestFocus();
                                }
                            } else {
                                // An empty location, allowed when the field is optional, is sent
                                // as an empty string.
                                String scanLocationString = et_claim_info_current_location.getText().toString();
                                if (!scanLocationString.isEmpty()) {
                                    scanLocation = scanLocationString;
                                }
                                scanLocationShakeAnimation = false;
                            }
                        }
                        boolean notesShakeAnimation = false;
                        if (et_claim_info_notes != null) {
                            if (!notesValid) {
                                et_claim_info_notes.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_notes.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_notes.setVisibility(View.VISIBLE);
                                isValid = false;
                                notesShakeAnimation = true;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation) && (! licensePlateShakeAnimation) && (! odometerReadingShakeAnimation) && (! postedSpeedLimitShakeAnimation) && (! numberOfOccupantsShakeAnimation) && (! wasStationaryShakeAnimation) && (! scanLocationShakeAnimation)) {
                                    et_claim_info_notes.requestFocus();
                                }
                            } else {
                                notes = et_claim_info_notes.getText().toString();
                            }
                        }
                        // The VIN blocks submit only when it is mandatory; an optional VIN is sent
                        // as typed even when its format fails.
                        if (et_claim_info_reported_vin != null) {
                            if ((! reportedVinValid) && (mAppConfig.reportedVinMandatory)) {
                                et_claim_info_reported_vin.setTextColor(getResources().getColor(R.color.status_yellow));
                                iv_claim_info_reported_vin.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                iv_claim_info_reported_vin.setVisibility(View.VISIBLE);
                                isValid = false;
                                if ((! claimNumberShakeAnimation) && (! policyNumberShakeAnimation) && (! stockNumberShakeAnimation) && (! licensePlateShakeAnimation) && (! odometerReadingShakeAnimation) && (! postedSpeedLimitShakeAnimation) && (! numberOfOccupantsShakeAnimation) && (! wasStationaryShakeAnimation) && (! scanLocationShakeAnimation) && (! notesShakeAnimation)) {
                                    et_claim_info_reported_vin.requestFocus();
                                }
                            } else {
                                reportedVin = et_claim_info_reported_vin.getText().toString();
                            }
                        }

                        // With any failure the dialog stays open with the failing fields marked;
                        // only a fully valid form is sent and closed.
                        if (isValid) {

                            if (mCallback != null) {
                                mCallback.onSubmitClaimInfo(mOrganizationKey, false, claimNumber, policyNumber, stockNumber, licensePlate, odometerReading, mOdometerReadingUnit, postedSpeedLimit, mSpeedUnit, numberOfOccupants, wasStationary, mLatitude, mLongitude, scanLocation, notes, reportedVin);
                            }

                            dismiss();

                        }

                    }

            }
        }
    };
}
