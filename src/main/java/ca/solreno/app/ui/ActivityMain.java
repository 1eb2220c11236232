/*
 * Hosts the main tabs in a ViewPager and routes calls between them. Taps on the custom tab bar and
 * page swipes both end in a page change, and the page-change listener recolors the bar through
 * onTabChanged. The pager adapter creates each tab's fragment lazily and keeps it in a field, and
 * instantiateItem refreshes the scan and result fields after recreation so activity results and
 * scan-complete notices reach live fragments. Through InterfaceMain the fragments can switch tabs
 * and claim a dialog key, so a dialog is shown at most once until its key is released.
 */
package ca.solreno.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.solreno.app.R;

import java.util.HashSet;
import java.util.Set;

public class ActivityMain extends AppCompatActivity implements InterfaceMain {

    /**
     * Page positions. They must match the order in which getItem builds fragments and the order of
     * the tab-name array whose length sets the page count.
     */
    private static final int INDEX_SCAN = 0;
    private static final int INDEX_RESULT = 1;
    private static final int INDEX_SETUP = 2;
    private static final int INDEX_INFO = 3;

    /**
     * Keys of dialogs currently claimed. add returns false for a key already present, which is how
     * shouldShowDialog refuses a duplicate.
     */
    private final Set<String> mDialogSet = new HashSet<>();

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    /**
     * Filled by the adapter's getItem; the scan and result fields are also refreshed by
     * instantiateItem. Each stays null until its page is first created, which is why callers check
     * for null.
     */
    private FragmentRequest mFragmentRequest;
    private FragmentScanResult mFragmentResult;
    private FragmentSetup mFragmentSetup;
    private FragmentInfo mFragmentInfo;

    private Typeface mTypefaceRegular;

    private String mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // setAdapter on a pager that has not been laid out yet only requests a layout, so getItem
        // runs after onCreate returns, by which time mEmail below is already read.
        mSectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.addOnPageChangeListener(pageChangeListener);
        // Pages further than 4 from the current one get their views destroyed. With the four
        // indexed tabs none is, so all fragments keep their views once built.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Selecting the page the pager already holds does not fire onPageSelected, so the tab bar
        // is colored by hand on the next line.
        mViewPager.setCurrentItem(INDEX_SCAN);
        onTabChanged(INDEX_SCAN);

        // Falls back to an empty string when no email is stored. The value reaches the result
        // fragment only when getItem first builds it.
        mEmail = getApplicationContext().getSharedPreferences(ApplicationMain.PREF_NAME, MODE_PRIVATE).getString(ApplicationMain.KEY_EMAIL, "");

        // fonts

        mTypefaceRegular = Typeface.createFromAsset(getAssets(), "TitilliumWeb-Regular.ttf");
        ((TextView) findViewById(R.id.tv_scan)).setTypeface(mTypefaceRegular);
        ((TextView) findViewById(R.id.tv_result)).setTypeface(mTypefaceRegular);
        ((TextView) findViewById(R.id.tv_setup)).setTypeface(mTypefaceRegular);
        ((TextView) findViewById(R.id.tv_info)).setTypeface(mTypefaceRegular);

        // tabs

