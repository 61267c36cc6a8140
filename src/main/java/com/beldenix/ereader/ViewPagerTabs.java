/*
 * Shows a horizontally scrolling strip of text tabs bound to a ViewPager. setViewPager builds one
 * equally wide tab per adapter page and registers an inner listener on the pager. That listener
 * restyles the tabs when a page is selected and forwards every pager event to the listener given
 * to setOnPageChangeListener, so that listener receives the pager's events through this strip.
 * updateTabStyles reapplies typeface, text color and full or dimmed alpha to all tabs whenever the
 * pager, the style or the selection changes.
 */
package com.beldenix.ereader;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one tab per page title; a tap on a tab selects its page.
 */
public class ViewPagerTabs extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private final PageListener pageListener = new PageListener();

	private Typeface tabTypeface;
	private int tabTypefaceStyle = Typeface.NORMAL;
	/**
	 * Null means no color was set, and the tabs keep the TextView default color.
	 */
	private Integer tabTextColor;

	public ViewPagerTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the container to the view's width, so the weighted tabs spread
		// across it instead of shrinking to their text.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		// Detaching from the previous pager stops its page events from restyling these tabs.
		if (this.pager != null)
			this.pager.removeOnPageChangeListener(pageListener);
		this.pager = pager;
		pager.addOnPageChangeListener(pageListener);

		// Tabs are built from the adapter as it is now, so the pager needs its adapter before this
		// call, and later adapter changes need another setViewPager call.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// 12dp converted to pixels, e.g. 24 px on a screen with density 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, padding, padding, padding);
			// The lambda reads this.pager when clicked, which is the pager set here until another
			// setViewPager call.
			tab.setOnClickListener(v -> this.pager.setCurrentItem(position));
			// Width 0 with weight 1 gives each tab an equal share, e.g. four tabs in 1080 px get
			// 270 px each.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
		updateTabStyles();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	public void setTypeface(Typeface typeface, int style) {
		this.tabTypeface = typeface;
		this.tabTypefaceStyle = style;
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.tabTextColor = textColor;
		updateTabStyles();
	}

	private void updateTabStyles() {
		// Without a pager, the first tab is styled as the current one.
		int current = pager != null ? pager.getCurrentItem() : 0;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTypeface(tabTypeface, tabTypefaceStyle);
			if (tabTextColor != null)
				tab.setTextColor(tabTextColor);
			tab.setSelected(i == current);
			// The current tab is fully opaque, the others are dimmed to 0.6.
			tab.setAlpha(i == current ? 1.0f : 0.6f);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (delegatePageListener != null)
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			// Tabs are restyled before the delegate hears of the selection, so it already sees the
			// new current tab.
			updateTabStyles();
			if (delegatePageListener != null)
				delegatePageListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null)
				delegatePageListener.onPageScrollStateChanged(state);
		}
	}
}
