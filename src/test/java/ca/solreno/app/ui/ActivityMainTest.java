/*
 * Exercises the main screen's four-tab pager. One test clicks the tabs in a shuffled order and
 * checks the pager position, the page type and the label colours after each click. The other
 * recreates the activity as a rotation would, then checks that a scan completed afterwards still
 * adds one row to the result tab's history list. TABS, LABELS and PAGES are parallel arrays
 * indexed by pager position, and assertSelected reads all three for one index.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ca.solreno.app.R;
import ca.solreno.host.Host;
import ca.solreno.host.NewProcess;
import ca.solreno.scan.api.CrashScanData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * Parallel to LABELS and PAGES: index i holds the tab view, its label and the page class at
     * pager position i, so the three must keep the same order and length.
     */
    private static final int[] TABS = {R.id.ll_tab_scan, R.id.ll_tab_result, R.id.ll_tab_setup, R.id.ll_tab_info};
    private static final int[] LABELS = {R.id.tv_scan, R.id.tv_result, R.id.tv_setup, R.id.tv_info};
    private static final Class<?>[] PAGES = {FragmentRequest.class, FragmentScanResult.class, FragmentSetup.class, FragmentInfo.class};

    /**
     * Checks three things for one index: the current pager item, the fragment type the adapter
     * gives for it, and the label colours. Only the chosen label may be white; the other three
     * must use the dark primary colour.
     */
    private static void assertSelected(ActivityMain activity, int index) {
        ViewPager pager = activity.findViewById(R.id.container);
        assertEquals(index, pager.getCurrentItem());
        assertTrue(PAGES[index].isInstance(pager.getAdapter().instantiateItem(pager, index)));
        for (int i = 0; i < LABELS.length; i++) {
            int expected = i == index ? Color.WHITE : ContextCompat.getColor(activity, R.color.color_primary_dark);
            assertEquals(expected, ((TextView) activity.findViewById(LABELS[i])).getCurrentTextColor());
        }
    }

    @Test
    public void opensOnTheScanTabAndEachTabShowsItsPage() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertSelected(activity, 0);

        // Visiting 2, 1, 3, 0 jumps between tabs that are not neighbours and ends back on the
        // first, so a pager that only stepped by one or stayed put would fail.
        for (int index : new int[] {2, 1, 3, 0}) {
            activity.findViewById(TABS[index]).performClick();
            Host.waitFor(() -> true);
            assertSelected(activity, index);
        }
    }

    @Test
    public void aScanCompletedAfterTheScreenIsRecreatedReachesTheResultTab() throws Exception {
        NewProcess.start();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // As on a rotation: the pager gets back the pages that the fragment manager restored.
        controller.recreate();
        ActivityMain activity = controller.get();
        activity.findViewById(TABS[1]).performClick();
        Host.waitFor(() -> true);
        RecyclerView history = activity.findViewById(R.id.rv_result);
        // The count before the scan is the baseline, so the check below needs exactly one new row
        // rather than a fixed total.
        int shown = history.getAdapter().getItemCount();

        CrashScanData scan = new CrashScanData();
        scan.year = 2017;
        scan.make = "Toyota";
        scan.model = "Corolla";
        scan.vin = "5YFBURHEXHP714947";
        // The scan is saved before onScanComplete is called. The recreated activity must route the
        // notice to the page the fragment manager restored, or the list read here would not grow.
        scan.save(activity);
        activity.onScanComplete();
        Host.waitFor(() -> true);
        assertEquals(shown + 1, history.getAdapter().getItemCount());
    }
}
