/*
 * Lays out one TextView per adapter page inside a TabStrip that sits in a horizontal scroll view.
 * setViewPager registers a PageChangeListener and builds the tabs; from then on pager scroll
 * events move the indicator and the scroll position, and a page selection changes which tab is
 * drawn at full opacity. TabStrip keeps the selected position and the fractional offset, and
 * onDraw places the indicator from them.
 */
package com.alteren.osmobile.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip bound to a ViewPager: one tab per page titled with the adapter's page title, a tap
 * shows that page, and a coloured line under the tabs follows the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final float UNSELECTED_TAB_ALPHA = 0.7f;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    /**
     * Used for tabs built later, and applied by setTextColor to the tabs that already exist.
     */
    private int textColor = Color.WHITE;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least the scroll view's width, so weighted tabs
        // from distributeEvenly fill it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Colours of the selection line, used in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // At least one colour is needed, since onDraw indexes the array by position modulo its
        // length.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * @param colorResId colour resource of the tab titles
     */
    public void setTextColor(int colorResId) {
        // Takes a resource id, not a colour value, recolours the existing tabs and stores the
        // colour for new ones.
        textColor = ContextCompat.getColor(getContext(), colorResId);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(textColor);
        }
    }

    /**
     * True gives every tab the same width across the whole strip.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only while the tabs are built, so it takes effect only if set before setViewPager.
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Builds the tabs from the pager's adapter, which must be set before this call.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clears the old tabs so a second call rebuilds the strip instead of appending to it.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new PageChangeListener());
        populateTabStrip();
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = createTabView(adapter.getPageTitle(i));
            if (distributeEvenly) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Width 0 with weight 1 splits the strip width equally: three tabs on a 900 px
                // strip get 300 px each.
                params.width = 0;
                params.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Marks the pager's current page as selected and places the indicator under it with no
        // offset.
        selectTab(viewPager.getCurrentItem());
    }

    private TextView createTabView(CharSequence title) {
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        textView.setTextColor(textColor);
        textView.setText(title);
        int padding = dpToPx(TAB_PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_TAB_ALPHA);
        }
        // Resets the indicator's offset to zero so it sits squarely on the selected tab.
        tabStrip.onPageScrolled(position, 0f);
    }

    /**
     * Scrolls the strip so the tab at position, moved by offset pixels, is in view.
     */
    private void scrollToTab(int position, int offset) {
        View selectedTab = tabStrip.getChildAt(position);
        if (selectedTab != null) {
            // Puts the tab's left edge, plus offset, at the strip's left edge;
            // HorizontalScrollView clamps this to its scroll range.
            scrollTo(selectedTab.getLeft() + offset, 0);
        }
    }

    private int dpToPx(int dp) {
        // Truncates: at density 2.75, 3 dp gives 8.25 and so 8 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page on the left of the swipe and positionOffset the fraction of the
            // way to the next page.
            tabStrip.onPageScrolled(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // Example: positionOffset 0.5 on a 200 px tab scrolls 100 px past its left edge,
            // keeping the strip in step with the swipe.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            scrollToTab(position, 0);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Row of tabs that draws the selection line under the current tab, sliding towards the next
     * one by the scroll offset.
     */
    private class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private int[] indicatorColors = {Color.WHITE};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns drawing on so the indicator
            // appears.
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selectedTab = getChildAt(selectedPosition);
            // With no tab at that index, as before any tabs are built, nothing is drawn.
            if (selectedTab == null) {
                return;
            }
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            View nextTab = getChildAt(selectedPosition + 1);
            if (selectionOffset > 0f && nextTab != null) {
                // Interpolates towards the next tab: offset 0.25, left 0 and next left 200 give
                // 0.25 × 200 + 0.75 × 0 = 50.
                left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
            }
            // Colours cycle by page: with two colours, tab 3 uses the second, since 3 % 2 = 1.
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            int height = getHeight();
            canvas.drawRect(left, height - dpToPx(INDICATOR_HEIGHT_DP), right, height, indicatorPaint);
        }
    }
}
