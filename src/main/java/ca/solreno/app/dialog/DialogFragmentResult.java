/*
 * Shows the results of one vehicle scan as a full-screen dialog. It also lets the user take,
 * preview, rotate, delete and upload photos kept in a folder per VIN, and opens report URLs in a
 * browser. onActivityCreated reads the arguments and app config, fills the static label strings,
 * then builds mData through loadScanDetails or loadScanCompletion; ResultAdapter draws those rows
 * by their type and status. loadPhoto lists the VIN folder into mPhotoPaths for PhotoAdapter,
 * launchCamera and createImageFile add a file to it, and onActivityResult followed by onResume
 * refreshes the strip. The popup menu starts PhotoUploadTask, which sends each photo through the
 * injected ApiService on a background thread.
 */
package ca.solreno.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;
import ca.solreno.app.adapter.PhotoAdapter;
import ca.solreno.app.ui.ApplicationMain;
import ca.solreno.app.util.Util;
import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.EmailPayload;
import ca.solreno.scan.api.PhotoUploadResponse;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class DialogFragmentResult extends DialogFragment {
    private static final String TAG = "DialogFragmentResult";

    /**
     * Argument keys read in onActivityCreated: a serializable CrashScanData and the user's e-mail.
     * The app config JSON uses the literal key "key_user_app_config" there rather than a constant.
     */
    public final static String KEY_CRASH_SCAN_DATA = "key_crash_scan_data";
    public final static String KEY_EMAIL = "key_email";

    /**
     * Request code passed to startActivityForResult in launchCamera and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Bundle key that carries mCurrentPhotoPath across recreation, because the fragment can be
     * rebuilt while the camera app is in front and onActivityResult still needs the placeholder
     * path.
     */
    private static final String KEY_CURRENT_PHOTO_PATH = "key_current_photo_path";

    /**
     * Display texts for the detail rows. They are static but filled from string resources only in
     * onActivityCreated, so they must be assigned before loadScanDetails reads them, and each new
     * instance overwrites them.
     */
    private static String NO_ACCIDENT_DATA;
    private static String ACCIDENT_DETECTED;
    private static String CRASH_SCAN_UNSUPPORTED;
    private static String NO_RESPONSE;
    private static String MANUAL_DECODING;
    private static String ERROR_ENCOUNTERED;
    private static String PERSONAL_VEHICLE;
    private static String TEST_SCAN;
    private static String NOT_DETECTED;
    private static String UNKNOWN;

    private static String TEST_PASSED;
    private static String TEST_FAILED_DTC;
    private static String TEST_FAILED_NOT_READY;

    private static String ENHANCED_DIAGNOSTICS_DISABLED;
    private static String ENHANCED_DIAGNOSTICS_UNSUPPORTED;

    /**
     * Set by the application component in onAttach; PhotoUploadTask uses it for the upload
     * request.
     */
    @Inject
    ApiService mApiService;

    /**
     * Parsed from the JSON argument; null when that argument is absent or empty, which hides the
     * configured report button and keeps mHasScanDetails false.
     */
    private AppConfig mUserAppConfig;

    /**
     * Rows drawn by ResultAdapter; loadScanCompletion and loadScanDetails each clear it and
     * rebuild it in display order.
     */
    private ArrayList<ScanResult> mData;

    private RecyclerView rv_result;
    private RecyclerView rv_photo;
    private ResultAdapter mAdapter;
    /**
     * Absolute photo paths, plus the PhotoAdapter.VALUE_ADD_PHOTO marker while there is room. The
     * same list object is handed to PhotoAdapter, so loadPhoto edits it in place and then notifies
     * the adapter.
     */
    private ArrayList<String> mPhotoPaths;
    private LinearLayoutManager mLayoutManager;
    private LinearLayoutManager mPhotoLayoutManager;
    private PhotoAdapter mPhotoAdapter;
    /**
     * Created on the first showMenu call and reused after that.
     */
    private PopupMenu mPopupMenu;
    /**
     * The preview shown most recently, kept so that a confirmed delete can close it.
     */
    private AlertDialog mPreviewDialog;
    /**
     * The last upload started; checked before a new one so uploads never overlap.
     */
    private PhotoUploadTask mPhotoUploadTask;

    /**
     * Static, so all instances share it, and each onActivityCreated replaces it from its own
     * arguments. The report button logic, downloadReport and previewReport read its fields without
     * a null check, so the arguments must carry it.
     */
    private static CrashScanData mProcess;
    private String mEmail;
    /**
     * Labels for the three overview rows; loadScanDetails reads indexes 0 to 2, so the resource
     * array needs at least three entries.
     */
    private String[] mOverviewFields;
    /**
     * Loaded in onActivityCreated before the result adapter is created; holders, bind calls and
     * the report dialog all read these fields.
     */
    private Typeface mTypefaceBold;
    private Typeface mTypefaceRegular;
    private Typeface mTypefaceItalic;

    /**
     * Copied from mUserAppConfig.hasScanDetails; chooses loadScanDetails over loadScanCompletion
     * and gates each detail section.
     */
    private boolean mHasScanDetails = false;
    private EmailPayload emailPayload;

    /**
     * Path of the empty file made for the capture in progress. It is set by createImageFile, saved
     * by onSaveInstanceState and cleared in onActivityResult.
     */
    private String mCurrentPhotoPath;
    /**
     * Set in onActivityResult, which runs before onResume; onResume then reloads the photo strip
     * once and resets it.
     */
    private boolean mShouldRefreshPhoto = false;

    private String mCountryCode;

    /**
     * The lists are created here, not in a lifecycle callback, because mPhotoPaths is handed to
     * PhotoAdapter by reference and must stay the same object.
     */
    public DialogFragmentResult() {
        mData = new ArrayList<>();
        mPhotoPaths = new ArrayList<>();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast requires the application class to be ApplicationMain. Injection happens before
        // onCreate, so mApiService is ready before any upload can start.
        ApplicationMain app = (ApplicationMain) context.getApplicationContext();
        app.mAppComponent.inject(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frameless full-screen style must be set before the dialog is built, which is why it
        // happens here and not in onCreateView.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogFragment);

        // Recovers the capture path when the fragment is recreated while the camera app is open.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString(KEY_CURRENT_PHOTO_PATH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rv_result = view.findViewById(R.id.rv_result);
        rv_photo = view.findViewById(R.id.rv_photo);

        // Apply handler functions to the target views.
        view.findViewById(R.id.iv_close).setOnClickListener(ocl);
        view.findViewById(R.id.tv_get_report).setOnClickListener(ocl);
        view.findViewById(R.id.iv_more).setOnClickListener(ocl);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The typefaces load first because the ResultAdapter created below builds holders that
        // apply them at once.
        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");
        mTypefaceItalic = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Italic.ttf");

        TextView tv_get_report = getView().findViewById(R.id.tv_get_report);
        tv_get_report.setTypeface(mTypefaceBold);
        TextView tv_diagnostic_scan_results = getView().findViewById(R.id.tv_diagnostic_scan_results);
        tv_diagnostic_scan_results.setTypeface(mTypefaceRegular);

        // Vertical list for the result rows. The adapter must exist before loadScanDetails or
        // loadScanCompletion calls notifyDataSetChanged at the end of this method.
        mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rv_result.setLayoutManager(mLayoutManager);
        mAdapter = new ResultAdapter();
        rv_result.setAdapter(mAdapter);

        // Horizontal photo strip with a drawable divider between tiles. PhotoAdapter wraps
        // mPhotoPaths directly and reports taps to onItemClickListener.
        mPhotoLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rv_photo.setLayoutManager(mPhotoLayoutManager);
        DividerItemDecoration dividerItemDecoration =  new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.photo_item_divider));
        rv_photo.addItemDecoration(dividerItemDecoration);
        mPhotoAdapter = new PhotoAdapter(mPhotoPaths);
        mPhotoAdapter.setItemClickListener(onItemClickListener);
        rv_photo.setAdapter(mPhotoAdapter);

        // Read the crash scan data, e-mail and user app config from the arguments.
        Bundle args = getArguments();
        if (args != null) {
            mProcess = (CrashScanData) args.getSerializable(KEY_CRASH_SCAN_DATA);
            mEmail = args.getString(KEY_EMAIL);
            String appConfig = args.getString("key_user_app_config", "");
            // Gson returns null for an empty string, so a missing config leaves mUserAppConfig
            // null instead of throwing.
            mUserAppConfig = new Gson().fromJson(appConfig, AppConfig.class);
        }

        // Read from a preferences object exposed by ApplicationMain, with "CA" as fallback; it
        // becomes the country query parameter of the create and view report URLs.
        mCountryCode = ApplicationMain.getCountryCode().getString("key_country_code", "CA");

        // If vehicle is from the sample, then show "Get Sample Report" button only.
        if (mProcess.model.contains("(Sample)")) {
            // mProcess and its model must be non-null at this point. A sample model takes
            // precedence over any app config and relabels the button.
            getView().findViewById(R.id.tv_get_report).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.tv_get_report)).setText(R.string.btn_get_sample_report);
        }
        // If user app config is provided, then use app config to show report button.
        else if (mUserAppConfig != null && mUserAppConfig.hasReportButton) {
            // Only the two literal types change the button; any other reportButtonType leaves it
            // as the layout defines it. On click, DOWNLOAD opens the options dialog and every
            // other case opens a preview.
            if (mUserAppConfig.reportButtonType.equals("PREVIEW")) {
                getView().findViewById(R.id.tv_get_report).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.tv_get_report)).setText(R.string.btn_preview_report);
            }
            else if (mUserAppConfig.reportButtonType.equals("DOWNLOAD")) {
                getView().findViewById(R.id.tv_get_report).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.tv_get_report)).setText(R.string.btn_get_report);
            }
        }

        // Get 'Has Scan Details' permission from user app config.
        if (mUserAppConfig != null && mUserAppConfig.hasScanDetails) {
            mHasScanDetails = true;
        }

        // These assignments must run before loadScanDetails below, which builds its rows from
        // them.
        NO_ACCIDENT_DATA = getString(R.string.crash_scan_no_accident);
        ACCIDENT_DETECTED = getString(R.string.crash_scan_accident_detected);
        CRASH_SCAN_UNSUPPORTED = getString(R.string.crash_scan_unsupported);
        NO_RESPONSE = getString(R.string.crash_scan_no_response);
        MANUAL_DECODING = getString(R.string.crash_scan_manual_decoding);
        ERROR_ENCOUNTERED = getString(R.string.crash_scan_backend_error);
        PERSONAL_VEHICLE = getString(R.string.crash_scan_personal_vehicle);
        TEST_SCAN = getString(R.string.crash_scan_test_scan);
        NOT_DETECTED = getString(R.string.crash_scan_not_detected);
        UNKNOWN = getString(R.string.crash_scan_unknown);

        TEST_PASSED = getString(R.string.test_passed);
        TEST_FAILED_DTC = getString(R.string.test_failed_dtc);
        TEST_FAILED_NOT_READY = getString(R.string.drive_clean_not_ready);

        ENHANCED_DIAGNOSTICS_DISABLED = getString(R.string.enhanced_diagnostics_disabled);
        ENHANCED_DIAGNOSTICS_UNSUPPORTED = getString(R.string.enhanced_diagnostics_unsupported);

        // Check if the scan completion details are available or not. Load the given details accordingly.
        if (mHasScanDetails) {
            loadScanDetails();
        }
        else {
            loadScanCompletion();
        }
        // Shows the photos already saved for this VIN, without scrolling.
        loadPhoto(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture leaves the placeholder from createImageFile unused, so it
        // is deleted and no empty file appears in the strip. On success the camera has written the
        // photo into that file.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode != Activity.RESULT_OK) {
                final File photo = new File(mCurrentPhotoPath);
                photo.delete();
            }
            mCurrentPhotoPath = null;

            // The strip is reloaded in onResume rather than here, once the fragment is active
            // again.
            mShouldRefreshPhoto = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mShouldRefreshPhoto) {
            mShouldRefreshPhoto = false;
            loadPhoto(true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Save photo path to keep after app restart.
        if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
            outState.putString(KEY_CURRENT_PHOTO_PATH, mCurrentPhotoPath);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * One listener for close, menu and report button, dispatched by view id.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_close:
                    dismiss();
                    break;
                case R.id.iv_more:
                    showMenu(v);
                    break;
                case R.id.tv_get_report:
                    // If vehicle is from the sample, then download the sample report.
                    if (mProcess.model.contains("(Sample)")) {
                        downloadReport();
                    }
                    // Get 'Report Button' permission from user app config.
                    else if (mUserAppConfig != null && mUserAppConfig.hasReportButton && mUserAppConfig.reportButtonType.equals("DOWNLOAD")) {
                        showReportOptions();
                    }
                    else {
                        // Reached for PREVIEW configs, and also when there is no config or
                        // hasReportButton is false.
                        previewReport();
                    }
                    break;
            }
        }
    };

    private PhotoAdapter.OnItemClickListener onItemClickListener = new PhotoAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(String path) {
            // VALUE_ADD_PHOTO is the marker entry loadPhoto appends for the add tile; it
            // is not a file path.
            if (path.equals(PhotoAdapter.VALUE_ADD_PHOTO)) {
                launchCamera();
            }
            else {
                showPreviewDialog(path);
            }
        }

        @Override
        public void onItemLongClick(String path) {
            // A long press on a photo asks to delete it; on the add tile it acts like a tap.
            if (path.equals(PhotoAdapter.VALUE_ADD_PHOTO)) {
                launchCamera();
            }
            else {
                showDeleteConfirmDialog(path);
            }
        }
    };

    /**
     * Each button's tag holds the photo path set in showPreviewDialog. Rotation rewrites only the
     * EXIF orientation tag, not the pixels, and the open preview is not redrawn, so the new angle
     * shows the next time the photo is opened.
     */
    private View.OnClickListener preview_dialog_ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_rotate_left:
                    try {
                        String path = v.getTag().toString();
                        ExifInterface exifInterface = new ExifInterface(path);
                        // ExifInterface.rotate combines the given turn with the stored
                        // orientation, so four left turns bring the tag back to where it started.
                        exifInterface.rotate(-90);
                        exifInterface.saveAttributes();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.iv_rotate_right:
                    try {
                        String path = v.getTag().toString();
                        ExifInterface exifInterface = new ExifInterface(path);
                        exifInterface.rotate(90);
                        exifInterface.saveAttributes();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.iv_delete:
                    showDeleteConfirmDialog(v.getTag().toString());
                    break;
            }
        }
    };

    /**
     * Decodes the photo scaled to the screen, turns it upright by its EXIF orientation, and shows
     * it with rotate and delete buttons.
     */
    private void showPreviewDialog(final String path) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        int rotate;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing tag gives -1 and falls to the default. Flipped or transposed orientations
            // also give 0, so only the three plain rotations are applied; for example,
            // ORIENTATION_ROTATE_270 gives 270.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    rotate = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            rotate = 0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Util.getInSampleSize picks a subsampling factor against the screen size, so large camera
        // images are not decoded at full resolution.
        options.inSampleSize = Util.getInSampleSize(path, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            // A 90 or 270 degree turn swaps the sides: a 1000 x 750 decode becomes a 750 x 1000
            // bitmap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_photo_view, null, false);
        ((ImageView) view.findViewById(R.id.iv_photo)).setImageBitmap(bitmap);
        view.findViewById(R.id.iv_rotate_left).setOnClickListener(preview_dialog_ocl);
        view.findViewById(R.id.iv_rotate_left).setTag(path);
        view.findViewById(R.id.iv_rotate_right).setOnClickListener(preview_dialog_ocl);
        view.findViewById(R.id.iv_rotate_right).setTag(path);
        view.findViewById(R.id.iv_delete).setOnClickListener(preview_dialog_ocl);
        view.findViewById(R.id.iv_delete).setTag(path);

        // Stored in mPreviewDialog so that showDeleteConfirmDialog can close it after a delete.
        mPreviewDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        mPreviewDialog.show();
    }

    /**
     * Reached from a long press or from the preview's delete button. After OK it closes any open
     * preview and deletes the file. The strip is reloaded only when the delete succeeded, so a
     * failed delete changes nothing on screen.
     */
    private void showDeleteConfirmDialog(final String path) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_photo_delete_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mPreviewDialog != null && mPreviewDialog.isShowing()) {
                            mPreviewDialog.dismiss();
                        }
                        File file = new File(path);
                        if (file.delete()) {
                            loadPhoto(false);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Builds the short result used without scan-details permission: an overview header, one status
     * row, optional reminders, then an instruction row, in that order.
     */
    private void loadScanCompletion() {
        if (mProcess == null) {
            return;
        }

        mData.clear();

        ScanResult result = new ScanResult("", "");
        result.title = getString(R.string.scan_completion_overview);
        result.type = ScanResult.Type.TOP;
        result.status = ScanResult.Status.SCAN_OVERVIEW;
        mData.add(result);

        String scanResultLabel = getString(R.string.scan_completion_scan_result);
        String reminderLabel = getString(R.string.scan_completion_reminder);
        String instructionsLabel = getString(R.string.scan_completion_instructions);
        String completed = getString(R.string.scan_completion_completed);
        String failed = getString(R.string.scan_completion_failed);
        String rescan = getString(R.string.scan_completion_rescan);
        int yellow = getResources().getColor(R.color.status_yellow);
        int green = getResources().getColor(R.color.status_green);
        int grey = getResources().getColor(R.color.color_light_grey);

        // Set completion status.
        String scanCompletionStatus = failed;
        // Null crash data keeps the failed status. Codes are upper-cased first, so "y" counts as
        // "Y". N, Y, U, M, P and T count as completed, while R, D, E and any unknown code ask for
        // a rescan.
        if (mProcess.have_crash_data != null) {
            switch (mProcess.have_crash_data.toUpperCase()) {
                case "N":
                case "Y":
                case "U":
                case "M":
                case "P":
                case "T":
                    scanCompletionStatus = completed;
                    break;
                case "R":
                case "D":
                case "E":
                default:
                    scanCompletionStatus = rescan;
                    break;
            }
        }

        // Set scan result
        ScanResult item = new ScanResult(scanResultLabel, scanCompletionStatus);
        // Set ok if completed otherwise warning
        if (scanCompletionStatus.equals(completed)) {
            item.color = green;
            item.status = ScanResult.Status.OK;
        }
        else {
            item.color = yellow;
            item.status = ScanResult.Status.WARNING;
        }
        // MIDDLE rows draw no separator line; see ResultAdapter.
        item.type = ScanResult.Type.MIDDLE;
        mData.add(item);

        // Set reminders
        if (scanCompletionStatus.equals(completed)) {
            // Reminders appear only after a completed scan. A single reminder is shown as is; two
            // are numbered and split by a newline, as "1. first" then "2. second".
            List<String> reminders = new ArrayList<>();
            if (mProcess.manualVinEntry) {
                reminders.add(getString(R.string.scan_completion_vin_photo_reminder));
            }
            if (mProcess.obdSwitchRequired) {
                reminders.add(getString(R.string.scan_completion_obd_switch_reminder));
            }
            if (!reminders.isEmpty()) {
                StringBuilder buf = new StringBuilder();
                if (reminders.size() == 1) {
                    buf.append(reminders.get(0));
                }
                else {
                    for (int i = 0; i < reminders.size(); i++) {
                        buf.append(i + 1).append(". ").append(reminders.get(i));
                        if (i < reminders.size() - 1) {
                            buf.append("\n");
                        }
                    }
                }
                item = new ScanResult(reminderLabel, buf.toString());
                item.color = yellow;
                item.status = ScanResult.Status.NONE;
                item.type = ScanResult.Type.MIDDLE;
                mData.add(item);
            }
        }

        // Set instructions
        String instructions;
        // Each of the three statuses maps to one instruction string; failed is reached only when
        // have_crash_data was null.
        if (scanCompletionStatus.equals(completed)) {
            instructions = getString(R.string.scan_completion_completed_instructions);
        }
        else if (scanCompletionStatus.equals(rescan)) {
            instructions = getString(R.string.scan_completion_rescan_instructions);
        }
        else {
            instructions = getString(R.string.scan_completion_failed_instructions);
        }
        item = new ScanResult(instructionsLabel, instructions);
        item.color = grey;
        item.status = ScanResult.Status.NONE;
        item.type = ScanResult.Type.MIDDLE;
        mData.add(item);

        // One full refresh, since the whole list was rebuilt.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the detailed list in sections, each opened by a TOP header row: completion overview,
     * event data recorder, emissions and enhanced diagnostics. A section is added only when its
     * source field is non-null, and the order of the adds fixes the order on screen.
     */
    private void loadScanDetails() {
        if (mProcess == null) {
            return;
        }

        mData.clear();

        ScanResult item;
        int yellow = getResources().getColor(R.color.status_yellow);
        int green = getResources().getColor(R.color.status_green);
        int grey = getResources().getColor(R.color.color_light_grey);

        // Scan Overview
        if (mProcess.crashScanCompleted != null || mProcess.driveCleanCompleted != null || mProcess.enhancedDiagnosticsCompleted != null) {
            // The overview appears when at least one completion flag is set. Each row still needs
            // its own flags: a null supported flag drops the crash or enhanced row even when its
            // completed flag is set.
            mOverviewFields = getResources().getStringArray(R.array.scan_result_overview);

            item = new ScanResult("", "");
            item.title = "Scan Completion Overview";
            item.type = ScanResult.Type.TOP;
            item.status = ScanResult.Status.SCAN_OVERVIEW;
            mData.add(item);

            // Both boxed Booleans are unboxed below, which is why both are null-checked first.
            // Completed wins over unsupported; completed=false with supported=false gives
            // Unsupported in grey.
            if (mProcess.crashScanSupported != null && mProcess.crashScanCompleted != null) {
                if (mProcess.crashScanCompleted) {
                    item = new ScanResult(mOverviewFields[0], "Scan Completed");
                    item.color = green;
                    item.status = ScanResult.Status.OK;
                }
                else if (!mProcess.crashScanSupported) {
                    item = new ScanResult(mOverviewFields[0], "Unsupported");
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                }
                else {
                    item = new ScanResult(mOverviewFields[0], "Scan Failed");
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                }
                item.type = ScanResult.Type.MIDDLE;
                mData.add(item);
            }

            // Emissions completion has no supported flag, so only completed decides between the
            // two texts.
            if (mProcess.driveCleanCompleted != null) {
                if (mProcess.driveCleanCompleted) {
                    item = new ScanResult(mOverviewFields[1], "Scan Completed");
                    item.color = green;
                    item.status = ScanResult.Status.OK;
                }
                else {
                    item = new ScanResult(mOverviewFields[1], "Scan Failed");
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                }
                item.type = ScanResult.Type.MIDDLE;
                mData.add(item);
            }

            // Disabled is checked before unsupported, so completed=false, enabled=false and
            // supported=false shows Disabled; a null enabled flag skips that check. This row is
            // BOTTOM and closes the overview section.
            if (mProcess.enhancedDiagnosticsSupported != null && mProcess.enhancedDiagnosticsCompleted != null) {
                if (mProcess.enhancedDiagnosticsCompleted) {
                    item = new ScanResult(mOverviewFields[2], "Scan Completed");
                    item.color = green;
                    item.status = ScanResult.Status.OK;
                }
                else if (mProcess.enhancedDiagnosticsEnabled != null && !mProcess.enhancedDiagnosticsEnabled) {
                    item = new ScanResult(mOverviewFields[2], "Disabled");
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                }
                else if (!mProcess.enhancedDiagnosticsSupported) {
                    item = new ScanResult(mOverviewFields[2], "Unsupported");
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                }
                else {
                    item = new ScanResult(mOverviewFields[2], "Scan Failed");
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                }
                item.type = ScanResult.Type.BOTTOM;
                mData.add(item);
            }
        }

        // Event Data Recorder Checker
        if (mProcess.have_crash_data != null && mHasScanDetails) {
            // Index 0 labels the status row and index 1 the recommendation row.
            String[] fields = getResources().getStringArray(R.array.crash_scan_result);
            item = new ScanResult("", "");
            item.title = "Event Data Recorder";
            item.type = ScanResult.Type.TOP;
            item.status = ScanResult.Status.EVENT_DATA_RECORDER;
            mData.add(item);

            // N, Y, P, T and unknown codes close the section with a BOTTOM row; U, R, M, E and D
            // give a MIDDLE row. Of these, D, E, M and R get a recommendation row below that
            // closes the section, and U gets none.
            switch (mProcess.have_crash_data.toUpperCase()) {
                case "N":
                    item = new ScanResult(fields[0], NO_ACCIDENT_DATA);
                    item.color = green;
                    item.status = ScanResult.Status.OK;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                case "Y":
                    item = new ScanResult(fields[0], ACCIDENT_DETECTED);
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                case "U":
                    item = new ScanResult(fields[0], CRASH_SCAN_UNSUPPORTED);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.MIDDLE;
                    mData.add(item);
                    break;
                case "R":
                    item = new ScanResult(fields[0], NO_RESPONSE);
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                    item.type = ScanResult.Type.MIDDLE;
                    mData.add(item);
                    break;
                case "M":
                    item = new ScanResult(fields[0], MANUAL_DECODING);
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                    item.type = ScanResult.Type.MIDDLE;
                    mData.add(item);
                    break;
                case "E":
                    item = new ScanResult(fields[0], ERROR_ENCOUNTERED);
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                    item.type = ScanResult.Type.MIDDLE;
                    mData.add(item);
                    break;
                case "D":
                    item = new ScanResult(fields[0], NOT_DETECTED);
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                    item.type = ScanResult.Type.MIDDLE;
                    mData.add(item);
                    break;
                case "P":
                    item = new ScanResult(fields[0], PERSONAL_VEHICLE);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                case "T":
                    item = new ScanResult(fields[0], TEST_SCAN);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                default:
                    item = new ScanResult(fields[0], UNKNOWN);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
            }

            // Event Data Recorder Recommendation
            switch (mProcess.have_crash_data.toUpperCase()) {
                case "D":
                    item = new ScanResult(fields[1], getString(R.string.crash_scan_not_detected_recommendation));
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                case "E":
                    item = new ScanResult(fields[1], getString(R.string.crash_scan_backend_error_recommendation));
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                case "M":
                    item = new ScanResult(fields[1], getString(R.string.crash_scan_manual_decoding_recommendation));
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                case "R":
                    item = new ScanResult(fields[1], getString(R.string.crash_scan_no_response_recommendation));
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    item.type = ScanResult.Type.BOTTOM;
                    mData.add(item);
                    break;
                default:
                    break;
            }
        }

        // Emissions Testing
        if (mProcess.emissions != null && mHasScanDetails) {
            // fields[0] labels the result and fields[1] the trouble code row.
            String[] fields = getResources().getStringArray(R.array.drive_clean_result);
            // DriveClean Section Label
            item = new ScanResult("", "");
            item.title = "Emissions Testing";
            item.type = ScanResult.Type.TOP;
            item.status = ScanResult.Status.EMISSIONS_TESTING;
            mData.add(item);

            // DriveClean Pass
            switch (mProcess.emissions) {
                // The match is exact and case-sensitive; any other value, such as "pass", shows as
                // unknown in grey.
                case "Pass":
                    item = new ScanResult(fields[0], TEST_PASSED);
                    item.color = green;
                    item.status = ScanResult.Status.OK;
                    break;
                case "Fail":
                    item = new ScanResult(fields[0], TEST_FAILED_DTC);
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                    break;
                case "Not Ready":
                    item = new ScanResult(fields[0], TEST_FAILED_NOT_READY);
                    item.color = yellow;
                    item.status = ScanResult.Status.WARNING;
                    break;
                default:
                    item = new ScanResult(fields[0], UNKNOWN);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                    break;
            }
            // With no usable codes the result row closes the section. Otherwise it becomes MIDDLE,
            // and a grey row holding the raw dtc string closes it; that row's status is not set
            // here.
            if (mProcess.dtc == null || mProcess.dtc.isEmpty() || mProcess.dtc.equals("Unknown")) {
                item.type = ScanResult.Type.BOTTOM;
                mData.add(item);
            }
            else {
                item.type = ScanResult.Type.MIDDLE;
                mData.add(item);
                item = new ScanResult(fields[1], mProcess.dtc);
                item.color = grey;
                item.type = ScanResult.Type.BOTTOM;
                mData.add(item);
            }
        }

        // Enhanced Diagnostics
        if (mProcess.enhanced_dtc != null && mHasScanDetails) {
            // fields[0] labels the result and fields[1] the code row.
            String[] fields = getResources().getStringArray(R.array.enhanced_diagnostics_result);
            // Enhanced Diagnostics Section Label
            item = new ScanResult("", "");
            item.title = "Enhanced Diagnostics";
            item.type = ScanResult.Type.TOP;
            item.status = ScanResult.Status.ENHANCED_DIAGNOSTICS;
            mData.add(item);

            // Enhanced Diagnostics Pass
            if (mProcess.enhanced_dtc.isEmpty()) {
                // An empty string means no enhanced codes and counts as a pass. "Unknown" is
                // explained by the enabled and supported flags, and any other text is treated as
                // failing codes.
                item = new ScanResult(fields[0], TEST_PASSED);
                item.color = green;
                item.status = ScanResult.Status.OK;
            }
            else if (mProcess.enhanced_dtc.equals("Unknown")) {
                if (mProcess.enhancedDiagnosticsEnabled != null && !mProcess.enhancedDiagnosticsEnabled) {
                    item = new ScanResult(fields[0], ENHANCED_DIAGNOSTICS_DISABLED);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                }
                else if (mProcess.enhancedDiagnosticsSupported != null && !mProcess.enhancedDiagnosticsSupported) {
                    item = new ScanResult(fields[0], ENHANCED_DIAGNOSTICS_UNSUPPORTED);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                }
                else {
                    item = new ScanResult(fields[0], UNKNOWN);
                    item.color = grey;
                    item.status = ScanResult.Status.NONE;
                }
            }
            else {
                item = new ScanResult(fields[0], TEST_FAILED_DTC);
                item.color = yellow;
                item.status = ScanResult.Status.WARNING;
            }
            // Same closing rule as emissions: only real code text adds a second row.
            if (mProcess.enhanced_dtc.isEmpty() || mProcess.enhanced_dtc.equals("Unknown")) {
                item.type = ScanResult.Type.BOTTOM;
                mData.add(item);
            }
            else {
                item.type = ScanResult.Type.MIDDLE;
                mData.add(item);
                item = new ScanResult(fields[1], mProcess.enhanced_dtc);
                item.color = grey;
                item.type = ScanResult.Type.BOTTOM;
                mData.add(item);
            }
        }

        // Show the last item without a separator.
        if (mData.size() > 0 && mHasScanDetails) {
            // The last row becomes MIDDLE so that no separator is drawn under the final item.
            // Removing and re-adding the same object leaves it in the same position.
            ScanResult last = mData.get(mData.size() - 1);
            last.type = ScanResult.Type.MIDDLE;
            mData.remove(mData.size() - 1);
            mData.add(last);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds mPhotoPaths from the VIN folder, sorted by Util's comparator and capped at
     * PhotoAdapter.PHOTO_COUNT_LIMIT. The strip starts hidden and is shown only when the folder
     * holds files, so an empty or missing folder shows no strip and no add tile, and photos are
     * then added through the menu.
     */
    private void loadPhoto(boolean toLast) {
        mPhotoPaths.clear();
        rv_photo.setVisibility(View.GONE);

        File parent = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File folder = new File(parent, getFolderName(mProcess));

        if (folder.exists()) {
            File[] files = folder.listFiles();
            Arrays.sort(files, Util.getFileComparator());

            if (files.length != 0) {
                for (int i = 0; i < files.length && i < PhotoAdapter.PHOTO_COUNT_LIMIT; i++) {
                    File file = files[i];
                    mPhotoPaths.add(file.getAbsolutePath());
                }
                // The check uses the file count, not the list size. With a limit L, L-1 files give
                // L-1 paths plus the marker, and L or more files give the first L paths and no
                // marker.
                if (files.length < PhotoAdapter.PHOTO_COUNT_LIMIT) {
                    mPhotoPaths.add(PhotoAdapter.VALUE_ADD_PHOTO);
                }
                rv_photo.setVisibility(View.VISIBLE);
                mPhotoAdapter.notifyDataSetChanged();
                // Set after a capture so that the end of the strip is brought into view.
                if (toLast) {
                    rv_photo.scrollToPosition(mPhotoPaths.size() - 1);
                }
            }
        }
    }

    /**
     * Returns the index of the value with the largest absolute value, or -1 for a null or empty
     * list. Ties keep the first index, and because the running maximum starts at 0 with a strict
     * comparison, an all-zero list returns 0; [3.0, -5.0, 5.0] gives 1.
     */
    private int findMaxIndex(List<Double> list) {
        if (list == null || list.size() == 0) {
            return -1;
        }

        int index = 0;
        double maxValue = 0;
        for (int i = 0; i < list.size(); i++) {
            double value = list.get(i);
            double fAbsValue = list.get(i);
            if (value < 0) {
                fAbsValue = -fAbsValue;
            }
            if (maxValue < fAbsValue) {
                maxValue = fAbsValue;
                index = i;
            }
        }
        return index;
    }

    private void showMenu(View view) {
        if (mPopupMenu == null) {
            // Built on first use and anchored to the view from that first call; later calls show
            // the same menu.
            mPopupMenu = new PopupMenu(getActivity(), view, Gravity.BOTTOM | Gravity.START);
            mPopupMenu.inflate(R.menu.photo_menu);
            mPopupMenu.setOnMenuItemClickListener(omicl);
        }

        mPopupMenu.show();
    }

    private PopupMenu.OnMenuItemClickListener omicl = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                // The limit dialog shows only when the strip is full of real photos, that is, when
                // loadPhoto left out the marker; otherwise the camera opens.
                case R.id.add_photo:
                    // Same cap of 10 photos as in loadPhoto; the add tile's marker is no photo.
                    if (mPhotoPaths.size() >= PhotoAdapter.PHOTO_COUNT_LIMIT && !mPhotoPaths.contains(PhotoAdapter.VALUE_ADD_PHOTO)) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.photo_limit_reached)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    else {
                        launchCamera();
                    }
                    break;
                case R.id.upload:
                    // Nothing to send when the strip is empty.
                    if (mPhotoPaths.size() == 0) {
                        return true;
                    }
                    // A pending or running task blocks a new one, so repeated taps are ignored
                    // rather than starting parallel uploads. The array is a snapshot of the paths
                    // at this moment.
                    if (mPhotoUploadTask == null || mPhotoUploadTask.getStatus() == AsyncTask.Status.FINISHED) {
                        // Run the async task to upload the photos.
                        mPhotoUploadTask = new PhotoUploadTask(getActivity(), getView());
                        mPhotoUploadTask.execute(mPhotoPaths.toArray(new String[0]));
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Checks for a camera and a capture app, creates the target file, then starts the capture with
     * a FileProvider URI as its output, so the photo is written straight into that file. Missing
     * hardware or app gives a toast; a failed file creation returns with no message.
     */
    private void launchCamera() {
        PackageManager packageManager = getActivity().getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            Toast.makeText(getActivity(), R.string.no_camera, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (photoFile != null) {
                // The authority must match the one the FileProvider is declared with, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "ca.solreno.fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.failed_to_launch_camera, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Creates an empty placeholder in the VIN folder, named by local time to the second plus
     * ".jpg". It stores the path in mCurrentPhotoPath for onActivityResult and
     * onSaveInstanceState.
     */
    private File createImageFile() throws IOException {
        File parent = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File folder = new File(parent, getFolderName(mProcess));

        if (!folder.exists()) {
            // mkdirs also creates any missing parent directories.
            folder.mkdirs();
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File imageFile = new File(folder, imageFileName);
        imageFile.createNewFile();

        mCurrentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    @NonNull
    private static String getFolderName(CrashScanData data) {
        // Scans without a VIN share the "unknown" folder; the same name is sent as the vin form
        // field when uploading.
        return (data != null && data.vin != null && !data.vin.isEmpty()) ? data.vin : "unknown";
    }

    /**
     * Binds mData rows to item_data views. Each bind sets every visibility and text style it
     * relies on, because holders are recycled between rows of different kinds.
     */
    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_data, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
            ScanResult item = mData.get(position);
            // Detail rows carry no title, so it is cleared to drop text from a recycled header
            // row.
            if (item.title != null) {
                holder.tv_title.setText(item.title);
            }
            else {
                holder.tv_title.setText("");
            }
            holder.tv_label.setText(item.label);
            holder.tv_value.setText(item.value);
            // The value colour comes from the row (green, yellow or grey), set when the row was
            // built.
            holder.tv_value.setTextColor(item.color);

            // Status Icon
            switch (item.status) {
                // Status rows show the status icon: OK uses one drawable and WARNING another.
                // Header statuses show a title icon but leave iv_status alone; the TOP branch
                // below hides it, so the type switch must run after this one.
                case OK:
                    holder.iv_title.setVisibility(View.GONE);
                    holder.iv_status.setVisibility(View.VISIBLE);
                    holder.iv_status.setImageResource(R.drawable.ic_no_data);
                    break;
                case WARNING:
                    holder.iv_title.setVisibility(View.GONE);
                    holder.iv_status.setVisibility(View.VISIBLE);
                    holder.iv_status.setImageResource(R.drawable.ic_detected);
                    break;
                case NONE:
                    holder.iv_title.setVisibility(View.GONE);
                    holder.iv_status.setVisibility(View.GONE);
                    break;
                case SCAN_OVERVIEW:
                    holder.iv_title.setVisibility(View.VISIBLE);
                    holder.iv_title.setImageResource(R.drawable.ic_scan_overview);
                    break;
                case EVENT_DATA_RECORDER:
                    holder.iv_title.setVisibility(View.VISIBLE);
                    holder.iv_title.setImageResource(R.drawable.ic_edr);
                    break;
                case EMISSIONS_TESTING:
                    holder.iv_title.setVisibility(View.VISIBLE);
                    holder.iv_title.setImageResource(R.drawable.ic_emissions_testing);
                    break;
                case ENHANCED_DIAGNOSTICS:
                    holder.iv_title.setVisibility(View.VISIBLE);
                    holder.iv_title.setImageResource(R.drawable.ic_enhanced_diagnostics);
                    break;
            }

            // TOP shows only the title; MIDDLE and BOTTOM show label and value, and only BOTTOM
            // draws the separator line.
            switch (item.type) {
                case TOP:
                    holder.tv_title.setVisibility(View.VISIBLE);
                    holder.tv_label.setVisibility(View.GONE);
                    holder.tv_value.setVisibility(View.GONE);
                    holder.sp_top.setVisibility(View.VISIBLE);
                    holder.sp_bot.setVisibility(View.GONE);
                    holder.v_separator.setVisibility(View.GONE);
                    holder.iv_status.setVisibility(View.GONE);
                    break;
                case MIDDLE:
                    holder.tv_title.setVisibility(View.GONE);
                    holder.tv_label.setVisibility(View.VISIBLE);
                    holder.tv_value.setVisibility(View.VISIBLE);
                    holder.sp_top.setVisibility(View.VISIBLE);
                    holder.sp_bot.setVisibility(View.VISIBLE);
                    holder.v_separator.setVisibility(View.GONE);
                    break;
                case BOTTOM:
                    holder.tv_title.setVisibility(View.GONE);
                    holder.tv_label.setVisibility(View.VISIBLE);
                    holder.tv_value.setVisibility(View.VISIBLE);
                    holder.sp_top.setVisibility(View.VISIBLE);
                    holder.sp_bot.setVisibility(View.VISIBLE);
                    holder.v_separator.setVisibility(View.VISIBLE);
                    break;
            }

            // A row whose label equals the footnote key string hides its label and shows the value
            // in 12dp italics. Other rows reset to regular 16dp, because a recycled holder may
            // still carry the footnote style.
            if (item.label.equals(getString(R.string.key_footnote))) {
                holder.tv_label.setVisibility(View.GONE);
                holder.tv_value.setTypeface(mTypefaceItalic);
                holder.tv_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            else {
                holder.tv_value.setTypeface(mTypefaceRegular);
                holder.tv_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Typefaces are applied once when the holder is built, from fragment fields that
     * onActivityCreated fills before the adapter is attached.
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_title;
        public ImageView iv_title;
        public TextView tv_label;
        public TextView tv_value;
        public ImageView iv_status;
        public Space sp_top;
        public Space sp_bot;
        public View v_separator;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            tv_title.setTypeface(mTypefaceBold);
            iv_title = itemView.findViewById(R.id.iv_title);
            tv_label = itemView.findViewById(R.id.tv_label);
            tv_label.setTypeface(mTypefaceBold);
            tv_value = itemView.findViewById(R.id.tv_value);
            tv_value.setTypeface(mTypefaceRegular);
            iv_status = itemView.findViewById(R.id.iv_status);
            sp_top = itemView.findViewById(R.id.sp_top);
            sp_bot = itemView.findViewById(R.id.sp_bot);
            v_separator = itemView.findViewById(R.id.v_separator);
        }
    }

    /**
     * Opens the create_report URL in a browser and closes this dialog. Sample scans use one of two
     * fixed VIN strings chosen by make, real scans the scanned VIN; either is Base64-encoded with
     * NO_WRAP so no line break enters the query.
     */
    private void downloadReport() {
        byte[] vin;
        // Use the sample vins for sample reports.
        if (mProcess.model.contains("(Sample)")) {
            // The make compared against the literal below picks the second string; every other
            // make gets the first.
            String vin_hybrid = "5YFBURHEXHP714947";
            String vin_diesel = "3VW447AU5JM285323";
            vin = (mProcess.make.equals("Volkswagen")) ? Base64.encode(vin_diesel.getBytes(), Base64.NO_WRAP) : Base64.encode(vin_hybrid.getBytes(), Base64.NO_WRAP);
        }
        // Get the encoded vin number.
        else {
            vin = Base64.encode(mProcess.vin.getBytes(), Base64.NO_WRAP);
        }
        // Set target report type.
        String type = "CL";
        // Create the url and intent
        String url = ApplicationMain.API_ROOT + "/api/create_report?id=" + new String(vin) + "&type=" + type + "&country=" + mCountryCode;
        // The type is fixed to "CL", and the country comes from mCountryCode.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Send the intent and close the dialog.
        if (isAdded()) {
            startActivity(intent);
            dismiss();
        }
    }

    /**
     * Opens the preview URL for the scanned VIN; unlike the other report URLs it carries no type
     * or country. mProcess.vin must be non-null here.
     */
    private void previewReport() {
        // Get the encoded vin number.
        byte [] vin = Base64.encode(mProcess.vin.getBytes(), Base64.NO_WRAP);
        // Create the url and intent, and open the intent
        String url = ApplicationMain.API_ROOT + "/api/preview_report?id=" + new String(vin);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (isAdded()) {
            startActivity(intent);
            dismiss();
        }
    }

    /**
     * Shows a dialog that only its buttons close. On OK it opens view_report or create_report in a
     * browser, depending on the delivery radio, then closes both dialogs. The e-mail radios only
     * toggle whether the address field is enabled and how it is coloured.
     */
    private void showReportOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NormalDialogTheme);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_report_option, null, false);
        ((TextView) view.findViewById(R.id.tv_report_option)).setTypeface(mTypefaceBold);
        ((TextView) view.findViewById(R.id.tv_select_delivery_method)).setTypeface(mTypefaceBold);
        ((RadioButton) view.findViewById(R.id.radio_view_in_browser)).setTypeface(mTypefaceRegular);
        ((RadioButton) view.findViewById(R.id.radio_download_as_pdf)).setTypeface(mTypefaceRegular);
        ((TextView) view.findViewById(R.id.tv_email_report)).setTypeface(mTypefaceBold);
        ((RadioButton) view.findViewById(R.id.radio_email_me)).setTypeface(mTypefaceRegular);
        ((RadioButton) view.findViewById(R.id.radio_email_someone_else)).setTypeface(mTypefaceRegular);

        // Disabled at first; the e-mail radio listener switches it on for the someone-else option.
        final EditText editSomeoneElseEmail = view.findViewById(R.id.edit_someone_else_email);
        editSomeoneElseEmail.setTypeface(mTypefaceRegular);
        editSomeoneElseEmail.setEnabled(false);
        final RadioGroup radioSelectDelivery = view.findViewById(R.id.radio_select_delivery);

        RadioGroup radioEmailReport = view.findViewById(R.id.radio_email_report);
        radioEmailReport.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stone colouring marks the field as inactive; white marks it as editable.
                if (checkedId == R.id.radio_email_me) {
                    editSomeoneElseEmail.setEnabled(false);
                    editSomeoneElseEmail.setTextColor(getResources().getColor(R.color.stone));
                    editSomeoneElseEmail.setHintTextColor(getResources().getColor(R.color.stone));
                    editSomeoneElseEmail.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.stone)));
                }
                else if (checkedId == R.id.radio_email_someone_else) {
                    editSomeoneElseEmail.setEnabled(true);
                    editSomeoneElseEmail.setTextColor(Color.WHITE);
                    editSomeoneElseEmail.setHintTextColor(Color.WHITE);
                    editSomeoneElseEmail.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
                }
            }
        });

        builder.setView(view)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Select the report option as the report api.
                        String method = "create_report";
                        // With neither delivery option checked, the default create_report stays.
                        if (radioSelectDelivery.getCheckedRadioButtonId() == R.id.radio_view_in_browser) {
                            method = "view_report";
                        }
                        else if (radioSelectDelivery.getCheckedRadioButtonId() == R.id.radio_download_as_pdf) {
                            method = "create_report";
                        }

                        // Get the vin number, from the sample vin number list.
                        byte[] vin;
                        // Default sample vin numbers.
                        byte[] vin_hybrid = Base64.encode("5YFBURHEXHP714947".getBytes(), Base64.NO_WRAP);
                        // Both sample strings are encoded up front, and the make check below picks
                        // one of them, as in downloadReport.
                        byte[] vin_diesel = Base64.encode("3VW447AU5JM285323".getBytes(), Base64.NO_WRAP);
                        // Set the sample vin same as the scanned vehicle's make.
                        if (mProcess.model.contains("(Sample)")) {
                            vin = (mProcess.make.equals("Volkswagen")) ? vin_diesel : vin_hybrid;
                        }
                        // Get the encoded vin number.
                        else {
                            vin = Base64.encode(mProcess.vin.getBytes(), Base64.NO_WRAP);
                        }

                        // Create the url and intent to open the report.
                        String type = "CL";
                        // Same shape as the downloadReport URL except that the path segment comes
                        // from the delivery choice.
                        String url = ApplicationMain.API_ROOT + "/api/" + method + "?id=" + new String(vin) + "&type=" + type + "&country=" + mCountryCode;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (isAdded()) {
                            startActivity(intent);
                            dialog.dismiss();
                            dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        // Together with setCancelable(false), this leaves the two buttons as the only way to close
        // the dialog.
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The button views exist only after show(), so their typefaces are set afterwards; button1
        // is the positive button and button2 the negative one.
        dialog.show();
        ((Button) dialog.findViewById(android.R.id.button1)).setTypeface(mTypefaceBold);
        ((Button) dialog.findViewById(android.R.id.button2)).setTypeface(mTypefaceBold);
    }

    /**
     * Using asynctask to perform the photo upload.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Weak references let the activity and view be collected if the screen goes away during an
         * upload; each callback checks them for null before use.
         */
        private WeakReference<Activity> mActivity;
        private WeakReference<View> mRootView;

        private PhotoUploadTask(Activity activity, View rootView) {
            this.mActivity = new WeakReference<>(activity);
            this.mRootView = new WeakReference<>(rootView);
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress overlay on the main thread before the background work starts.
            View rootView = mRootView.get();
            if (rootView != null) {
                View progress = rootView.findViewById(R.id.fl_progress);
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... photos) {
            int uploadedCount = 0;
            for (String path : photos) {
                if (Util.isPhotoUploaded(path)) {
                    uploadedCount++;
                    continue;
                }
                File photo = new File(path);
                // The vin field is the folder name, so photos of scans without a VIN are sent as
                // "unknown".
                MultipartBody.Part vin = MultipartBody.Part.createFormData("vin", getFolderName(mProcess));
                RequestBody reqFile = RequestBody.create(MediaType.parse("image/*"), photo);
                MultipartBody.Part body = MultipartBody.Part.createFormData("file", photo.getName(), reqFile);
                Call<PhotoUploadResponse> postCall = mApiService.uploadPhoto(vin, body);
                try {
                    // execute() blocks until the response arrives, which is acceptable off the
                    // main thread. A null body or any network error lands in the catch and leaves
                    // that photo uncounted.
                    Response<PhotoUploadResponse> response = postCall.execute();
                    PhotoUploadResponse uploadResponse = response.body();
                    if (uploadResponse.success) {
                        uploadedCount++;
                        Util.markPhotoUploaded(path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // True only when every path counted. With three paths, one marked earlier, one
            // accepted and one that throws, the count is 2 of 3, so the result is false and the
            // failure toast shows; the next run sends only the unmarked photo.
            return uploadedCount == photos.length;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            View rootView = mRootView.get();
            if (rootView != null) {
                View progress = rootView.findViewById(R.id.fl_progress);
                if (progress != null) {
                    // INVISIBLE hides the overlay again once the loop has finished.
                    progress.setVisibility(View.INVISIBLE);
                }
            }

            // The toast needs a live activity, so it is skipped if the activity has already been
            // collected.
            Activity activity = mActivity.get();
            if (activity != null) {
                if (success) {
                    Toast.makeText(activity, R.string.uploaded, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(activity, R.string.upload_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
