/*
 * Signs a user in with email and password, then checks for a newer app version, fetches the
 * organization's app configuration and represented clients, and opens the main screen.
 * attemptLogin validates the form and starts UserLoginTask. A 200 response stores tokens and
 * credentials in the "pref_name" preferences and calls checkAppVersion. CheckAppVersionTask then
 * shows an update dialog or calls getAppConfig, which chains to getRepresentedClients and then
 * launchMainActivity. mOrganizationKey, set by the login task, carries state into the later calls,
 * and the *DialogShowing flags stop a dialog from being stacked twice.
 */
package ca.solreno.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.solreno.app.R;
import ca.solreno.app.util.Util;
import ca.solreno.scan.api.ApiService;
import ca.solreno.scan.api.AppConfig;
import ca.solreno.scan.api.AppConfigResponse;
import ca.solreno.scan.api.ClientInfo;
import ca.solreno.scan.api.LatestAppVersionResponse;
import ca.solreno.scan.api.LoginResponse;
import ca.solreno.scan.api.RepresentedClientsResponse;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.List;

import javax.inject.Inject;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A login attempt that runs to completion ends in a warning dialog, in the version dialog, or in
 * launchMainActivity, which finishes this activity.
 */
public class ActivityLogin extends AppCompatActivity {

    /**
     * Filled by the application component's injection in onCreate, so the tasks and callbacks
     * below can only use it after onCreate has run.
     */
    @Inject ApiService mApiService;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private TextView tv_sign_in;
    private TextView tv_get_started;
    private Typeface mTypefaceRegular;
    private Typeface mTypefaceBold;

    /**
     * Non-null while a login request is pending; onPostExecute and onCancelled reset it to null,
     * and attemptLogin refuses to start another while it is unfinished.
     */
    private UserLoginTask mAuthTask;
    /**
     * An AsyncTask instance can execute only once, so checkAppVersion creates a fresh instance
     * whenever the previous one is not RUNNING.
     */
    private CheckAppVersionTask checkAppVersionTask;
    /**
     * Each dialog flag is set to true right after its dialog is shown and back to false in its
     * button handlers; onResume also reads the internet and version flags to hold back auto-login
     * while those dialogs are up.
     */
    private boolean appVersionDialogShowing = false;
    private boolean internetDialogShowing = false;
    private boolean wrongPasswordDialogShowing = false;
    private boolean serverErrorDialogShowing = false;
    /**
     * Set to true only when the version request and package lookup both succeed. Together with
     * appUpdateMandatory it lets later logins skip the check. Example: an optional update found
     * earlier leaves true/false, so the next checkAppVersion goes straight to getAppConfig.
     */
    private boolean appVersionChecked = false;
    private boolean appUpdateMandatory = false;
    /**
     * Written by UserLoginTask.doInBackground on a 200 response; the tokens are persisted in
     * onPostExecute, and the organization key is passed on to getAppConfig.
     */
    private String mAccessToken;
    private String mRefreshToken;
    private String mOrganizationKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After the base call, the application component injects mApiService, which every network
        // step here depends on.
        super.onCreate(savedInstanceState);

        ((ApplicationMain) this.getApplicationContext()).mAppComponent.inject(this);

        setContentView(R.layout.activity_login);

        // Both fonts are loaded from assets once and reused for the form and for every dialog's
        // title, message and buttons; the file names must match the bundled assets.
        mTypefaceRegular = Typeface.createFromAsset(getAssets(),"TitilliumWeb-Regular.ttf");
        mTypefaceBold = Typeface.createFromAsset(getAssets(),"TitilliumWeb-SemiBold.ttf");

        ((TextInputLayout)findViewById(R.id.login_username)).setTypeface(mTypefaceRegular);
        ((TextInputLayout)findViewById(R.id.login_password)).setTypeface(mTypefaceRegular);

        mEmailView = findViewById(R.id.email);
        mEmailView.setTypeface(mTypefaceRegular);

        // All keys in this class live in the private "pref_name" file. LAST_EMAIL only prefills
        // the email field, and its empty default leaves the field blank.
        SharedPreferences sharedPreferences = getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        String lastEmail = sharedPreferences.getString("LAST_EMAIL", "");
        mEmailView.setText(lastEmail);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setTypeface(mTypefaceRegular);
        // The keyboard action starts a login when its id equals the R.integer.action_login
        // resource or is IME_NULL, such as a hardware Enter; returning true consumes the event.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == getResources().getInteger(R.integer.action_login) || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // This view acts as the login button; it is disabled while a request runs and re-enabled
        // when a login fails.
        findViewById(R.id.fl_login).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        tv_sign_in = findViewById(R.id.email_sign_in_button);
        tv_sign_in.setTypeface(mTypefaceRegular);

