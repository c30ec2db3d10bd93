package brush.luck.com.brush.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import brush.luck.com.brush.R;

/**
 * A progress box in the middle of the screen: a bar the caller drives through getProgressBar()
 * and a status text. It fades in as SVProgressHUDAnimateUtil gives for the centre.
 */
public class SVProgressHUD extends Dialog {

    /** Black: the screen behind is darkened while the box shows. */
    public enum SVProgressHUDMaskType {
        Black
    }

    private final LinearLayout box;
    private final ProgressBar progressBar;
    private final TextView text;

    public SVProgressHUD(Context context) {
        super(context, R.style.Theme_dialog);
        float density = context.getResources().getDisplayMetrics().density;
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams((int) (160 * density), LinearLayout.LayoutParams.WRAP_CONTENT));
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        box.addView(text);
        setContentView(box);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCancelable(false);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setText(String status) {
        text.setText(status);
    }

    public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
        setText(status);
        if (maskType == SVProgressHUDMaskType.Black) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        if (!isShowing()) {
            show();
        }
    }

    @Override
    public void show() {
        super.show();
        box.startAnimation(AnimationUtils.loadAnimation(getContext(),
                SVProgressHUDAnimateUtil.getAnimationResource(Gravity.CENTER, true)));
    }
}
