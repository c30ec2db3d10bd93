/*
 * Binds the views of the bracelet layout and routes clicks on ll_back and btn_xiaomi to onClick,
 * the only place this class reacts to input.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;

public class MyBraceletActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_back;
    private Button btn_xiaomi;
    private TextView tv_distance,tv_kilometre,tv_kcal;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bracelet);
        ll_back= (LinearLayout) findViewById(R.id.ll_back);
        btn_xiaomi= (Button) findViewById(R.id.btn_xiaomi);
        tv_distance= (TextView) findViewById(R.id.tv_distance);
        tv_kilometre= (TextView) findViewById(R.id.tv_kilometre);
        tv_kcal= (TextView) findViewById(R.id.tv_kcal);
        ll_back.setOnClickListener(this);
        btn_xiaomi.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only ll_back has a case, which finishes the activity, so any
        // other routed click has no effect.
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;
        }

    }
}