        mProgressView = findViewById(R.id.login_progress);

        TextView tv_new_to_app = findViewById(R.id.new_to_app);
        tv_new_to_app.setTypeface(mTypefaceRegular);
        tv_get_started = findViewById(R.id.get_started);
        tv_get_started.setTypeface(mTypefaceRegular);
        tv_get_started.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showGetStarted();
            }
        });

        // Shows the installed version name; if the package lookup fails, the error is only logged
        // and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            TextView tv_app_version = findViewById(R.id.tv_app_version);
            tv_app_version.setTypeface(mTypefaceRegular);
            tv_app_version.setText(getString(R.string.login_app_version_number, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Cancels a pending login with interruption, so onCancelled runs instead of onPostExecute
        // and restores the form. Clearing the reference lets attemptLogin start again on return.
        if (mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Auto-login needs both a stored email and a stored password, and neither the internet
        // dialog nor the version dialog on screen. key_auto_login_enabled defaults to true when
        // absent. After a 401, onPostExecute blanks both credential keys, so the next resume does
        // not retry.
        SharedPreferences app_prefs = getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        String email = app_prefs.getString("key_user_email", "");
        String password = app_prefs.getString( "key_user_password", "");
        if (!email.isEmpty() && !password.isEmpty() && !internetDialogShowing && !appVersionDialogShowing) {
            mEmailView.setText(email);
            mPasswordView.setText(password);
            if (app_prefs.getBoolean( "key_auto_login_enabled", true)) {
                attemptLogin();
            }
        }
    }

    private void attemptLogin() {
        // Hides the soft keyboard before any validation errors or dialogs appear.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(findViewById(R.id.email_sign_in_button).getWindowToken(), 0);
        }

        // Ignores the request while an earlier login task is still pending, so double taps and
        // resume-driven calls cannot start parallel logins.
        if (mAuthTask != null && mAuthTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty email gets the "required" error; a non-empty one without "@" gets the "invalid"
        // error.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // focusView holds the field from the last failed check, so that field receives focus and
        // no request is sent.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Not cancelled yet.
            // Call Login API.
            if(!Util.isOnline(this)) {
                showNoInternetDialog();
                findViewById(R.id.fl_login).setEnabled(true);
                showProgress(false);

                return;
            }

            // Disables the button and shows progress before starting the task; the task's result
            // or cancellation undoes both.
            findViewById(R.id.fl_login).setEnabled(false);
            showProgress(true);

            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * The only check is that an "@" is present; "a@" passes, and the server decides the rest.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Visibility is set both before the fade and again at its end, so each view finishes in
        // the requested state; the duration is the platform's short animation time.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        tv_sign_in.setVisibility(show ? View.GONE : View.VISIBLE);
        tv_sign_in.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tv_sign_in.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * finish removes the login screen from the back stack, and overridePendingTransition, called
     * after startActivity and finish, swaps in the fade animations.
     */
    private void launchMainActivity() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);

        finish();

        overridePendingTransition(R.anim.act_fade_in, R.anim.act_fade_out);
    }

    /**
     * Returns false only when the server reports a nonzero versionCode greater than the installed
     * one. Example: installed 41, server 42 gives false and copies the mandatory flag; a server
     * value of 0 is treated as no information. Any exception, including a missing body, leaves the
     * result true so login continues.
     */
    private class CheckAppVersionTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean bUpdated = true;

            Call<LatestAppVersionResponse> call = mApiService.getLatestAppVersion("android");
            try {
                LatestAppVersionResponse latestVersion = call.execute().body();
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                if (latestVersion.versionCode != 0 && latestVersion.versionCode > packageInfo.versionCode)  {
                    bUpdated = false;

                    appUpdateMandatory = latestVersion.updateMandatory;
                }

                // Reached only if nothing above threw, so a failed check is repeated on the next
                // login.
                appVersionChecked = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

                // Ignore error to allow user to login.
                Log.e("Login Session", "Unable to get latest app version. Ignore and continue.");
            }

            return bUpdated;
        }

        /**
         * Runs on the main thread: an outdated app hides progress and shows the update dialog;
         * otherwise the chain continues with the key saved by the login task.
         */
        @Override
        protected void onPostExecute(final Boolean bUpdated) {
            if (!bUpdated) {
                showProgress(false);

                showAppVersionDialog();
            } else {
                getAppConfig(mOrganizationKey);
            }
        }
    }

    /**
     * Skips the network when an earlier check succeeded without a mandatory update. If a check is
     * already RUNNING, no new one starts, and the running task's onPostExecute continues the
     * chain.
     */
    private void checkAppVersion() {
        if (appVersionChecked && !appUpdateMandatory) {
            getAppConfig(mOrganizationKey);
            return;
        }

        findViewById(R.id.fl_login).setEnabled(false);
        showProgress(true);

        if (checkAppVersionTask == null) {
            checkAppVersionTask = new CheckAppVersionTask();
            checkAppVersionTask.execute();
        } else {
            if (checkAppVersionTask.getStatus() != AsyncTask.Status.RUNNING) {
                checkAppVersionTask = new CheckAppVersionTask();
                checkAppVersionTask.execute();
            }
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Country code and the D2M flag only live here until onPostExecute writes them to
         * preferences.
         */
        private final String mEmail;
        private final String mPassword;
        private String mCountryCode;
        private boolean mHasD2MMode;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            PersistentCookieJar persistentCookieJar = new PersistentCookieJar(new SetCookieCache(),
                    new SharedPrefsCookiePersistor(getApplicationContext()));

            try {
                // Sends an HTTP Basic authorization header built from the email and password, and
                // executes synchronously because this runs off the main thread.
                Call<LoginResponse> loginCall = mApiService.login(Credentials.basic(mEmail, mPassword));
                Response<LoginResponse> response = loginCall.execute();
                final int statusCode = response.code();
                // Only a 200 reads the body; any other code is returned as-is for onPostExecute to
                // classify.
                if (statusCode == 200) {
                    LoginResponse loginResponse = response.body();
                    mAccessToken = loginResponse.token;
                    mRefreshToken = loginResponse.refresh;
                    mCountryCode = loginResponse.country;
                    mOrganizationKey = loginResponse.organizationKey;
                    mHasD2MMode = loginResponse.hasD2MMode;
                }

                return statusCode;
            } catch (IllegalStateException e) {
                return 401;
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }

        @Override
        protected void onPostExecute(final Integer statusCode) {
            // Cleared first so that any follow-up, such as a dialog leading back to attemptLogin,
            // can start a new task.
            mAuthTask = null;
            // On success this stores the session tokens, credentials, country, organization key
            // and D2M flag, and blanks the cached app config and client list so the later calls
            // refill them. commit writes synchronously, so the values are stored before
            // checkAppVersion continues.
            if (statusCode != null && statusCode == 200) {
                SharedPreferences.Editor edit = getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit();
                edit.putString("key_access_token", mAccessToken)
                        .putString("key_refresh_token", mRefreshToken)
                        .putString("key_user_email", mEmail)
                        .putString("key_user_password", mPassword)
                        .putString("key_country_code", mCountryCode)
                        .putString("key_user_organization_key", mOrganizationKey)
                        .putString("key_user_app_config", "")
                        .putString("key_represented_clients", "")
                        .putBoolean("key_has_d2m_mode", mHasD2MMode)
                        .commit();

                // LAST_EMAIL is kept apart from the session keys; the 401 branch leaves it alone,
                // so onCreate still prefills the email after a failed login.
                SharedPreferences.Editor editor = getSharedPreferences("pref_name", MODE_PRIVATE).edit();
                editor.putString("LAST_EMAIL", mEmail);
                editor.commit();

                checkAppVersion();

            } else if (statusCode != null && statusCode == 401) {
                // A 401 blanks every session key, and putString with null removes the organization
                // key. Clearing the credentials also stops onResume from retrying the same
                // password.
                SharedPreferences.Editor edit = getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit();
                edit.putString("key_access_token", "")
                        .putString("key_refresh_token", "")
                        .putString("key_user_email", "")
                        .putString("key_user_password", "")
                        .putString("key_country_code", "")
                        .putString("key_user_organization_key", null)
                        .putString("key_user_app_config", "")
                        .putString("key_represented_clients", "")
                        .putBoolean("key_has_d2m_mode", false)
                        .commit();

                showProgress(false);
                findViewById(R.id.fl_login).setEnabled(true);

                showWrongPasswordDialog();
            } else if (statusCode != null) {
                showProgress(false);
                findViewById(R.id.fl_login).setEnabled(true);

                showServerErrorDialog(statusCode);
            } else {
                showProgress(false);
                findViewById(R.id.fl_login).setEnabled(true);

                showNoInternetDialog();
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            findViewById(R.id.fl_login).setEnabled(true);
            showProgress(false);
        }
    }

    /**
     * Builds the update dialog on the UI thread. "Update now" opens the store app through a
     * market: URI and falls back to the store web page if no app handles it. The dialog cannot be
     * dismissed by back or an outside touch. When the update is mandatory, it gets no second
     * button and a different message, so the user cannot go on. "Remind me later" calls
     * attemptLogin again; because appVersionChecked is now true and the update is optional,
     * checkAppVersion goes straight to getAppConfig.
     */
    private void showAppVersionDialog() {
        if (appVersionDialogShowing) {
            return;
        }

        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.NormalDialogTheme);
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View layout = inflater.inflate(R.layout.dialog_app_version, null);

                TextView tv_dialog_title = layout.findViewById(R.id.tv_dialog_app_version_title);
                tv_dialog_title.setTypeface(mTypefaceBold);

                TextView tv_dialog = layout.findViewById(R.id.tv_dialog_app_version_message);
                tv_dialog.setTypeface(mTypefaceRegular);

                builder.setView(layout).setPositiveButton(R.string.app_version_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        appVersionDialogShowing = false;
                        dialog.dismiss();

                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                }).setCancelable(false);

                if (!appUpdateMandatory) {
                    builder.setNegativeButton(R.string.app_version_remind_me_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            appVersionDialogShowing = false;
                            dialogInterface.dismiss();

                            // Proceed forward
                            attemptLogin();
                        }
                    });
                } else {
                    tv_dialog.setText(getString(R.string.app_version_message_mandatory));
                }

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // The flag is set only after show, and the button handlers clear it.
                appVersionDialogShowing = true;

                // button1 is the positive button and button2 the negative; they exist only after
                // show, which is why styling follows it.
                Button btn_set = dialog.findViewById(android.R.id.button1);
                btn_set.setTypeface(mTypefaceBold);
                if (!appUpdateMandatory) {
                    Button btn_cancel = dialog.findViewById(android.R.id.button2);
                    btn_cancel.setTypeface(mTypefaceBold);
                }
            }
        });
    }

    /**
     * Offers Dismiss, or "forgot password", which opens the forgot-password page under
     * ApplicationMain.API_ROOT in a browser; both clear the showing flag.
     */
    private void showWrongPasswordDialog() {
        if (wrongPasswordDialogShowing) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BlueButtonDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout = inflater.inflate(R.layout.dialog_warning, null);

        TextView tv_dialog_title = layout.findViewById(R.id.tv_dialog_warning);
        tv_dialog_title.setTypeface(mTypefaceBold);

        TextView tv_dialog = layout.findViewById(R.id.tv_dialog_message);
        tv_dialog.setTypeface(mTypefaceRegular);
        tv_dialog.setText(R.string.error_incorrect_email_password);

        builder.setView(layout)
                .setPositiveButton(R.string.dialog_button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        wrongPasswordDialogShowing = false;
                    }
                })
                .setNegativeButton(R.string.dialog_button_forgot_password, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        wrongPasswordDialogShowing = false;

                        String uri = ApplicationMain.API_ROOT + "/info/forgot_password";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();

        dialog.show();
        wrongPasswordDialogShowing = true;

        Button btn_set = dialog.findViewById(android.R.id.button1);
        btn_set.setTypeface(mTypefaceBold);
        Button btn_cancel = dialog.findViewById(android.R.id.button2);
        btn_cancel.setTypeface(mTypefaceBold);
    }

    /**
     * A single Dismiss button clears the flag, so a later failure can show the dialog again.
     */
    private void showNoInternetDialog() {
        if (internetDialogShowing) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BlueButtonDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout = inflater.inflate(R.layout.dialog_warning, null);

        TextView tv_dialog_title = layout.findViewById(R.id.tv_dialog_warning);
        tv_dialog_title.setTypeface(mTypefaceBold);

        TextView tv_dialog = layout.findViewById(R.id.tv_dialog_message);
        tv_dialog.setTypeface(mTypefaceRegular);
        tv_dialog.setText(R.string.msg_no_connectivity);

        builder.setView(layout)
                .setPositiveButton(R.string.dialog_button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        internetDialogShowing = false;
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();

        dialog.show();
        internetDialogShowing = true;

        Button btn_set = dialog.findViewById(android.R.id.button1);
        btn_set.setTypeface(mTypefaceBold);
    }

    /**
     * A 504 selects the "server updating" text; every other non-200, non-401 status selects
     * "server unavailable".
     */
    private void showServerErrorDialog(int statusCode) {
        if (serverErrorDialogShowing) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.BlueButtonDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout = inflater.inflate(R.layout.dialog_warning, null);

        TextView tv_dialog_title = layout.findViewById(R.id.tv_dialog_warning);
        tv_dialog_title.setTypeface(mTypefaceBold);

        TextView tv_dialog = layout.findViewById(R.id.tv_dialog_message);
        tv_dialog.setTypeface(mTypefaceRegular);
        if (statusCode == 504) {
            tv_dialog.setText(R.string.server_updating);
        } else {
            tv_dialog.setText(R.string.server_unavailable);
        }

        builder.setView(layout)
                .setPositiveButton(R.string.dialog_button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        serverErrorDialogShowing = false;
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();

        dialog.show();
        serverErrorDialogShowing = true;

        Button btn_set = dialog.findViewById(android.R.id.button1);
        btn_set.setTypeface(mTypefaceBold);
    }

    /**
     * No showing flag guards this dialog. The request button opens the registration page under
     * ApplicationMain.API_ROOT without dismissing it, and the cancel button dismisses it.
     */
    private void showGetStarted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NormalDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View layout = inflater.inflate(R.layout.dialog_get_started, null);

        TextView tv_dialog_title = layout.findViewById(R.id.tv_dialog_get_started_title);
        tv_dialog_title.setTypeface(mTypefaceBold);

        TextView tv_dialog = layout.findViewById(R.id.tv_dialog_get_started_message);
        tv_dialog.setTypeface(mTypefaceRegular);

        builder.setView(layout)
                .setPositiveButton(R.string.get_started_request, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String uri = ApplicationMain.API_ROOT + "/info/user_registration_request";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.get_started_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

        Button btn_set = dialog.findViewById(android.R.id.button1);
        btn_set.setTypeface(mTypefaceBold);
        Button btn_cancel = dialog.findViewById(android.R.id.button2);
        btn_cancel.setTypeface(mTypefaceBold);
        Button btn_neutral = dialog.findViewById(android.R.id.button3);
        btn_neutral.setTypeface(mTypefaceBold);
    }

    private void requestAccess() {
        final String address = "service@vendor.example";
        String[] TO = { address };
        String[] CC = { "support@vendor.example" };
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Request: CrashScan Access");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Thank you for your interest in our service. Please provide your information and we will get back to you shortly.\n\n" +
                "Company/Organization Name:\n" +
                "Country of Residence:\n" +
                "\n" +
                "Do you already own our EDR Kit?\n");

        startActivity(Intent.createChooser(emailIntent, "Choose an Email Client"));
    }

    /**
     * A null organization key goes straight to the main screen. Otherwise the config request is
     * queued, and Retrofit delivers its callbacks on the main thread. A successful response stores
     * the config as Gson JSON; a failed or non-2xx one leaves the empty value written at login.
     * Both paths then move on to the represented clients, so the order is config, then clients,
     * then the main screen.
     */
    private void getAppConfig(String organizationKey) {
        if (organizationKey != null) {
            Call<AppConfigResponse> call = mApiService.getAppConfig(organizationKey);
            call.enqueue(new Callback<AppConfigResponse>() {
                @Override
                public void onResponse(Call<AppConfigResponse> call, Response<AppConfigResponse> response) {
                    if (response.isSuccessful()) {
                        AppConfig appConfig = response.body().appConfig;

                        SharedPreferences.Editor edit = getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit();
                        edit.putString("key_user_app_config", new Gson().toJson(appConfig)).commit();
                    }

                    getRepresentedClients(organizationKey);
                }

                @Override
                public void onFailure(Call<AppConfigResponse> call, Throwable t) {
                    getRepresentedClients(organizationKey);
                }
            });
        } else {
            launchMainActivity();
        }
    }

    /**
     * Reached only from getAppConfig with a non-null key. The client list is stored as JSON only
     * on success, and the main screen opens whether the request succeeds, returns an error status
     * or fails.
     */
    private void getRepresentedClients(String organizationKey) {
        if (organizationKey != null) {
            Call<RepresentedClientsResponse> call = mApiService.getRepresentedClients(organizationKey);
            call.enqueue(new Callback<RepresentedClientsResponse>() {
                @Override
                public void onResponse(Call<RepresentedClientsResponse> call, Response<RepresentedClientsResponse> response) {
                    if (response.isSuccessful()) {
                        List<ClientInfo> representedClients = response.body().representedClients;

                        SharedPreferences.Editor edit = getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit();
                        edit.putString("key_represented_clients", new Gson().toJson(representedClients)).commit();
                    }

                    launchMainActivity();
                }

                @Override
                public void onFailure(Call<RepresentedClientsResponse> call, Throwable t) {
                    launchMainActivity();
                }
            });
        }
    }
}
