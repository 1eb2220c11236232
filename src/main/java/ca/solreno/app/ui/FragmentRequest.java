/*
 * Drives the vehicle scan screen. It gets Bluetooth permission and an enabled adapter, lists
 * paired adapters whose name carries a fixed marker, and connects through BluetoothService. It
 * then walks the user from reading or entering a vehicle identifier to a finished crash scan.
 * Control runs both ways: button presses and dialog buttons call into mBluetoothService, and the
 * service answers through mServiceCallback, whose handlers pick the next dialog or service call.
 * The steps share state held in fields, chiefly mVin, mFrameNumber, the shouldShow flags, the
 * client key and config, and the stored claim values; onCrashDataFound clears the per-vehicle part
 * once results arrive.
 */
package ca.solreno.app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ca.solreno.app.R;
import ca.solreno.app.bt.BluetoothTask;
import ca.solreno.app.bt.Consts;
import ca.solreno.app.dialog.DialogFragmentClaimInfo;
import ca.solreno.app.dialog.DialogFragmentClientSelection;
import ca.solreno.app.dialog.DialogFragmentModelSelection;
import ca.solreno.app.dialog.DialogFragmentResult;
import ca.solreno.scan.BluetoothService;
import ca.solreno.scan.IServiceCallback;
import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.ClientInfo;
import ca.solreno.scan.api.CrashScanData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

/**
 * The hosting activity must implement InterfaceMain: onActivityCreated casts it and throws
 * otherwise, and mCallback is then used for scan completion, the result tab and the dialog keys of
 * showAlertDialog. The InterfaceFragmentRequest entry points near the end (onSubmit,
 * onSubmitClientSelection, onSubmitClaimInfo) each resume the flow with a service call.
 */
public class FragmentRequest extends Fragment implements InterfaceFragmentRequest {
    private static final String TAG = "FragmentRequest";

    /**
     * Injected in onAttach, before onResume hands it to the BluetoothService it creates.
     */
    @Inject
    ApiService mApiService;

    private static final int NO_BLUETOOTH_DEVICE_SELECTED = 0;
    private static final int CANNOT_CONNECT_TO_DEVICE = 1;
    private static final int NO_DATA = 3;
    private static final int OBD_COMMAND_FAILURE = 10;
    private static final int OBD_COMMAND_FAILURE_IO = 11;
    private static final int OBD_COMMAND_FAILURE_UTC = 12;
    private static final int OBD_COMMAND_FAILURE_IE = 13;
    private static final int OBD_COMMAND_FAILURE_MIS = 14;
    private static final int OBD_COMMAND_FAILURE_NODATA = 15;

    /**
     * Results of checkBluetoothEnabled and inputs to setBluetoothStatusUI. BT_CONNECTING also
     * stands for an adapter that exists but is switched off, which is why callers answer it with
     * the enable dialog.
     */
    private static final int BT_CONNECTING = 0;
    private static final int BT_CONNECTED = 1;
    private static final int BT_NOT_CONNECTED = -1;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this value.
     */
    private static final int BLUETOOTH_RUNTIME_PERMISSION = 1798;
    /**
     * Gate flags for the steps between vehicle info and the scan. The switch and hood flags are
     * raised in onVehicleInfoFound and cleared only when the user presses Continue in their
     * dialogs. The client flag is set once in onActivityCreated when represented clients exist,
     * and the claim flag is set by analyzeAppConfig. The scan button checks the switch, client and
     * claim flags again on every press.
     */
    private boolean shouldShowOpenHoodDialog = false;
    private boolean shouldShowObdSwitchRequiredDialog = false;
    private boolean shouldShowClientSelectionDialog = false;
    private boolean shouldShowClaimInfoDialog = false;

    private Context mContext;
    /**
     * Static, so the adapter and the last bonded set are shared by every instance of the fragment;
     * they are filled by initializeBluetooth, checkBluetoothEnabled and getPairedDevice.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced only when getPairedDevice sees the adapter in STATE_ON; in any other state the
     * previously stored set is returned unchanged.
     */
    private static Set<BluetoothDevice> pairedDevices;
    /**
     * Address, not name, of the adapter picked in the spinner; null after onNothingSelected. Both
     * the scan button and connectWithChosenDevice read it through getChosenDevice.
     */
    private String chosenDevice;
    private Button btn_connect, btn_scan, btn_abort;
    private Spinner deviceSpinner;
    private TextView tv_vehicle_information, tv_vin_frame_number_label, tv_vin_frame_number, tv_year_make_model,
            tv_bt_status, tv_process_status, tv_progress_percentage;
    private ImageView btStatusImage;
    private LinearLayout ll_vin_frame_number, ll_year_make_model, ll_check_support;
    private FrameLayout fl_progress;
    private CheckBox cb_enhanced_diagnostics;
    /**
     * Validity of the three manual-entry fields, updated by the text watchers in
     * showVinFrameNumberDialog and read by its OK button. Being fields, they keep their last value
     * between dialog openings.
     */
    private boolean manualVinInputValid = false, manualModelCodeInputValid = false, manualSerialNumberInputValid = false;
    /**
     * The vehicle identifiers the scan button branches on. Manual entry sets one and clears the
     * other; onVinFound fills mVin, onVinTaskSuccess clears mFrameNumber, and onCrashDataFound
     * clears both.
     */
    public String mVin = null;
    public String mFrameNumber = null;
    private String mEmail, mPassword, mUserOrganizationKey, mClientOrganizationKey, mClientName, mCountryCode;
    private AppConfig mUserAppConfig, mClientAppConfig;
    private List<ClientInfo> mRepresentedClients;
    private boolean mHasD2MMode;
    /**
     * True once onSubmitClaimInfo has stored the claim values. While it is set and the service
     * reports claimInfoSentToServer false, the scan button resends the stored values instead of
     * starting the scan. Cleared with the rest of the per-vehicle state in onCrashDataFound.
     */
    private boolean claimInfoSubmitted;
    private boolean mIsTestScan;
    private String mClaimNumber, mPolicyNumber, mStockNumber, mLicensePlate;
    private int mOdometerReading, mPostedSpeedLimit, mNumberOfOccupants;
    private String mOdometerReadingUnit, mSpeedUnit, mAddress, mNotes, mReportedVin;
    private Boolean mWasStationary;
    private double mLatitude, mLongitude;
    /**
     * The first successful connection starts a VIN read automatically; later successes only
     * re-enable the scan button. Nothing in this class sets it back to true, so only the first
     * connection of this instance gets the automatic read.
     */
    private boolean initialScan = true;
    private BluetoothService mBluetoothService;
    /**
     * Chooses which failure dialog onConnectionUpdate shows. It is set when no saved device name
     * exists or the saved name matches no listed adapter.
     */
    private boolean bluetoothNeverConnected = false;
    private InterfaceMain mCallback;
    private DialogFragmentClaimInfo mDialogFragmentClaimInfo;
    private DialogFragmentResult mResultDialog;
    private Typeface mTypefaceBold, mTypefaceRegular;

    private enum VehicleIdDialogType {
        FRAME_NUMBER, VIN, BOTH
    }

