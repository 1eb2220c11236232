/*
 * Shows the setup screen: it inflates its layout, applies two fonts loaded from assets, shows the
 * app's version name, opens a remote user manual PDF in an external viewer, and binds a switch to
 * a stored auto-login flag. The flag lives in private shared preferences "pref_name" under
 * "key_auto_login_enabled" and counts as true when it has never been stored. All wiring happens in
 * onViewCreated, after onCreateView has returned the view, because getView() is read there.
 */
package ca.solreno.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.solreno.app.R;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class FragmentSetup extends Fragment {

    private static final String TAG = "FragmentSetup";

    /**
     * Built anew on each onViewCreated and used only within it.
     */
    private Typeface mTypefaceBold;
    private Typeface mTypefaceRegular;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater_, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself; container
        // only supplies layout parameters.
        return inflater_.inflate(R.layout.fragment_setup, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        // getActivity() is not null-checked here because the fragment is attached while its view
        // is being created.
        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");

        ((TextView) getView().findViewById(R.id.tt_setup_quick_setup_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_quick_setup_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_user_manual_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_user_manual_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_user_manual_link)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_reset_dongle_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_reset_dongle_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_auto_login_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_auto_login_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_setup_auto_login_label)).setTypeface(mTypefaceRegular);


        // Set application version string
        ((TextView) getView().findViewById(R.id.tt_setup_app_version_label)).setTypeface(mTypefaceBold);

        // A NameNotFoundException only prints its trace, so the version label keeps whatever text
        // the layout gives it.
        try {
            // Flags 0 request no extra package details; versionName is passed as the format
            // argument of the version string resource.
            PackageInfo packageInfo_ = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            ((TextView) getView().findViewById(R.id.tt_setup_app_version_label)).setText(getString(R.string.login_app_version_number, packageInfo_.versionName));
        } catch (PackageManager.NameNotFoundException exception_) {
            exception_.printStackTrace();
        }

        // Set state of auto-login switch

        Boolean isAutoLoginSwitchChecked_ = getActivity().getSharedPreferences("pref_name",
                Context.MODE_PRIVATE).getBoolean("key_auto_login_enabled", true);

        // Button Click Listener

        view.findViewById(R.id.tt_setup_user_manual_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view_) {

                Intent setupFragmentIntent_ = new Intent(Intent.ACTION_VIEW);
                setupFragmentIntent_.setData(Uri.parse("https://manuals.vendor.example/static/android_user_manual.pdf"));

                // Guards against a click arriving after the fragment has been detached from its
                // activity.
                if (null != getActivity()) {
                    // Without an app that can view the URI, startActivity would throw
                    // ActivityNotFoundException; here the click just does nothing.
                    if (setupFragmentIntent_.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(setupFragmentIntent_);
                    }
                }
            }
        });


        ((SwitchMaterial) view.findViewById(R.id.material_switch)).setChecked(isAutoLoginSwitchChecked_);
        ((SwitchMaterial) view.findViewById(R.id.material_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listener is attached after setChecked, so restoring the stored state does not
            // write it back.
            @Override
            public void onCheckedChanged(CompoundButton buttonView_, boolean isChecked_) {


                // Same file and key as the read above, so the next time the view is created it
                // shows this choice.
                SharedPreferences sharedPreferences_ = getActivity().getSharedPreferences("pref_name",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor_ = sharedPreferences_.edit();

                editor_.putBoolean("key_auto_login_enabled", isChecked_);
                // commit writes to disk synchronously on the main thread before returning.
                editor_.commit();

            }
        });
    }
}
