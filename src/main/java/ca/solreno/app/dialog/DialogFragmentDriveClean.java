/*
 * Full-screen dialog that shows a DriveCleanData record as labelled, selectable text rows in a
 * RecyclerView. onActivityCreated reads the serializable record from the arguments and calls
 * loadData. loadData refills the shared mData list with the REAL_VIN value, the record's own JSON
 * minus four fields, and the RESULT string parsed as JSON, the last two pretty-printed.
 * ResultAdapter binds rows straight from mData, and both buttons just dismiss the dialog.
 */
package ca.solreno.app.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;
import ca.solreno.scan.api.DriveCleanData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentDriveClean extends DialogFragment {
    private static final String TAG = DialogFragmentDriveClean.class.getSimpleName();

    /**
     * Argument key under which the caller stores the serializable DriveCleanData.
     */
    public static final String KEY_DRIVE_CLEAN_DATA = "key_drive_clean_data";

    private static final int RED = 0xffff0000;
    private static final int ORANGE = 0xffffc000;
    private static final int GREEN = 0xffa6d050;
    /**
     * Color every KeyPair starts with; onBindViewHolder applies it as the value's text color.
     */
    private static final int DEFAULT = 0xff626262;

    private Typeface mTypefaceBold;
    private Typeface mTypefaceRegular;

    private DriveCleanData mDriveCleanData;

    private LinearLayoutManager mLayoutManager;
    private ResultAdapter mAdapter;
    /**
     * Shared between loadData, which fills it, and ResultAdapter, which reads it by position;
     * changes need notifyDataSetChanged to appear.
     */
    private ArrayList<KeyPair> mData = new ArrayList<>();

    private RecyclerView rv_result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_result, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        rv_result = rootView.findViewById(R.id.rv_result);

        // One listener serves both the close and the report button.
        rootView.findViewById(R.id.iv_close).setOnClickListener(ocl);
        rootView.findViewById(R.id.tv_get_report).setOnClickListener(ocl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Bold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");

        // The adapter is attached while mData is still empty; loadData fills the list afterwards
        // and notifies.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_result.setLayoutManager(mLayoutManager);

        mAdapter = new ResultAdapter();
        rv_result.setAdapter(mAdapter);

        // Without arguments mDriveCleanData stays null, loadData returns at once, and the list
        // stays empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDriveCleanData = (DriveCleanData) bundle.getSerializable(KEY_DRIVE_CLEAN_DATA);
        }

        loadData();
    }

    private View.OnClickListener ocl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.iv_close: {
                    dismiss();
                    break;
                }
                case R.id.tv_get_report: {
                    dismiss();
                    break;
                }
            }
        }
    };

    private void loadData() {
        if (mDriveCleanData == null)
            return;

        mData.clear();

        // Row labels come from this string array at fixed indices 60 to 62, so the array needs at
        // least 63 entries.
        String[] keys = getResources().getStringArray(R.array.drive_clean_result);

        String realVin = mDriveCleanData.REAL_VIN;

        // The VIN row is added outside the try, so it remains even if the JSON work below fails.
        mData.add(new KeyPair(keys[62], realVin));
        try {
            // Pretty printing spreads the JSON over lines, serializeNulls keeps null fields
            // visible, and disableHtmlEscaping shows characters such as < and & as they are.
            Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();
            JsonParser parser = new JsonParser();

            JsonElement jsonElement = parser.parse(mDriveCleanData.toJSONString());
            JsonObject originData = jsonElement.getAsJsonObject();

            // REAL_VIN and RESULT are shown in their own rows, so they are dropped from this one
            // along with timestamp and uuid. Removing a key that is absent does nothing.
            originData.remove("REAL_VIN");
            originData.remove("RESULT");
            originData.remove("timestamp");
            originData.remove("uuid");

            mData.add(new KeyPair(keys[60], gson.toJson(originData)));

            // RESULT must itself hold a JSON object. If it does not, parsing or getAsJsonObject
            // throws, the exception is caught, and only the first two rows show. A failure on the
            // record's own JSON leaves only the VIN row.
            jsonElement = parser.parse(mDriveCleanData.RESULT);
            JsonObject resultData = jsonElement.getAsJsonObject();

            mData.add(new KeyPair(keys[61], gson.toJson(resultData)));
        } catch(Exception e) {}

        mAdapter.notifyDataSetChanged();
    }

    private int findMaxIndex(List<Double> list) {
        if (list == null || list.size() == 0)
            return -1;
        double maxValue = 0.0;
        int maxIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            double tmpValue = list.get(i);
            tmpValue = tmpValue < 0 ? -tmpValue : tmpValue;
            if (maxValue < tmpValue) {
                maxValue = tmpValue;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    private static class KeyPair {
        public String label;
        public String value;
        public int color;

        public KeyPair(String label, String value) {
            this.color = DEFAULT;
            this.label = label;
            this.value = value;
        }
    }

    /**
     * The typefaces are set in onActivityCreated, before any holder is created, so they are ready
     * when this constructor reads them.
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_label;
        public TextView tv_value;

        public ResultViewHolder(View rootView) {
            super(rootView);

            tv_label = rootView.findViewById(R.id.tv_label);
            tv_label.setTypeface(mTypefaceBold);

            tv_value = rootView.findViewById(R.id.tv_value);
            tv_value.setTypeface(mTypefaceRegular);
        }
    }

    private class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_data, parent, false);
            return new ResultViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            KeyPair keyPair = mData.get(position);
            holder.tv_label.setText(keyPair.label);
            holder.tv_value.setText(keyPair.value);
            // Selectable text lets the user copy the VIN and the JSON.
            holder.tv_value.setTextIsSelectable(true);

            holder.tv_value.setTextColor(keyPair.color);

            // A row whose label equals the footnote string hides its label and italicises its
            // value. The else branch resets both, because holders are reused across rows.
            if (keyPair.label.equals(getString(R.string.key_footnote))) {
                holder.tv_label.setVisibility(View.GONE);
                holder.tv_value.setTypeface(holder.tv_value.getTypeface(), Typeface.ITALIC);
            }
            else {
                holder.tv_label.setVisibility(View.VISIBLE);
                holder.tv_value.setTypeface(holder.tv_value.getTypeface(), Typeface.NORMAL);
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }
}
