package ca.solreno.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import ca.solreno.app.R;
import ca.solreno.app.ui.ActivityMain;
import ca.solreno.host.Host;
import ca.solreno.host.NewProcess;
import ca.solreno.host.OtherApps;
import ca.solreno.scan.api.CrashScanData;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** The result dialog opened from the Result tab: verdicts, report button and photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DialogFragmentResultTest {

    /**
     * Keys both the saved scan and the photo folder; its Base64 form is the report id the server
     * pages expect.
     */
    private static final String VIN = "5YFBURHEXHP714947";

    /**
     * Taken from Host in start and used to count calls, inject failures and build expected report
     * URLs.
     */
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = Host.server();
        NewProcess.start();
        OtherApps.install();
        // The user has let the app use Bluetooth, so the Scan tab asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // This scan has failed emissions with a stored code and no crash data, so the details view
        // shows the no-accident and failed-DTC verdicts checked in the first test.
        CrashScanData scan = new CrashScanData();
        scan.year = 2017;
        scan.make = "Toyota";
        scan.model = "Corolla";
        scan.vin = VIN;
        scan.have_crash_data = "N";
        scan.emissions = "Fail";
        scan.dtc = "P0420";
        scan.enhanced_dtc = "";
        scan.crashScanSupported = scan.crashScanCompleted = scan.driveCleanCompleted = true;
        scan.enhancedDiagnosticsSupported = scan.enhancedDiagnosticsEnabled = scan.enhancedDiagnosticsCompleted = true;
        // Saved before any activity is built, so the Result tab's history shows this scan at row
        // 0.
        scan.save(RuntimeEnvironment.getApplication());
    }

    /**
     * Uses commit rather than apply so the write has finished before the next activity reads the
     * config; call it before openResultTab.
     */
    private static void setAppConfig(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit()
                .putString("key_user_app_config", json).commit();
    }

    /**
     * setup runs the activity through its full start lifecycle; the Result tab is tapped and
     * pending work runs once. The intent may be null or the one returned by Host.logIn.
     */
    private static ActivityController<ActivityMain> openResultTab(Intent intent) throws Exception {
        ActivityController<ActivityMain> app = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        app.get().findViewById(R.id.ll_tab_result).performClick();
        Host.waitFor(() -> true);
        return app;
    }

    /**
     * Taps the history row and polls until the fragment tagged DialogFragmentResult exists and its
     * view is shown. The one-element array lets the lambda hand the found fragment out. The
     * dialog's root view is returned for the other helpers to search.
     */
    private static View openRow(ActivityMain main, int position) throws Exception {
        RecyclerView history = main.findViewById(R.id.rv_result);
        history.getLayoutManager().findViewByPosition(position).performClick();
        DialogFragmentResult[] dialog = new DialogFragmentResult[1];
        Host.waitFor(() -> (dialog[0] = (DialogFragmentResult) main.getSupportFragmentManager()
                .findFragmentByTag("DialogFragmentResult")) != null && dialog[0].getView() != null && dialog[0].getView().isShown());
        return dialog[0].getView();
    }

    /** The verdict row with this text shows this icon. */
    private static void assertVerdict(View dialog, String text, int icon) {
        // Only rows currently laid out as children are searched, so a verdict scrolled out of view
        // would not be found.
        RecyclerView rows = dialog.findViewById(R.id.rv_result);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_value)).getText().toString().equals(text)) {
                ImageView status = row.findViewById(R.id.iv_status);
                assertEquals(View.VISIBLE, status.getVisibility());
                // getCreatedFromResId gives the drawable resource the icon came from, so the check
                // compares resource ids, not pixels.
                assertEquals(icon, shadowOf(status.getDrawable()).getCreatedFromResId());
                return;
            }
        }
        throw new AssertionError("no row says " + text);
    }

    /**
     * The VIN's bytes in Base64 with NO_WRAP, so no line break enters the query string. For
     * example, 17 ASCII bytes make six 3-byte groups of 4 characters each, giving a 24-character
     * id with padding.
     */
    private static String id(String vin) {
        return Base64.encodeToString(vin.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The report button has this label; tapping it (and choosing this report option, if any) opens
     * this report page of the server in the browser, the server has the page, and the dialog closes.
     */
    private void getReport(ActivityMain main, View dialog, int label, int option, String page) throws Exception {
        TextView button = dialog.findViewById(R.id.tv_get_report);
        assertTrue(button.isShown());
        assertEquals(main.getString(label), button.getText().toString());
        button.performClick();
        // An option of 0 means the button opens the page directly. Otherwise the chooser is the
        // latest alert, and its radio plus OK must close it before the browser intent is looked
        // for.
        if (option != 0) {
            AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
            options.findViewById(option).performClick();
            options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.waitFor(() -> !options.isShowing());
        }
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call of this
        // helper sees only the report it started.
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals(server.root() + page, report.getDataString());
        assertEquals(200, ((HttpURLConnection) new URL(report.getDataString()).openConnection()).getResponseCode());
        // The dialog must close after a report starts, which is why each later report opens its
        // row again.
        Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialogFragmentResult") == null);
    }

    @Test
    public void showsDetailsOrSummaryAsTheConfigSaysAndTheReportButtonOpensTheReportPage() throws Exception {
        // PREVIEW with details on gives the verdict rows and the preview label, whose page takes
        // only the id.
        setAppConfig("{\"has_scan_details\":true,\"has_report_button\":true,\"report_button_type\":\"PREVIEW\"}");
        ActivityMain main = openResultTab(null).get();
        View details = openRow(main, 0);
        assertVerdict(details, main.getString(R.string.crash_scan_no_accident), R.drawable.ic_no_data);
        assertVerdict(details, main.getString(R.string.test_failed_dtc), R.drawable.ic_detected);
        getReport(main, details, R.string.btn_preview_report, 0, "/api/preview_report?id=" + id(VIN));

        // Rebuilding the activity after changing the config gives the summary view of three rows.
        // DOWNLOAD asks browser or PDF, and both pages add a type and a country to the id.
        setAppConfig("{\"has_scan_details\":false,\"has_report_button\":true,\"report_button_type\":\"DOWNLOAD\"}");
        main = openResultTab(null).get();
        View summary = openRow(main, 0);
        assertVerdict(summary, main.getString(R.string.scan_completion_completed), R.drawable.ic_no_data);
        assertEquals(3, ((RecyclerView) summary.findViewById(R.id.rv_result)).getAdapter().getItemCount());
        getReport(main, summary, R.string.btn_get_report, R.id.radio_view_in_browser,
                "/api/view_report?id=" + id(VIN) + "&type=CL&country=CA");
        getReport(main, openRow(main, 0), R.string.btn_get_report, R.id.radio_download_as_pdf,
                "/api/create_report?id=" + id(VIN) + "&type=CL&country=CA");
        // Row 1 is an entry for another VIN, whose button has the sample label and opens
        // create_report with no chooser.
        getReport(main, openRow(main, 1), R.string.btn_get_sample_report, 0,
                "/api/create_report?id=" + id("3VW447AU5JM285323") + "&type=CL&country=CA");
    }

    /**
     * Fires the item by id on the PopupMenu Robolectric recorded last, without clicking the menu's
     * own view.
     */
    private static void menu(View dialog, int item) {
        dialog.findViewById(R.id.iv_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Scrolls first because a RecyclerView only lays out nearby positions, so findViewByPosition
     * returns null until that layout has run.
     */
    private static View tile(View dialog, int position) throws Exception {
        RecyclerView strip = dialog.findViewById(R.id.rv_photo);
        strip.scrollToPosition(position);
        Host.waitFor(() -> strip.getLayoutManager().findViewByPosition(position) != null);
        return strip.getLayoutManager().findViewByPosition(position);
    }

    /** The picture on a tile of the photo strip (the camera's pictures are 64 pixels wide). */
    private static Bitmap thumbnail(View dialog, int position) throws Exception {
        // The cast holds only for a tile showing a decoded photo; the add tile's drawable is
        // checked by resource id instead.
        return ((BitmapDrawable) ((ImageView) tile(dialog, position).findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
    }

    /** Takes a picture from the menu or the add tile; the app names photos by the second. */
    private static void takePicture(ActivityController<ActivityMain> app, View dialog, boolean fromMenu) throws Exception {
        // Waits for the clock to reach a new second, so this photo cannot get the same name as the
        // one before it.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
        RecyclerView strip = dialog.findViewById(R.id.rv_photo);
        if (fromMenu) {
            menu(dialog, R.id.add_photo);
        } else {
            // The add tile is the strip's last item.
            tile(dialog, strip.getAdapter().getItemCount() - 1).performClick();
        }
        OtherApps.takePicture(app);
        // The strip stays hidden while there are no photos, so its showing means the picture has
        // arrived.
        Host.waitFor(() -> strip.isShown());
    }

    /**
     * Sorting the files gives name order, which is capture order for names by the second.
     * listFiles returns null when the VIN's folder does not exist yet, so call this only after a
     * photo has been taken.
     */
    private static File[] photos() {
        File[] files = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), VIN).listFiles();
        Arrays.sort(files);
        return files;
    }

    /**
     * Reads the EXIF orientation tag, or 0 when the file has none.
     */
    private static int orientation(File photo) throws Exception {
        return new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    @Test
    public void photosAreTakenShownRotatedAndDeletedUpToTen() throws Exception {
        ActivityController<ActivityMain> app = openResultTab(null);
        View dialog = openRow(app.get(), 0);
        RecyclerView strip = dialog.findViewById(R.id.rv_photo);
        // There are no photos yet, so the strip is hidden.
        assertFalse(strip.isShown());

        takePicture(app, dialog, true);
        // One photo plus the add tile makes two items.
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(64, thumbnail(dialog, 0).getWidth());
        assertEquals(R.drawable.ic_add_photo,
                shadowOf(((ImageView) tile(dialog, 1).findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());
        // Nine more pictures reach ten, alternating menu (even i) and add tile.
        for (int i = 2; i <= 10; i++) {
            takePicture(app, dialog, i % 2 == 0);
        }
        assertEquals(10, photos().length);
        // At ten photos the add tile is gone, so the count is still ten.
        assertEquals(10, strip.getAdapter().getItemCount());
        assertEquals(64, thumbnail(dialog, 9).getWidth());
        // An eleventh attempt shows the limit alert and starts no camera activity.
        menu(dialog, R.id.add_photo);
        assertEquals(app.get().getString(R.string.photo_limit_reached),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app.get()).getNextStartedActivityForResult());

        File first = photos()[0];
        tile(dialog, 0).performClick();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        // Each rotation is written to the file's EXIF tag: right from normal gives 90, left
        // returns to normal, and left again wraps to 270.
        preview.findViewById(R.id.iv_rotate_right).performClick();
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(first));
        preview.findViewById(R.id.iv_rotate_left).performClick();
        assertEquals(ExifInterface.ORIENTATION_NORMAL, orientation(first));
        preview.findViewById(R.id.iv_rotate_left).performClick();
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, orientation(first));

        preview.findViewById(R.id.iv_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.get().getString(R.string.dialog_photo_delete_message), shadowOf(confirm).getMessage().toString());
        // Cancelling keeps the file; the second delete is confirmed, which removes the file and
        // closes the preview.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor(() -> !confirm.isShowing());
        assertTrue(first.exists());
        preview.findViewById(R.id.iv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !preview.isShowing());
        assertFalse(first.exists());
        assertEquals(9, photos().length);
        // With nine photos the add tile comes back at position 9, keeping ten items.
        assertEquals(10, strip.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_add_photo,
                shadowOf(((ImageView) tile(dialog, 9).findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Counts every upload POST the shared server has seen, so the test compares against a count
     * taken before acting.
     */
    private int uploads() {
        return (int) server.calls().stream().filter("POST /api/v1/s3_bucket_upload"::equals).count();
    }

    /**
     * Waits for any new toast past the count taken before the menu action, then returns that
     * toast's text.
     */
    private String uploadAll(View dialog) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        menu(dialog, R.id.upload);
        Host.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void uploadAllSendsEachPhotoNotYetUploadedOnceOrSaysItFailed() throws Exception {
        // Opened with the intent from a demo-account login, unlike the other tests here.
        ActivityController<ActivityMain> app = openResultTab(Host.logIn(Host.DEMO_EMAIL, Host.DEMO_PASSWORD));
        View dialog = openRow(app.get(), 0);
        takePicture(app, dialog, true);
        takePicture(app, dialog, false);

        int sent = uploads();
        assertEquals(app.get().getString(R.string.uploaded), uploadAll(dialog));
        // Two photos make exactly two uploads, and a repeat upload sends none because each
        // uploaded path is remembered.
        assertEquals(sent + 2, uploads());
        assertEquals(app.get().getString(R.string.uploaded), uploadAll(dialog));
        assertEquals(sent + 2, uploads());

        takePicture(app, dialog, true);
        // The third photo's only request fails with 500. It still counts as a call, and the next
        // upload retries just that photo.
        server.failNext(1, 500);
        assertEquals(app.get().getString(R.string.upload_failed), uploadAll(dialog));
        assertEquals(sent + 3, uploads());
        assertEquals(app.get().getString(R.string.uploaded), uploadAll(dialog));
        assertEquals(sent + 4, uploads());
    }
}
