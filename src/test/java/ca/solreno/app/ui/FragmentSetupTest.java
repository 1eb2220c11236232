/*
 * Opens the main screen with demo credentials saved in the pref_name preferences, switches to the
 * Setup tab, and checks the version label, the intent that the user manual link starts, and that
 * the auto-login switch writes its preference each time it is toggled.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import ca.solreno.app.R;
import ca.solreno.host.Host;
import ca.solreno.host.NewProcess;
import ca.solreno.host.OtherApps;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Setup tab: version label, user manual link and the auto-login switch. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSetupTest {

    @Before
    public void start() throws Exception {
        // The server starts first, as Host requires, so that the app talks to it from the moment
        // it starts.
        Host.server();
        NewProcess.start();
        OtherApps.install();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
    }

    @Test
    public void showsTheVersionOpensTheManualAndTheAutoLoginSwitchWritesItsPreference() throws Exception {
        // Saved email and password; with these stored, the switch is expected to start checked.
        prefs().edit().putString("key_user_email", Host.DEMO_EMAIL).putString("key_user_password", Host.DEMO_PASSWORD)
                .commit();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.ll_tab_setup).performClick();
        Host.waitFor(() -> true);

        assertEquals(main.getString(R.string.login_app_version_number, "1.29.7"),
                ((TextView) main.findViewById(R.id.tt_setup_app_version_label)).getText().toString());
        main.findViewById(R.id.tt_setup_user_manual_link).performClick();
        // Robolectric records the intent that the click starts, and it is read back here to check
        // its action and address.
        Intent manual = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://manuals.vendor.example/static/android_user_manual.pdf", manual.getDataString());

        SwitchMaterial autoLogin = main.findViewById(R.id.material_switch);
        assertTrue(autoLogin.isChecked());
        autoLogin.performClick();
        // Each read uses the default opposite to the expected value, so a missing key fails the
        // assertion instead of passing by its default.
        assertFalse(prefs().getBoolean("key_auto_login_enabled", true));
        autoLogin.performClick();
        assertTrue(prefs().getBoolean("key_auto_login_enabled", false));
    }
}
