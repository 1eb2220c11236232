/*
 * Lists the scan results stored on the device, crash scans and drive clean results, newest first,
 * and opens a detail dialog for the entry the user taps. When both tables exist, two sample crash
 * scans follow the real entries. onActivityCreated reads the user's app config, connects the
 * RecyclerView to the adapter and loads the history from the two preference tables; onScanComplete
 * reloads it. The adapter binds each entry by its type and tags the row root with that entry,
 * which the shared click listener reads back to pick the dialog.
 */
package ca.solreno.app.ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;
import ca.solreno.app.dialog.DialogFragmentDriveClean;
import ca.solreno.app.dialog.DialogFragmentResult;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.CrashScanData;
import ca.solreno.scan.api.DriveCleanData;
import ca.solreno.scan.api.model.BaseScanData;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentScanResult extends Fragment {
    private static final String TAG = "FragmentScanResult";

    /**
     * Passed unchanged to the crash scan dialog under key_email.
     */
    public String mEmail;
    /**
     * Set in onActivityCreated and read by each ResultViewHolder in its constructor to style the
     * row text.
     */
    private Typeface mTypefaceBold;
    private Typeface mTypefaceRegular;

    private RecyclerView rv_result;
    private LinearLayoutManager mLayoutManager;
    private ResultAdapter mAdapter;
    /**
     * Backing list of the adapter; loadScanHistory clears it and refills it in place.
     */
    private ArrayList<BaseScanData> mResults = new ArrayList<>();
    /**
     * Deserialised from the app config preferences, then serialised to JSON again to hand to the
     * crash scan dialog.
     */
    private AppConfig mUserAppConfig;

    private View.OnClickListener item_ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the entry that onBindViewHolder set on this row's root, so the click
            // always sees the row's current entry.
            BaseScanData scanData = (BaseScanData) v.getTag();

            // Only the two types handled here open a dialog; any other type does nothing.
            switch (scanData.getType()) {
                case CRASH_SCAN:
                    CrashScanData crashScanData = (CrashScanData) scanData;

                    DialogFragmentResult dialog = new DialogFragmentResult();
                    Bundle args = new Bundle();
                    args.putSerializable("key_crash_scan_data", crashScanData);
                    args.putString("key_email", mEmail);
                    // The config travels as JSON text in the arguments bundle, not as an object.
                    args.putString("key_user_app_config", new Gson().toJson(mUserAppConfig));
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "DialogFragmentResult");
                    break;

                case DRIVE_CLEAN:
                    DriveCleanData driveCleanData = (DriveCleanData) scanData;

                    DialogFragmentDriveClean driveCleanDialog = new DialogFragmentDriveClean();
                    Bundle driveCleanArgs = new Bundle();
                    driveCleanArgs.putSerializable("key_drive_clean_data", driveCleanData);
                    driveCleanDialog.setArguments(driveCleanArgs);
                    // Unlike the crash scan dialog, this one gets only the scan data.
                    driveCleanDialog.show(getFragmentManager(), "DialogFragmentDriveClean");

                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Kept for onActivityCreated, which runs after this and attaches the adapter.
        rv_result = view.findViewById(R.id.rv_result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An absent key gives an empty string, for which Gson returns null, so the config may be
        // null.
        mUserAppConfig = new Gson().fromJson(ApplicationMain.getAppConfig().getString("key_user_app_config", ""), AppConfig.class);

        mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rv_result.setLayoutManager(mLayoutManager);
        mAdapter = new ResultAdapter();
        rv_result.setAdapter(mAdapter);
        // Fills mResults and notifies the adapter set just above.
        loadScanHistory();

        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the whole list from storage, so a newly saved result appears in its sorted place.
     */
    public void onScanComplete() {
        loadScanHistory();
    }

    /**
     * Orders entries by ascending timestamp; loadScanHistory reverses it to get newest first.
     */
    private Comparator<BaseScanData> mTimeStampComparator = new Comparator<BaseScanData>() {
        @Override
        public int compare(BaseScanData o1, BaseScanData o2) {
            return Long.compare(o1.getTimeStamp(), o2.getTimeStamp());
        }
    };

    /**
     * Clears first, so a missing activity or table leaves nothing from an earlier load. The first
     * two early returns skip the sort, the sample entries and the adapter notification; with no
     * drive clean table the crash entries are shown as read, unsorted and without samples.
     */
    private void loadScanHistory() {
        mResults.clear();
        // Without an activity the list stays empty and the adapter is not notified.
        if (getActivity()==null) {
            return;
        }

        SharedPreferences prefTable = ApplicationMain.getScanResultTable();
        if (null == prefTable) {
            return;
        }

        // Each non-empty value in the table is parsed as one crash scan; the keys themselves are
        // not used.
        for (String key : prefTable.getAll().keySet()) {
            String reportObj = prefTable.getString(key, "");

            if (reportObj.isEmpty())
                continue;

            CrashScanData crashScanData = CrashScanData.fromJSONString(reportObj);
            mResults.add(crashScanData);

        }
        // get history drive clean results and save to mResults array
        SharedPreferences dcs = ApplicationMain.getDriveCleanResultTable();
        if (dcs != null) {
            // Same pattern for drive clean results. They are added after the crash scans and
            // interleaved with them by the sort.
            for (String key : dcs.getAll().keySet()) {
                String reportObj = dcs.getString(key, "");

                if (reportObj.isEmpty()) {
                    continue;
                }

                DriveCleanData driveCleanData = DriveCleanData.fromJSONString(reportObj);
                mResults.add(driveCleanData);
            }
        } else {
            mAdapter.notifyDataSetChanged();
            return;
        }

        // newest first
        Collections.sort(mResults, Collections.reverseOrder(mTimeStampComparator));

        // sample tiles go after the oldest entry
        if (mResults.size() > 0) {
            // After the descending sort the last entry is the oldest. Example: an oldest timestamp
            // of 1000 gives samples at 999 and 998, so they still read as older than every real
            // entry.
            BaseScanData data = mResults.get(mResults.size() - 1);
            mResults.addAll(getSampleData(data.getTimeStamp()));

        } else {
            // With no stored results, the samples are stamped relative to the current time.
            mResults.addAll(getSampleData(Calendar.getInstance().getTimeInMillis()));
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds two fixed sample crash scans, both with have_crash_data "Y", which the adapter shows
     * with the no-data icon. Their timestamps sit one and two milliseconds before the given value,
     * so they stay in the order they were added.
     */
    private List<CrashScanData> getSampleData(long timestamp) {
        List<CrashScanData> items = new ArrayList<>();

        CrashScanData scanData1 = new CrashScanData();
        scanData1.have_crash_data = "Y";
        scanData1.year = 2018;
        scanData1.model = "Golf GTI (Sample)";
        scanData1.make ="Volkswagen";
        scanData1.vin = "3VW447AU5JM******";
        scanData1.timestamp = timestamp - 1L;

        scanData1.recentDashLight = "No";
        scanData1.emissions = "Pass";
        scanData1.dtc = "";
        scanData1.enhanced_dtc = "P01BE-02";

        scanData1.driveCleanCompleted = true;
        scanData1.enhancedDiagnosticsEnabled = true;
        scanData1.enhancedDiagnosticsSupported = true;
        scanData1.enhancedDiagnosticsCompleted = true;
        scanData1.crashScanSupported = true;
        scanData1.crashScanCompleted = true;
        items.add(scanData1);

        CrashScanData scanData2 = new CrashScanData();
        scanData2.have_crash_data = "Y";
        scanData2.year = 2017;
        scanData2.model = "Corolla (Sample)";
        scanData2.make ="Toyota";
        scanData2.vin = "5YFBURHEXHP******";
        scanData2.timestamp = timestamp - 2L;

        scanData2.recentDashLight = "No";
        scanData2.emissions = "Pass";
        scanData2.dtc = "";
        scanData2.enhanced_dtc = "";

        scanData2.driveCleanCompleted = true;
        scanData2.enhancedDiagnosticsEnabled = true;
        scanData2.enhancedDiagnosticsSupported = true;
        scanData2.enhancedDiagnosticsCompleted = true;
        scanData2.crashScanSupported = true;
        scanData2.crashScanCompleted = true;
        items.add(scanData2);

        return items;
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        /**
         * One formatter and calendar per adapter, reused on every bind on the UI thread; times are
         * shown on a 24-hour clock.
         */
        private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        private Calendar cal = Calendar.getInstance();

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scan_result, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder vh, int position) {
            BaseScanData elem = mResults.get(position);

            switch (elem.getType()) {
                case CRASH_SCAN:
                    CrashScanData scanData = (CrashScanData) elem;
                    vh.fl_root.setTag(scanData);

                    cal.setTimeInMillis(scanData.timestamp);
                    vh.tv_timestamp.setText(format.format(cal.getTime()));
                    vh.tv_make_model_year.setText(scanData.year + " " + scanData.make + " " + scanData.model);

                    // show the frame number if there is one, otherwise the VIN
                    if (scanData.frameNumber != null)
                        vh.tv_vin_frame_number.setText(scanData.frameNumber);
                    else
                        vh.tv_vin_frame_number.setText(scanData.vin);

                    // Both visibilities are set on every bind because a row can be recycled
                    // between a crash scan entry and a drive clean entry.
                    vh.iv_have_crash_data.setVisibility(View.VISIBLE);
                    vh.tv_drive_clean.setVisibility(View.INVISIBLE);

                    if (scanData.have_crash_data != null) {
                        // Matched without regard to case: N, M, P, T, U and Y show the no-data
                        // icon, while E, R, D and any other value show the detected icon.
                        switch (scanData.have_crash_data.toUpperCase()) {
                            case "N":
                            case "M":
                            case "P":
                            case "T":
                            case "U":
                            case "Y":
                                vh.iv_have_crash_data.setImageResource(R.drawable.ic_no_data);
                                break;

                            case "E":
                            case "R":
                            case "D":
                            default:
                                vh.iv_have_crash_data.setImageResource(R.drawable.ic_detected);
                                break;

                        }
                    }
                    else {
                        // A missing value also shows the detected icon.
                        vh.iv_have_crash_data.setImageResource(R.drawable.ic_detected);
                    }

                    break;

                case DRIVE_CLEAN:
                    DriveCleanData driveCleanData = (DriveCleanData) elem;
                    vh.fl_root.setTag(driveCleanData);

                    cal.setTimeInMillis(driveCleanData.timestamp);
                    vh.tv_timestamp.setText(format.format(cal.getTime()));
                    vh.tv_make_model_year.setText(driveCleanData.VEH_YEAR + " " + driveCleanData.VEH_MAKE + " " + driveCleanData.VEH_MODEL);
                    // Drive clean rows always show REAL_VIN, with no frame number fallback.
                    vh.tv_vin_frame_number.setText(driveCleanData.REAL_VIN);

                    vh.iv_have_crash_data.setVisibility(View.INVISIBLE);
                    vh.tv_drive_clean.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Includes the sample entries that loadScanHistory appends.
            return mResults.size();
        }
    }

    private class ResultViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout fl_root;
        public TextView tv_timestamp;
        public TextView tv_make_model_year;
        public TextView tv_vin_frame_number;
        public TextView tv_drive_clean;
        public ImageView iv_have_crash_data;

        public ResultViewHolder(View v) {
            super(v);

            fl_root = v.findViewById(R.id.fl_root);
            // One listener serves every row and tells them apart by the tag set in
            // onBindViewHolder.
            fl_root.setOnClickListener(item_ocl);

            tv_make_model_year = v.findViewById(R.id.tv_make_model_year);
            tv_make_model_year.setTypeface(mTypefaceBold);

            tv_vin_frame_number = v.findViewById(R.id.tv_vin_frame_number);
            tv_vin_frame_number.setTypeface(mTypefaceRegular);

            tv_timestamp = v.findViewById(R.id.tv_timestamp);
            tv_timestamp.setTypeface(mTypefaceRegular);

            iv_have_crash_data = v.findViewById(R.id.iv_have_crash_data);
            tv_drive_clean = v.findViewById(R.id.tv_drive_clean);
            tv_drive_clean.setTypeface(mTypefaceRegular);
        }
    }
}
