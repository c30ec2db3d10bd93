/*
 * Shows the activity_voice_call layout and adds nothing else to BaseActivity's behaviour.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;

import brush.luck.com.brush.R;

public class VoiceCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);
    }
}
