/*
 * Chat settings screen. The back row finishes the activity and the message-blocking row opens
 * ShieldActivity through startAct.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;
import android.view.View;

import brush.luck.com.brush.R;

/**
 * @Description: 聊天设置
 */
public class ChatSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        // Both rows are looked up in activity_chat_setting, so setContentView has to run before
        // these lookups.
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 消息屏蔽
        findViewById(R.id.ll_chat_em).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAct(ShieldActivity.class);
            }
        });
    }

}
