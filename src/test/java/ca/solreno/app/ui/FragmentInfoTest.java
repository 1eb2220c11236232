/*
 * Opens the Info tab of the main screen and taps each support contact and link in turn, checking
 * the intent each tap starts. The two mail entries must start a chooser wrapping a send-to mail
 * intent. The phone must start a dial intent, and the two web links must start view intents. tap
 * pops the next started activity from the Robolectric shadow, so each tap has to be checked before
 * the next one.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ca.solreno.app.R;
import ca.solreno.host.Host;
import ca.solreno.host.OtherApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Info tab: support e-mail and phone, and the links. */
@RunWith(RobolectricTestRunner.class)
public class FragmentInfoTest {

    /**
     * Returns the activity this click started, taken from the shadow's queue. If the tap started
     * none, the result is null and the assertion that follows fails.
     */
    private static Intent tap(ActivityMain main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertMail(Intent chooser, String to) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT. The recipient is
        // expected in EXTRA_EMAIL as a one-element array, with a bare mailto: URI that holds no
        // address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private static void assertIntent(Intent intent, String action, String data) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void supportContactsAndLinksOpenTheirApps() throws Exception {
        OtherApps.install();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.ll_tab_info).performClick();
        Host.waitFor(() -> true);

        assertMail(tap(main, R.id.tt_info_tech_support_email), "support@vendor.example");
        assertIntent(tap(main, R.id.tt_info_tech_support_phone), Intent.ACTION_DIAL, "tel:555-010-0100");
        assertIntent(tap(main, R.id.tt_info_vehicle_support_link), Intent.ACTION_VIEW, "https://secure.vendor.example/info/check_support");
        assertIntent(tap(main, R.id.tt_info_terms_of_use_link), Intent.ACTION_VIEW, "https://www.company.example");
        assertMail(tap(main, R.id.tt_info_privacy_policy_link), "privacy@vendor.example");
    }
}
