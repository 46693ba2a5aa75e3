/*
 * Shows a list of page views in a ViewPager, with a LinearLayout of dot views that marks the
 * current page. Each change to the list goes through updateViewpager, which first brings the dots
 * to the list's size and selection, then makes the adapter reload from the same list. These
 * methods use views that onCreateView sets up, so it must have run before pages are added or
 * removed. When a swipe starts settling, the dots are refreshed and the optional listener gets the
 * current position.
 */
package co.valdadex.zuweie.myviewpager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyViewpagerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class MyViewpagerFragment extends Fragment {


    ViewPager viewPager;
    /**
     * The adapter reads this list directly, so edits appear only after notifyDataSetChanged.
     */
    List<View> pages = new LinkedList<>();
    ViewpagerAdapter viewpagerAdapter = new ViewpagerAdapter();
    LinearLayout indicator;
    OnMyViewpagerScrolled sl;

    public MyViewpagerFragment() {
        // Required empty public constructor
    }

    public static MyViewpagerFragment newInstance() {
        MyViewpagerFragment viewpagerFragment = new MyViewpagerFragment();
        return viewpagerFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
    public void updateViewpager () {

        updateIndicator();
        viewpagerAdapter.notifyDataSetChanged();
    }

    public void addPages (View[] views) {
        for (View view : views) {
            pages.add(view);
        }
        updateViewpager();
    }

    public void addPage (View page) {
        pages.add(page);
        updateViewpager();
    }

    /**
     * Removes the first equal entry; if the view is absent the list is unchanged but the refresh
     * still runs.
     */
    public void removePage (View page) {
        pages.remove(page);
        updateViewpager();
    }

    public void removeAllPages () {
        pages.clear();
        updateViewpager();
    }

    /**
     * Grows or shrinks the dot row to one dot per page, then marks every dot normal and only the
     * dot at the current item selected; 3 pages and 5 dots remove two dots from the front.
     */
    public void updateIndicator () {

        int pos = viewPager.getCurrentItem();

        // 要怎么填充小点数
        if (pages.size() > indicator.getChildCount()) {

            int add_size = pages.size() - indicator.getChildCount();
            for (int i=0; i<add_size; i++) {
                addIndicator();
            }
        }
        else if (pages.size() < indicator.getChildCount()) {

            int remove_size = indicator.getChildCount() - pages.size();
            for (int i=0; i<remove_size; i++) {
                removeIndicator();
            }
        }

        for (int i=0; i<indicator.getChildCount(); i++) {

            View view = indicator.getChildAt(i);
            view.setBackgroundResource(R.drawable.select_your_smoker_ic_nor);
        }

        // getChildAt gives null when pos has no dot, as when no pages are left, so nothing is
        // marked then.
        View view = indicator.getChildAt(pos);
        if (view!=null) {
            view.setBackgroundResource(R.drawable.select_your_smoker_ic_select);
        }
    }

    public void addIndicator() {
        // Each dot is 8dp square with a 5dp right margin and layout weight 1; the pixel sizes are
        // truncated to int.
        float width = dip2px(getContext(), 8);
        float height = dip2px(getContext(), 8);
        float mr = dip2px(getContext(), 5);
        View view = new View(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, (int)height, 1);
        params.rightMargin = (int)mr;
        view.setLayoutParams(params);
        indicator.addView(view);
    }
    public void removeIndicator () {
        indicator.removeViewAt(0);
    }

    public void setScrolledStateChangedListener (OnMyViewpagerScrolled l) {
        sl = l;
    }

    float dip2px(Context context , float dip) {
        // Scales by the screen density: at density 2.0, 8dp gives 16px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_my_viewpager, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.myviewpager);
        viewPager.setAdapter(viewpagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Refreshes only when a scroll starts settling, not on each scrolled frame, and
                // reports viewPager's current item.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {

                    updateIndicator();
                    if (sl!=null) {
                        sl.onScrolled(viewPager.getCurrentItem());
                    }
                }
            }
        });

        indicator = (LinearLayout) root.findViewById(R.id.indicator);
        return root;
    }

    public interface OnMyViewpagerScrolled {
        void onScrolled(int position);
    }

    class ViewpagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = pages.get(position);
            // Removing the page from the container first lets a view still attached there be added
            // again without addView's already-has-a-parent error.
            container.removeView(view);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Pages are looked up again after each change, so a removed page is destroyed.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the page view itself, as instantiateItem returns it.
            return view == object;
        }
    }
}
