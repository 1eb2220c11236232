/*
 * Shows the stored user's vehicle report requests in a list, which a button or a swipe reloads
 * from the API. onAttach injects the API service and reads the saved email, so both are ready
 * before onCreateView picks a linear or grid layout and starts the first load. Every load runs a
 * new BackgroundTask. The task fetches the list off the main thread, then replaces the contents of
 * the shared items object on the UI thread, where the adapter reads them. Item clicks go to the
 * host activity when it implements OnListFragmentInteractionListener.
 */
package ca.solreno.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.solreno.app.R;
import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.VehicleRequestSummaryResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import retrofit2.Call;

/**
 * A fragment representing a list of vehicle report requests.
 */
public class FragmentRecordQueryTable extends Fragment {

    /**
     * Bundle key under which newInstance stores the column count for onCreate to read back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 unless the arguments set it; a value of 1 or less gives a single-column list.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach.
     */
    private OnListFragmentInteractionListener mListener;
    ImageButton refreshReportListButton;
    private String mEmail;
    private String mPassword;
    /**
     * Holds only the most recent task; each refresh replaces it with a new one.
     */
    private BackgroundTask bt;
    @Inject
    ApiService mApiService;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshReportsLayout;
    /**
     * One object shared with the adapter. Loads change its list in place rather than replacing the
     * object, so the adapter's reference always shows the current rows.
     */
    VehicleRequestSummaryResponse items = new VehicleRequestSummaryResponse();

