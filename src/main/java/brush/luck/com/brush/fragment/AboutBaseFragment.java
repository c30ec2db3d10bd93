/*
 * Hosts three tab pages (square, city-based about, friends circle) in a ViewPager driven by a
 * RadioGroup, and keeps the tab highlight, the city selector and the publish button in step with
 * the selected page. A tab check sets index, animates the top-bar views, calls the page's show
 * listener and moves the pager; a swipe reaches onPageSelected, whose setChecked call feeds back
 * into the same tab handler. The city box opens a picker whose result updates the label and is
 * pushed to AboutFragment through its static onSendCity. A successful publish refreshes the circle
 * page. The root view is inflated once and reused across onCreateView calls.
 */
package brush.luck.com.brush.fragment;

import android.content.Intent;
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
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.activity.CityActivity;
import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.ReleaseSaidActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class AboutBaseFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {
    private View rootView;
    private ViewPager mPager;// 当前view
    /**
     * Order is fixed by InitViewPager: 0 square, 1 about, 2 friends circle, matching the tab ids
     * guid1..guid3 and the positions passed to page().
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();// 存放Fragment的集合
    /**
     * Page chosen by the last tab check; an unknown checkId leaves it unchanged, so the pager
     * stays on the previous page.
     */
    private int index;// 当前下标
    private BrushFriendsCircle friendsCircle;
    private SquareFragment squareFragment;
    private AboutFragment aboutFragment;

    private RadioGroup rabs;
    private RadioButton squareTab,nearTab,circleTab;
    private TextView barText;
    private TextView tv_right;//右上角的笔墨圈发布语录


    //获取城市，发送城市
    private TextView tv_address;
    private ProgressBar pb_sending;
    private LinearLayout ll_address;

    /**
     * Written by onPageSelected with the position the pager reports.
     */
    private int currIndex;//当前滑动的下标

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listeners are built only on the first call; later calls return the same
        // tree, so the pages and tab state survive the fragment's view being recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_about_base, container, false);
            initViews();
            findViews();
        }

        // A cached view can still be attached to the previous container, and a view can have only
        // one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        // Runs before findViews, so nothing here may touch tv_address, pb_sending, ll_address or
        // tv_right; those are still null at this point.
        InitTextView();
        InitTextBar();
        InitViewPager();
    }


    @Override
    public void findViews() {
        tv_address = (TextView) rootView.findViewById(R.id.tv_address);
        pb_sending = (ProgressBar) rootView.findViewById(R.id.pb_sending);
        ll_address = (LinearLayout) rootView.findViewById(R.id.ll_address);
        tv_right = (TextView) rootView.findViewById(R.id.tv_right);

        tv_address.setOnClickListener(this);
        ll_address.setOnClickListener(this);
        tv_right.setOnClickListener(this);
    }


    /***
     * 初始化Text
     */
    public void InitTextView() {
        rabs = (RadioGroup) rootView.findViewById(R.id.rabs);
        squareTab = (RadioButton) rootView.findViewById(R.id.tv_guid1);
        nearTab = (RadioButton) rootView.findViewById(R.id.tv_guid2);
        circleTab = (RadioButton) rootView.findViewById(R.id.tv_guid3);
        rabs.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        // Each case shows one tab at full alpha and dims the other two to 0.5, so the highlight
        // does not depend on the RadioButton's own checked drawable.
        switch (checkId){
            case R.id.tv_guid1:
                index = 0;
                // The button is already checked when this handler runs, so setChecked changes
                // nothing and does not re-enter the handler.
                squareTab.setChecked(true);
                squareTab.setAlpha(1.0f);
                nearTab.setAlpha(0.5f);
                circleTab.setAlpha(0.5f);

                // The fade-out runs only when the view is currently visible, so a view that is
                // already hidden does not flash.
                if(ll_address.getVisibility() == View.VISIBLE){
                    AlphaAnimation mShowAction = new AlphaAnimation(1.0f, 0.0f);
                    ll_address.startAnimation(mShowAction);
                    mShowAction.setDuration(300);
                }
                ll_address.setVisibility(View.INVISIBLE);

                if(tv_right.getVisibility() == View.VISIBLE){
                    AlphaAnimation mShowAction = new AlphaAnimation(1.0f, 0.0f);
                    tv_right.startAnimation(mShowAction);
                    mShowAction.setDuration(300);
                }
                tv_right.setVisibility(View.INVISIBLE);

                // Tells the page being shown that it is now selected; nothing is called if the
                // page or its listener does not exist yet.
                if (squareFragment != null && squareFragment.getListener() != null){
                    squareFragment.getListener().show();
                }
                break;
            case R.id.tv_guid2:
                index = 1;
                nearTab.setChecked(true);
                nearTab.setAlpha(1.0f);
                squareTab.setAlpha(0.5f);
                circleTab.setAlpha(0.5f);

                // On the nearby tab, the city box always fades in and shows the current city from
                // MyApplication, even when it is already visible.
                AlphaAnimation mShowAction = new AlphaAnimation(0.0f, 1.0f);
                ll_address.startAnimation(mShowAction);
                mShowAction.setDuration(300);
                ll_address.setVisibility(View.VISIBLE);
                tv_address.setText(MyApplication.city+"");

                if(tv_right.getVisibility() == View.VISIBLE){
                    AlphaAnimation hd_mShowAction = new AlphaAnimation(1.0f, 0.0f);
                    tv_right.startAnimation(hd_mShowAction);
                    hd_mShowAction.setDuration(300);
                }
                tv_right.setVisibility(View.INVISIBLE);

                if (aboutFragment != null && aboutFragment.getListener() != null){
                    aboutFragment.getListener().show();
                }
                break;
            case R.id.tv_guid3:
                index = 2;
                // The friends circle tab hides the city box and fades in tv_right, the only tab on
                // which the publish button is visible.
                if(ll_address.getVisibility() == View.VISIBLE){
                    AlphaAnimation r_mShowAction = new AlphaAnimation(1.0f, 0.0f);
                    ll_address.startAnimation(r_mShowAction);
                    r_mShowAction.setDuration(300);
                }
                ll_address.setVisibility(View.INVISIBLE);
                circleTab.setChecked(true);
                circleTab.setAlpha(1.0f);
                nearTab.setAlpha(0.5f);
                squareTab.setAlpha(0.5f);

                AlphaAnimation d_mShowAction = new AlphaAnimation(0.0f, 1.0f);
                tv_right.startAnimation(d_mShowAction);
                d_mShowAction.setDuration(300);
                tv_right.setVisibility(View.VISIBLE);

                if (friendsCircle != null && friendsCircle.getListener() != null){
                    friendsCircle.getListener().show();
                }
                break;
        }
        // Moves the pager after the bar views are updated; on a swipe the pager is already on this
        // item.
        mPager.setCurrentItem(index);
    }

    /**
     * 初始化下标
     */
    public void InitTextBar() {
        barText = (TextView) rootView.findViewById(R.id.cursor);
        // Needs an attached activity, because it reads the window's display metrics.
        Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenW = metrics.widthPixels;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barText.getLayoutParams();
        // Each tab gets a third of the screen width, e.g. 1080 px wide gives a 360 px cursor.
        lp.width = screenW / 3;//设置宽度
        barText.setLayoutParams(lp);
    }

    /**
     * 初始化ViewPager
     */
    public void InitViewPager() {
        mPager = (ViewPager) rootView.findViewById(R.id.vp_brush);
        // 页面被系统重建时，沿用子FragmentManager已恢复的各页
        friendsCircle = page(R.id.vp_brush, 2, new BrushFriendsCircle());
        // The position argument must equal the fragment's index in fragments, because the restored
        // fragment is looked up by that position's tag.
        squareFragment = page(R.id.vp_brush, 0, new SquareFragment());
        aboutFragment = page(R.id.vp_brush, 1, new AboutFragment());
        fragments.add(squareFragment);
        fragments.add(aboutFragment);
        fragments.add(friendsCircle);
        // 给ViewPager设置适配器
        mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragments));
        // The page change listener is added after this call, so the initial selection does not
        // reach onPageSelected while ll_address is still unassigned.
        mPager.setCurrentItem(0);
        // 设置ViewPager页面滑动监听事件
        mPager.addOnPageChangeListener(new MyOnPageChangeListener());

        //通知广场页面显示，监听未就绪时先记录
        if (squareFragment != null){
           if (squareFragment.getListener() != null){
               squareFragment.getListener().show();
           }else {
               squareFragment.getPendingShows().add(1);
           }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // The city box and the city label both open the same picker with request code 100,
            // which onActivityResult handles.
            case R.id.ll_address:
                Intent mIntent_dd = new Intent();
                mIntent_dd.setClass(mContext,CityActivity.class);
                startActivityForResult(mIntent_dd, 100);
                break;
            case R.id.tv_address:
                Intent mIntent_ds = new Intent();
                mIntent_ds.setClass(mContext,CityActivity.class);
                startActivityForResult(mIntent_ds, 100);
                break;
            case R.id.tv_right:
                // A stored uid counts as logged in and opens the publish screen with request code
                // 1; otherwise the user goes to login, and no refresh follows.
                if(!Tools.isNull(sp.getString("uid", ""))){
                    Intent mIntent_fc = new Intent();
                    mIntent_fc.setClass(mContext,ReleaseSaidActivity.class);
                    startActivityForResult(mIntent_fc, 1);
                }else{
                    startAct(LoginActivity.class);
                }
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // Results other than RESULT_OK, such as a cancelled picker, are ignored.
            if (resultCode == getActivity().RESULT_OK){
                switch (requestCode) {
                    case 100:
                        String city = "";
                        if (data != null) {
                            // The label and AboutFragment get the returned city as is, even when
                            // the extra is missing and the value is null.
                            city = data.getStringExtra("city");
                            tv_address.setText(city);
                            AboutFragment.getOnSendCity().onSendCityRefresh(city);
                        }
                        break;
                    case 1:
                        //刷新笔墨圈
                        friendsCircle.onRefresh();
                        break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 适配器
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
        public Fragment getItem(int arg0) {
            return list.get(arg0);
        }

    }

    /**
     * 页面监听
     *
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        /**
         * Syncs the tabs after a swipe. setChecked fires onCheckedChanged when it changes the
         * checked button, and that handler updates tv_right and calls the page's show listener;
         * this method only sets the tab alpha and the city box visibility.
         */
        @Override
        public void onPageSelected(int position) {
            currIndex = position;
            switch (position) {
                case 0:
                    squareTab.setChecked(true);
                    ll_address.setVisibility(View.INVISIBLE);
                    squareTab.setAlpha(1.0f);
                    nearTab.setAlpha(0.5f);
                    circleTab.setAlpha(0.5f);
                    break;
                case 1:
                    nearTab.setChecked(true);
                    nearTab.setAlpha(1.0f);
                    squareTab.setAlpha(0.5f);
                    circleTab.setAlpha(0.5f);
                    ll_address.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    circleTab.setChecked(true);
                    circleTab.setAlpha(1.0f);
                    nearTab.setAlpha(0.5f);
                    squareTab.setAlpha(0.5f);
                    ll_address.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * 传递发送城市
     */
    public interface onSendCity{
        public void onSendCityRefresh(String city);
    }

    /***
     * 用来设置哪个页面需要显示的listener
     */
    public interface OnClickShowFragment{
        public void show();
    }
}
