/*
 * Shows three swipeable pages under a three-button radio tab strip, and keeps the checked tab, the
 * pager position and a sliding cursor under the tabs in step. onCreateView inflates the layout
 * once and runs initViews, which wires the tabs, sizes the cursor to a third of the screen width
 * and builds the pager; later calls reuse that same view. A tab click moves the pager and asks
 * that page to load through its OnClickShowFragment listener, or for pages 0 and 2 queues a
 * request in the page's pending list if its view does not exist yet. A swipe rechecks the tab in
 * onPageSelected and slides the cursor in onPageScrolled.
 */
package brush.luck.com.brush.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.GoSubmissionActivity;

import java.util.ArrayList;
import java.util.List;

public class EventFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Kept across onCreateView calls, so the pages, adapter and listeners are built only once per
     * fragment instance.
     */
    private View rootView;


    private RadioGroup rabs;
    private RadioButton videoTab;
    private RadioButton matchTab;
    private RadioButton newsTab;
    private TextView barText;

    private ViewPager mPager;//页卡内容

    /**
     * The adapter holds this same list, so positions 0, 1 and 2 are pages C, A and B, matching the
     * tab order used in both switch statements.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private TextView tv_tg;


    private EventFragmentC fragmentC;
    private EventFragmentA fragmentA;
    private EventFragmentB fragmentB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_event, container, false);
            initViews();
            findViews();
        }
        // A view can have only one parent, so the cached view is detached from the container it
        // was last added to before it is returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }

        return rootView;
    }


    @Override
    public void findViews() {

    }

    @Override
    public void initViews() {
        // The tab and cursor views are looked up before InitViewPager attaches the page listener
        // that uses them.
        InitTextView();
        InitTextBar();
        InitViewPager();
    }


    public void InitTextView() {
        tv_tg = (TextView) rootView.findViewById(R.id.tv_tg);
        rabs = (RadioGroup) rootView.findViewById(R.id.rabs);
        videoTab = (RadioButton) rootView.findViewById(R.id.tv_guid_video);
        matchTab = (RadioButton) rootView.findViewById(R.id.tv_guid1);
        newsTab = (RadioButton) rootView.findViewById(R.id.tv_guid2);

        rabs.setOnCheckedChangeListener(this);

        // tv_tg is shown only while page 0 is current, and opens the submission screen.
        tv_tg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAct(GoSubmissionActivity.class);
            }
        });


    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Each case checks its own tab at full opacity, dims the other two to half, and asks the
        // matching page to load; an id outside the three cases leaves index unchanged, so the
        // pager is set to the last chosen page.
        switch (checkedId) {
            case R.id.tv_guid_video:
                index = 0;
                tv_tg.setVisibility(View.VISIBLE);
                videoTab.setChecked(true);
                videoTab.setAlpha(1);
                matchTab.setAlpha(0.5f);
                newsTab.setAlpha(0.5f);
                // For pages 0 and 1 nothing is queued when the page has no listener yet, so such a
                // click only moves the pager.
                if (null != fragmentC && null != fragmentC.getListener()) {
                    fragmentC.getListener().show();
                }
                break;
            case R.id.tv_guid1:
                index = 1;
                tv_tg.setVisibility(View.INVISIBLE);
                matchTab.setChecked(true);
                matchTab.setAlpha(1);
                videoTab.setAlpha(0.5f);
                newsTab.setAlpha(0.5f);
                if (null != fragmentA && null != fragmentA.getListener()) {
                    fragmentA.getListener().show();
                }
                break;
            case R.id.tv_guid2:
                index = 2;
                tv_tg.setVisibility(View.INVISIBLE);
                newsTab.setChecked(true);
                newsTab.setAlpha(1);
                videoTab.setAlpha(0.5f);
                matchTab.setAlpha(0.5f);
                if (null != fragmentB && null != fragmentB.getListener()) {
                    fragmentB.getListener().show();
                } else if (null != fragmentB) {
                    // Page 2 is built only when the pager reaches it: it loads when its view is created.
                    fragmentB.getPendingShows().add(1);
                }
                break;
        }
        //当点击某个按钮时，让ViewPager的页数跟着改变
        mPager.setCurrentItem(index);

    }

    /**
     * Written only in onCheckedChanged and read there to move the pager.
     */
    private int index;

    public void InitTextBar() {
        barText = (TextView) rootView.findViewById(R.id.cursor);

        Display currDisplay = getActivity().getWindow().getWindowManager().getDefaultDisplay();//获取屏幕当前分辨率
        DisplayMetrics dm = new DisplayMetrics();
        currDisplay.getMetrics(dm);//获取设配的分辨率
        // For example, a 1080-pixel-wide screen gives a 360-pixel cursor, one tab's width.
        int tabLineLength = dm.widthPixels / 3;  //1/3屏幕宽 设置滑动块长度


        // The cast requires the cursor's parent to be a LinearLayout; onPageScrolled later moves
        // this same leftMargin.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barText.getLayoutParams();
        lp.width = tabLineLength;
        barText.setLayoutParams(lp);
    }


    public void InitViewPager() {
        mPager = (ViewPager) rootView.findViewById(R.id.vp);

        // When the system recreates this fragment, the fields take the pages its child manager
        // restored, as the adapter does.
        fragmentC = page(R.id.vp, 0, new EventFragmentC());
        fragmentA = page(R.id.vp, 1, new EventFragmentA());
        fragmentB = page(R.id.vp, 2, new EventFragmentB());


        fragments.add(fragmentC);
        fragments.add(fragmentA);
        fragments.add(fragmentB);

        // The child fragment manager is used because the pages are nested inside this fragment.
        mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragments));
        // This runs before the page listener is added, so onPageSelected is not called for the
        // first page and tv_tg starts as the layout sets it.
        mPager.setCurrentItem(0);
        mPager.addOnPageChangeListener(new MyOnPageChangeListener());


        // If the first tab cannot be told to show yet, a 1 is queued in its list instead.
        // EventFragmentC treats a non-empty list as a request to load when its view is created.
        if (fragmentC != null) {
            if (null != fragmentC.getListener()) {
                fragmentC.getListener().show();
            } else {
                fragmentC.getPendingShows().add(1);
            }
        }


    }


    /**
     * getCount is the size of the shared list, three here; FragmentPagerAdapter calls getItem only
     * for a position it has no fragment for yet.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> list;

        public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }
    }

    /**
     * The last selected page, updated only in onPageSelected; it is the base from which the cursor
     * offset is measured.
     */
    private int currIndex;

    /**
     * 当时页卡滑动时的 事件监听器
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) barText.getLayoutParams();
            // Moving toward the next page: with a 360-pixel cursor, currIndex 1 and offset 0.5,
            // leftMargin becomes 360 + 180 = 540.
            if (currIndex == arg0) {
                ll.leftMargin = (int) ((currIndex) * barText.getWidth() + barText.getWidth() * arg1);
            } else if (currIndex > arg0) {
                ll.leftMargin = (int) (currIndex * barText.getWidth() - (1 - arg1) * barText.getWidth());
            }
            barText.setLayoutParams(ll);


        }

        /**
         * Mirrors onCheckedChanged but loads nothing itself; checking a tab that was not checked
         * makes the RadioGroup call onCheckedChanged, which sets the pager to the page already
         * shown and asks that page to load.
         */
        public void onPageSelected(int arg0) {

            currIndex = arg0;
            switch (arg0) {
                case 0:
                    tv_tg.setVisibility(View.VISIBLE);
                    videoTab.setChecked(true);
                    videoTab.setAlpha(1);
                    matchTab.setAlpha(0.5f);
                    newsTab.setAlpha(0.5f);
                    break;
                case 1:
                    tv_tg.setVisibility(View.INVISIBLE);
                    matchTab.setChecked(true);
                    matchTab.setAlpha(1);
                    videoTab.setAlpha(0.5f);
                    newsTab.setAlpha(0.5f);
                    break;
                case 2:
                    tv_tg.setVisibility(View.INVISIBLE);
                    newsTab.setChecked(true);
                    newsTab.setAlpha(1);
                    videoTab.setAlpha(0.5f);
                    matchTab.setAlpha(0.5f);
                    break;
            }
        }

    }

    /**
     * Implemented by a page; EventFragment calls show() when that page's tab is clicked, and for
     * page 0 when the pager is built.
     */
    public interface OnClickShowFragment {
        void show();
    }
}
