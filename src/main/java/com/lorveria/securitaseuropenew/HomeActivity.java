/*
 * Builds the signed-in home screen: a ViewPager of fragments with a TabLayout whose tabs show only
 * icons. onCreate reads three access levels from SessionPrefs, builds the icon array, creates the
 * fragments, hands itself to them and to AppHelper through static fields, and then calls
 * setupViewPager. setupViewPager repeats the same access checks to decide which fragments to add.
 * Both lists must be built with the same conditions in the same order, because tab position i
 * takes its icon from iconIds[i] and its page from the adapter's fragment i.
 */
package com.lorveria.securitaseuropenew;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lorveria.securitaseuropenew.fragments.DeviceFragment;
import com.lorveria.securitaseuropenew.fragments.IntroFragment;
import com.lorveria.securitaseuropenew.fragments.SettingsFragment;
import com.lorveria.securitaseuropenew.fragments.TransportFragment;
import com.lorveria.securitaseuropenew.fragments.TripsFragment;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate before the pager is built; the inner adapter uses it to load the tab
     * icons.
     */
    Context context;
    DeviceFragment devicesFragment;
    TransportFragment transportsFragment;
    TripsFragment tripsFragment;
    IntroFragment introFragment;
    SettingsFragment settingsFragment;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Holds a fixed list of fragments that are added before setAdapter; getCount and getItem read
     * it by position, so pages appear in the order they were added.
     */
    class HomeTabsAdapter extends FragmentPagerAdapter {
        public HomeTabsAdapter(FragmentManager manager) {
            super(manager);
        }

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> fragmentTitles = new ArrayList<>();

        @Override
        public int getCount() {
            return fragments.size();
        }

        // Tabs show an icon instead of the title text
        @Override
        public CharSequence getPageTitle(int position) {
            // The position indexes iconIds, which onCreate fills in the same order that
            // setupViewPager adds fragments; an extra or missing fragment would make the indexes
            // run past or fall short of the icon array.
            Drawable image = context.getResources().getDrawable(iconIds[position]);
            // ImageSpan draws the drawable within its bounds, so the bounds are set to the
            // drawable's natural size here.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            // A one-character string gives the span a single character, index 0 to 1, to replace
            // with the image.
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentTitles.add(title);
        }
    }
    private void setupViewPager(ViewPager pager) {
        HomeTabsAdapter adapter = new HomeTabsAdapter(getSupportFragmentManager());

        // Each level is stored as a string and must parse as a decimal integer, or
        // Integer.parseInt throws NumberFormatException. A level above zero enables the matching
        // tab.
        String transportAccessLevelStr = SessionPrefs.getString("transport_access_level", this);
        int transportAccessLevel = Integer.parseInt(transportAccessLevelStr);

        String devicesAccessLevelStr = SessionPrefs.getString("devices_access_level", this);
        int devicesAccessLevel = Integer.parseInt(devicesAccessLevelStr);
        String deviceActivityAccessLevelStr = SessionPrefs.getString("device_activity_access_level", this);
        int deviceActivityAccessLevel = Integer.parseInt(deviceActivityAccessLevelStr);
        // Example: devices 1, trips 0 and transports 2 give four tabs, Devices, Transports, Vendor
        // and Settings. These match the icons devices60, transports60, bateryandroid_new and
        // settings60_android that onCreate picks for the same levels.
        if (devicesAccessLevel > 0) {
            adapter.addFragment(devicesFragment, "Devices");
        }
        if (deviceActivityAccessLevel > 0) {
            adapter.addFragment(tripsFragment, "Trips");
        }
        if (transportAccessLevel > 0) {
            adapter.addFragment(transportsFragment, "Transports");
        }
        // These two tabs are added unconditionally, so the pager always has at least two pages.
        adapter.addFragment(introFragment, "Vendor");
        adapter.addFragment(settingsFragment, "Settings");
        pager.setAdapter(adapter);
    }

    public void logOut(View view) {
        // Click handler from the layout; false means the login screen opens without the
        // session-expired message.
        SecuritasEuropeApplication.logout(context, false);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("test", "" + requestCode);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity and then ends the whole process with status 0, instead of
        // returning to an earlier screen.
        finish();
        System.exit(0);
    }

    private Integer[] iconIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);
        String transportAccessLevelStr = SessionPrefs.getString("transport_access_level", this);
        int transportAccessLevel = Integer.parseInt(transportAccessLevelStr);

        String devicesAccessLevelStr = SessionPrefs.getString("devices_access_level", this);
        int devicesAccessLevel = Integer.parseInt(devicesAccessLevelStr);
        String deviceActivityAccessLevelStr = SessionPrefs.getString("device_activity_access_level", this);
        int deviceActivityAccessLevel = Integer.parseInt(deviceActivityAccessLevelStr);
        ArrayList<Integer> iconList = new ArrayList<>();
        if (devicesAccessLevel > 0) {
            iconList.add(R.drawable.devices60);
        }
        if (deviceActivityAccessLevel > 0) {
            iconList.add(R.drawable.trips60);
        }
        if (transportAccessLevel > 0) {
            iconList.add(R.drawable.transports60);
        }
        iconList.add(R.drawable.bateryandroid_new);
        iconList.add(R.drawable.settings60_android);
        // Converted to an array so that getPageTitle can index it by tab position.
        iconIds = new Integer[iconList.size()];
        iconList.toArray(iconIds);
        // Must be set before the tabs are attached to the pager, because getPageTitle reads it.
        context = this;
        devicesFragment = new DeviceFragment();
        transportsFragment = new TransportFragment();
        tripsFragment = new TripsFragment();
        introFragment = new IntroFragment();
        settingsFragment = new SettingsFragment();
        // These static fields give each fragment and AppHelper a reference to this activity.
        // SecuritasEuropeApplication.logout does nothing while AppHelper.homeActivity is null.
        DeviceFragment.context = this;
        TripsFragment.context = this;
        TransportFragment.context = this;
        IntroFragment.appContext = this;
        SettingsFragment.context = this;
        AppHelper.homeActivity = this;
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Creates one tab per adapter page and asks getPageTitle for each, so iconIds and context
        // must already be set above.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int pageNo) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


   }

    public void playVideo(View view) {
        Log.d("video", "play");
        // Opens the video screen on top of this one.
        startActivity(new Intent(this, VideoViewActivity.class));
    }

    public void openWebsite(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
        startActivity(browserIntent);
    }
}