        findViewById(R.id.ll_tab_scan).setOnClickListener(tabClickListener);
        // All four tab views share one listener, which tells them apart by view id.
        findViewById(R.id.ll_tab_result).setOnClickListener(tabClickListener);
        findViewById(R.id.ll_tab_setup).setOnClickListener(tabClickListener);
        findViewById(R.id.ll_tab_info).setOnClickListener(tabClickListener);
    }

    /**
     * Resets every tab icon and label to the dark primary color, then whitens only the selected
     * one. A position outside the four indexes leaves all tabs dark.
     */
    private void onTabChanged(int currentItem) {
        ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_scan), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_primary_dark)));
        ((TextView) findViewById(R.id.tv_scan)).setTextColor(ContextCompat.getColor(this, R.color.color_primary_dark));
        ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_result), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_primary_dark)));
        ((TextView) findViewById(R.id.tv_result)).setTextColor(ContextCompat.getColor(this, R.color.color_primary_dark));
        ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_setup), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_primary_dark)));
        ((TextView) findViewById(R.id.tv_setup)).setTextColor(ContextCompat.getColor(this, R.color.color_primary_dark));
        ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_info), ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_primary_dark)));
        ((TextView) findViewById(R.id.tv_info)).setTextColor(ContextCompat.getColor(this, R.color.color_primary_dark));

        switch (currentItem) {
            case INDEX_SCAN:
                ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_scan), ColorStateList.valueOf(Color.WHITE));
                ((TextView) findViewById(R.id.tv_scan)).setTextColor(Color.WHITE);
                break;
            case INDEX_RESULT:
                ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_result), ColorStateList.valueOf(Color.WHITE));
                ((TextView) findViewById(R.id.tv_result)).setTextColor(Color.WHITE);
                break;
            case INDEX_SETUP:
                ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_setup), ColorStateList.valueOf(Color.WHITE));
                ((TextView) findViewById(R.id.tv_setup)).setTextColor(Color.WHITE);
                break;
            case INDEX_INFO:
                ImageViewCompat.setImageTintList((ImageView) findViewById(R.id.iv_info), ColorStateList.valueOf(Color.WHITE));
                ((TextView) findViewById(R.id.tv_info)).setTextColor(Color.WHITE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan fragment receives results, and only once the pager has created or
        // restored it; otherwise the result is dropped.
        if (mFragmentRequest != null) {
            mFragmentRequest.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwarded only if the result fragment exists; otherwise the notice is dropped.
     */
    @Override
    public void onScanComplete() {
        if (mFragmentResult != null) {
            mFragmentResult.onScanComplete();
        }
    }

    @Override
    public void goToResultTab() {
        mViewPager.setCurrentItem(INDEX_RESULT);
    }

    @Override
    public void goToSetupTab() {
        mViewPager.setCurrentItem(INDEX_SETUP);
    }

    /**
     * Returns true only for the first call with a given key, and false for later calls until
     * removeDialogKey drops it. For example, shouldShowDialog("x") gives true, then false, then
     * true again after removeDialogKey("x"). The set is not saved, so it starts empty after the
     * activity is recreated.
     */
    @Override
    public boolean shouldShowDialog(String key) {
        return mDialogSet.add(key);
    }

    @Override
    public void removeDialogKey(String key) {
        mDialogSet.remove(key);
    }

    /**
     * FragmentPagerAdapter keeps each fragment it has built in the fragment manager and calls
     * getItem only for positions that have no fragment yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final String[] tabNames;

        public SectionsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);

            // The length of this string array sets how many pages the pager shows, and its entries
            // are the page titles.
            tabNames = context.getResources().getStringArray(R.array.main_activity_tabs);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Any position past INDEX_SETUP, not just INDEX_INFO, falls to the info fragment.
            switch (position) {
                case INDEX_SCAN:
                    if (mFragmentRequest == null) {
                        mFragmentRequest = new FragmentRequest();
                    }
                    fragment = mFragmentRequest;
                    break;
                case INDEX_RESULT:
                    if (mFragmentResult == null) {
                        mFragmentResult = new FragmentScanResult();
                        // Copies the email into the new fragment's field, so only a fragment built
                        // here gets it.
                        mFragmentResult.mEmail = mEmail;
                    }
                    fragment = mFragmentResult;
                    break;
                case INDEX_SETUP:
                    if (mFragmentSetup == null) {
                        mFragmentSetup = new FragmentSetup();
                    }
                    fragment = mFragmentSetup;
                    break;
                default:
                    if (mFragmentInfo == null) {
                        mFragmentInfo = new FragmentInfo();
                    }
                    fragment = mFragmentInfo;
            }

            return fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A recreated activity gets back the pages that the fragment manager restored, without
            // getItem, so the fields take whichever fragment the pager gives.
            Object fragment = super.instantiateItem(container, position);
            // Only the scan and result fragments are re-captured, since those are the two the
            // activity calls into. The setup and info fields are read only by getItem.
            if (fragment instanceof FragmentRequest) {
                mFragmentRequest = (FragmentRequest) fragment;
            } else if (fragment instanceof FragmentScanResult) {
                mFragmentResult = (FragmentScanResult) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No bounds check is done; positions come from the pager, which keeps them below
            // getCount.
            return tabNames[position];
        }
    }

    /**
     * Sets the page only when it differs from the current one, so a tap on the active tab does
     * nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ll_tab_scan) {
                if (mViewPager.getCurrentItem() != INDEX_SCAN) {
                    mViewPager.setCurrentItem(INDEX_SCAN);
                }
            } else if (id == R.id.ll_tab_result) {
                if (mViewPager.getCurrentItem() != INDEX_RESULT) {
                    mViewPager.setCurrentItem(INDEX_RESULT);
                }
            } else if (id == R.id.ll_tab_setup) {
                if (mViewPager.getCurrentItem() != INDEX_SETUP) {
                    mViewPager.setCurrentItem(INDEX_SETUP);
                }
            } else if (id == R.id.ll_tab_info) {
                if (mViewPager.getCurrentItem() != INDEX_INFO) {
                    mViewPager.setCurrentItem(INDEX_INFO);
                }
            }
        }
    };

    /**
     * Runs for swipes and for setCurrentItem calls alike, keeping the tab bar in step with the
     * visible page.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            onTabChanged(position);
        }
    };
}
