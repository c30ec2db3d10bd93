package brush.luck.com.brush.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import brush.luck.com.brush.R;

/**
 * A short message shown in a dark box in the middle of the screen, gone by itself after a moment.
 * A mark above the text tells the kind: "✓" success, "✕" error, "!" information.
 */
public class SimpleHUD {

    private static final long SHOW_MILLIS = 1500;
    private static Dialog dialog;

    public static void showSuccessMessage(Context context, String msg) {
        show(context, "✓", msg);
    }

    public static void showErrorMessage(Context context, String msg) {
        show(context, "✕", msg);
    }

    public static void showInfoMessage(Context context, String msg) {
        show(context, "!", msg);
    }

    private static void show(Context context, String mark, String text) {
        dismiss();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (16 * density);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        for (int i = 0; i < 2; i++) {
            TextView tv = new TextView(context);
            tv.setText(i == 0 ? mark : text);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(i == 0 ? 28 : 15);
            tv.setGravity(Gravity.CENTER);
            box.addView(tv);
        }
        final Dialog d = new Dialog(context, R.style.Theme_dialog);
        d.setContentView(box);
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.setCanceledOnTouchOutside(true);
        d.show();
        dialog = d;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog == d) {
                    dismiss();
                }
            }
        }, SHOW_MILLIS);
    }

    private static void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // its window has gone with the activity
            }
            dialog = null;
        }
    }
}
