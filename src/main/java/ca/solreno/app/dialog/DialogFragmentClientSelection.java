/*
 * Full-screen dialog where the user either picks one represented client from a list or, when the
 * app config allows it, ticks a test-scan checkbox that disables the list. onActivityCreated
 * decodes the JSON arguments with Gson, sorts the client names, maps each name to its organization
 * key in mClientMap and shows the names as DataContainer rows through CustomArrayAdapter. Row taps
 * and checkbox changes update the shared selection state (mClientOrganizationKey, mClientName,
 * isTestScan) and the row flags, then refresh the adapter. The submit listener reads that state,
 * reports it to the parent fragment through InterfaceFragmentRequest and dismisses.
 */
package ca.solreno.app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ca.solreno.app.R;
import ca.solreno.app.ui.InterfaceFragmentRequest;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.ClientInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DialogFragmentClientSelection extends DialogFragment {
    private static final String TAG = DialogFragmentClientSelection.class.getSimpleName();

    private InterfaceFragmentRequest mCallback;

    private Typeface mTypefaceBold;
    private Typeface mTypefaceRegular;

    private AppConfig mAppConfig;

    private String mUserOrganizationKey;
    private List<ClientInfo> mRepresentedClients;

    private CheckBox cb_claim_info_personal_vehicle;

    private String mClientOrganizationKey;
    private String mClientName;
    private boolean isTestScan;

    private TextView tv_client_selection_submit;
    /**
     * A chosen client takes priority; with no client key and test scan on, it submits the user's
     * own organization key marked as a test and labelled "Test Scan", with the remaining fields
     * null or zero. With neither, or with no callback, the click does nothing and the dialog stays
     * open.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                if (mClientOrganizationKey != null) {
                    mCallback.onSubmitClientSelection(mClientOrganizationKey, mClientName);
                    dismiss();
                } else {
                    if (isTestScan) {
                        mCallback.onSubmitClaimInfo(mUserOrganizationKey, true, "Test Scan", null, null, null, 0, null, 0, null, 0, null, 0, 0, null, null, null);
                        dismiss();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the frameless full-screen style from the app's resources.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return inflater.inflate(R.layout.dialog_fragment_client_selection, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Submit is wired here, and its enabled state is later switched by row taps and by the
        // test-scan checkbox.
        tv_client_selection_submit = rootView.findViewById(R.id.tv_client_selection_submit);
        tv_client_selection_submit.setOnClickListener(ocl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The regular typeface is also read by CustomArrayAdapter.getView, so it has to be set
        // before the adapter is attached further down.
        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");
        ((TextView) getView().findViewById(R.id.tv_client_selection_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_client_selection_subtitle)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.cb_claim_info_personal_vehicle)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_client_selection_client_organization)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_client_selection_submit)).setTypeface(mTypefaceRegular);

        ListView lv_client_selection = getView().findViewById(R.id.lv_client_selection);

        // A missing argument falls back to an empty string.
        mUserOrganizationKey = getArguments().getString("key_user_organization_key", "");

        // Extract from Bundle the client information of the customer
        String clientInfo = getArguments().getString("key_represented_clients", "");
        // Expects a JSON array of ClientInfo objects; the anonymous TypeToken subclass keeps the
        // generic List type so Gson can build ClientInfo elements.
        mRepresentedClients = new Gson().fromJson(clientInfo, new TypeToken<List<ClientInfo>>() {
        }.getType());

        int nClients = mRepresentedClients.size();
        String[] clientNames = new String[nClients];

        // Collect the client names and map each name to its organization key
        if (mRepresentedClients.size() > 0) {
            for (int i = 0; i < mRepresentedClients.size(); i++) {
                clientNames[i] = mRepresentedClients.get(i).name;
                // With duplicate names, the later put overwrites the earlier one, so both rows
                // with that name resolve to the last client's key.
                mClientMap.put(mRepresentedClients.get(i).name, mRepresentedClients.get(i).organizationKey);
            }
        }

        // Sort all array elements in ascending order
        Arrays.sort(clientNames);

        // Set up arraylist & array-adapter to populate the list view
        List<DataContainer> data = new ArrayList<>();
        for (int i = 0; i < nClients; i++) {
            String clientName = clientNames[i];
            // Every row starts unselected and enabled.
            data.add(new DataContainer(clientName, false, true));
        }

        // The adapter works on this same data list, so flag changes made to its items appear after
        // notifyDataSetChanged.
        CustomArrayAdapter adapter = new CustomArrayAdapter(getContext(), R.layout.spinner_client_selection, data);
        lv_client_selection.setAdapter(adapter);
        lv_client_selection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CustomArrayAdapter adapter = (CustomArrayAdapter) adapterView.getAdapter();

                // Single selection: the tapped row is marked and every other enabled row is
                // cleared. Disabled rows are skipped, so in test-scan mode a tap changes no row.
                for (int i = 0; i < adapter.getCount(); i++) {
                    DataContainer item = adapter.getItem(i);
                    if (item == null || !item.isEnabled) continue;

                    if (i == position) {
                        item.isSelected = true;
                        // If the name has no key in the map, mClientOrganizationKey keeps its
                        // previous value while mClientName still changes to the tapped name.
                        String organizationKey = mClientMap.get(item.displayString);
                        if (organizationKey != null) {
                            mClientOrganizationKey = organizationKey;
                        }
                        mClientName = item.displayString;
                    }
                    else {
                        item.isSelected = false;
                    }
                }
                adapter.notifyDataSetChanged();
                // Any tap enables submit, even one on a disabled row.
                tv_client_selection_submit.setEnabled(true);
            }
        });

        // Extract from Bundle the app configurations
        String appConfig = getArguments().getString("key_app_config", "");
        // The checkbox is shown and wired only when hasClientTestScan is true. Otherwise
        // isTestScan stays false, and only a chosen client can be submitted.
        mAppConfig = new Gson().fromJson(appConfig, AppConfig.class);
        if (mAppConfig.hasClientTestScan) {
            cb_claim_info_personal_vehicle = getView().findViewById(R.id.cb_claim_info_personal_vehicle);
            cb_claim_info_personal_vehicle.setVisibility(View.VISIBLE);
            cb_claim_info_personal_vehicle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Toggling either way clears the client choice, so a test scan and a client
                    // selection are never pending together.
                    isTestScan = cb_claim_info_personal_vehicle.isChecked();
                    mClientOrganizationKey = null;
                    mClientName = null;
                    updateListViewUI(adapter);
                }
            });
        }

        // The parent fragment receives the selection if it implements InterfaceFragmentRequest
        Fragment parent = getParentFragment();
        // A non-null parent that does not implement the interface throws ClassCastException here
        // and leaves the callback null, which makes submit a no-op. A null parent casts to null
        // without an exception.
        try {
            mCallback = (InterfaceFragmentRequest) parent;
        }
        catch(ClassCastException e) {
            e.printStackTrace();
            mCallback = null;
        }
    }

    /**
     * Turning test scan on disables and clears every row and enables submit. Turning it off
     * re-enables the rows but disables submit until a client is tapped.
     */
    private void updateListViewUI(CustomArrayAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            DataContainer item = adapter.getItem(i);
            if (item == null) continue;
            item.isEnabled = !isTestScan;
            item.isSelected = false;
        }
        tv_client_selection_submit.setEnabled(isTestScan);
        adapter.notifyDataSetChanged();
    }

    /**
     * Name-to-key map filled in onActivityCreated and read when a row is tapped.
     */
    private HashMap<String, String> mClientMap = new HashMap<>();

    private class CustomArrayAdapter extends ArrayAdapter<DataContainer> {

        private CustomArrayAdapter(Context context, int layoutResourceId, List<DataContainer> data) {
            super(context, layoutResourceId, data);
        }

        /**
         * Draws one of three states: disabled (dark text, no check image), selected (green text
         * with the image) or unselected (white text, no image). Each branch sets both the color
         * and the visibility, so a reused convertView never keeps a previous row's look.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataContainer item = super.getItem(position);

            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_client_selection, parent, false);

            TextView tv_client_selection_item = convertView.findViewById(R.id.tv_client_selection_item);
            ImageView iv_client_selection_item = convertView.findViewById(R.id.iv_client_selection_item);
            tv_client_selection_item.setTypeface(mTypefaceRegular);
            tv_client_selection_item.setText(item.displayString);

            if (!item.isEnabled) {
                tv_client_selection_item.setTextColor(getResources().getColor(R.color.color_primary_dark));
                iv_client_selection_item.setVisibility(View.GONE);
            }
            else {
                if (item.isSelected) {
                    tv_client_selection_item.setTextColor(getResources().getColor(R.color.status_green));
                    iv_client_selection_item.setVisibility(View.VISIBLE);
                }
                else {
                    tv_client_selection_item.setTextColor(Color.WHITE);
                    iv_client_selection_item.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    /**
     * Mutable per-row state that the click and checkbox handlers change in place before the
     * adapter redraws.
     */
    private class DataContainer {
        String displayString;
        boolean isSelected;
        boolean isEnabled;

        private DataContainer(String displayString, boolean isSelected, boolean isEnabled) {
            this.displayString = displayString;
            this.isSelected = isSelected;
            this.isEnabled = isEnabled;
        }
    }
}
