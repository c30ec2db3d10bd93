package brush.luck.com.brush.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.application.MyApplication;

/**
 * 刷街标签：我的数据、我的记录、排行三页，单选按钮、滑动条和 ViewPager 同步
 */
public class BrushFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    private static final int[] TAB_IDS = {R.id.tab_brush_a, R.id.tab_brush_b, R.id.tab_brush_c};
    private View rootView;
    private RadioGroup rabs;
    private TextView barText;
    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fc_brush, container, false);
            initViews();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        rabs = (RadioGroup) rootView.findViewById(R.id.rabs);
        rabs.setOnCheckedChangeListener(this);
        barText = (TextView) rootView.findViewById(R.id.cursor);
        barText.getLayoutParams().width = MyApplication.screenWidth / 3;
        final Fragment[] pages = {new BrushFragmentA(), new BrushFragmentB(), new BrushFragmentC()};
        mPager = (ViewPager) rootView.findViewById(R.id.vp);
        mPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) barText.getLayoutParams();
                lp.leftMargin = (int) ((position + offset) * lp.width);
                barText.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                rabs.check(TAB_IDS[position]);
            }
        });
    }

    @Override
    public void findViews() {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == checkedId) {
                mPager.setCurrentItem(i);
            }
        }
    }
}
