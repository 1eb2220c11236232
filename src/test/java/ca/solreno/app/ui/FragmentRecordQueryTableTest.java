/*
 * Tests the report-request list fragment inside a minimal host activity. A fresh user is
 * registered and logged in, and one report is requested from the test server over HTTP. The list
 * must then show that one row with its VIN and status and pass a tap to its host. A refresh that
 * the server refuses with 503 must still send the list's GET and leave the row in place. The
 * host's two fields are shared between the activity and the assertions: the fragment for finding
 * views, and the tapped item for the listener check.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;
import ca.solreno.host.Host;
import ca.solreno.scan.api.VehicleRequestSummaryResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The list of the user's report requests. No screen of the app hosts it, so a small activity that
 * takes its taps does.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentRecordQueryTableTest {

    private static final String VIN = "5YFBURHEXHP714947";
    /** A user of its own, so that the reports of other tests' scans are not in the list. */
    private static final String EMAIL = "reports@solreno.test";

    /**
     * Implements the fragment's listener interface so the fragment can deliver row taps to it. The
     * fragment is added with commitNow, so reports already has a view when setup() returns.
     */
    public static class ReportsHost extends FragmentActivity implements FragmentRecordQueryTable.OnListFragmentInteractionListener {
        FragmentRecordQueryTable reports;
        VehicleRequestSummaryResponse.VehicleRequestSummaryItem tapped;

        @Override
        protected void onCreate(Bundle state) {
            // The theme is set before super.onCreate so the fragment's views inflate with the
            // app's styles.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
            reports = FragmentRecordQueryTable.newInstance(1);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, reports).commitNow();
        }

        @Override
        public void onListFragmentInteraction(VehicleRequestSummaryResponse.VehicleRequestSummaryItem vehicle) {
            tapped = vehicle;
        }
    }

    /** Asks the server for a report of the VIN as the user, as the end of a scan does. */
    private static void requestReport(String vin) throws Exception {
        // Posts the JSON body straight to the server with the token that the login stored in
        // preferences, without going through the app's scan flow. An empty token is sent if none
        // is stored. Any status other than 200 fails the test here, before the list is built.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().root() + "/api/v1/post_scan_task").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("x-access-token", RuntimeEnvironment.getApplication()
                .getSharedPreferences("pref_name", 0).getString("key_access_token", ""));
        c.getOutputStream().write(("{\"vin\":\"" + vin + "\",\"username\":\"" + EMAIL
                + "\",\"organization_key\":\"SOLRENO-DEMO\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUsersReportsPassesATapToItsHostAndKeepsThemWhenARefreshIsRefused() throws Exception {
        Host.server().addAccount(EMAIL, Host.DEMO_PASSWORD, "CA", "SOLRENO-DEMO");
        Host.logIn(EMAIL, Host.DEMO_PASSWORD);
        requestReport(VIN);
        ReportsHost host = Robolectric.buildActivity(ReportsHost.class).setup().get();
        RecyclerView list = host.reports.getView().findViewById(R.id.list);

        // The first refresh, as the list is shown, asks for the user's own reports.
        Host.waitFor(() -> list.getChildCount() == 1);
        // With one item, the first laid-out child is the row for the requested report.
        View row = list.getChildAt(0);
        assertEquals(VIN, text(row, R.id.reportVinText));
        assertEquals("Ready", text(row, R.id.reportStatusText));
        // Null before the click shows that only the tap sets the host's field.
        assertNull(host.tapped);
        row.performClick();
        assertEquals(VIN, host.tapped.vin);

        // Taken before the refresh, so calls().get(before) is exactly the refresh's first request.
        int before = Host.server().calls().size();
        // The next one server call answers 503, so the refresh is refused.
        Host.server().failNext(1, 503);
        host.reports.getView().findViewById(R.id.refreshReportListButton).performClick();
        Host.waitFor(() -> Host.server().calls().size() > before);
        // The real-time sleep and the follow-up wait give the refused reply time to be handled.
        // Without them the row count could be read before the refresh ends, and pass for the wrong
        // reason.
        Thread.sleep(200);
        Host.waitFor(() -> true);
        assertEquals("GET /api/v1/get_appointments_for_customer", Host.server().calls().get(before));
        // Still one item: a refused refresh keeps the rows already shown instead of clearing the
        // list.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
