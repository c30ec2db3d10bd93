/*
 * Shows the app version from Tools.getVersionName, prefixed with 版本, and closes on the back
 * button.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import brush.luck.com.brush.R;
import brush.luck.com.brush.tools.Tools;

/**
 * 关于我们：应用名称和版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first because it sets mContext, which the version lookup uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        ((TextView) findViewById(R.id.tv_version)).setText("版本 " + Tools.getVersionName(mContext));
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
