/*
 * Stand-in for SmartTabLayout (com.ogaclejapan.smarttablayout): a strip of tabs for a support
 * ViewPager, one tab per page; a tap on a tab selects its page and the selected tab follows the
 * pager.
 */
package com.ogaclejapan.smarttablayout;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs of equal width in a horizontal strip. The selected tab is drawn opaque, the others half
 * transparent; a tab built from a page title has a tinted background, so it shows with no title.
 */
public class SmartTabLayout extends HorizontalScrollView {

    /**
     * Builds the view of the tab at a position.
     */
    public interface TabProvider {
        View createTabView(ViewGroup container, int position, PagerAdapter adapter);
    }

    private final LinearLayout tabStrip;
    private TabProvider tabProvider;

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Tabs built after this come from the provider instead of the page titles.
     */
    public void setCustomTabView(TabProvider provider) {
        tabProvider = provider;
    }

    /**
     * Builds one tab per page of the pager's adapter and ties the selection to the pager.
     */
    public void setViewPager(final ViewPager viewPager) {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            if (tabProvider != null) {
                tab = tabProvider.createTabView(tabStrip, i, adapter);
            } else {
                TextView title = new TextView(getContext());
                title.setGravity(Gravity.CENTER);
                title.setText(adapter.getPageTitle(i));
                title.setBackgroundColor(0x551565C0);
                tab = title;
            }
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.5f);
        }
    }
}
