/*
 * Runs a full-screen dialog that lets the user pick a vehicle make, then a model, then a year, and
 * hands the choice to the parent fragment. Each level is loaded when the level above is chosen:
 * makes when the activity is created, models after a make, years after a model. Each list comes
 * from the injected API service, and a bundled resource is used when the service fails. The three
 * read-only fields open one shared searchable picker, whose item clicks reset the lower levels and
 * start the next load. The submit view checks that all three are set and passes them, with the
 * "vin" argument, to the callback.
 */
package ca.solreno.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ca.solreno.app.R;
import ca.solreno.app.ui.ApplicationMain;
import ca.solreno.app.ui.InterfaceFragmentRequest;
import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.VehicleModelRequest;
import ca.solreno.scan.api.VehicleModelResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the selection state in pairs of fields: a chosen value and the list it was picked from.
 * Choosing a higher level sets the lower values and lists to null, so a model or year never
 * outlives the make it was loaded for.
 */
public class DialogFragmentModelSelection extends DialogFragment {

    private static final String TAG = DialogFragmentModelSelection.class.getSimpleName();

    /**
     * Keys passed to showSelectionDialog that choose which list, title and stored value the picker
     * works with.
     */
    private static final String MAKE = "MAKE";
    private static final String MODEL = "MODEL";
    private static final String YEAR = "YEAR";

    /**
     * Filled in onAttach by the application's component, so it is set before onActivityCreated
     * starts the first request.
     */
    @Inject
    ApiService mApiService;

    /**
     * Display fields for the three choices; their key listeners are removed, so they only react to
     * clicks.
     */
    private EditText et_model_selection_make;

    private EditText et_model_selection_model;

    private EditText et_model_selection_year;

    /**
     * The current make; the model and year requests and the bundled-file lookup are all keyed on
     * this value.
     */
    private String mMake;

    /**
     * Null until the make request answers, either from the response body or from the bundled
     * string array.
     */
    private String[] mMakes;

    private String mModel;

    private String[] mModels;

    private String mYear;

    private String[] mYears;

    /**
     * Parent fragment that receives the submitted vehicle; null when there is no parent or it does
     * not implement the interface, and then submit only dismisses.
     */
    private InterfaceFragmentRequest mCallback;

    /**
     * Raw JSON text of the bundled file for a make, written by parseMakerFile and read again by
     * parseYearByModel to find the years of the chosen model.
     */
    private String fileString;

    /**
     * Used only for the picker's positive button; every other text uses the regular face.
     */
    private Typeface mTypefaceBold;

