/*
 * Customer screen with two swipeable tabs, search at position 0 and entry at position 1, under a
 * toolbar titled with the customers string. A pager adapter builds each tab's fragment on request
 * and takes its title from an array of string ids. The sliding tab layout is bound to the pager
 * after the adapter is attached, and the home arrow closes the screen.
 */
package com.alteren.osmobile;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alteren.osmobile.ui.components.SlidingTabLayout;
import com.alteren.osmobile.ui.screens.CustomerEntryFragment;
import com.alteren.osmobile.ui.screens.CustomerSearchFragment;

public class CustomerSearchTabHost extends BaseActivityAlteRen {

    public static final String CUSTOMER_RESULT_ACTIVITY = "set_result_activity";
    public static final int CUSTOMER_SET_RESULT_ACTIVITY = 0x01;
    public static final int POSITION_FRAGMENT_CUSTOMER_SEARCH = 0;
    public static final int POSITION_FRAGMENT_CUSTOMER_ENTRY = 1;
    private Toolbar toolbar;
    private SlidingTabLayout slidingTabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_main_material_design);
        toolbar = (Toolbar) findViewById(R.id.m_tool_bar);
        Utils.prepareActionBar(toolbar, this, getResources().getString(R.string.customers));
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slideTab);
        viewPager = (ViewPager) findViewById(R.id.vp_tabs);
        slidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.accent_color));
        slidingTabLayout.setTextColor(R.color.white);
        createTabAccordingWithBundle();
        slidingTabLayout.setDistributeEvenly(true);
        // The pager already has its adapter at this point, so the tab layout is bound to a pager
        // that holds both pages.
        slidingTabLayout.setViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item reaches the superclass; only home has an
        // effect.
        return true;
    }

    private void createTabAccordingWithBundle() {
        TabsCustomerAdapter tabsCustomerAdapter = createTabsCustomerAdapter();
        viewPager.setAdapter(tabsCustomerAdapter);
    }

    private TabsCustomerAdapter createTabsCustomerAdapter() {
        return new TabsCustomerAdapter(getSupportFragmentManager(), this);
    }

    private class TabsCustomerAdapter extends FragmentPagerAdapter {

        /**
         * Title string ids in tab order; its length, 2, is the page count, so getItem is only
         * asked for positions 0 and 1.
         */
        int[] titleArray;
        private Context mContext;

        public TabsCustomerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.mContext = context;
            titleArray = new int[]{R.string.title_tab_customer_search, R.string.title_tab_customer_entry};
        }

        public Fragment getItem(int position) {
            // A new fragment is built for each request; a position outside the two constants would
            // return null.
            Fragment fragment = null;
            switch (position) {
                case POSITION_FRAGMENT_CUSTOMER_SEARCH:
                    fragment = new CustomerSearchFragment();
                    break;
                case POSITION_FRAGMENT_CUSTOMER_ENTRY:
                    fragment = new CustomerEntryFragment();
                    break;
            }
            return fragment;
        }

        public int getCount() {
            return titleArray.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position indexes the title array directly, so it must be 0 or 1.
            int idStringTitle = titleArray[position];
            return mContext.getString(idStringTitle);
        }
    }
}
