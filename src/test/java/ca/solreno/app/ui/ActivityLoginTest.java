/*
 * Checks under Robolectric that the launched app opens on the login screen. The email and password
 * fields must be visible, the fl_login view must have a click handler, and the version line must
 * be formatted from the app's string resource.
 */
package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ca.solreno.app.R;
import ca.solreno.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        Activity activity = StartApp.launch();

        assertTrue(activity instanceof ActivityLogin);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        assertTrue(activity.findViewById(R.id.fl_login).hasOnClickListeners());
        // The expected text uses the same format resource, so only the version argument is pinned
        // here, and a change of the app's version number breaks this check.
        assertEquals(activity.getString(R.string.login_app_version_number, "1.29.7"),
                ((TextView) activity.findViewById(R.id.tv_app_version)).getText().toString());
    }
}
