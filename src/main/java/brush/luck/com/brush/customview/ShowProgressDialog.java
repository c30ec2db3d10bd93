/*
 * Builds its content in code in onCreate: a spinner above the constructor's message, centred in a
 * padded vertical layout. A touch outside the dialog does not close it.
 */
package brush.luck.com.brush.customview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈和一行提示
 */
public class ShowProgressDialog extends Dialog {
    /**
     * Read only in onCreate, so showing a different text needs a new dialog.
     */
    private final String message;

    public ShowProgressDialog(Context context, int theme, String message) {
        super(context, theme);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // These are raw pixels, not dp, so the padding looks smaller on dense screens.
        layout.setPadding(40, 30, 40, 30);
        layout.addView(new ProgressBar(getContext()));
        TextView tv = new TextView(getContext());
        tv.setText(message);
        layout.addView(tv);
        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }
}
