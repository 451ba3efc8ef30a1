/*
 * Sets up this app's four tab pages: home, mall, find and me. Pages and tab indicators are
 * appended in the same order, so one list index names both a page and its tab, and the pager
 * adapter serves pages straight from that list.
 */
package com.garrevan.zhinengnuanju.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garrevan.view.custom.IconTextView;
import com.garrevan.zhinengnuanju.R;

public class MainActivity extends com.garrevan.garrevan.view.MainActivity {

	@Override
	protected void initFragments() {
		homeFragment = new HomeFragment();
		mallFragment = new MallFragment();
		findFragment = new FindFragment();
		meFragment = new MeFragment();

		fragments.add(homeFragment);
		fragments.add(mallFragment);
		fragments.add(findFragment);
		fragments.add(meFragment);

		// The adapter reads the fragments list on each call, so getCount follows its size.
		pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};

		initTabIndicators();
	}
	
	@Override
	protected void initTabIndicators(){
		IconTextView tabHome = (IconTextView) findViewById(R.id.indicator_home);
        IconTextView tabMall = (IconTextView) findViewById(R.id.indicator_mall);
        IconTextView tabFind = (IconTextView) findViewById(R.id.indicator_find);
        IconTextView tabMe = (IconTextView) findViewById(R.id.indicator_me);

        tabIndicators.add(tabHome);
        tabIndicators.add(tabMall);
        tabIndicators.add(tabFind);
        tabIndicators.add(tabMe);

        tabHome.setOnClickListener(this);
        tabFind.setOnClickListener(this);
        tabMall.setOnClickListener(this);
        tabMe.setOnClickListener(this);

        // Starts with home highlighted and recorded as the current tab, which the fragments check
        // before restyling the status bar.
        tabHome.setIconAlpha(1.0f);
        MainActivity.currentTab = MainActivity.HOME_INDEX;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