    private Typeface mTypefaceRegular;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((ApplicationMain) context.getApplicationContext()).mAppComponent.inject(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set here, before the dialog is built, for the no-frame full-screen
        // theme to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogFragment);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the dialog framework adds the view to its own
        // window.
        View view = inflater.inflate(R.layout.dialog_fragment_model_select, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // One listener serves all four views and tells them apart by view id in
        // viewOnclickListener.
        view.findViewById(R.id.et_model_selection_make).setOnClickListener(viewOnclickListener);
        view.findViewById(R.id.et_model_selection_model).setOnClickListener(viewOnclickListener);
        view.findViewById(R.id.et_model_selection_year).setOnClickListener(viewOnclickListener);
        view.findViewById(R.id.tv_model_selection_submit).setOnClickListener(viewOnclickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Typefaces
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");
        // Both faces are loaded from assets once here and reused by the pickers and the list rows.
        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");

        ((TextView) getView().findViewById(R.id.tv_model_selection_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_model_selection_subtitle)).setTypeface(mTypefaceRegular);

        ((TextView) getView().findViewById(R.id.tv_model_selection_make_title)).setTypeface(mTypefaceRegular);
        et_model_selection_make = getView().findViewById(R.id.et_model_selection_make);
        et_model_selection_make.setTypeface(mTypefaceRegular);
        // With no key listener the field cannot be typed into but still gets clicks, so it works
        // as a button that opens the picker.
        et_model_selection_make.setKeyListener(null);

        ((TextView) getView().findViewById(R.id.tv_model_selection_model_title)).setTypeface(mTypefaceRegular);
        et_model_selection_model = getView().findViewById(R.id.et_model_selection_model);
        et_model_selection_model.setTypeface(mTypefaceRegular);
        et_model_selection_model.setKeyListener(null);

        ((TextView) getView().findViewById(R.id.tv_model_selection_year_title)).setTypeface(mTypefaceRegular);
        et_model_selection_year = getView().findViewById(R.id.et_model_selection_year);
        et_model_selection_year.setTypeface(mTypefaceRegular);
        et_model_selection_year.setKeyListener(null);

        ((TextView) getView().findViewById(R.id.tv_model_selection_note)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tv_model_selection_submit)).setTypeface(mTypefaceRegular);

        //Initialize callback
        Fragment parentFragment = getParentFragment();

        // A null parent casts to null without error, so only a parent of the wrong type reaches
        // the catch; either way mCallback ends up null.
        try {
            mCallback = (InterfaceFragmentRequest) parentFragment;
        } catch (ClassCastException e) {
            e.printStackTrace();
            mCallback = null;
        }

        //Get makes from API
        getMakeList();
    }

    /**
     * Builds and shows the searchable list popup for one level. The content, title and previous
     * value are picked by selectionType, copied into final locals so the anonymous listeners can
     * capture them, and then the popup is built on the UI thread.
     */
    private void showSelectionDialog(@NonNull final String selectionType) {

        // Stays an empty array only if selectionType matches none of the three keys; the click
        // paths pass only MAKE, MODEL or YEAR.
        String[] adapterContent = new String[0];

        String previousSelection = "";

        String dialogTitle = "";

        switch (selectionType) {

            case MAKE: {

                adapterContent = mMakes;
                dialogTitle = getString(R.string.dialog_select_model_title, "Make");

                // An empty or null stored value means nothing was chosen yet, so the search box
                // opens blank.
                if (mMake != null && !mMake.isEmpty()) {
                    previousSelection = mMake;
                }
            }
            break;

            case MODEL: {

                adapterContent = mModels;
                dialogTitle = getString(R.string.dialog_select_model_title, "Model");

                if (mModel != null && !mModel.isEmpty()) {

                    previousSelection = mModel;
                }
            }
            break;

            case YEAR: {

                adapterContent = mYears;
                dialogTitle = getString(R.string.dialog_select_model_title, "Year");

                if (mYear != null && !mYear.isEmpty()) {

                    previousSelection = mYear;
                }
            }
            break;
        }

        // A null activity means the fragment is detached, and no popup is shown.
        FragmentActivity activity = getActivity();

        if (activity != null) {

            final String[] finalAdapterContent = adapterContent;

            final String finalDialogTitle = dialogTitle;
            final String finalPreviousSelection = previousSelection;

            // Ensures the dialog is built on the main thread; from a click handler this runs at
            // once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NormalDialogTheme);
                    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    final View view = layoutInflater.inflate(R.layout.dialog_popup_model_selection, null);

                    TextView title = ((TextView) view.findViewById(R.id.tv_model_selection_popup_title));
                    title.setText(finalDialogTitle);
                    title.setTypeface(mTypefaceRegular);

                    // The adapter wraps the chosen list; its rows are drawn by CustomArrayAdapter
                    // with white text in the regular face.
                    final CustomArrayAdapter adapter = new CustomArrayAdapter(getContext(), R.layout.spinner_vehicle_model, finalAdapterContent);

                    final EditText et_search_filter = view.findViewById(R.id.et_model_selection_search_filter);
                    et_search_filter.setTypeface(mTypefaceRegular);
                    et_search_filter.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    // Years are searched with a digits-only keypad and key listener, so only 0 to
                    // 9 can be entered.
                    if (selectionType.equals(YEAR)) {

                        et_search_filter.setInputType(InputType.TYPE_CLASS_PHONE);
                        et_search_filter.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    }

                    et_search_filter.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            // Each edit re-runs the adapter's filter, so the list shrinks to the
                            // items that match the typed text.
                            adapter.getFilter().filter(s);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // Pre-filling the search with the current choice triggers the watcher above,
                    // so the list opens already filtered to that value, with the cursor placed at
                    // its end.
                    if (!finalPreviousSelection.isEmpty()) {

                        et_search_filter.setText(finalPreviousSelection);
                        et_search_filter.setSelection(finalPreviousSelection.length());
                    }

                    // The positive button only closes the popup; a choice is made by tapping a
                    // list item.
                    builder.setView(view)
                            .setPositiveButton(R.string.model_selection_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.dismiss();
                                }
                            });

                    final AlertDialog dialog = builder.create();

                    // Taps outside the popup do not close it; it closes through the button, an
                    // item tap or the clear icon on an empty search.
                    dialog.setCanceledOnTouchOutside(false);

                    ListView listView = view.findViewById(R.id.lv_model_selection);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Reads from the parent rather than the original array because
                            // position refers to the filtered list.
                            String selectedItem = parent.getItemAtPosition(position).toString();

                            switch (selectionType) {

                                case MAKE: {

                                    // Picking the same make again changes nothing; a new make
                                    // clears model and year, both on screen and in the fields,
                                    // before the model request starts.
                                    if (!finalPreviousSelection.equals(selectedItem)) {

                                        mMake = selectedItem;
                                        et_model_selection_make.setText(mMake);
                                        et_model_selection_model.setText("");
                                        et_model_selection_year.setText("");
                                        et_model_selection_year.setHint("");
                                        mModel = null;
                                        mModels = null;
                                        mYear = null;
                                        mYears = null;

                                        // Starts loading models for the new make; the model field
                                        // is disabled until that request or the bundled-file
                                        // fallback gives a list.
                                        getModelList(mMake);
                                    }
                                }
                                break;

                                case MODEL: {

                                    // A new model clears only the year level; the make and its
                                    // model list stay as they are.
                                    if (!finalPreviousSelection.equals(selectedItem)) {

                                        mModel = selectedItem;
                                        et_model_selection_model.setText(mModel);
                                        et_model_selection_year.setText("");
                                        mYear = null;
                                        mYears = null;

                                        // Both make and model are sent, since years are looked up
                                        // per make and model pair.
                                        getYearList(mMake, mModel);
                                    }
                                }
                                break;

                                case YEAR: {

                                    if (!finalPreviousSelection.equals(selectedItem)) {

                                        mYear = selectedItem;
                                        et_model_selection_year.setText(mYear);
                                    }
                                }
                                break;

                            }

                            // The popup closes after any item tap, even when the choice did not
                            // change.
                            dialog.dismiss();
                        }
                    });

                    view.findViewById(R.id.iv_model_selection_search_clear).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The clear icon works in two steps: with text in the search it
                            // empties the search and restores the full list; with an empty search
                            // it closes the popup.
                            if (et_search_filter.getText().toString().length() > 0) {

                                et_search_filter.setText("");

                                return;
                            }

                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    // button1 is the positive button's id; it is looked up after show() because
                    // the dialog builds its button views when it is shown.
                    Button positiveButton = dialog.findViewById(android.R.id.button1);
                    positiveButton.setTypeface(mTypefaceBold);
                }
            });
        }
    }

    /**
     * Loads the make list and keeps the make field disabled with a loading hint until an answer
     * arrives. A failed call or an unsuccessful response both fall back to the bundled maker_list
     * array, so the field is enabled again in every path where the activity is still present.
     */
    private void getMakeList() {

        et_model_selection_make.setHint(R.string.model_selection_loading);
        et_model_selection_make.setEnabled(false);

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch the views directly.
        mApiService.getMakeList().enqueue(new Callback<VehicleModelResponse>() {
            @Override
            public void onResponse(Call<VehicleModelResponse> call, Response<VehicleModelResponse> response) {

                // The dialog may have been dismissed while the list loaded.
                if (getActivity() == null) {
                    return;
                }

                // Only a 2xx status counts as success; the list is then taken from the response
                // body's data array.
                if (response.isSuccessful()) {

                    mMakes = response.body().data;

                } else {

                    // A non-success status is treated like a network failure: the bundled array
                    // takes the place of the server list.
                    mMakes = getActivity().getResources().getStringArray(R.array.maker_list);
                }

                et_model_selection_make.setHint(R.string.model_selection_make_hint);
                et_model_selection_make.setEnabled(true);
            }

            @Override
            public void onFailure(Call<VehicleModelResponse> call, Throwable t) {

                if (getActivity() == null) {
                    return;
                }

                mMakes = getActivity().getResources().getStringArray(R.array.maker_list);

                et_model_selection_make.setHint(R.string.model_selection_make_hint);
                et_model_selection_make.setEnabled(true);
            }
        });
    }

    /**
     * Loads models for the given make. On success the server list is used and the model field is
     * enabled; on an unsuccessful status or a failed call, parseMakerFile builds the list from a
     * raw resource named after the current make.
     */
    private void getModelList(@NonNull final String make) {

        et_model_selection_model.setHint(R.string.model_selection_loading);
        et_model_selection_model.setEnabled(false);

        // The second field of the request is null because only the make is known at this step.
        mApiService.getModelList(new VehicleModelRequest(make, null)).enqueue(new Callback<VehicleModelResponse>() {
            @Override
            public void onResponse(Call<VehicleModelResponse> call, Response<VehicleModelResponse> response) {

                // A late answer for a make the user has since changed is dropped.
                if (!make.equals(mMake)) {
                    return;
                }

                // When the make is unchanged, a successful answer replaces mModels directly, and
                // the bundled file is not read.
                if (response.isSuccessful()) {

                    mModels = response.body().data;

                    et_model_selection_model.setHint(R.string.model_selection_model_hint);
                    et_model_selection_model.setEnabled(true);
                } else {

                    // The fallback reads mMake rather than the make parameter; the staleness check
                    // above has already made the two equal on this path.
                    parseMakerFile();
                }
            }

            @Override
            public void onFailure(Call<VehicleModelResponse> call, Throwable t) {

                parseMakerFile();
            }
        });
    }

    /**
     * Loads years for a make and model pair; on an unsuccessful status or a failed call,
     * parseYearByModel reads them from the bundled file text cached by parseMakerFile.
     */
    private void getYearList(@NonNull final String make, @NonNull final String model) {

        et_model_selection_year.setHint(R.string.model_selection_loading);
        et_model_selection_year.setEnabled(false);

        mApiService.getYearList(new VehicleModelRequest(make, model)).enqueue(new Callback<VehicleModelResponse>() {
            @Override
            public void onResponse(Call<VehicleModelResponse> call, Response<VehicleModelResponse> response) {

                // A successful answer fills mYears and enables the year field; the other outcomes
                // are left to the fallback, which enables the field only if it finds the model.
                if (response.isSuccessful()) {

                    mYears = response.body().data;

                    et_model_selection_year.setHint(R.string.model_selection_year_hint);
                    et_model_selection_year.setEnabled(true);
                } else {

                    // The fallback finds years only when fileString is set, which needs an earlier
                    // bundled-file read of models.
                    parseYearByModel();
                }
            }

            @Override
            public void onFailure(Call<VehicleModelResponse> call, Throwable t) {

                parseYearByModel();
            }
        });
    }

    /**
     * Shows the makes in a plain list dialog with a coloured custom title; choosing an item stores
     * the make, writes it to the tv_make view, resets the model and year views to their prompt
     * text and starts the model request.
     */
    private void showMakerList() {

        TextView title = new TextView(getActivity());

        // Padding is given in dp and turned into pixels with the screen density; at density 2.0
        // that is 16 px top and bottom and 32 px on each side.
        float txtScale = getActivity().getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * txtScale);
        int paddingHorizontal = Math.round(16 * txtScale);

        title.setPadding(paddingHorizontal, padding, paddingHorizontal, padding);
        title.setTextSize(16);
        title.setTextColor(Color.WHITE);
        title.setText(R.string.dialog_fragment_model_select_make);
        title.setTypeface(mTypefaceRegular);
        title.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setItems reports the tapped index in which, and that index picks the entry from mMakes.
        builder.setCustomTitle(title).setItems(mMakes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                mMake = mMakes[which];
                ((TextView) getView().findViewById(R.id.tv_make)).setText(mMake);

                // Model and year state are reset so that they never belong to the previous make.
                mModel = null;
                mModels = null;
                ((TextView) getView().findViewById(R.id.tv_model)).setText(R.string.dialog_fragment_model_select_model);

                mYear = null;
                mYears = null;
                ((TextView) getView().findViewById(R.id.tv_year)).setText(R.string.dialog_fragment_model_select_year);

                getModelList(mMake);
            }
        }).show();
    }

    /**
     * Same list dialog for models; a choice resets the year view and starts the year request for
     * the current make and model.
     */
    private void showModelList() {

        TextView title = new TextView(getActivity());

        float txtScale = getActivity().getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * txtScale);
        int paddingHorizontal = Math.round(16 * txtScale);

        title.setPadding(paddingHorizontal, padding, paddingHorizontal, padding);
        title.setTextSize(16);
        title.setTextColor(Color.WHITE);
        title.setText(R.string.dialog_fragment_model_select_model);
        title.setTypeface(mTypefaceRegular);
        title.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(title).setItems(mModels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                mModel = mModels[which];
                ((TextView) getView().findViewById(R.id.tv_model)).setText(mModel);

                // Only mYear is cleared here; the old mYears stays until getYearList replaces it.
                mYear = null;
                ((TextView) getView().findViewById(R.id.tv_year)).setText(R.string.dialog_fragment_model_select_year);

                getYearList(mMake, mModel);
            }
        }).show();
    }

    /**
     * Same list dialog for years; choosing one stores it and shows it in the tv_year view, with no
     * further request.
     */
    private void showYearList() {

        TextView title = new TextView(getActivity());

        float txtScale = getActivity().getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * txtScale);
        int paddingHorizontal = Math.round(16 * txtScale);

        title.setPadding(paddingHorizontal, padding, paddingHorizontal, padding);
        title.setTextSize(16);
        title.setTextColor(Color.WHITE);
        title.setText(R.string.dialog_fragment_model_select_year);
        title.setTypeface(mTypefaceRegular);
        title.setBackgroundColor(getActivity().getResources().getColor(R.color.color_primary));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(title).setItems(mYears, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                mYear = mYears[which];
                ((TextView) getView().findViewById(R.id.tv_year)).setText(mYear);
            }
        }).show();
    }

    /**
     * Builds the model list from a bundled JSON file when the server cannot supply one. The file
     * text is kept in fileString so parseYearByModel can read years from it later.
     */
    private void parseMakerFile() {

        // The dialog may have been dismissed while the model list loaded.
        if (getActivity() == null) {
            return;
        }

        try {

            // Builds the resource name from the make in lower case with hyphens turned into
            // underscores; for example "Make-One" becomes "make_one".
            int fileId = getActivity().getResources().getIdentifier(mMake.toLowerCase().replace("-", "_"), "raw", getActivity().getPackageName());

            InputStream fileInputStream = getResources().openRawResource(fileId);

            // The whole file is read as UTF-8 text and kept in the field for the later year
            // lookup.
            fileString = IOUtils.toString(fileInputStream, Charset.forName("UTF-8"));

            fileInputStream.close();
        } catch (IOException | Resources.NotFoundException e) {
            // No bundled file for this make (identifier 0): nothing to read.
            e.printStackTrace();
        }

        // Without any file read there are no models, and the model field stays disabled.
        if (fileString == null) {
            return;
        }

        try {

            JSONObject jsonObjectFile = new JSONObject(fileString);

            // The file's top-level object holds one array under the same name built from the make;
            // each entry is an object whose single key is a model name and whose value is that
            // model's array of years.
            JSONArray jsonArrayMake = jsonObjectFile.getJSONArray(mMake.toLowerCase().replace("-", "_"));

            int modelCount = jsonArrayMake.length();

            // The array is sized from the JSON array, so models keep the file's order and the
            // picker shows them in that order.
            mModels = new String[modelCount];

            for (int index = 0; index < modelCount; ++index) {

                JSONObject modelObject = jsonArrayMake.getJSONObject(index);

                // Only the first key of each entry object is read, which matches the
                // one-key-per-model layout.
                String modelName = modelObject.keys().next();

                mModels[index] = modelName;
            }

            // The model field is enabled only after the whole array was read; a JSON error skips
            // this, and the field stays disabled.
            et_model_selection_model.setHint(R.string.model_selection_model_hint);
            et_model_selection_model.setEnabled(true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills mYears for the current model from the cached bundled-file text, using the same make
     * key and one-key-per-model layout as parseMakerFile.
     */
    private void parseYearByModel() {

        // With no file read (the models came from the server, or the make has no bundled file)
        // there are no years, and the year field stays disabled.
        if (fileString == null) {
            return;
        }

        try {
            JSONObject jsonObjectFile = new JSONObject(fileString);
            JSONArray jsonArrayMake = jsonObjectFile.getJSONArray(mMake.toLowerCase().replace("-", "_"));
            int modelNameCount = jsonArrayMake.length();

            for (int index1 = 0; index1 < modelNameCount; ++index1) {

                JSONObject modelObject = jsonArrayMake.getJSONObject(index1);
                String modelName = modelObject.keys().next();

                // Model names are compared exactly, so the model must have been picked from this
                // same file for a match.
                if (modelName.equals(mModel)) {

                    // The year array sits under the model name as key inside the matching entry.
                    JSONArray jsonArrayYear = modelObject.getJSONArray(mModel);
                    int yearCount = jsonArrayYear.length();

                    mYears = new String[yearCount];

                    for (int index2 = 0; index2 < yearCount; ++index2) {

                        // Years are read as strings whether the file stores them as numbers or
                        // text; submit turns the chosen one into an int.
                        mYears[index2] = jsonArrayYear.getString(index2);
                    }

                    et_model_selection_year.setHint(R.string.model_selection_year_hint);
                    et_model_selection_year.setEnabled(true);

                    // Only the first entry with a matching name is used.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes clicks from the three fields and the submit view. Each level's picker opens only when
     * every level above it is set, and submit checks make, model and year in that order, showing a
     * toast that names the first missing one.
     */
    private View.OnClickListener viewOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int viewId = view.getId();

            if (viewId == R.id.et_model_selection_make) {

                showSelectionDialog(MAKE);

            } else if (viewId == R.id.et_model_selection_model) {

                // Without a make there is no model list, so a click on the model field is ignored.
                if (mMake != null && !mMake.isEmpty()) {

                    showSelectionDialog(MODEL);
                }

            } else if (viewId == R.id.et_model_selection_year) {

                // The year picker needs both make and model, the pair that the year list was
                // loaded for.
                if (mMake != null && !mMake.isEmpty() && mModel != null && !mModel.isEmpty()) {

                    showSelectionDialog(YEAR);
                }

            } else if (viewId == R.id.tv_model_selection_submit) {

                if (mMake != null && !mMake.isEmpty()) {

                    if (mModel != null && !mModel.isEmpty()) {

                        if (mYear != null && !mYear.isEmpty()) {

                            // With no callback the choice is dropped, but the dialog still closes
                            // below.
                            if (mCallback != null) {

                                // The fragment's arguments must carry the "vin" string; the year
                                // is turned from its string form into an integer for the callback.
                                mCallback.onSubmit(getArguments().getString("vin"), Integer.valueOf(mYear), mMake, mModel);
                            }

                            dismiss();

                        } else {

                            Toast.makeText(getActivity(), R.string.dialog_fragment_model_year_not_set, Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        Toast.makeText(getActivity(), R.string.dialog_fragment_model_model_not_set, Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getActivity(), R.string.dialog_fragment_model_make_not_set, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Draws picker rows with the fragment's regular typeface and white text. Views are reused when
     * the list passes one in, and are inflated from the row layout only when it does not.
     */
    private class CustomArrayAdapter extends ArrayAdapter {

        private CustomArrayAdapter(@NonNull Context context, int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // getItem works on the filtered list, so the position given by the list view maps to
            // the right entry while a search is active.
            String item = getItem(position).toString();

            // A recycled row already has the layout, so only its text and style are set again
            // below.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_vehicle_model, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.tv_vehicle_model_spinner_item);
            textView.setTypeface(mTypefaceRegular);
            textView.setTextColor(Color.WHITE);
            textView.setText(item);

            return convertView;
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // The drop-down row is built the same way as the normal row, so both look alike when
            // the adapter serves a spinner.
            String item = getItem(position).toString();

            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_vehicle_model, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.tv_vehicle_model_spinner_item);
            textView.setTypeface(mTypefaceRegular);
            textView.setTextColor(Color.WHITE);
            textView.setText(item);

            return convertView;
        }
    }
}
