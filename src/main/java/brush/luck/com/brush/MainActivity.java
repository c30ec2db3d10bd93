/*
 * Hosts the bottom tab bar: the first three radio buttons swap fragments in one container, while
 * the fourth opens the user's homepage or the login screen and then snaps the selection back.
 * Fragments are created on their first visit and afterwards only hidden and shown, so each keeps
 * its state, and current records the visible index. On creation it also starts a one-shot location
 * request that fills the shared fields in MyApplication and passes the city to the listener
 * AboutFragment exposes. Other screens switch tabs through the static callback returned by
 * getOnFinish.
 */
package brush.luck.com.brush;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import brush.luck.com.brush.activity.LoginActivity;
import brush.luck.com.brush.activity.MyHomepageActivity;
import brush.luck.com.brush.activity.UpdatePswActivity;
import brush.luck.com.brush.application.MyApplication;
import brush.luck.com.brush.db.FindCityDB;
import brush.luck.com.brush.fragment.AboutBaseFragment;
import brush.luck.com.brush.fragment.AboutFragment;
import brush.luck.com.brush.fragment.BrushFragment;
import brush.luck.com.brush.fragment.EventFragment;
import brush.luck.com.brush.tools.Tools;

/**
 * 主界面：底部四个标签 刷街、赛事、约、我
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

    /** 定位得到城市后通知周边页 */
    public interface onCityBack {
        void onCity(String city);
    }

    /**
     * Replaced on every onCreate, so it drives the radio group of the latest MainActivity; it is
     * null until one is created.
     */
    private static UpdatePswActivity.onFinish onFinish;

    /** 切换标签（修改密码、退出登录后回到第一个标签） */
    public static UpdatePswActivity.onFinish getOnFinish() {
        return onFinish;
    }

    private static final int[] TAB_IDS = {R.id.rb_brush, R.id.rb_event, R.id.rb_about, R.id.rb_me};
    /**
     * Only three slots: the fourth id opens another screen instead of holding a fragment, and a
     * slot stays null until its tab is first shown.
     */
    private final Fragment[] tabs = new Fragment[3];
    private RadioGroup rg_tabs;
    /**
     * -1 means nothing is shown yet, so the first showTab has nothing to hide.
     */
    private int current = -1;
    private LocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rg_tabs = (RadioGroup) findViewById(R.id.main_tabs);
        rg_tabs.setOnCheckedChangeListener(this);
        // Checking an id fires onCheckedChanged, which performs the switch; changTab(3) would take
        // the rb_me branch and open a screen instead.
        onFinish = new UpdatePswActivity.onFinish() {
            @Override
            public void changTab(int tab) {
                rg_tabs.check(TAB_IDS[tab]);
            }
        };
        showTab(0);
        locate();
    }

    /** 首次定位：填入城市、经纬度、地址，通知周边页 */
    private void locate() {
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null) {
                    return;
                }
                // Stopping at the first non-null fix makes this a one-time lookup.
                mLocationClient.stop();
                MyApplication.lat = location.getLatitude();
                MyApplication.lng = location.getLongitude();
                MyApplication.address = location.getAddrStr();
                String city = location.getCity();
                if (!Tools.isNull(city)) {
                    // A trailing 市 is dropped before storing and before the id lookup, so 杭州市
                    // becomes 杭州.
                    MyApplication.city = city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
                    MyApplication.cityId = new FindCityDB(MainActivity.this).selectCityByName(MyApplication.city);
                }
                if (AboutFragment.getOnCityBack() != null) {
                    AboutFragment.getOnCityBack().onCity(MyApplication.city);
                }
            }
        });
        mLocationClient.start();
    }

    @Override
    protected void onDestroy() {
        mLocationClient.stop();
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_me) {
            // 我：打开自己的主页，未登录时去登录；标签停在原处
            group.check(TAB_IDS[current]);
            String uid = getSharedPreferences("userInfo", MODE_PRIVATE).getString("uid", "");
            if (Tools.isNull(uid)) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                startActivity(new Intent(this, MyHomepageActivity.class).putExtra("uid", uid));
            }
            return;
        }
        for (int i = 0; i < tabs.length; i++) {
            if (TAB_IDS[i] == checkedId) {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        if (index == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0 && tabs[current] != null) {
            ft.hide(tabs[current]);
        }
        // A first visit adds the fragment tagged "tab0" to "tab2"; later visits only show it,
        // keeping its state.
        if (tabs[index] == null) {
            tabs[index] = createTab(index);
            if (tabs[index] != null) {
                ft.add(R.id.main_content, tabs[index], "tab" + index);
            }
        } else {
            ft.show(tabs[index]);
        }
        // Commits even after the state was saved, at the risk that the change is lost on restore.
        ft.commitAllowingStateLoss();
        current = index;
    }

    private Fragment createTab(int index) {
        switch (index) {
            case 0:
                return new BrushFragment();
            case 1:
                return new EventFragment();
            default:
                return new AboutBaseFragment();
        }
    }
}
