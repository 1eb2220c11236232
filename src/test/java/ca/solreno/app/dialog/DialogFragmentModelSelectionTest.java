package ca.solreno.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.solreno.app.R;
import ca.solreno.app.ui.ActivityMain;
import ca.solreno.app.ui.FragmentRequestVinTest;
import ca.solreno.host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.obdlink.Vehicle;

/**
 * Year, make and model picked by the user when the server cannot name the vehicle (the gm car).
 * Each test gives the car a VIN of its own, as the choice sent is stored by the shared server.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogFragmentModelSelectionTest {

    private ActivityMain activity;
    private DialogFragmentModelSelection picker;
    private int firstCall;

    /** Failures left over by a test that stopped early would fail the next test's login. */
    @After
    public void serverAnswersAgain() {
        Host.server().failNext(0, 200);
    }

    /** Connects to the gm car with this VIN and waits for the picker the server asks for. */
    private void open(String vin) throws Exception {
        Vehicle car = Vehicle.load("gm");
        car.vin = vin;
        Host.pairAdapters(car, "OBDLink MX");
        firstCall = Host.server().calls().size();
        activity = Host.openMainScreen();
        waitForPicker(vin);
    }

    private void waitForPicker(String vin) throws InterruptedException {
        Host.waitFor(() -> (picker = (DialogFragmentModelSelection) FragmentRequestVinTest.requestFragment(activity)
                .getChildFragmentManager().findFragmentByTag("DialogFragmentModelSelection")) != null);
        assertEquals(vin, picker.getArguments().getString("vin"));
    }

    private List<String> calls() {
        List<String> calls = Host.server().calls();
        return calls.subList(firstCall, calls.size());
    }

    /** Waits for the field's list, opens its picker and checks its items; picks one of them. */
    private void pick(int field, List<String> items, String item) throws InterruptedException {
        Host.waitFor(() -> picker.getView().findViewById(field).isEnabled());
        picker.getView().findViewById(field).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = popup.findViewById(R.id.lv_model_selection);
        // The list opens narrowed to the field's current choice; the user clears the filter.
        if (((EditText) popup.findViewById(R.id.et_model_selection_search_filter)).length() > 0) {
            popup.findViewById(R.id.iv_model_selection_search_clear).performClick();
            Host.waitFor(() -> list.getAdapter().getCount() == items.size());
        }
        ListAdapter adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getItem(i).toString());
        assertEquals(items, shown);
        list.performItemClick(null, shown.indexOf(item), 0);
        Host.waitFor(() -> !popup.isShowing());
        assertEquals(item, ((TextView) picker.getView().findViewById(field)).getText().toString());
    }

    private void submitExpecting(int toast) throws InterruptedException {
        picker.getView().findViewById(R.id.tv_model_selection_submit).performClick();
        Host.waitFor(() -> true);
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isAdded());
    }

    private void submitAndExpectShown(String yearMakeModel) throws InterruptedException {
        picker.getView().findViewById(R.id.tv_model_selection_submit).performClick();
        Host.waitFor(() -> ((TextView) activity.findViewById(R.id.tv_year_make_model)).getText().length() > 0);
        assertEquals(yearMakeModel, ((TextView) activity.findViewById(R.id.tv_year_make_model)).getText().toString());
        assertTrue(calls().contains("POST /api/v1/vehicle_info"));
    }

    @Test
    public void picksFromTheServersListsAndAMissingFieldIsSaid() throws Exception {
        open("1G1ZD5ST5JF200001");

        submitExpecting(R.string.dialog_fragment_model_make_not_set);
        pick(R.id.et_model_selection_make, Arrays.asList("BMW", "Chevrolet", "Ford", "Honda", "Hyundai", "Nissan",
                "Toyota", "Volkswagen"), "Chevrolet");
        submitExpecting(R.string.dialog_fragment_model_model_not_set);
        pick(R.id.et_model_selection_model, Arrays.asList("Malibu", "Silverado"), "Malibu");
        submitExpecting(R.string.dialog_fragment_model_year_not_set);
        pick(R.id.et_model_selection_year, Arrays.asList("2024", "2023", "2022", "2021", "2020", "2019", "2018",
                "2017", "2016", "2015", "2014", "2013"), "2018");
        submitAndExpectShown("2018 Chevrolet Malibu");
    }

    /** Types the VIN into the manual input of an unreadable VIN and waits until the app has looked it up. */
    private void enterVinByHand(String vin) throws Exception {
        activity = FragmentRequestVinTest.openWithUnreadableVin();
        AlertDialog input = FragmentRequestVinTest.manualInput(activity);
        ((EditText) input.findViewById(R.id.et_vin_input)).setText(vin);
        firstCall = Host.server().calls().size();
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 1000 && !calls().contains("GET /api/v1/vehicle_info"); i++) Thread.sleep(20);
    }

    @Test
    public void picksFromTheAppsOwnListsWhenTheServerFails() throws Exception {
        // The VIN of the gm car is entered by hand, so that the lookup runs with the main looper
        // still: the server has asked before the picker opens, and then fails the make, model
        // and year lists.
        enterVinByHand("1G1ZD5ST5JF200002");
        Host.server().failNext(3, 500);
        waitForPicker("1G1ZD5ST5JF200002");

        pick(R.id.et_model_selection_make, Arrays.asList("Ford", "Honda", "Mercedes-Benz", "Toyota", "Volkswagen"),
                "Mercedes-Benz");
        pick(R.id.et_model_selection_model, Arrays.asList("C-Class", "E-Class", "GLC"), "GLC");
        pick(R.id.et_model_selection_year, Arrays.asList("2018", "2019", "2020"), "2019");
        submitAndExpectShown("2019 Mercedes-Benz GLC");
    }

    /** Waits until the server has had this many requests since open and the app has had the answers. */
    private void waitForCalls(int count) throws InterruptedException {
        Host.waitFor(() -> calls().size() >= count);
        Thread.sleep(300);
        Host.waitFor(() -> true);
    }

    @Test
    public void aFailedListThatTheAppHasNoListForLeavesItsFieldShutForAnotherPick() throws Exception {
        open("1G1ZD5ST5JF200003");
        List<String> makes = Arrays.asList("BMW", "Chevrolet", "Ford", "Honda", "Hyundai", "Nissan", "Toyota", "Volkswagen");
        pick(R.id.et_model_selection_make, makes, "Chevrolet");
        // The year list fails for a make whose models came from the server.
        int before = calls().size();
        Host.server().failNext(1, 500);
        pick(R.id.et_model_selection_model, Arrays.asList("Malibu", "Silverado"), "Silverado");
        waitForCalls(before + 1);
        assertFalse(picker.getView().findViewById(R.id.et_model_selection_year).isEnabled());
        // The model list fails for BMW, which the app has no list of its own for.
        before = calls().size();
        Host.server().failNext(1, 500);
        pick(R.id.et_model_selection_make, makes, "BMW");
        waitForCalls(before + 1);
        assertFalse(picker.getView().findViewById(R.id.et_model_selection_model).isEnabled());
        // Another pick goes on as usual.
        pick(R.id.et_model_selection_make, makes, "Chevrolet");
        pick(R.id.et_model_selection_model, Arrays.asList("Malibu", "Silverado"), "Silverado");
        pick(R.id.et_model_selection_year, Arrays.asList("2024", "2023", "2022", "2021", "2020", "2019", "2018",
                "2017", "2016", "2015", "2014"), "2016");
        submitAndExpectShown("2016 Chevrolet Silverado");
    }

    @Test
    public void thePickerClosedBeforeTheMakeListFailsIsGoneQuietly() throws Exception {
        enterVinByHand("1G1ZD5ST5JF200004");
        // The make list, on a slow network, fails after the user has closed the picker.
        Host.server().failNext(1, 500);
        Host.server().answerLate(1000);
        waitForPicker("1G1ZD5ST5JF200004");
        assertFalse(picker.getView().findViewById(R.id.et_model_selection_make).isEnabled());
        picker.getDialog().onBackPressed();
        Host.waitFor(() -> !picker.isAdded());
        int before = calls().indexOf("GET /api/v1/vehicle_info") + 1;
        Thread.sleep(1000);
        waitForCalls(before + 1);
        assertEquals("GET /api/v1/get_vehicle_list", calls().get(before));
        assertFalse(activity.isFinishing());
    }
}