    /**
     * Rebuilds the device list when the adapter reaches STATE_ON. This covers the enable dialog:
     * after BluetoothAdapter.enable() the list appears only once this broadcast arrives, and other
     * states are ignored. Registered in onStart and unregistered in onStop.
     */
    private final BroadcastReceiver mBluetoothStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing, so such an intent matches no
                // case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        populateDeviceSpinner();
                        break;
                }
            }
        }
    };

    private final Runnable mQueueCommands = new Runnable() {
        @Override
        public void run() {
            new Handler().postDelayed(FragmentRequest.this.mQueueCommands, 400L);
        }
    };

    /**
     * Injection has to happen here, before onResume passes mApiService into the BluetoothService.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Casts the application context, so the app must run with ApplicationMain as its
        // Application class.
        ApplicationMain app = (ApplicationMain) context.getApplicationContext();
        app.mAppComponent.inject(this);
    }

    /**
     * Only inflates and binds views. Fonts, preferences and the host callback are set up later in
     * onActivityCreated, once the activity exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_request, container, false);
        initViewElements(rootView);
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the registration in onStart, so each start/stop pair adds and removes the
        // receiver once.
        getActivity().unregisterReceiver(mBluetoothStateChangeReceiver);
    }

    /**
     * Loads everything the flow needs: credentials and country for connect, the user's
     * organization key and app config, the represented-client list and whether D2M entry is
     * offered. The host cast comes first so that later code can rely on mCallback. getView() is
     * usable here because onCreateView has already returned the root.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try
        {
            mCallback = (InterfaceMain) getActivity();
        } catch(ClassCastException e)
        {
            throw new RuntimeException("hosting activity must implement InterfaceMain");
        }
        mContext = getActivity().getApplicationContext();
        // All user values come from one private preferences file. The country code defaults to CA
        // and is sent on connect and read by the hood dialog; the organization key may be null.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        mEmail = sharedPref.getString("key_user_email", "");
        mPassword = sharedPref.getString("key_user_password", "");
        mCountryCode = sharedPref.getString("key_country_code", "CA");
        mUserOrganizationKey = sharedPref.getString("key_user_organization_key", null);
        // Either stored JSON value may be absent. The null checks here, in analyzeAppConfig and in
        // showVinFrameNumberDialog cover the case where no config or client list was parsed.
        mUserAppConfig = new Gson().fromJson(ApplicationMain.getAppConfig().getString("key_user_app_config", ""), AppConfig.class);
        mRepresentedClients = new Gson().fromJson(ApplicationMain.getRepresentedClients().getString("key_represented_clients", ""), new TypeToken<List<ClientInfo>>(){}.getType());
        mHasD2MMode = sharedPref.getBoolean("key_has_d2m_mode", false);
        // The client dialog is offered only when at least one represented client was stored. An
        // empty or missing list leaves the flow on the user's own organization key.
        if (mRepresentedClients != null && !mRepresentedClients.isEmpty()) shouldShowClientSelectionDialog = true;
        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");

        ((TextView) getView().findViewById(R.id.tv_bt_device)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_bt_device_name)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_bt_device_status_label)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_bt_device_status)).setTypeface(mTypefaceRegular);
        ((Button) getView().findViewById(R.id.btn_connect)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_vehicle_information)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_vin_frame_number_label)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_vin_frame_number)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_model_label)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_year_make_model)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_check_support)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_check_support_tap_here)).setTypeface(mTypefaceRegular);
        ((CheckBox) getView().findViewById(R.id.cb_enhanced_diagnostics)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_bt_device_status)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_progress_status)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_progress_percentage)).setTypeface(mTypefaceRegular);
        ((Button) getView().findViewById(R.id.btn_scan)).setTypeface(mTypefaceRegular);
        ((Button) getView().findViewById(R.id.btn_abort)).setTypeface(mTypefaceRegular);

        // Logs the current locale; nothing else reads it.
        Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;
        Log.d(TAG, "CURRENT LOCALE: " + locale.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listen for Bluetooth adapter state changes.
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(mBluetoothStateChangeReceiver, bluetoothStateFilter);
        // The receiver is registered before this call, so an adapter switched on from the enable
        // dialog is seen by the receiver.
        initializeBluetooth();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is created on the first resume and restarted with the same callback field on
        // later ones, pairing with close() in onPause.
        if (mBluetoothService == null) {
            mBluetoothService = new BluetoothService(getActivity(), mApiService, mServiceCallback, true);
        } else {
            mBluetoothService.restart(mServiceCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBluetoothService != null) {
            mBluetoothService.close();
        }
    }

    /**
     * Binds the views and wires the buttons. The scan button's listener is the main step machine
     * of the workflow.
     */
    private void initViewElements(View rootView) {
        deviceSpinner = rootView.findViewById(R.id.device_spinner);
        tv_bt_status = rootView.findViewById(R.id.tv_bt_device_status);
        btStatusImage = rootView.findViewById(R.id.btStatusImage);
        btn_connect = rootView.findViewById(R.id.btn_connect);
        tv_vehicle_information = rootView.findViewById(R.id.tv_vehicle_information);
        ll_vin_frame_number = rootView.findViewById(R.id.ll_vin_frame_number);
        tv_vin_frame_number_label = rootView.findViewById(R.id.tv_vin_frame_number_label);
        tv_vin_frame_number = rootView.findViewById(R.id.tv_vin_frame_number);
        ll_year_make_model = rootView.findViewById(R.id.ll_year_make_model);
        tv_year_make_model = rootView.findViewById(R.id.tv_year_make_model);
        fl_progress = rootView.findViewById(R.id.fl_progress);
        tv_progress_percentage = rootView.findViewById(R.id.tv_progress_percentage);
        tv_process_status = rootView.findViewById(R.id.tv_progress_status);
        ll_check_support = rootView.findViewById(R.id.ll_check_support);
        cb_enhanced_diagnostics = rootView.findViewById(R.id.cb_enhanced_diagnostics);
        btn_scan = rootView.findViewById(R.id.btn_scan);
        btn_abort = rootView.findViewById(R.id.btn_abort);

        btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectWithChosenDevice();
            }
        });

        // Each press advances one step. It reads the VIN from the car when neither identifier is
        // known, or looks the VIN up from a frame number. It decodes a known VIN when no vehicle
        // text is shown yet. Otherwise it passes the gates (switch dialog, client selection,
        // client config fetch, claim dialog) and finally sends the claim values or starts the
        // crash scan. Every gate returns, so after each dialog the flow continues from that
        // dialog's own buttons or from another press.
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chosenDeviceAddress = getChosenDevice();
                // Without a chosen adapter the press does nothing; the button state and progress
                // area stay as they were.
                if(chosenDeviceAddress == null || chosenDeviceAddress.isEmpty()) return;
                disableScanButton();
                fl_progress.setVisibility(View.VISIBLE);
                if (mVin == null && mFrameNumber == null) {
                    mBluetoothService.getVin();
                } else if(mVin == null) {
                    mBluetoothService.getVinByFrameNumber(mFrameNumber);
                } else if(tv_year_make_model.getText().toString().isEmpty()) {
                    mBluetoothService.processVin(mVin);
                } else {
                    if (shouldShowObdSwitchRequiredDialog) {
                        showObdSwitchRequiredDialog();
                        return;
                    }
                    // Client selection is required only until a client key is picked; once
                    // mClientOrganizationKey is set, this gate is skipped.
                    if (shouldShowClientSelectionDialog && mClientOrganizationKey == null) {
                        showClientSelectionDialog();
                        return;
                    }
                    // A picked client without its config first fetches it; the answer arrives in
                    // onAppConfigFound, which continues with analyzeAppConfig.
                    if (mClientOrganizationKey != null && mClientAppConfig == null) {
                        getClientAppConfig();
                        return;
                    }
                    if (shouldShowClaimInfoDialog && !claimInfoSubmitted) {
                        showClaimInfoDialog();
                        return;
                    }
                    // Example: claim values were submitted but the service still reports
                    // claimInfoSentToServer false. The press resends the stored values, using the
                    // client key when a client was picked and the user key otherwise. A press
                    // starts the crash scan only once the service reports them sent.
                    if (claimInfoSubmitted && !mBluetoothService.claimInfoSentToServer) {
                        String organizationKey = mClientOrganizationKey != null ? mClientOrganizationKey : mUserOrganizationKey;
                        mBluetoothService.sendClaimInfoToServer(organizationKey, mIsTestScan, mClaimNumber, mPolicyNumber, mStockNumber, mLicensePlate, mOdometerReading, mOdometerReadingUnit, mPostedSpeedLimit, mSpeedUnit, mNumberOfOccupants, mWasStationary, mLatitude, mLongitude, mAddress, mNotes, mReportedVin);
                    } else {
                        mBluetoothService.runCrashScan(mVin, mClientOrganizationKey);
                    }
                }
            }
        });

        btn_abort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbortConfirmDialog();
            }
        });

        tv_process_status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(tv_process_status.getText() == "") {
                    tv_process_status.setVisibility(View.GONE);
                }
            }
        });

        // Opens an external support page. The isAdded check guards startActivity, which a fragment
        // may call only while attached.
        rootView.findViewById(R.id.tv_check_support_tap_here).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://secure.scanportal.example/info/check_support"));
                if (isAdded()) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Entry point from onStart and from a granted permission result. The adapter is fetched first
     * so checkBluetoothEnabled sees the current one. A missing permission stops here, and the
     * request's answer calls this method again.
     */
    private void initializeBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!checkBluetoothPermission()) return;
        // Missing hardware only logs, an enabled adapter fills the list, and a switched-off
        // adapter prompts the user to turn it on.
        switch (checkBluetoothEnabled()) {
            case BT_NOT_CONNECTED:
                Log.d(TAG, "Bluetooth Unavailable");
                break;
            case BT_CONNECTED:
                populateDeviceSpinner();
                Log.d(TAG, "Bluetooth Enabled. Show Spinner");
                break;
            case BT_CONNECTING:
                showBluetoothEnableDialog();
        }
    }

    /**
     * Lists bonded devices whose name contains a fixed marker. It restores the last used adapter
     * by name and installs the selection listener that saves the name and connects.
     */
    private void populateDeviceSpinner() {
        List<BluetoothDevice> devices = new ArrayList<>();
        List<BluetoothDevice> obdLinkDevices = new ArrayList<>();
        devices.addAll(getPairedDevice());
        for (BluetoothDevice device : devices) {
            String deviceName = device.getName();
            // Devices without a name are skipped along with every device lacking the marker. An
            // empty result leaves the spinner empty.
            if (deviceName != null && deviceName.contains("OBDLink")) obdLinkDevices.add(device);
        }
        CustomArrayAdapter adapter = new CustomArrayAdapter(mContext, R.layout.spinner_bluetooth_device, obdLinkDevices);
        adapter.setDropDownViewResource(R.layout.spinner_bluetooth_device);
        deviceSpinner.setAdapter(adapter);

        SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        String lastDevice = pref.getString("LAST_DEVICE", "");

        // Example: a saved name "X" with list [A, X] selects position 1 and leaves
        // bluetoothNeverConnected unchanged. With no saved name, or a saved name absent from the
        // list, the flag is set, so a failed connection shows the never-connected dialog.
        if(!lastDevice.isEmpty()) {
            for (int i = 0; i < deviceSpinner.getAdapter().getCount(); i++) {
                if(((BluetoothDevice)deviceSpinner.getAdapter().getItem(i)).getName().compareTo(lastDevice) == 0) {
                    deviceSpinner.setSelection(i);
                    break;
                }
            }
            if(deviceSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION || ((BluetoothDevice)deviceSpinner.getSelectedItem()).getName().compareTo(lastDevice) != 0) bluetoothNeverConnected = true;
        } else {
            bluetoothNeverConnected = true;
        }

        // Every selection stores the device name under LAST_DEVICE with a synchronous commit and
        // connects at once. Changing the spinner therefore acts like pressing Connect for that
        // device.
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SharedPreferences.Editor lastDevicePref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit();
                lastDevicePref.putString("LAST_DEVICE", ((BluetoothDevice)parentView.getItemAtPosition(position)).getName());
                lastDevicePref.commit();

                // Connect and the scan button use the address; the name serves only to restore the
                // selection next time.
                chosenDevice = ((BluetoothDevice)parentView.getItemAtPosition(position)).getAddress();
                connectWithChosenDevice();
            }

            // Losing the selection also clears chosenDevice, so the scan button does nothing until
            // another device is picked.
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                setBluetoothStatusUI(BT_NOT_CONNECTED);
                chosenDevice = null;
            }
        });
    }

    /**
     * Shared by the Connect button and spinner selection. An off adapter triggers the enable
     * dialog, and a missing one just logs. Otherwise Scan is disabled and progress shown until the
     * service reports through onConnectionUpdate, which decides whether scanning can continue.
     */
    private void connectWithChosenDevice() {
        Log.d(TAG, "connectWithChosenDevice");
        if (checkBluetoothEnabled() == BT_CONNECTING) {
            showBluetoothEnableDialog();
            return;
        }

        if (checkBluetoothEnabled() == BT_NOT_CONNECTED) {
            Log.d(TAG, "Bluetooth Unavailable");
            return;
        }

        btn_scan.setEnabled(false);
        fl_progress.setVisibility(View.VISIBLE);
        tv_bt_status.setVisibility(View.VISIBLE);
        btStatusImage.setVisibility(View.VISIBLE);

        setBluetoothStatusUI(BT_CONNECTING);
        // Credentials, country and the user's organization key loaded in onActivityCreated travel
        // with the connect request.
        mBluetoothService.connect(getChosenDevice(), mEmail, mPassword, mCountryCode, mUserOrganizationKey);
    }

    public String getChosenDevice(){
        return chosenDevice;
    }

    /**
     * Returns false only after issuing a request, whose answer arrives in
     * onRequestPermissionsResult. On releases before S it returns true whatever the check
     * reported.
     */
    private boolean checkBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // Runtime Bluetooth permissions only exist from Android 12 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, BLUETOOTH_RUNTIME_PERMISSION);
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first grant result is examined. A grant reruns initializeBluetooth; a denial shows
     * a dialog whose Yes button calls checkBluetoothPermission to request again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        if(requestCode == BLUETOOTH_RUNTIME_PERMISSION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initializeBluetooth();
            } else {
                showBluetoothPermissionRequiredDialog();
                Log.d(TAG, "User denied permission");
            }
        }
    }

    /**
     * Maps adapter state to the BT_ codes: no adapter gives BT_NOT_CONNECTED, present but disabled
     * gives BT_CONNECTING, and enabled gives BT_CONNECTED. The adapter is fetched again when the
     * static field is empty.
     */
    private int checkBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothAdapter == null) {
            return BT_NOT_CONNECTED;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return BT_CONNECTING;
        } else {
            return BT_CONNECTED;
        }
    }

    private Set<BluetoothDevice> getPairedDevice() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Bonded devices are read only from a fully on adapter; turning-on and turning-off states
        // keep the old set.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            pairedDevices = bluetoothAdapter.getBondedDevices();
        }
        return pairedDevices;
    }

    /**
     * Posts to the UI thread because results arrive from service callbacks. The host is told the
     * scan completed and switches to the result tab every time. A new result dialog is created
     * only when none exists or the previous one is not showing, so a second result does not open
     * over a visible one.
     */
    private void showResultDialog(final CrashScanData csd) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onScanComplete();
                    if(mResultDialog == null || mResultDialog.getDialog() == null || (mResultDialog.getDialog() != null && !mResultDialog.getDialog().isShowing())) {
                        mResultDialog = new DialogFragmentResult();
                        Bundle result = new Bundle();
                        // The result travels serialized in the arguments, with the email and the
                        // user config as JSON.
                        result.putSerializable("key_crash_scan_data", csd);
                        result.putString("key_email", mEmail);
                        result.putString("key_user_app_config", new Gson().toJson(mUserAppConfig));
                        mResultDialog.setArguments(result);
                        mResultDialog.show(getFragmentManager(), "DialogFragmentResult");
                    }
                    mCallback.goToResultTab();
                }
            });
        }
    }

    /**
     * Shown after the user denies the permission request. Yes asks again through
     * checkBluetoothPermission; No disables the Connect button and closes.
     */
    private void showBluetoothPermissionRequiredDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogWarning = LayoutInflater.from(getContext()).inflate(R.layout.dialog_warning, null);
                    ((TextView) dialogWarning.findViewById(R.id.tv_dialog_warning)).setTypeface(mTypefaceBold);
                    if(dialogWarning.findViewById(R.id.tv_dialog_warning) != null) {
                        ((TextView) dialogWarning.findViewById(R.id.tv_dialog_warning)).setText(R.string.bluetooth_permission_title);
                    }
                    TextView message = dialogWarning.findViewById(R.id.tv_dialog_message);
                    message.setTypeface(mTypefaceRegular);
                    message.setText(R.string.bluetooth_permission_message);
                    builder.setView(dialogWarning)
                            .setPositiveButton(R.string.bluetooth_permission_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FragmentRequest.this.checkBluetoothPermission();
                                }
                            })
                            .setNegativeButton(R.string.bluetooth_permission_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    btn_connect.setEnabled(false);
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * Yes switches the adapter on directly with enable() and shows an ongoing message; the device
     * list follows when the state receiver sees STATE_ON. No only closes the dialog, leaving the
     * adapter off.
     */
    private void showBluetoothEnableDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NormalDialogTheme);
                    View enableBluetoothDialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bluetooth_enable, null);
                    ((TextView) enableBluetoothDialog.findViewById(R.id.tv_dialog_bluetooth_enable_title)).setTypeface(mTypefaceBold);
                    ((TextView) enableBluetoothDialog.findViewById(R.id.tv_dialog_bluetooth_enable_message)).setTypeface(mTypefaceRegular);
                    builder.setView(enableBluetoothDialog)
                            .setPositiveButton(R.string.bluetooth_enable_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    fl_progress.setVisibility(View.VISIBLE);
                                    tv_process_status.setText(R.string.bluetooth_enable_ongoing);
                                    btn_connect.setEnabled(false);
                                    BluetoothAdapter.getDefaultAdapter().enable();
                                }
                            })
                            .setNegativeButton(R.string.bluetooth_enable_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * Shown when a known adapter fails to connect, and when onError sees a closed socket or broken
     * pipe. Settings opens the system Bluetooth settings only if some activity can handle that
     * intent. The link text opens a help page under ApplicationMain.API_ROOT.
     */
    private void showBluetoothNotConnectedDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogNeverConnected = LayoutInflater.from(getContext()).inflate(R.layout.dialog_not_connected, null);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_title)).setTypeface(mTypefaceBold);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_not_message)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_trouble)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_tap_here)).setTypeface(mTypefaceRegular);

                    builder.setView(dialogNeverConnected)
                            .setPositiveButton(R.string.bluetooth_never_dismiss, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.bluetooth_never_settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    // The link is wired on the inflated view after create() because its handler
                    // has to dismiss alertDialog.
                    dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_tap_here).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            String obdPortLocationUrl = ApplicationMain.API_ROOT + "/info/obd_port_location";
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(obdPortLocationUrl));
                            if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });

                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * Same layout and buttons as the not-connected dialog, but for the case picked by
     * bluetoothNeverConnected. Its link opens a fixed external page instead of one under API_ROOT.
     */
    private void showBluetoothNeverConnectedDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogNeverConnected = LayoutInflater.from(getContext()).inflate(R.layout.dialog_never_connected, null);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_title)).setTypeface(mTypefaceBold);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_message)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_trouble)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_tap_here)).setTypeface(mTypefaceRegular);

                    builder.setView(dialogNeverConnected)
                            .setPositiveButton(R.string.bluetooth_never_dismiss, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.bluetooth_never_settings, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    dialogNeverConnected.findViewById(R.id.tv_dialog_bt_never_tap_here).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            String installernetUrl = "http://www.fitguide.installernet.com/nationwide/";
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(installernetUrl));
                            if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * Shown for VIN read or decode failures. The manual-input button opens
     * showVinFrameNumberDialog so the user can type a VIN or frame number instead.
     */
    private void showVinRetrievalFailedDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogVinRetrievalFailed = LayoutInflater.from(getContext()).inflate(R.layout.dialog_vin_retrieval_failed, null);
                    ((TextView) dialogVinRetrievalFailed.findViewById(R.id.tv_vin_retrieval_failed_title)).setTypeface(mTypefaceBold);
                    ((TextView) dialogVinRetrievalFailed.findViewById(R.id.tv_vin_retrieval_failed_top_message)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogVinRetrievalFailed.findViewById(R.id.tv_vin_retrieval_failed_bottom_message)).setTypeface(mTypefaceRegular);
                    builder.setView(dialogVinRetrievalFailed)
                            .setPositiveButton(R.string.warning_dismiss, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.vin_retrieval_manual_input, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    showVinFrameNumberDialog();
                                }
                            })
                            .setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * The status text and progress are cleared before the dialog is posted, which assumes the
     * caller is already on the UI thread, as view calls require.
     */
    private void showObdSwitchRequiredDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            tv_process_status.setText("");
            fl_progress.setVisibility(View.INVISIBLE);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogObdSwitchRequired = LayoutInflater.from(getContext()).inflate(R.layout.dialog_obd_switch_required, null);
                    ((TextView) dialogObdSwitchRequired.findViewById(R.id.tv_obd_switch_required_title)).setTypeface(mTypefaceBold);
                    ((TextView) dialogObdSwitchRequired.findViewById(R.id.tv_obd_switch_required_top_content)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogObdSwitchRequired.findViewById(R.id.tv_obd_switch_required_bottom_content)).setTypeface(mTypefaceRegular);

                    // mDlcType value 3 swaps in the alternative text and picture; any other value
                    // keeps the layout's defaults.
                    if(mBluetoothService.mDlcType.intValue() == 3) {
                        ((TextView) dialogObdSwitchRequired.findViewById(R.id.tv_obd_switch_required_top_content)).setText(getText(R.string.obd_switch_required_top_content_i));
                        ((ImageView) dialogObdSwitchRequired.findViewById(R.id.iv_obd_switch_required)).setImageResource(R.drawable.ic_obd_switch_i_a);
                    }

                    builder.setView(dialogObdSwitchRequired)
                            .setPositiveButton(R.string.obd_switch_continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Continue clears the flag and moves to the next pending gate:
                                    // hood, then client selection, then the config check, which
                                    // may lead to the claim dialog or the scan.
                                    shouldShowObdSwitchRequiredDialog = false;
                                    if (shouldShowOpenHoodDialog) {
                                        showOpenHoodDialog();
                                    } else if (shouldShowClientSelectionDialog) {
                                        showClientSelectionDialog();
                                    } else {
                                        analyzeAppConfig();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.obd_switch_get_help, new DialogInterface.OnClickListener() {
                                // Help and Abort re-enable Scan but leave the flag set, so a later
                                // Scan press with a decoded vehicle shows this dialog again before
                                // the other gates.
                                public void onClick(DialogInterface dialog, int id) {
                                    enableScanButton();
                                    dialog.dismiss();
                                    String obdSwitchGuide = ApplicationMain.API_ROOT + "/info/obd_switch_guide";
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(obdSwitchGuide));
                                    if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNeutralButton(R.string.obd_switch_abort, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    enableScanButton();
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button3)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button3)).setTextColor(getResources().getColor(R.color.status_red));
                }
            });
        }
    }

    private void showOpenHoodDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            tv_process_status.setText("");
            fl_progress.setVisibility(View.INVISIBLE);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogOpenHood = LayoutInflater.from(getContext()).inflate(R.layout.dialog_open_hood, null);
                    ((TextView) dialogOpenHood.findViewById(R.id.tv_open_hood_title)).setTypeface(mTypefaceBold);
                    ((TextView) dialogOpenHood.findViewById(R.id.tv_open_hood_top_content)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogOpenHood.findViewById(R.id.tv_open_hood_bottom_content)).setTypeface(mTypefaceRegular);
                    // Wording depends on mCountryCode. For AU, GB, NZ and ZA the message uses the
                    // bonnet text and the title is formatted with "Bonnet"; any other code,
                    // including the default CA, uses "Hood".
                    String bonnet = "Hood";
                    List<String> BonnetCountries = Arrays.asList("AU", "GB", "NZ", "ZA");
                    if (BonnetCountries.contains(mCountryCode)) {
                        ((TextView) dialogOpenHood.findViewById(R.id.tv_open_hood_top_content)).setText(getText(R.string.open_hood_top_content_bonnet));
                        bonnet = "Bonnet";
                    }
                    ((TextView) dialogOpenHood.findViewById(R.id.tv_open_hood_title)).setText(getString(R.string.open_hood_title, bonnet));
                    builder.setView(dialogOpenHood)
                            .setPositiveButton(R.string.open_hood_continue, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Continue clears the hood flag and moves on to client
                                    // selection or the config check; the dialog has no other
                                    // button and cannot be cancelled.
                                    shouldShowOpenHoodDialog = false;
                                    if (shouldShowClientSelectionDialog) {
                                        showClientSelectionDialog();
                                    } else {
                                        analyzeAppConfig();
                                    }
                                }
                            })
                            .setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * Shown when CRASH_SCAN reports "data missing". Bypass disables Scan and asks the service for
     * its alternative run on the current VIN. Dismiss leaves Scan enabled, as onError already set
     * it.
     */
    private void showDataMissingDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogDataMissing = LayoutInflater.from(getContext()).inflate(R.layout.dialog_data_missing, null);
                    ((TextView) dialogDataMissing.findViewById(R.id.tv_data_missing_title)).setTypeface(mTypefaceBold);
                    ((TextView) dialogDataMissing.findViewById(R.id.tv_data_missing_message)).setTypeface(mTypefaceRegular);
                    builder.setView(dialogDataMissing)
                            .setPositiveButton(R.string.warning_dismiss, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.data_missing_bypass, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    disableScanButton();
                                    mBluetoothService.runTechstream(mVin);
                                }
                            }).setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.status_red));
                }
            });
        }
    }

    /**
     * Shown for any INITIALIZE_CRASH_SCAN error; its bypass button behaves as in the data-missing
     * dialog.
     */
    private void showModuleNotDetectedDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogEdrNotDetected = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edr_not_detected, null);
                    ((TextView) dialogEdrNotDetected.findViewById(R.id.tv_edr_not_detected_title)).setTypeface(mTypefaceBold);
                    ((TextView) dialogEdrNotDetected.findViewById(R.id.tv_edr_not_detected_top_message)).setTypeface(mTypefaceRegular);
                    ((TextView) dialogEdrNotDetected.findViewById(R.id.tv_edr_not_detected_bottom_message)).setTypeface(mTypefaceRegular);

                    // The bottom text is built in three parts. It starts with the base message,
                    // adds one note chosen by mDlcType (1 and 3 have their own, null has the
                    // no-switch note, other values add none), then the bypass hint. getText keeps
                    // any styling of those strings, and the whole sequence is set on the view.
                    SpannableStringBuilder builder_msg = new SpannableStringBuilder();
                    builder_msg.append(getString(R.string.edr_not_detected_bottom_message));

                    if (mBluetoothService.mDlcType != null) {
                        if (mBluetoothService.mDlcType.intValue() == 1) {
                            builder_msg.append(getText(R.string.edr_not_detected_obd_switch_message_o));
                        } else if (mBluetoothService.mDlcType.intValue() == 3) {
                            builder_msg.append(getText(R.string.edr_not_detected_obd_switch_message_i));
                        }
                    } else {
                        builder_msg.append(getText(R.string.edr_not_detected_no_obd_switch_message));
                    }

                    builder_msg.append(getText(R.string.edr_not_detected_tap_bypass));

                    ((TextView) dialogEdrNotDetected.findViewById(R.id.tv_edr_not_detected_bottom_message)).setText(builder_msg.subSequence(0, builder_msg.length()));
                    builder.setView(dialogEdrNotDetected)
                            .setPositiveButton(R.string.warning_dismiss, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.edr_not_detected_bypass, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    disableScanButton();
                                    mBluetoothService.runTechstream(mVin);
                                }
                            }).setCancelable(false);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    ((Button) alertDialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                    ((Button) alertDialog.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.status_red));
                }
            });
        }
    }

    /**
     * With no mUserAppConfig the dialog asks for the VIN. Otherwise its vinFrameNumberDialog must
     * be exactly FRAME_NUMBER, VIN or BOTH; any other spelling throws before the dialog is built.
     */
    private void showVinFrameNumberDialog() {
        final VehicleIdDialogType vehicleIdDialogType = mUserAppConfig == null ? VehicleIdDialogType.VIN : VehicleIdDialogType.valueOf(mUserAppConfig.vinFrameNumberDialog);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_vin_frame_number_input, null);
                    ((TextView) view.findViewById(R.id.tv_vin_frame_input_title)).setTypeface(mTypefaceBold);
                    ((TextView) view.findViewById(R.id.tv_vin_frame_top_message)).setTypeface(mTypefaceRegular);
                    ((TextView) view.findViewById(R.id.tv_vin_frame_bottom_message)).setTypeface(mTypefaceRegular);
                    ((RadioButton) view.findViewById(R.id.radio_frame_number)).setTypeface(mTypefaceRegular);
                    ((RadioButton) view.findViewById(R.id.radio_vin)).setTypeface(mTypefaceRegular);
                    ((EditText) view.findViewById(R.id.et_vin_input)).setTypeface(mTypefaceRegular);
                    ((EditText) view.findViewById(R.id.et_frame_number_model_code)).setTypeface(mTypefaceRegular);
                    ((EditText) view.findViewById(R.id.et_frame_number_serial_number)).setTypeface(mTypefaceRegular);
                    ((Switch) view.findViewById(R.id.switch_is_d2m)).setTypeface(mTypefaceRegular);

                    // BOTH shows the radio group and opens on the VIN input. VIN and FRAME_NUMBER
                    // each show only their own input section.
                    if (vehicleIdDialogType == VehicleIdDialogType.BOTH) {
                        view.findViewById(R.id.rg_vehicle_id_type).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.tv_vin_frame_bottom_message).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.cl_vin_input).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tv_vin_frame_input_title)).setText(R.string.vin_frame_number_vehicle_id);
                        ((TextView) view.findViewById(R.id.tv_vin_frame_top_message)).setText(R.string.vin_frame_number_top_message);
                        ((TextView) view.findViewById(R.id.tv_vin_frame_bottom_message)).setText(R.string.vin_frame_number_vin_message);
                    } else if (vehicleIdDialogType == VehicleIdDialogType.VIN) {
                        ((TextView) view.findViewById(R.id.tv_vin_frame_input_title)).setText(R.string.vin_frame_number_enter_vin);
                        ((TextView) view.findViewById(R.id.tv_vin_frame_top_message)).setText(R.string.vin_frame_number_vin_message);
                        view.findViewById(R.id.cl_vin_input).setVisibility(View.VISIBLE);
                    } else if (vehicleIdDialogType == VehicleIdDialogType.FRAME_NUMBER) {
                        ((TextView) view.findViewById(R.id.tv_vin_frame_input_title)).setText(R.string.vin_frame_number_enter_frame_number);
                        ((TextView) view.findViewById(R.id.tv_vin_frame_top_message)).setText(R.string.vin_frame_number_frame_number_message);
                        view.findViewById(R.id.cl_frame_number_input).setVisibility(View.VISIBLE);
                    }

                    // The D2M switch is shown only when the preference allows it, yet its checked
                    // state is passed to the service on every OK press.
                    if (mHasD2MMode) view.findViewById(R.id.ll_is_d2m).setVisibility(View.VISIBLE);

                    // Switching the radio toggles the two input sections and the help line. It
                    // matters only while the group is visible, that is in BOTH.
                    final RadioGroup rg_vehicle_id_type = view.findViewById(R.id.rg_vehicle_id_type);
                    rg_vehicle_id_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            if (checkedId == R.id.radio_vin) {
                                view.findViewById(R.id.cl_frame_number_input).setVisibility(View.GONE);
                                view.findViewById(R.id.cl_vin_input).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.tv_vin_frame_bottom_message)).setText(R.string.vin_frame_number_vin_message);
                            } else {
                                view.findViewById(R.id.cl_vin_input).setVisibility(View.GONE);
                                view.findViewById(R.id.cl_frame_number_input).setVisibility(View.VISIBLE);
                                ((TextView) view.findViewById(R.id.tv_vin_frame_bottom_message)).setText(R.string.vin_frame_number_frame_number_message);
                            }
                        }
                    });

                    final Switch switch_is_d2m = view.findViewById(R.id.switch_is_d2m);

                    final ImageView iv_vin_input = view.findViewById(R.id.iv_vin_input);
                    final EditText et_vin_input = view.findViewById(R.id.et_vin_input);
                    et_vin_input.setTypeface(mTypefaceRegular);
                    // A VIN is valid at exactly 17 characters, each a letter or digit as Character
                    // defines them; valid input turns green and shows the icon. Example: pasting
                    // 18 characters takes the else branch, which keeps the first 17 and moves the
                    // cursor to the end. That setText runs this watcher again with 17 characters,
                    // which then validates. The default colours are captured once so they can be
                    // restored.
                    et_vin_input.addTextChangedListener(new TextWatcher() {
                        final ColorStateList defaultColors = et_vin_input.getTextColors();
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        public void afterTextChanged(Editable s) {
                            if (s.toString().length() == 17) {
                                manualVinInputValid = true;
                                for (int i = 0; i < 17; i++) {
                                    if (!Character.isLetterOrDigit(s.toString().charAt(i))) {
                                        manualVinInputValid = false;
                                        break;
                                    }
                                }
                                if (manualVinInputValid) {
                                    et_vin_input.setTextColor(getResources().getColor(R.color.status_green));
                                    iv_vin_input.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                                    iv_vin_input.clearColorFilter();
                                    iv_vin_input.setVisibility(View.VISIBLE);
                                }
                            } else {
                                manualVinInputValid = false;
                                et_vin_input.setTextColor(defaultColors);
                                iv_vin_input.setVisibility(View.INVISIBLE);
                                if (s.toString().length() > 17) {
                                    et_vin_input.setText(s.toString().substring(0, 17));
                                    et_vin_input.setSelection(17);
                                }
                            }
                        }
                    });

                    final ImageView iv_frame_number_input = view.findViewById(R.id.iv_frame_number_input);
                    final EditText et_frame_number_model_code = view.findViewById(R.id.et_frame_number_model_code);
                    // A model code is valid at 4 to 6 letters or digits. Any edit restores the
                    // default colour and hides the shared frame-number icon, removing red marks
                    // left by a rejected OK press.
                    et_frame_number_model_code.addTextChangedListener(new TextWatcher() {
                        final ColorStateList defaultColors = et_frame_number_model_code.getTextColors();
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        public void afterTextChanged(Editable s) {
                            if (s.toString().length() < 4 || s.toString().length() > 6) {
                                manualModelCodeInputValid = false;
                            } else {
                                manualModelCodeInputValid = true;
                                for (int i = 0; i < s.toString().length(); i++) {
                                    if (!Character.isLetterOrDigit(s.toString().charAt(i))) {
                                        manualModelCodeInputValid = false;
                                        break;
                                    }
                                }
                            }
                            et_frame_number_model_code.setTextColor(defaultColors);
                            iv_frame_number_input.setVisibility(View.INVISIBLE);
                        }
                    });

                    final EditText et_frame_number_serial_number = view.findViewById(R.id.et_frame_number_serial_number);
                    // A serial number is valid at 5 to 7 digits, with no letters: "12345" passes,
                    // while "1234A" and "1234" fail.
                    et_frame_number_serial_number.addTextChangedListener(new TextWatcher() {
                        final ColorStateList defaultColors = et_frame_number_serial_number.getTextColors();
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        public void afterTextChanged(Editable s) {
                            if (s.toString().length() < 5 || s.toString().length() > 7) {
                                manualSerialNumberInputValid = false;
                            } else {
                                manualSerialNumberInputValid = true;
                                for (int i = 0; i < s.toString().length(); i++) {
                                    if (!Character.isDigit(s.toString().charAt(i))) {
                                        manualSerialNumberInputValid = false;
                                        break;
                                    }
                                }
                            }
                            et_frame_number_serial_number.setTextColor(defaultColors);
                            iv_frame_number_input.setVisibility(View.INVISIBLE);
                        }
                    });

                    // The buttons get null listeners here, and the positive one is replaced in
                    // onShow. A builder listener would close the dialog on every press; replacing
                    // the button's own click listener keeps it open while input is invalid.
                    final AlertDialog alertDialog = builder.setView(view)
                            .setPositiveButton(R.string.vin_input_ok, null)
                            .setNegativeButton(R.string.vin_input_cancel, null)
                            .setCancelable(false)
                            .create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            buttonPositive.setTypeface(mTypefaceBold);
                            buttonPositive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int checkedRadioButtonId = rg_vehicle_id_type.getCheckedRadioButtonId();
                                    boolean isD2M = switch_is_d2m.isChecked();
                                    // The D2M flag reaches the service before validation, so even
                                    // a rejected press updates it.
                                    mBluetoothService.setVinEntryFlags(isD2M);
                                    // The VIN path applies to the VIN type, or to BOTH with the
                                    // VIN radio checked. Every other case, including BOTH with no
                                    // radio checked, uses the frame-number fields.
                                    if (vehicleIdDialogType == VehicleIdDialogType.VIN || (vehicleIdDialogType == VehicleIdDialogType.BOTH && checkedRadioButtonId == R.id.radio_vin)) {
                                        if (manualVinInputValid) {
                                            mFrameNumber = null;
                                            mVin = et_vin_input.getText().toString();
                                            tv_vin_frame_number_label.setText(R.string.vin);
                                            tv_vin_frame_number.setText(mVin);
                                            tv_vehicle_information.setVisibility(View.VISIBLE);
                                            ll_vin_frame_number.setVisibility(View.VISIBLE);
                                            // A valid VIN clears any frame number, is shown under
                                            // the VIN label and is sent to the service for
                                            // decoding. The dialog closes only here or on the
                                            // frame-number success path.
                                            mBluetoothService.processVin(mVin);
                                            dialog.dismiss();
                                            return;
                                        }
                                        et_vin_input.setTextColor(getResources().getColor(R.color.status_red));
                                        iv_vin_input.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                        iv_vin_input.setColorFilter(getResources().getColor(R.color.status_red));
                                        iv_vin_input.setVisibility(View.VISIBLE);
                                    } else {
                                        // Both parts must be valid. Example: model code "AB12" and
                                        // serial "345678" give "AB12-345678", which is shown and
                                        // sent to the service for a VIN lookup. mVin is cleared so
                                        // that the scan button's frame-number branch applies.
                                        if (manualModelCodeInputValid && manualSerialNumberInputValid) {
                                            mVin = null;
                                            mFrameNumber = et_frame_number_model_code.getText().toString() + "-" + et_frame_number_serial_number.getText().toString();
                                            tv_vin_frame_number_label.setText(R.string.frame_number);
                                            tv_vin_frame_number.setText(mFrameNumber);
                                            tv_vehicle_information.setVisibility(View.VISIBLE);
                                            ll_vin_frame_number.setVisibility(View.VISIBLE);
                                            mBluetoothService.getVinByFrameNumber(mFrameNumber);
                                            dialog.dismiss();
                                            return;
                                        }
                                        // Each invalid field turns red on its own, and both share
                                        // one red icon that the next edit in either field hides.
                                        if (!manualModelCodeInputValid) {
                                            et_frame_number_model_code.setTextColor(getResources().getColor(R.color.status_red));
                                        }
                                        if (!manualSerialNumberInputValid) {
                                            et_frame_number_serial_number.setTextColor(getResources().getColor(R.color.status_red));
                                        }
                                        iv_frame_number_input.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                                        iv_frame_number_input.setColorFilter(getResources().getColor(R.color.status_red));
                                        iv_frame_number_input.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(mTypefaceBold);
                        }
                    });
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Generic error dialog. The host decides through shouldShowDialog whether this message may be
     * shown. The dismiss listener passes the same message to removeDialogKey, so each shown dialog
     * is paired with one removal.
     */
    private void showAlertDialog(final String message) {
        FragmentActivity activity = getActivity();
        if (activity != null && mCallback.shouldShowDialog(message)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogWarning = LayoutInflater.from(getContext()).inflate(R.layout.dialog_warning, null);
                    ((TextView) dialogWarning.findViewById(R.id.tv_dialog_warning)).setTypeface(mTypefaceBold);
                    TextView dialogMessage = dialogWarning.findViewById(R.id.tv_dialog_message);
                    dialogMessage.setTypeface(mTypefaceRegular);
                    dialogMessage.setText(message);
                    builder.setView(dialogWarning)
                            .setPositiveButton(R.string.dialog_button_dismiss,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mCallback.removeDialogKey(message);
                                }
                            })
                            .setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    ((Button) dialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    private void showAbortConfirmDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BlueButtonDialogTheme);
                    View dialogAbortConfirm = LayoutInflater.from(getContext()).inflate(R.layout.dialog_warning, null);
                    ((TextView) dialogAbortConfirm.findViewById(R.id.tv_dialog_warning)).setTypeface(mTypefaceBold);
                    TextView dialogMessage = dialogAbortConfirm.findViewById(R.id.tv_dialog_message);
                    dialogMessage.setTypeface(mTypefaceRegular);
                    dialogMessage.setText(R.string.abort_confirm_message);
                    builder.setView(dialogAbortConfirm)
                            .setPositiveButton(R.string.abort_confirm_yes,
                                    new DialogInterface.OnClickListener() {
                                        // Yes stops the service, shows the aborting message and
                                        // disables Abort; the AlertDialog closes itself after
                                        // either button. With no service yet created, Yes only
                                        // closes.
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (mBluetoothService != null) {
                                                mBluetoothService.stop();
                                                tv_process_status.setText(R.string.aborting_current_process);
                                                btn_abort.setEnabled(false);
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.abort_confirm_no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    ((Button) dialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
                    ((Button) dialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * Maps a BT_ code onto the status text, colour, icon and buttons. Connecting disables Connect,
     * and Connected leaves it disabled while also disabling Scan, because onConnectionUpdate then
     * either starts a VIN read or re-enables Scan. Not connected re-enables Connect and swaps the
     * enhanced-diagnostics checkbox for the support link.
     */
    private void setBluetoothStatusUI(int status) {
        switch (status) {
            case BT_CONNECTING:
                tv_bt_status.setText(R.string.text_bluetooth_connecting);
                tv_bt_status.setTextColor(getResources().getColor(R.color.color_light_grey));
                btStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connecting));
                btn_connect.setEnabled(false);
                break;
            case BT_CONNECTED:
                tv_bt_status.setText(R.string.text_bluetooth_connected);
                tv_bt_status.setTextColor(getResources().getColor(R.color.status_green));
                btStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data));
                btn_scan.setEnabled(false);
                ll_check_support.setVisibility(View.GONE);
                cb_enhanced_diagnostics.setVisibility(View.VISIBLE);
                break;
            case BT_NOT_CONNECTED:
                tv_bt_status.setText(R.string.text_bluetooth_not_connected);
                tv_bt_status.setTextColor(getResources().getColor(R.color.status_yellow));
                btStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_detected));
                btn_connect.setEnabled(true);
                ll_check_support.setVisibility(View.VISIBLE);
                cb_enhanced_diagnostics.setVisibility(View.GONE);
        }
    }

    private void enableScanButton() {
        btn_scan.setEnabled(true);
    }

    private void disableScanButton() {
        btn_scan.setEnabled(false);
    }

    /**
     * Progress animation state. MESSAGE_DELAY is the delay in milliseconds between one-point
     * steps, so climbing from 0 to 100 takes at least about half a second.
     */
    private static final int MESSAGE_DELAY = 5;
    private static final int PROGRESS_MSG_UPDATE = 10000;
    private static final int PROGRESS_MSG_RESET = 10001;
    private int mCurrentProgress = 0;
    /**
     * Upper bound for the climb. Each rescheduled message reads it afresh, so a higher target
     * arriving mid-climb extends the running chain instead of starting a second one.
     */
    private volatile int mTargetProgress;
    /**
     * True while an update chain is running; setProgressStep starts a new chain only when it is
     * false.
     */
    private boolean mProgressAnimating = false;
    private int mTotalSteps;
    private float mProgressMultiple = 1;
    /**
     * Built from a callback, so it runs on the looper of the thread that constructs the fragment.
     * UPDATE messages carry the shown value in arg1 and the target in arg2. Each one displays arg1
     * and, while below the target, posts the next message with arg1 + 1 and the latest
     * mTargetProgress.
     */
    @SuppressLint("HandlerLeak")
    private Handler mProgressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            int progress = msg.arg1;
            int updateProgress = msg.arg2;
            switch (msg.what) {
                case PROGRESS_MSG_UPDATE:
                    // A target of 0 stops the chain and shows "0%".
                    if (updateProgress == 0) {
                        tv_progress_percentage.setText("0%");
                        mProgressHandler.removeMessages(PROGRESS_MSG_UPDATE);
                        mProgressAnimating = false;
                        return true;
                    }
                    // Example: target 38 from 0 shows 0%, 1%, ... 38% at 5 ms intervals and stops
                    // when arg1 equals arg2. If arg1 already exceeds arg2 nothing moves, except
                    // that a value of 100 or more prints "100%".
                    if(progress <= updateProgress) {
                        tv_progress_percentage.setText(progress +"%");
                        mCurrentProgress = progress;
                        if (progress == updateProgress) {
                            mProgressAnimating = false;
                            return true;
                        }
                        android.os.Message newProgressMsg = mProgressHandler.obtainMessage();
                        newProgressMsg.what = PROGRESS_MSG_UPDATE;
                        newProgressMsg.arg1 = ++mCurrentProgress;
                        newProgressMsg.arg2 = mTargetProgress;
                        mProgressHandler.sendMessageDelayed(newProgressMsg, MESSAGE_DELAY);
                        mProgressAnimating = true;
                    } else {
                        if(msg.arg1 >= 100) {
                            tv_progress_percentage.setText("100%");
                        }
                    }
                    break;
                // Reset blanks the text rather than printing 0%, so the percentage stays empty
                // until the next climb starts.
                case PROGRESS_MSG_RESET:
                    tv_progress_percentage.setText("");
                    mProgressAnimating = false;
                    break;
            }
            return true;
        }
    });

    /**
     * Converts a step count to a percentage using mProgressMultiple from setProgressMax. Example:
     * 8 total steps give 12.5 per step, so step 3 rounds 37.5 to 38, and step 8 or more is forced
     * to 100. A result of 0 resets. Only a value above the current one is applied, so progress
     * does not move backward here.
     */
    private void setProgressStep(int step) {
        int updateProgress = Math.round(step * mProgressMultiple);
        if(step >= mTotalSteps) updateProgress = 100;
        if(updateProgress == 0) {
            resetProgress();
            return;
        }
        if(updateProgress > mCurrentProgress) {
            mTargetProgress = updateProgress > 100 ? 100 : updateProgress;
            if (!mProgressAnimating) animateToProgress();
        }
    }

    /**
     * Call before any step of a task. It resets the display and derives the per-step factor; for
     * example, 4 steps give 25.0.
     */
    private void setProgressMax(int totalSteps) {
        resetProgress();
        mTotalSteps = totalSteps;
        mProgressMultiple = 100F / totalSteps;
    }

    /**
     * Pending UPDATE messages are dropped and the counters zeroed at once. Clearing the text and
     * mProgressAnimating waits until the posted RESET message runs.
     */
    private void resetProgress() {
        mProgressHandler.removeMessages(PROGRESS_MSG_UPDATE);
        mCurrentProgress = 0;
        mTargetProgress = 0;
        android.os.Message msg = mProgressHandler.obtainMessage();
        msg.what = PROGRESS_MSG_RESET;
        mProgressHandler.sendMessage(msg);
    }

    /**
     * Starts a chain at the current value; the handler carries it on one point at a time.
     */
    private void animateToProgress() {
        android.os.Message newProgressMsg = mProgressHandler.obtainMessage();
        newProgressMsg.what = PROGRESS_MSG_UPDATE;
        newProgressMsg.arg1 = mCurrentProgress;
        newProgressMsg.arg2 = mTargetProgress;
        mProgressHandler.sendMessageDelayed(newProgressMsg, MESSAGE_DELAY);
    }

    /**
     * Receives all service events, and each handler updates views directly and picks the next
     * dialog or service call.
     */
    private IServiceCallback mServiceCallback = new IServiceCallback() {
        @Override
        public void onConnectionUpdate(int task, int status) {
            if(task == BluetoothTask.CONNECT.getValue()) {
                if(status == Consts.STATE_CONNECTION_CONNECTING) {
                    setBluetoothStatusUI(BT_CONNECTING);
                } else if(status == Consts.STATE_CONNECTION_SUCCESS) {
                    setBluetoothStatusUI(BT_CONNECTED);
                    // The automatic read happens once; it disables Scan and shows progress just as
                    // a Scan press would.
                    if(initialScan) {
                        initialScan = false;
                        disableScanButton();
                        fl_progress.setVisibility(View.VISIBLE);
                        mBluetoothService.getVin();
                    } else {
                        enableScanButton();
                        tv_process_status.setText("");
                        fl_progress.setVisibility(View.INVISIBLE);
                    }
                } else if(status == Consts.STATE_CONNECTION_FAILED) {
                    setBluetoothStatusUI(BT_NOT_CONNECTED);
                    tv_process_status.setText("");
                    tv_progress_percentage.setText("");
                    fl_progress.setVisibility(View.INVISIBLE);
                    if(bluetoothNeverConnected) {
                        showBluetoothNeverConnectedDialog();
                    } else {
                        showBluetoothNotConnectedDialog();
                    }
                }
            }
        }

        // A non-empty message shows the progress area with that text. Null or empty hides progress
        // and clears both the text and the percentage.
        @Override
        public void onProgressUpdate(int task, final String output) {
            if(output != null && !output.isEmpty()) {
                tv_process_status.setText(output);
                fl_progress.setVisibility(View.VISIBLE);
            } else {
                tv_process_status.setText("");
                tv_progress_percentage.setText("");
                fl_progress.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onProgressPercentageVisibility(boolean visible) {
            if(visible) {
                tv_progress_percentage.setVisibility(View.VISIBLE);
            } else {
                tv_progress_percentage.setText("");
                tv_progress_percentage.setVisibility(View.INVISIBLE);
            }
        }

        // Classifies the failure, and the order of checks matters because one message can match
        // several. Connection loss wins for any task, then VIN read or decode failures, then any
        // crash-scan init error, then missing data. Those four show their own dialog and empty the
        // message. "stopped" and "nodata" set it to null so nothing changes, and any other message
        // goes to the generic dialog.
        @Override
        public void onError(int task, String errMsg) {
            String dialogMessage = errMsg;
            // Matching is on the lowercased text, so "Broken Pipe" and "broken pipe" behave alike.
            // Scan stays disabled because the connection has to be made again first.
            if(errMsg.toLowerCase().contains("socket closed") || errMsg.toLowerCase().contains("broken pipe")) {
                setBluetoothStatusUI(BT_NOT_CONNECTED);
                btn_scan.setEnabled(false);
                showBluetoothNotConnectedDialog();
                dialogMessage = "";
            } else if ((task == BluetoothTask.GET_VIN.getValue() || task == BluetoothTask.PROCESS_VIN.getValue())
                    && (errMsg.toLowerCase().contains("unabletoconnect") || errMsg.toLowerCase().contains("index") || errMsg.toLowerCase().equals("retrieval failed"))) {
                // Example: GET_VIN with "Index 5 out of range" matches "index", while "retrieval
                // failed" must equal the whole lowercased message.
                showVinRetrievalFailedDialog();
                enableScanButton();
                dialogMessage = "";
            } else if (task == BluetoothTask.INITIALIZE_CRASH_SCAN.getValue()) {
                // Every INITIALIZE_CRASH_SCAN error lands here, whatever its text.
                showModuleNotDetectedDialog();
                enableScanButton();
                dialogMessage = "";
            } else if (task == BluetoothTask.CRASH_SCAN.getValue() && errMsg.toLowerCase().equals("data missing")) {
                showDataMissingDialog();
                enableScanButton();
                dialogMessage = "";
            } else if (errMsg.toLowerCase().contains("stopped") || errMsg.toLowerCase().contains("nodata")) {
                // Example: "Process stopped" during any task is silent, leaving the progress text,
                // percentage and Scan button as they are.
                dialogMessage = null;
            }
            // An empty message resets progress without a dialog. A non-empty one also re-enables
            // Scan and goes through showAlertDialog.
            if(dialogMessage != null) {
                tv_process_status.setText("");
                tv_progress_percentage.setText("");
                fl_progress.setVisibility(View.INVISIBLE);
                if(!dialogMessage.isEmpty()) {
                    enableScanButton();
                    showAlertDialog(dialogMessage);
                }
            }
        }

        // The VIN is stored unconditionally but shown only when no frame number is set, so a VIN
        // found from a frame number leaves the frame number on screen.
        @Override
        public void onVinFound(String vin) {
            FragmentRequest.this.mVin = vin;
            if (mFrameNumber == null) {
                FragmentRequest.this.tv_vin_frame_number_label.setText(R.string.vin);
                FragmentRequest.this.tv_vin_frame_number.setText(vin);
                FragmentRequest.this.tv_vehicle_information.setVisibility(View.VISIBLE);
                FragmentRequest.this.ll_vin_frame_number.setVisibility(View.VISIBLE);
            }
        }

        // Shows the decoded vehicle, then starts the gates. mDlcType and mShouldOpenHood from the
        // service raise the switch and hood flags, and the first pending dialog of switch, hood
        // and client selection is shown. With none pending, the config check runs, ending in the
        // claim dialog or the scan. Without a chosen adapter it stops after showing the text.
        @Override
        public void onVehicleInfoFound(String vehicleInfo) {
            FragmentRequest.this.tv_year_make_model.setText(vehicleInfo);
            FragmentRequest.this.ll_year_make_model.setVisibility(View.VISIBLE);
            String chosenDeviceAddress = getChosenDevice();

            if(chosenDeviceAddress == null || chosenDeviceAddress.isEmpty()) return;
            // The flags are only raised here: a non-null mDlcType of any value requires the switch
            // dialog.
            if (mBluetoothService.mDlcType != null) shouldShowObdSwitchRequiredDialog = true;
            if (mBluetoothService.mShouldOpenHood) shouldShowOpenHoodDialog = true;

            if (shouldShowObdSwitchRequiredDialog) {
                showObdSwitchRequiredDialog();
                return;
            }
            if (shouldShowOpenHoodDialog) {
                showOpenHoodDialog();
                return;
            }
            if (shouldShowClientSelectionDialog) {
                showClientSelectionDialog();
                return;
            }
            fl_progress.setVisibility(View.VISIBLE);
            analyzeAppConfig();
        }

        // Clears the per-vehicle state before showing the result, so the next Scan press starts
        // again from reading a VIN. The user's own settings and the represented-client list are
        // kept.
        @Override
        public void onCrashDataFound(CrashScanData crashScanData) {
            FragmentRequest.this.tv_vehicle_information.setVisibility(View.INVISIBLE);
            FragmentRequest.this.ll_vin_frame_number.setVisibility(View.INVISIBLE);
            FragmentRequest.this.ll_year_make_model.setVisibility(View.INVISIBLE);
            // Clearing the client key and config sends the next vehicle through client selection
            // again when represented clients exist.
            FragmentRequest.this.mClientOrganizationKey = null;
            FragmentRequest.this.mClientAppConfig = null;
            FragmentRequest.this.mVin = null;
            FragmentRequest.this.mFrameNumber = null;
            FragmentRequest.this.claimInfoSubmitted = false;
            FragmentRequest.this.tv_vin_frame_number.setText("");
            FragmentRequest.this.tv_year_make_model.setText("");
            showResultDialog(crashScanData);
        }

        // Reached after getClientAppConfig; from then on the client's config takes precedence over
        // the user's in analyzeAppConfig.
        @Override
        public void onAppConfigFound(AppConfig appConfig) {
            mClientAppConfig = appConfig;
            analyzeAppConfig();
        }

        // The service asks for a manual model choice for this VIN. Progress is cleared and Scan
        // re-enabled before the child dialog opens. onSubmit is the entry that sends a VIN with
        // year, make and model to the service.
        @Override
        public void onModelDialogRequest(final String vin) {
            tv_process_status.setText("");
            fl_progress.setVisibility(View.INVISIBLE);
            enableScanButton();
            DialogFragment dialogFragmentModelSelection = new DialogFragmentModelSelection();
            Bundle bundle = new Bundle();
            bundle.putString("vin", vin);
            dialogFragmentModelSelection.setArguments(bundle);
            dialogFragmentModelSelection.show(getChildFragmentManager(),"DialogFragmentModelSelection");
        }

        // Resets progress and Scan after a stop, the counterpart of the abort dialog.
        @Override
        public void onTaskCancelled() {
            tv_process_status.setText("");
            fl_progress.setVisibility(View.INVISIBLE);
            enableScanButton();
        }

        // A task announces its step count before its steps; this resets the percentage and makes
        // it visible.
        @Override
        public void onMaxStepChanged(int task, int max) {
            setProgressMax(max);
            tv_progress_percentage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStepUpdate(int task, int steps) {
            // A step of -1 is skipped, leaving the percentage where it is.
            if(steps != -1) {
                setProgressStep(steps);
            }
        }

        // The service pulls the checkbox value when it needs it, so the box can be changed until
        // that moment.
        @Override
        public void onEnhancedDiagnosticsEnableCheck() {
            mBluetoothService.enhancedDiagnosticsEnabled = cb_enhanced_diagnostics.isChecked();
        }

        // Clears the frame number once a VIN task succeeds, so the next Scan press takes a VIN
        // branch instead of the frame-number lookup.
        @Override
        public void onVinTaskSuccess() {
            mFrameNumber = null;
        }

        // Resets the screen on any failure and after POST_SCAN_OPERATION. A successful completion
        // of another task leaves progress visible for the next step.
        @Override
        public void onTaskComplete(int task, boolean success) {
            if(!success || task == BluetoothTask.POST_SCAN_OPERATION.getValue()) {
                enableScanButton();
                tv_process_status.setText("");
                tv_progress_percentage.setText("");
                fl_progress.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Forwards every activity result to the claim dialog once one has been created; nothing else
     * here consumes activity results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mDialogFragmentClaimInfo != null) {
            mDialogFragmentClaimInfo.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Raw ArrayAdapter over BluetoothDevice items. The closed view and each drop-down row are
     * drawn alike, with the device name in white, reusing a recycled row when one is passed in.
     */
    private class CustomArrayAdapter extends ArrayAdapter {
        private CustomArrayAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            BluetoothDevice item = (BluetoothDevice) getItem(position);
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_bluetooth_device, parent,false);
            }
            TextView tv = convertView.findViewById(R.id.tv_spinner_item);
            tv.setTypeface(mTypefaceRegular);
            tv.setTextColor(Color.WHITE);
            tv.setText(item.getName());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            BluetoothDevice item = (BluetoothDevice) getItem(position);
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_bluetooth_device, parent,false);
            }
            TextView tv = convertView.findViewById(R.id.tv_spinner_item);
            tv.setTypeface(mTypefaceRegular);
            tv.setTextColor(Color.WHITE);
            tv.setText(item.getName());
            return convertView;
        }
    }

    /**
     * Passes the user's key, the client list and the user config as JSON to the child dialog. Scan
     * is re-enabled first, so if the dialog closes without a pick, the next press returns here
     * because mClientOrganizationKey is still null.
     */
    private void showClientSelectionDialog() {
        tv_process_status.setText("");
        fl_progress.setVisibility(View.INVISIBLE);
        enableScanButton();
        DialogFragment dialogFragmentClientSelection = new DialogFragmentClientSelection();
        Bundle bundle = new Bundle();
        bundle.putString("key_user_organization_key", mUserOrganizationKey);
        bundle.putString("key_represented_clients", new Gson().toJson(mRepresentedClients));
        bundle.putString("key_app_config", new Gson().toJson(mUserAppConfig));
        dialogFragmentClientSelection.setArguments(bundle);
        dialogFragmentClientSelection.show(getChildFragmentManager(),"DialogFragmentClientSelection");
    }

    /**
     * Scan stays disabled until the service answers through onAppConfigFound.
     */
    private void getClientAppConfig() {
        disableScanButton();
        mBluetoothService.getClientAppConfig(mClientOrganizationKey);
    }

    /**
     * Chooses between the claim dialog and starting the scan. With no config at all, the scan
     * starts directly. Otherwise the client config, when present, replaces the user's. Any one of
     * the eleven has-flags asks for claim details first and sets shouldShowClaimInfoDialog, so the
     * scan button also insists on the dialog.
     */
    private void analyzeAppConfig() {
        if (mClientAppConfig == null && mUserAppConfig == null) {
            disableScanButton();
            mBluetoothService.runCrashScan(mVin, mClientOrganizationKey);
            return;
        }
        // Example: a client config with only hasNotes true asks for claim details even when the
        // user config has every flag false.
        AppConfig appConfig = mClientAppConfig == null ? mUserAppConfig : mClientAppConfig;
        if (appConfig.hasPersonalVehicleCheckbox
                || appConfig.hasClaimNumber
                || appConfig.hasStockNumber
                || appConfig.hasPolicyNumber
                || appConfig.hasLicensePlate
                || appConfig.hasOdometerReading
                || appConfig.hasPostedSpeedLimit
                || appConfig.hasNumberOfOccupants
                || appConfig.hasWasStationary
                || appConfig.hasScanLocation
                || appConfig.hasNotes) {
            shouldShowClaimInfoDialog = true;
            showClaimInfoDialog();
        } else {
            disableScanButton();
            mBluetoothService.runCrashScan(mVin, mClientOrganizationKey);
        }
    }

    /**
     * The dialog gets the VIN, the active config (client first), the active organization key and
     * the client name, which is null when no client was picked. The fragment is kept in
     * mDialogFragmentClaimInfo so onActivityResult can forward results to it.
     */
    private void showClaimInfoDialog() {
        tv_process_status.setText("");
        fl_progress.setVisibility(View.INVISIBLE);
        enableScanButton();
        mDialogFragmentClaimInfo = new DialogFragmentClaimInfo();
        Bundle bundle = new Bundle();
        bundle.putString("vin", mVin);
        if (mClientAppConfig != null) {
            bundle.putString("key_app_config", new Gson().toJson(mClientAppConfig));
        } else {
            bundle.putString("key_app_config", new Gson().toJson(mUserAppConfig));
        }
        if(mClientOrganizationKey != null) {
            bundle.putString("organization_key", mClientOrganizationKey);
        } else {
            bundle.putString("organization_key", mUserOrganizationKey);
        }
        bundle.putString("client_name", mClientName);
        mDialogFragmentClaimInfo.setArguments(bundle);
        mDialogFragmentClaimInfo.show(getChildFragmentManager(),"DialogFragmentClaimInfo");
    }

    /**
     * Sends a VIN with year, make and model to the service for decoding. Scan stays disabled and
     * progress visible while it works.
     */
    @Override
    public void onSubmit(String vin, int year, String make, String model) {
        disableScanButton();
        fl_progress.setVisibility(View.VISIBLE);
        mBluetoothService.processVin(vin, year, make, model);
    }

    /**
     * Stores the picked client and fetches its config; the name is later passed to the claim
     * dialog.
     */
    @Override
    public void onSubmitClientSelection(String clientOrganizationKey, String clientName) {
        mClientOrganizationKey = clientOrganizationKey;
        mClientName = clientName;
        getClientAppConfig();
    }

    /**
     * Keeps every claim value in fields before sending, so a later Scan press can resend them
     * while the service reports claimInfoSentToServer false. The isPersonal value is kept in
     * mIsTestScan and sent in that position. Here the organizationKey argument is used as given,
     * while the scan-button resend picks the client or user key itself.
     */
    @Override
    public void onSubmitClaimInfo(
            String organizationKey,
            boolean isPersonal,
            String claimNumber,
            String policyNumber,
            String stockNumber,
            String licensePlate,
            int odometerReading,
            String odometerReadingUnit,
            int postedSpeedLimit,
            String speedUnit,
            int numberOfOccupants,
            Boolean wasStationary,
            double latitude,
            double longitude,
            String address,
            String notes,
            String reportedVin) {
        mIsTestScan = isPersonal;
        mClaimNumber = claimNumber;
        mPolicyNumber = policyNumber;
        mStockNumber = stockNumber;
        mLicensePlate = licensePlate;
        mOdometerReading = odometerReading;
        mOdometerReadingUnit = odometerReadingUnit;
        mPostedSpeedLimit = postedSpeedLimit;
        mSpeedUnit = speedUnit;
        mNumberOfOccupants = numberOfOccupants;
        mWasStationary = wasStationary;
        mLatitude = latitude;
        mLongitude = longitude;
        mAddress = address;
        mNotes = notes;
        mReportedVin = reportedVin;
        // Set before the send so that the scan button does not reopen the claim dialog for this
        // vehicle.
        claimInfoSubmitted = true;
        disableScanButton();
        fl_progress.setVisibility(View.VISIBLE);
        mBluetoothService.sendClaimInfoToServer(
                organizationKey,
                mIsTestScan,
                mClaimNumber,
                mPolicyNumber,
                mStockNumber,
                mLicensePlate,
                mOdometerReading,
                mOdometerReadingUnit,
                mPostedSpeedLimit,
                mSpeedUnit,
                mNumberOfOccupants,
                mWasStationary,
                mLatitude,
                mLongitude,
                mAddress,
                mNotes,
                mReportedVin);
    }
}
