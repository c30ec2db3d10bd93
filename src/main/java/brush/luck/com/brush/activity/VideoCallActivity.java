/*
 * An activity that only shows the video call layout and has no logic of its own.
 */
package brush.luck.com.brush.activity;

import android.os.Bundle;

import brush.luck.com.brush.R;

public class VideoCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
    }
}
