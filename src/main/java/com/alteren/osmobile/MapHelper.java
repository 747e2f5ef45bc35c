/*
 * Runs a four-page instruction slideshow in a ViewPager with a zoom-out transition between pages.
 * Each page is a fragment built by createScreenSlidePage, which passes its page number as an
 * argument that the fragment uses to choose a layout. The options menu offers Previous and Next,
 * with Next becoming Finish on the last page. The menu is rebuilt on every page change so that
 * these states follow the current page.
 */
package com.alteren.osmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MapHelper extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_screen_slide);

    viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setPageTransformer(true, new ZoomOutPageTransformer());

    pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Rebuilding the menu refreshes both the enabled state of Previous and the Next/Finish
        // label.
        supportInvalidateOptionsMenu();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.activity_screen_slide, menu);

    MenuItem previousItem = menu.findItem(R.id.action_previous);
    // Previous is disabled on page 0.
    previousItem.setEnabled(viewPager.getCurrentItem() > 0);

    // The next item is added in code. With four pages it reads Finish on index 3 and Next on every
    // other page.
    menu.add(Menu.NONE, R.id.action_next, Menu.NONE,
        (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1)
            ? R.string.action_finish
            : R.string.action_next
    ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId == android.R.id.home) {
      // The home button closes the slideshow.
      finish();
      return true;
    } else if (itemId == R.id.action_next) {
      nextOrFinishAction();
      return true;
    } else if (itemId == R.id.action_previous) {
      // Only reachable when Previous is enabled, that is, when the current page is above 0.
      viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void nextOrFinishAction() {
    // Finish on the last page closes the activity; otherwise the pager moves forward one page.
    if (isLastPage()) {
      finish();
    } else {
      viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
  }

  private boolean isLastPage() {
    return viewPager.getCurrentItem() == pagerAdapter.getCount() - 1;
  }

  public ScreenSlidePageFragmentLeo createScreenSlidePage(int pageNumber) {
    ScreenSlidePageFragmentLeo ScreenSlidePageFragment = new ScreenSlidePageFragmentLeo();
    Bundle args = new Bundle();
    // The page number goes into the arguments Bundle so that a fragment recreated by the framework
    // still knows which page it is.
    args.putInt(ARG_PAGE, pageNumber);
    ScreenSlidePageFragment.setArguments(args);
    return ScreenSlidePageFragment;
  }

  public static class ScreenSlidePageFragmentLeo extends Fragment {
    private int mPageNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle args = getArguments();
      // Assumes the fragment was created with arguments, as createScreenSlidePage does.
      mPageNumber = args.getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      ViewGroup rootView = null;
      // Pages 0 to 3 each map to one instruction layout; any other number leaves the view null.
      switch (mPageNumber) {
        case 0:
          rootView = (ViewGroup) inflater
              .inflate(R.layout.centralize_instruction, container, false);
          break;
        case 1:
          rootView = (ViewGroup) inflater
              .inflate(R.layout.search_instruction_layout, container, false);
          break;
        case 2:
          rootView = (ViewGroup) inflater
              .inflate(R.layout.click_and_hold_instruction, container, false);
          break;
        case 3:
          rootView = (ViewGroup) inflater
              .inflate(R.layout.execute_os_instruction, container, false);
          break;
      }
      return rootView;
    }
  }

  class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    public void transformPage(View page, float position) {
      int pageWidth = page.getWidth();
      int pageHeight = page.getHeight();

      // Position is the page's offset from the centre: 0 is centred, -1 is one full page to the
      // left, 1 is one full page to the right.
      if (position < -1) { // [−∞,−1]
        page.setAlpha(0);
      } else if (position <= 1) { // [−1,1]
        // Scale shrinks with distance but never below 0.85. For example, position 0.1 gives 0.9,
        // and position 0.5 gives 0.85.
        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
        float vertMargin = pageHeight * (1 - scaleFactor) / 2;
        float horzMargin = pageWidth * (1 - scaleFactor) / 2;
        if (position < 0) {
          // The page is shifted back toward the centre so that the shrunken page does not leave a
          // gap on the side nearest the current page.
          page.setTranslationX(horzMargin - vertMargin / 2);
        } else {
          page.setTranslationX(-horzMargin + vertMargin / 2);
        }

        page.setScaleX(scaleFactor);
        page.setScaleY(scaleFactor);
        // Alpha maps scale linearly from 0.85 to 0.5 and from 1 to 1. For example, a scale of 0.9
        // gives 0.5 + (0.05 / 0.15) × 0.5, which is about 0.67.
        page.setAlpha(MIN_ALPHA +
            (scaleFactor - MIN_SCALE) /
                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

      } else { // (1,+∞]
        // Pages more than one width to the right are fully transparent.
        page.setAlpha(0);
      }
    }
  }

  private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must match the number of page cases handled in ScreenSlidePageFragmentLeo.onCreateView.
     */
    private static final int NUM_PAGES = 4;

    public ScreenSlidePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Builds a new page fragment through the activity's factory method.
      return createScreenSlidePage(position);
    }

    @Override
    public int getCount() {
      return NUM_PAGES;
    }
  }

  public static final String ARG_PAGE = "page";

  private ViewPager viewPager;

  private PagerAdapter pagerAdapter;
}
