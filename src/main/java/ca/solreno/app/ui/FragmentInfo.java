/*
 * Shows the info tab: onCreateView inflates its layout, and onViewCreated sets the regular font on
 * the text views and wires five of them to outside apps. Two taps open an email chooser with a
 * support or privacy recipient filled in. The other three start a dialer or a browser, but only
 * when some installed app can handle the intent.
 */
package ca.solreno.app.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ca.solreno.app.R;

public class FragmentInfo extends Fragment {

    @SuppressWarnings("unused")
    private static final String TAG = "FragmentInfo";

    private Typeface mTypefaceBold;
    private Typeface mTypefaceRegular;

    /**
     * Adds nothing to the base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The view is not attached to the container here; the fragment manager adds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fonts are read from assets each time the view is created. getActivity() is called
        // without a null check because the fragment is attached while its view is being set up.
        mTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-SemiBold.ttf");
        mTypefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "TitilliumWeb-Regular.ttf");
        ((TextView) getView().findViewById(R.id.tt_info_tech_support_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_tech_support_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_tech_support_email)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_tech_support_phone)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_vehicle_support_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_vehicle_support_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_vehicle_support_link)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_system_algorithm_title)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_system_algorithm_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_terms_of_use_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_terms_of_use_link)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_privacy_policy_content)).setTypeface(mTypefaceRegular);
        ((TextView) getView().findViewById(R.id.tt_info_privacy_policy_link)).setTypeface(mTypefaceRegular);

        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps, and EXTRA_EMAIL
        // fills in the recipient. Unlike the taps below, this one has no resolveActivity check and
        // relies on the chooser.
        view.findViewById(R.id.tt_info_tech_support_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] TO = {"support@vendor.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                startActivity(Intent.createChooser(emailIntent, "Choose an Email Client"));
            }
        });

        view.findViewById(R.id.tt_info_tech_support_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no phone permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:555-010-0100"));

                // resolveActivity returns null when no app handles the intent, and skipping
                // startActivity then avoids ActivityNotFoundException. The getActivity check
                // covers a tap that arrives after the fragment is detached.
                if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.tt_info_vehicle_support_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page in whichever app handles web links, behind the same guard as the
                // phone number.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://secure.vendor.example/info/check_support"));

                if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.tt_info_terms_of_use_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the vehicle support link, with a different page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.company.example"));

                if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.tt_info_privacy_policy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy link sends mail rather than opening a page, reusing the support
                // email flow with another recipient.
                String[] TO = {"privacy@vendor.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                startActivity(Intent.createChooser(emailIntent, "Choose an Email Client"));
            }
        });
    }
}
