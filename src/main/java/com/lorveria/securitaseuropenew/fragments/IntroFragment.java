/*
 * Builds a four-page intro pager with a row of four indicator dots. Page content layouts come from
 * the IntroPage enum, and IntroPagerAdapter inflates them using the static appContext, which must
 * be set before this view is created. Each page change resets every dot to the semi image and then
 * marks the selected one full. After the first layout pass, a one-shot listener sizes linearLayout
 * from mainView's measured height.
 */
package com.lorveria.securitaseuropenew.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorveria.securitaseuropenew.R;

public class IntroFragment extends Fragment {
    ImageView pageOne;
    ImageView pageTwo;
    ImageView pageThree;
    ImageView pageFour;
    RelativeLayout mainView;
    LinearLayout linearLayout;
    /**
     * Static, so one context is shared by every instance and outlives any single fragment.
     */
    public static Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_lorveria, container, false);

        ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // The adapter inflates pages through appContext, not the inflater passed in.
        mViewPager.setAdapter(new IntroPagerAdapter(appContext));

        pageOne = (ImageView) rootView.findViewById(R.id.page_one);
        pageTwo = (ImageView) rootView.findViewById(R.id.page_two);
        pageThree = (ImageView) rootView.findViewById(R.id.page_three);
        pageFour = (ImageView) rootView.findViewById(R.id.page_four);
        // onPageSelected does not fire for the first page, so its dot is marked full here.
        pageOne.setImageResource(R.drawable.select_full);

        mainView = (RelativeLayout) rootView.findViewById(R.id.mainView);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
        // Heights are known only after layout, so sizing waits for the first global layout.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the listener runs once; otherwise the requestLayout below would
                // set off another layout and run it again.
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Pixels; for example, a mainView 1920 px high gives (1920 / 2) - 48 = 912.
                int imageHeight = (mainView.getHeight() / 2) - 48;
                Log.d("height: ", "" + mainView.getHeight());
                linearLayout.getLayoutParams().height = imageHeight;
                linearLayout.requestLayout();

            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // All dots are reset first, so exactly one shows full after the switch.
                pageOne.setImageResource(R.drawable.select_semi);
                pageTwo.setImageResource(R.drawable.select_semi);
                pageThree.setImageResource(R.drawable.select_semi);
                pageFour.setImageResource(R.drawable.select_semi);
                // Positions run from 0 to 3, because getCount returns the four enum values.
                switch (position) {
                    case 0:
                        pageOne.setImageResource(R.drawable.select_full);
                        break;
                    case 1:
                        pageTwo.setImageResource(R.drawable.select_full);
                        break;
                    case 2:
                        pageThree.setImageResource(R.drawable.select_full);
                        break;
                    case 3:
                        pageFour.setImageResource(R.drawable.select_full);
                        break;
                }
            }
        });

        return rootView;

    }

    /**
     * Maps each pager position to the IntroPage at that ordinal and uses the inflated view itself
     * as the page key.
     */
    public class IntroPagerAdapter extends PagerAdapter {
        private Context context;

        public IntroPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the page number as text, from "1" to "4".
            IntroPage page = IntroPage.values()[position];
            return String.valueOf(page.getPageNumber());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            IntroPage page = IntroPage.values()[position];
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without attaching, then added by hand, because the pager expects
            // instantiateItem to add the view to the container.
            ViewGroup layout = (ViewGroup) inflater.inflate(page.getLayoutRes(), container, false);
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view that instantiateItem returned, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return IntroPage.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the view itself as the key.
            return view == object;
        }
    }

    /**
     * Declaration order sets the page order, and each pageNumber is one more than its ordinal.
     */
    public enum IntroPage {
        ONE(1, R.layout.view_lorveria_one),
        TWO(2, R.layout.view_lorveria_two),
        THREE(3, R.layout.view_lorveria_three),
        FOUR(4, R.layout.view_lorveria_four);

        private int layoutRes;
        private int pageNumber;

        /**
         * Takes the page number first, then the layout, matching the constants above.
         */
        IntroPage(int pageNumber, int layoutRes) {
            this.pageNumber = pageNumber;
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        public int getPageNumber() {
            return pageNumber;
        }
    }
}
