package brush.luck.com.brush;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

/**
 * 主界面：底部四个标签 刷街、赛事、约、我
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

    /** 定位得到城市后通知周边页 */
    public interface onCityBack {
        void onCity(String city);
    }

    private static final int[] TAB_IDS = {R.id.rb_brush, R.id.rb_event, R.id.rb_about, R.id.rb_me};
    private final Fragment[] tabs = new Fragment[3];
    private RadioGroup rg_tabs;
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rg_tabs = (RadioGroup) findViewById(R.id.main_tabs);
        rg_tabs.setOnCheckedChangeListener(this);
        showTab(0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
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
        if (tabs[index] == null) {
            tabs[index] = createTab(index);
            if (tabs[index] != null) {
                ft.add(R.id.main_content, tabs[index], "tab" + index);
            }
        } else {
            ft.show(tabs[index]);
        }
        ft.commitAllowingStateLoss();
        current = index;
    }

    private Fragment createTab(int index) {
        return null;
    }
}