    /**
     * The count goes through the arguments rather than a field, so the framework restores it when
     * it recreates the fragment.
     */
    public static FragmentRecordQueryTable newInstance(int columnCount) {
        FragmentRecordQueryTable fragment = new FragmentRecordQueryTable();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the count stays at 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record_item_list, container, false);
        refreshReportListButton = rootView.findViewById(R.id.refreshReportListButton);
        // The button and the swipe both start the same reload; the task turns the swipe indicator
        // off when it finishes.
        refreshReportListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshItems();
            }
        });

        swipeRefreshReportsLayout = rootView.findViewById(R.id.swipeRefreshRecordItems);
        swipeRefreshReportsLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        // Set the adapter
        View view = rootView.findViewById(R.id.list);
        // If the list view is not a RecyclerView, no adapter is set and no first load starts.
        if (view instanceof RecyclerView) {
            Context context = rootView.getContext();
            recyclerView = (RecyclerView) view;
            // Example: a count of 3 gives a three-column grid, while 0 or 1 gives a vertical list.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter keeps the listener as it is now; onAttach has already run, so it holds
            // the host activity if that activity implements the interface.
            recyclerView.setAdapter(new MyItemRecyclerViewAdapter(items, mListener));
            // The first load needs mApiService and mEmail, which onAttach set before this view is
            // built.
            refreshItems();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    /**
     * An AsyncTask can be executed only once, so each refresh builds a new one.
     */
    public void refreshItems() {
        bt = new BackgroundTask();
        bt.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection has to happen here, before onCreateView triggers the first fetch that uses
        // mApiService.
        ApplicationMain app = (ApplicationMain) context.getApplicationContext();
        app.mAppComponent.inject(this);
        // Read here for the same reason: the first refresh sends the email.
        // Missing keys give empty strings, never null.
        SharedPreferences prefs = context.getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        mEmail = prefs.getString("key_user_email", "");
        mPassword = prefs.getString("key_user_password", "");
        // A host that does not implement the interface leaves the listener null, and item clicks
        // then do nothing.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the fragment's field is cleared; an adapter that already exists keeps its own
        // reference.
        mListener = null;
    }

    /**
     * Callback for a click on an item of the list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(VehicleRequestSummaryResponse.VehicleRequestSummaryItem vehicle);
    }

    public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

        /**
         * Same object as the fragment's items, so reloads show up here after notifyDataSetChanged.
         */
        private final VehicleRequestSummaryResponse mValues;
        private final OnListFragmentInteractionListener mListener;

        public MyItemRecyclerViewAdapter(VehicleRequestSummaryResponse items, OnListFragmentInteractionListener listener) {
            mValues = items;
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_record_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Parses the API's timestamp text, where k is an hour from 1 to 24, and reformats it to a
         * 12-hour clock: hour 14, minute 07 comes out as 2:07 with the locale's afternoon marker.
         * A null or unparseable string returns "FORMAT ERROR" instead of throwing.
         */
        String formatDateText(String date) {
            SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd k:mm:ss.SSS");
            try {
                Date dt = formatIn.parse(date);
                SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd h:mm a");
                return formatOut.format(dt);
            } catch (Exception ex) {
                return "FORMAT ERROR";
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // holder.mItem is reassigned on every bind and the click handler below reads it at
            // click time, so a recycled row reports the item it currently shows.
            holder.mItem = mValues.items.get(position);
            holder.mReportIdView.setText(Integer.toString(holder.mItem.id));
            holder.mReportDateView.setText(formatDateText(holder.mItem.date_modified));
            holder.mReportCreatedView.setText(formatDateText(holder.mItem.date_created));
            holder.mReportVinView.setText(holder.mItem.vin);
            // report_created drives three things together: the status text, the icon, and whether
            // the button can be pressed. A pending report's button is disabled.
            holder.mReportStatusView.setText(holder.mItem.report_created?"Ready":"Pending");
            holder.mViewReportButton.setImageResource(holder.mItem.report_created?R.drawable.ic_cloud_download:R.drawable.ic_hourglass_empty);
            holder.mViewReportButton.setEnabled(holder.mItem.report_created);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != mListener) {
                        // Notify the listener that an item has been selected.
                        mListener.onListFragmentInteraction(holder.mItem);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.items.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the item's server id as the row id.
            return mValues.items.get(position).id;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mReportIdView;
            public final TextView mReportDateView;
            public final TextView mReportCreatedView;
            public final TextView mReportVinView;
            public final TextView mReportStatusView;
            public final ImageButton mViewReportButton;
            /**
             * Set on each bind; null until the first one.
             */
            public VehicleRequestSummaryResponse.VehicleRequestSummaryItem mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mReportIdView = view.findViewById(R.id.reportIdText);
                mReportDateView = view.findViewById(R.id.reportRequestDateText);
                mReportCreatedView = view.findViewById(R.id.reportCreatedText);
                mReportVinView = view.findViewById(R.id.reportVinText);
                mReportStatusView = view.findViewById(R.id.reportStatusText);
                mViewReportButton = view.findViewById(R.id.viewReportButton);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mReportIdView.getText() + "' '" + mReportDateView.getText() + "' '" + mReportCreatedView.getText() + "' '" + "' '" + mReportStatusView.getText() + "' '" + mReportVinView.getText() + "' ";
            }
        }
    }

    class BackgroundTask extends AsyncTask<String, Integer, String> {
        Activity act;

        private BackgroundTask() {
        }

        @Override
        protected void onPreExecute() {
            // Captured on the UI thread before the background work starts, for posting the result
            // back later.
            act = getActivity();
        }

        private void getAll() throws IOException, InterruptedException {
            // Runs the request synchronously on the background thread; the two zero arguments are
            // passed as they stand.
            final Call<VehicleRequestSummaryResponse> call = mApiService.getAppointmentsForCustomer(mEmail, 0, 0);
            final VehicleRequestSummaryResponse newItems = call.execute().body();
            // A non-success status gives no body; it fails like any other error below.
            if (newItems == null) {
                throw new IOException("no report list in the response");
            }
            // replace the list contents on the UI thread
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing and then adding keeps the same list object the adapter holds; an
                    // empty response empties the list.
                    items.items.clear();
                    items.items.addAll(newItems.items);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            synchronized (this) {
                // Any exception is printed and turns into a null result, and the list keeps its
                // old contents. This includes a missing body, a network failure or a runtime
                // error.
                try {
                    getAll();
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                    return null;
                }
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs for success and failure alike without looking at the result, so the swipe
            // indicator stops either way.
            swipeRefreshReportsLayout.setRefreshing(false);
        }
    }
}
