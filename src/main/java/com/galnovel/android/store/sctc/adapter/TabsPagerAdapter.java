package com.galnovel.android.store.sctc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galnovel.library.PageWerkzApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's tab pages. MainActivity asks getCount() before it adds any fragment and adds
 * that many, so the count is the number of tabs the signed-in user gets, worked out as
 * MainActivity.setupTabIcons lays the tabs out. It is fixed when the adapter is made, so it does
 * not move while MainActivity adds fragments or after the login state changes.
 *
 * A state adapter removes its fragments when the pager drops it, so after resetTabs the new
 * adapter shows its own fragments rather than re-attaching the old login state's pages.
 */
public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();
    private final int tabCount;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
        // Counted once, so a login change only shows up in a new adapter.
        tabCount = countTabs();
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        // Throws if MainActivity has added fewer fragments than getCount() reports.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions without a fragment yet have no title.
        return position < titleList.size() ? titleList.get(position) : null;
    }

    /**
     * Signed out or ONE_TIME_LOGIN: 1. Teachers (user type "4"): reading room and account, plus
     * the live book tab when its flag is on, plus the review tab on tablets when its flag is on.
     * Everyone else: 2.
     */
    private static int countTabs() {
        // An empty token means signed out.
        if (PageWerkzApp.getToken().equalsIgnoreCase("") || PageWerkzApp.ONE_TIME_LOGIN) {
            return 1;
        }
        int count = 2;
        // A teacher on a tablet with both flags "true" gets 2 + 1 + 1 = 4 tabs; on a phone, 3.
        if (PageWerkzApp.getUserType().equals("4")) {
            if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                count++;
            }
            if (PageWerkzApp.isTablet() && PageWerkzApp.getReviewFlag().equals("true")) {
                count++;
            }
        }
        return count;
    }
}
