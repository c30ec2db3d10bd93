package brush.luck.com.brush.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import brush.luck.com.brush.R;

/**
 * A confirmation dialog built fluently: builder(), setTitle, setMsg, setCancelable, the buttons,
 * show(). Either button closes the dialog, then runs its listener.
 */
public class CustomAlertDialog {

    private final Context context;
    private Dialog dialog;
    private TextView title, msg;

    public CustomAlertDialog(Context context) {
        this.context = context;
    }

    public CustomAlertDialog builder() {
        dialog = new Dialog(context, R.style.Theme_dialog);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        title = (TextView) dialog.findViewById(R.id.dialog_title);
        msg = (TextView) dialog.findViewById(R.id.dialog_msg);
        return this;
    }

    public CustomAlertDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public CustomAlertDialog setMsg(String text) {
        msg.setText(text);
        return this;
    }

    public CustomAlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public CustomAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        return button(R.id.dialog_negative, text, listener);
    }

    public CustomAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        return button(R.id.dialog_positive, text, listener);
    }

    private CustomAlertDialog button(int id, String text, final View.OnClickListener listener) {
        Button button = (Button) dialog.findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public void show() {
        dialog.show();
    }
}
