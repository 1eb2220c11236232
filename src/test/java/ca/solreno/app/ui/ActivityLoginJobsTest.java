package ca.solreno.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ca.solreno.app.R;
import ca.solreno.host.Host;
import ca.solreno.host.StartApp;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

/** The login jobs, run through ActivityLogin's screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginJobsTest {

    private static final String EMAIL = "demo@solreno.test";
    private static final String PASSWORD = "Solreno-demo-1";

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = Host.server();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
    }

    /**
     * The cast fails unless the app opens ActivityLogin first. Results arrive later, so callers
     * wait for them.
     */
    private static ActivityLogin logIn(String email, String password) throws Exception {
        ActivityLogin activity = (ActivityLogin) StartApp.launch();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.fl_login).performClick();
        return activity;
    }

    /**
     * Polls until another activity is started; the array carries the intent out of the lambda, and
     * reading it removes it from the shadow's queue.
     */
    private static Intent waitForStartedActivity(ActivityLogin activity) throws Exception {
        Intent[] started = new Intent[1];
        Host.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Checks isShowing as well, since an earlier dismissed alert can still be the latest one.
     */
    private static AlertDialog waitForDialog() throws Exception {
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int status(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void logInOpensTheMainScreenAndStoresTheSession() throws Exception {
        ActivityLogin activity = logIn(EMAIL, PASSWORD);

        Intent main = waitForStartedActivity(activity);
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = prefs();
        // Only checks that a token was stored, not its value.
        assertFalse(prefs.getString("key_access_token", "").isEmpty());
        assertEquals("CA", prefs.getString("key_country_code", ""));
        assertEquals("SOLRENO-DEMO", prefs.getString("key_user_organization_key", ""));
        assertTrue(prefs.getString("key_user_app_config", "").startsWith("{"));
        assertTrue(prefs.getString("key_represented_clients", "").contains("NORTHWIND-INS"));
    }

    @Test
    public void emailErrorsStopTheLogin() throws Exception {
        // Baseline call count: field errors must stop the login before any request is sent.
        int calls = server.calls().size();
        ActivityLogin activity = logIn("", PASSWORD);
        EditText email = activity.findViewById(R.id.email);
        assertEquals(activity.getString(R.string.error_field_required), email.getError().toString());

        email.setText("demo.solreno.test");
        activity.findViewById(R.id.fl_login).performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        // Lets pending work run, so a late request or activity start would be caught by the checks
        // below.
        Host.waitFor(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(calls, server.calls().size());
    }

    @Test
    public void wrongPasswordShowsTheDialogWhoseForgotPasswordOpensTheServerPage() throws Exception {
        ActivityLogin activity = logIn(EMAIL, "wrong");

        AlertDialog dialog = waitForDialog();
        assertEquals(activity.getString(R.string.error_incorrect_email_password), message(dialog, R.id.tv_dialog_message));
        // This dialog's negative button is the forgot-password action.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent page = waitForStartedActivity(activity);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.root() + "/info/forgot_password", page.getDataString());
        // Fetching the page proves the server has it.
        assertEquals(200, status(page.getDataString()));
    }

    @Test
    public void serverErrorShowsItsDialog() throws Exception {
        // Only the next request fails with 500, and the login button must be usable again for a
        // retry.
        server.failNext(1, 500);
        ActivityLogin activity = logIn(EMAIL, PASSWORD);

        assertEquals(activity.getString(R.string.server_unavailable), message(waitForDialog(), R.id.tv_dialog_message));
        assertTrue(activity.findViewById(R.id.fl_login).isEnabled());
    }

    @Test
    public void anAccountWithoutAnOrganizationKeyStillOpensTheMainScreen() throws Exception {
        // An account with a null organization key, so after login no key is stored and the null
        // default comes back.
        server.addAccount("solo@solreno.test", PASSWORD, "CA", null);
        ActivityLogin activity = logIn("solo@solreno.test", PASSWORD);

        assertEquals(ActivityMain.class.getName(), waitForStartedActivity(activity).getComponent().getClassName());
        assertNull(prefs().getString("key_user_organization_key", null));
    }

    @Test
    public void autoLoginUsesTheSavedCredentialsWhenTheSetupSwitchAllows() throws Exception {
        // Saved credentials with auto-login off fill in the email field but start nothing.
        prefs().edit().putString("key_user_email", EMAIL).putString("key_user_password", PASSWORD)
                .putBoolean("key_auto_login_enabled", false).commit();
        ActivityLogin manual = (ActivityLogin) StartApp.launch();
        assertEquals(EMAIL, ((EditText) manual.findViewById(R.id.email)).getText().toString());
        Host.waitFor(() -> true);
        assertNull(shadowOf(manual).getNextStartedActivity());

        // With the switch on, the next launch logs in by itself.
        prefs().edit().putBoolean("key_auto_login_enabled", true).commit();
        ActivityLogin automatic = (ActivityLogin) StartApp.launch();
        assertEquals(ActivityMain.class.getName(), waitForStartedActivity(automatic).getComponent().getClassName());
    }

    @Test
    public void newerVersionGatesTheLogin() throws Exception {
        // The latest version is shared server state, so finally restores 92 for later tests.
        try {
            server.setLatestVersion(93, true);
            ActivityLogin blocked = logIn(EMAIL, PASSWORD);
            AlertDialog mandatory = waitForDialog();
            assertEquals(blocked.getString(R.string.app_version_message_mandatory),
                    message(mandatory, R.id.tv_dialog_app_version_message));
            Button later = mandatory.getButton(AlertDialog.BUTTON_NEGATIVE);
            // A mandatory update may hide or omit the Later button; either way login must not go
            // on.
            assertTrue(later == null || later.getVisibility() != android.view.View.VISIBLE);
            assertNull(shadowOf(blocked).getNextStartedActivity());
            mandatory.dismiss();

            // An optional update shows a different dialog whose negative button carries on to the
            // main screen.
            server.setLatestVersion(93, false);
            ActivityLogin optional = logIn(EMAIL, PASSWORD);
            AlertDialog reminder = waitForDialog();
            assertNotEquals(mandatory, reminder);
            reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertEquals(ActivityMain.class.getName(), waitForStartedActivity(optional).getComponent().getClassName());
        } finally {
            server.setLatestVersion(92, false);
        }
    }

    @Test
    public void getStartedOpensTheRegistrationPage() throws Exception {
        ActivityLogin activity = (ActivityLogin) StartApp.launch();
        activity.findViewById(R.id.get_started).performClick();

        // The get started tap first shows an alert, and its positive button opens the registration
        // page.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent page = waitForStartedActivity(activity);
        assertEquals(server.root() + "/info/user_registration_request", page.getDataString());
        assertEquals(200, status(page.getDataString()));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallGoesOn() throws Exception {
        ActivityLogin activity = logIn(EMAIL, PASSWORD);
        waitForStartedActivity(activity);
        String token = prefs().getString("key_access_token", "");

        // With the access token expired the call still succeeds: a get_token request happens along
        // the way and a new token replaces the stored one.
        server.expireTokens();
        int before = server.calls().size();
        assertTrue(activity.mApiService.getRepresentedClients("SOLRENO-DEMO").execute().isSuccessful());
        assertTrue(server.calls().subList(before, server.calls().size()).contains("GET /api/v1/get_token"));
        assertNotEquals(token, prefs().getString("key_access_token", ""));

        // A session that cannot be refreshed: the call gets the server's 401 and its message
        server.expireTokens();
        // Revoking refresh tokens as well leaves no way to renew the session.
        server.revokeRefreshTokens();
        retrofit2.Response<?> refused = activity.mApiService.getRepresentedClients("SOLRENO-DEMO").execute();
        assertEquals(401, refused.code());
        assertTrue(refused.errorBody().string().contains("expired"));
    }
}
